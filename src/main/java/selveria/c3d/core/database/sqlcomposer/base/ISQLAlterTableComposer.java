package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLAlterTable;

/**
 * This interface defines an implementation for the ISQLAlterTable statement
 */

public interface ISQLAlterTableComposer
{
	/**
	 * Identifier distinct from every other composer and helper ID in this package.
	 */
	public static final String ID = "SQL_ALTER_TABLE_COMPOSER";

	public void compose(StringBuffer out, CSQLAlterTable delete) throws Exception;
}
