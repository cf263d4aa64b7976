/*
 * Builds a DROP TABLE statement for one table name. init must run before compose: it stores the
 * table name helper or throws CObjectMissingException when the helper is absent. compose writes
 * the keyword, then the name as the helper renders it, then a newline.
 */
package selveria.c3d.core.database.impl.dbhsql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLDropTableComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLDropTableComposer extends CAppObject implements ISQLDropTableComposer {

	IContextObject sqlTableNameHelper;

	public void init() throws Exception{
		super.init();
		sqlTableNameHelper = getContextObject("SQL_TABLE_NAME_HELPER");
		if(sqlTableNameHelper==null){
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Table Name Helper");
			throw e;
		}
	}
	
	public void compose(StringBuffer buffer, CSQLDropTable dropTables) throws Exception {
		CSQLTableName sqlTableName = dropTables.getSQLTableName();
		buffer.append("DROP TABLE ");
		((ISQLTableNameHelper)sqlTableNameHelper.getObject()).compose(buffer, sqlTableName);
		// A newline follows the name, while the other composers here end their text without one.
		buffer.append('\n');
	}

}
