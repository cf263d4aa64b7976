/*
 * Writes a SQL Server ROW_NUMBER() window expression for a row-number node. Each ORDER BY
 * expression is handed to the expression helper that init looks up from the context, so init must
 * run before compose.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLRowNumberHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;

public class CSQLRowNumberHelper extends CAppObject implements ISQLRowNumberHelper {

	private IContextObject sqlExpressionHelper;

	public CSQLRowNumberHelper() {
	}

	public void init() throws Exception {
		super.init();
		// A missing helper stops initialization with CObjectMissingException instead of failing
		// later inside compose.
		sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
		if (sqlExpressionHelper == null) {
			final CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("SQL Expression Helper");
			throw exception;
		}

	}

	@SuppressWarnings("rawtypes")
    public void compose(StringBuffer sb, CSQLRowNumberExpression sqlExpression) throws Exception {
		sb.append(" ROW_NUMBER() Over (ORDER BY ");
		
		CSQLRowNumberExpression.OrderInfo[] orderBy= sqlExpression.getOrderBy(); 
		// Two entries (x ASC, y DESC) produce ROW_NUMBER() Over (ORDER BY x ASC,y DESC), with a
		// comma only between entries; any sort type other than ASC is written as DESC.
		if (orderBy!=null && orderBy.length>0) {
			for (int i = 0; i < orderBy.length; i++) {
				((ISQLExpressionHelper) sqlExpressionHelper.getObject())
						.compose(sb, orderBy[i].getSQLExpression());
				sb.append(' ');
				sb.append(orderBy[i].getSortType()==CSQLRowNumberExpression.ASC? "ASC" : "DESC" );
				if (i < orderBy.length - 1) {
					sb.append(',');
				}
			}
		} else {
			// Without order entries, ORDER BY (SELECT NULL) keeps the OVER clause valid, because
			// SQL Server requires ORDER BY there; the numbering order is then unspecified.
			sb.append("(SELECT NULL)");
		}	
		sb.append(")");
	}

}
