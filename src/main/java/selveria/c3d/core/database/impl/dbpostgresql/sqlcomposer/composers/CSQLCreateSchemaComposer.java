/*
 * Appends a CREATE SCHEMA statement for the requested schema name to the caller's buffer; it needs
 * no helpers, so init only runs the base setup.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateSchemaComposer;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLCreateSchema;
import com.selveria.c3d.core.sql.tablesource.CSQLSchemaName;

public class CSQLCreateSchemaComposer extends CAppObject implements ISQLCreateSchemaComposer{
	@Override
    public void init() throws Exception
    {
		super.init();
    }

	@Override
    public void compose(StringBuffer query, CSQLCreateSchema sqlCreateSchema) throws Exception
    {
		final CSQLSchemaName schemaName = sqlCreateSchema.getSchemaName();

		// IF NOT EXISTS turns a repeat call into a no-op instead of an error, and the name is
		// appended unquoted.
		query.append("CREATE SCHEMA IF NOT EXISTS ");
		query.append(schemaName.getSchemaName());
    }
}
