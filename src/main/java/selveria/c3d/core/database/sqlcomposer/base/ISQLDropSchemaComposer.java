/*
 * Composer contract that appends a CSQLDropSchema statement to the given StringBuffer; ID is its
 * identifier string.
 */
package selveria.c3d.core.database.sqlcomposer.base;

import com.selveria.c3d.core.sql.CSQLDropSchema;

public interface ISQLDropSchemaComposer
{
	public static final String ID = "SQL_DROP_SCHEMA_COMPOSER";

	public void compose(StringBuffer out, CSQLDropSchema delete) throws Exception;
}
