/*
 * Quotes table names for SQL Server with square brackets, choosing among the view, temporary,
 * schema-qualified and default-schema forms.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;

public class CSQLTableNameHelper extends CAppObject implements ISQLTableNameHelper {

    IDBSessionManager dBSessionManager;

	public CSQLTableNameHelper() {
		super();
	}

	public void postInit() throws Exception {
		super.postInit();
		dBSessionManager = getObjectNoError(IDBSessionManager.class);
	}

	@Override
	public void compose(StringBuffer sb, CSQLTableName sqlTableName) throws Exception {

		int point;
		// A view name is bracketed as is, with no schema prefix: V becomes [V].
		if (sqlTableName instanceof CSQLViewName){
			sb.append("["+sqlTableName.getTableName()+"]");
		}
		else{
			if (sqlTableName.getTemporary()){
				// A temporary table gets '#' inside the bracket, so T becomes [#T].
				sb.append("[#");
			} else {
				// Everything through the first dot stays unbracketed and the rest is bracketed, so
				// sales.orders becomes sales.[orders]; a name without a dot becomes dbo.[name].
				if ((point = (sqlTableName.getTableName().indexOf('.'))) != -1) {
					sb.append(sqlTableName.getTableName().substring(0, point + 1));
					sb.append("[");
					sb.append(sqlTableName.getTableName().substring(point + 1) + "]");
					
					return;
				}
				sb.append("dbo.[");
			}
			sb.append(sqlTableName.getTableName() + "]");
		}
	}

}
