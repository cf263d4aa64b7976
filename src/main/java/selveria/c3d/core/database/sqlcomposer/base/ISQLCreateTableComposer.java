/*
 * Composer contract that appends a CSQLCreateTable statement to the given StringBuffer; ID is its
 * identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLCreateTable;

public interface ISQLCreateTableComposer
{
	public static final String ID = "SQL_CREATE_TABLE_COMPOSER";

	public void compose(StringBuffer out, CSQLCreateTable delete) throws Exception;
}
