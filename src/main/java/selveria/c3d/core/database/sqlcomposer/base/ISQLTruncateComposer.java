/*
 * Composer contract that appends a CSQLTruncate statement to the given StringBuffer; ID is its
 * identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLTruncate;

public interface ISQLTruncateComposer
{
	public static final String ID = "SQL_TRUNCATE_COMPOSER";

	public void compose(StringBuffer out, CSQLTruncate delete) throws Exception;
}
