/*
 * Appends a DROP TABLE statement for the requested table name to the caller's buffer. init must
 * find the table name helper in the context or it throws CObjectMissingException, and compose uses
 * that helper to render the name.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLDropTableComposer extends CAppObject implements ISQLDropTableComposer{
	IContextObject sqlTableNameHelper;

	@Override
    public void init() throws Exception
    {
		super.init();
        sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if (sqlTableNameHelper == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Table Name Helper");
			throw ex;
		}
    }

	@Override
    public void compose(StringBuffer query, CSQLDropTable sqlDropTable) throws Exception
    {
		final CSQLTableName tableName = sqlDropTable.getSQLTableName();

        // IF EXISTS lets the drop of a table that is not there succeed instead of failing, and the
        // trailing newline ends the statement text.
        query.append("DROP TABLE IF EXISTS ");
		ISQLTableNameHelper tableNameHelper = (ISQLTableNameHelper) sqlTableNameHelper.getObject();
		tableNameHelper.compose(query, tableName);
		query.append('\n');
    }
}
