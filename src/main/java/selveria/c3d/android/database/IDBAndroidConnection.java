/*
 * Declares a single method that hands back a core IConnection.
 */
package selveria.c3d.android.database;

import com.selveria.c3d.core.database.dbengine.IConnection;

public interface IDBAndroidConnection
{
	public IConnection returnConnection();
}
