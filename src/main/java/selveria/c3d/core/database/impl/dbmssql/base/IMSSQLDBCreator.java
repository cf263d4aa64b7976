/*
 * Extends the database creator contract with a way to open an IConnection for a given user name
 * and password.
 */
package selveria.c3d.core.database.impl.dbmssql.base;

import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IDBCreator;

public interface IMSSQLDBCreator extends IDBCreator
{
	public IConnection createConnection(String srcDBUserName, String srxDBPassword) throws Exception;
}
