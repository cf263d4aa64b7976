/*
 * Writes a ROW_NUMBER() window clause, with a leading space, for a row-number expression. init
 * looks up the expression helper from the context and throws CObjectMissingException if it is
 * missing, so init must come before compose. compose renders each order entry's expression through
 * that helper and follows it with its sort direction.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLExpressionHelper;
import selveria.c3d.core.database.sqlcomposer.base.ISQLRowNumberHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;

public class CSQLRowNumberHelper extends CAppObject implements ISQLRowNumberHelper
{

    /**
     * Looked up once in init and used for every ORDER BY expression in compose.
     */
    private IContextObject sqlExpressionHelper;

    public void init() throws Exception
    {
        super.init();
        sqlExpressionHelper = getContextObject("SQL_EXPRESSION_HELPER");
        if (sqlExpressionHelper == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("SQL Expression Helper");
            throw ome;
        }
    }

    public void compose(StringBuffer bufExpression, CSQLRowNumberExpression rowNumExpression) throws Exception
    {
        bufExpression.append(" ROW_NUMBER() Over (");


        CSQLRowNumberExpression.OrderInfo orderInfos[] = rowNumExpression.getOrderBy();
        // A null or empty order list yields " ROW_NUMBER() Over ()" with no ORDER BY part.
        if ((orderInfos != null) && (orderInfos.length > 0)) {
            bufExpression.append("ORDER BY ");
            for (int i = 0; i < orderInfos.length; i++) {
                ((ISQLExpressionHelper)sqlExpressionHelper.getObject()).compose(bufExpression, orderInfos[i].getSQLExpression());
                bufExpression.append(' ');
                // sort type 0 means ascending
                bufExpression.append(orderInfos[i].getSortType() == CSQLRowNumberExpression.ASC ? "ASC" : "DESC");
                // Commas go only between entries, so two entries give "ORDER BY a ASC,b DESC".
                if (i < orderInfos.length - 1)
                    bufExpression.append(',');
            }
        }

        bufExpression.append(")");

    }

}
