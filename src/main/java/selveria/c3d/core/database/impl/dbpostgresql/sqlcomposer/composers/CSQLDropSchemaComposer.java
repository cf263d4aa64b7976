/*
 * Appends a DROP SCHEMA statement for the given schema name; it needs no helpers, so init only
 * runs the base setup.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropSchemaComposer;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.CSQLDropSchema;
import com.selveria.c3d.core.sql.tablesource.CSQLSchemaName;

public class CSQLDropSchemaComposer extends CAppObject implements ISQLDropSchemaComposer{
	@Override
    public void init() throws Exception
    {
		super.init();
    }

	@Override
    public void compose(StringBuffer query, CSQLDropSchema sqlDropSchema) throws Exception
    {
		final CSQLSchemaName schemaName = sqlDropSchema.getSchemaName();

		query.append("DROP SCHEMA IF EXISTS ");
		query.append(schemaName.getSchemaName());
		// CASCADE also drops every object inside the schema, and IF EXISTS turns a missing schema
		// into a no-op.
		query.append(" CASCADE");
    }
}
