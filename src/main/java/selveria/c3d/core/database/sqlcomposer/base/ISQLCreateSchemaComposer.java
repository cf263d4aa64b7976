/*
 * Composer contract that appends a CSQLCreateSchema statement to the given StringBuffer; ID is its
 * identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLCreateSchema;

public interface ISQLCreateSchemaComposer
{
	public static final String ID = "SQL_CREATE_SCHEMA_COMPOSER";

	public void compose(StringBuffer out, CSQLCreateSchema delete) throws Exception;
}
