package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLRowNumberHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;

/**
 * The class <code>CSQLRowNumberHelper</code> is a implementation of <code>ISQLRowNumberHelper</code>
 * interface that converts any <code>CSQLRowNumberExpression</code> object to corresponding row number 
 * segment of SQL statement.
 * 
 */
public class CSQLRowNumberHelper extends CAppObject implements ISQLRowNumberHelper {

	/**
	 * This method is called to get row number segment of SQL statement converted from 
	 * a CSQLRowNumberExpression object.
	 *  
	 * @param buffer the StringBuffer object
	 * @param rowNumber the CSQLRowNumberExpression object
	 */
	public void compose(StringBuffer buffer, CSQLRowNumberExpression rowNumber) throws Exception {
		// The expression's contents are ignored, and the same text is always written. The empty
		// OVER () gives no ordering or partitioning. The leading space separates it from the
		// preceding token.
		buffer.append(" ROW_NUMBER() Over ()");
	}
}
