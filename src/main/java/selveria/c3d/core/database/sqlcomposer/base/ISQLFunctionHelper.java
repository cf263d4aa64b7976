package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.function.CSQLFunction;

/**
 * This interface defines an implementation for the ISQLFunction helper.
 * The helper takes the appropiate function and composes the corresponding
 * string for a SQL statement.
 */

public interface ISQLFunctionHelper
{
	public static final String ID = "SQL_FUNCTION_HELPER";

	public void compose(StringBuffer out, CSQLFunction function) throws Exception;

	/**
	 * The second form also takes a table name, which the first form does without.
	 */
	public void compose(StringBuffer out, CSQLFunction function, String tableName) throws Exception;
}
