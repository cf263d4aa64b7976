/*
 * Contract for persisting server records: create and update single CServerData entries, delete
 * one, and save a whole CServerList. Each of these can fail with CServerManagerException.
 * Implementations also accept IServerDAOHandler registrations through the add and remove methods.
 */
package selveria.c3d.core.server.base;

import selveria.c3d.core.server.CServerData;
import selveria.c3d.core.server.CServerList;

import com.selveria.c3d.core.server.CServerManagerException;

public interface IServerDAOManager {

	static final String ID = "SERVER_DAO_MANAGER";

	void deleteServerData(CServerData server) throws CServerManagerException;

	void saveServerList(CServerList servers) throws CServerManagerException;

	CServerData updateServerData(CServerData server, String url,
			String username, String password, String maptoprimaryserver)
			throws CServerManagerException;

	CServerData createServerData(String url, String username, String password,
			String servername, String vbcid, String maptoprimaryserver)
			throws CServerManagerException;

	void addDAOManagerHandler(IServerDAOHandler handler);

	void removeDAOManagerHandler(IServerDAOHandler handler);
}
