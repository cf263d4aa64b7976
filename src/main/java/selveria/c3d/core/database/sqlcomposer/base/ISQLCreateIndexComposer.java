/*
 * Composer contract that appends a CSQLCreateIndex statement to the given StringBuffer; ID is its
 * identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLCreateIndex;

public interface ISQLCreateIndexComposer
{
	public static final String ID = "SQL_CREATE_INDEX_COMPOSER";

	public void compose(StringBuffer out, CSQLCreateIndex delete) throws Exception;
}
