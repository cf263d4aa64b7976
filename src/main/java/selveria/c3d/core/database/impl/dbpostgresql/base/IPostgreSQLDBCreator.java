/*
 * Extends the general database creator with a way to open a connection for a given user and
 * password.
 */
package selveria.c3d.core.database.impl.dbpostgresql.base;

import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IDBCreator;

public interface IPostgreSQLDBCreator extends IDBCreator
{
	public IConnection createConnection(String user, String pwd) throws Exception;
}
