package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

/**
 * This interface defines an implementation for the ISQLTableName helpers.
 * The helper takes the appropiate table name and composes the corresponding
 * string for a SQL statement.
 */

public interface ISQLTableNameHelper
{
	public static final String ID = "SQL_TABLE_NAME_HELPER";

	/**
	 * Takes only the table name. Table sources of other kinds use ISQLTableSourceHelper.
	 */
	public void compose(StringBuffer out, CSQLTableName tableName) throws Exception;
}
