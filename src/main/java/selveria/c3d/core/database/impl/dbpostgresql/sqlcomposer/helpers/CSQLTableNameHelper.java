/*
 * Writes a table name wrapped in double quotes and puts a "#" inside the quotes for temporary
 * tables, so a temporary table named orders becomes "#orders". init fetches a session manager with
 * the no-error lookup, so a missing one does not stop initialisation.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLTableNameHelper extends CAppObject implements ISQLTableNameHelper
{

    private IDBSessionManager dBSessionManager;

    public void init() throws Exception
    {
        super.init();
        dBSessionManager = getObjectNoError(IDBSessionManager.class);
    }

    public void compose(StringBuffer bufExpression, CSQLTableName sqlTableName) throws Exception
    {
        bufExpression.append("\"");
        if (sqlTableName.getTemporary())
        {
            bufExpression.append("#");
        }
        // The name text is appended as returned by getTableName, with no escaping.
        bufExpression.append(sqlTableName.getTableName());
        bufExpression.append("\"");

    }

}
