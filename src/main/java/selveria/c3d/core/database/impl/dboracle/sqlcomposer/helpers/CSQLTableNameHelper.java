/*
 * Appends a table name to SQL text; a temporary table also gets a five-character suffix taken from
 * the current time in milliseconds when the helper is built, so every name composed by one
 * instance shares that suffix.
 */
package selveria.c3d.core.database.impl.dboracle.sqlcomposer.helpers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLTableNameHelper;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLTableNameHelper extends CAppObject implements ISQLTableNameHelper {

	private String uniqueID = String.valueOf(System.currentTimeMillis());

	public CSQLTableNameHelper() {
		uniqueID = uniqueID.substring(uniqueID.length() - 5);
	}

	@Override
	public void compose(StringBuffer sql, CSQLTableName tableName) throws Exception {
		if (tableName.getTemporary()) {
			// We are creating a temporary table
			sql.append(tableName.getTableName());
			sql.append(uniqueID);
		} else
			sql.append(tableName.getTableName());

	}

}
