/*
 * Requires CServer implementations of this type to expose their connection settings as a
 * CServerData.
 */
package selveria.c3d.core.server;

import com.selveria.c3d.core.server.CServer;

public abstract class CServerIMP extends CServer {

	public abstract CServerData getServerData();
}
