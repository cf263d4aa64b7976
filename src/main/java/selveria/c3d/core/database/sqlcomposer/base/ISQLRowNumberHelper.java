package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.expression.CSQLRowNumberExpression;

/**
 * This interface defines an implementation for the ISQL RowNumber helper.
 * The helper takes the appropiate row number expression object and composes the corresponding
 * string for a SQL statement.
 */

public interface ISQLRowNumberHelper
{
	public static final String ID = "SQL_ROW_NUMBER_HELPER";

	/**
	 * Takes a row number expression, not a general CSQLExpression.
	 */
	public void compose(StringBuffer out, CSQLRowNumberExpression rn) throws Exception;
}
