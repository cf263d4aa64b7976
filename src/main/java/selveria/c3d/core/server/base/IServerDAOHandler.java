/*
 * Handler contract for loading server data, and for loading or deleting a VBCServerID mapping.
 */
package selveria.c3d.core.server.base;

import selveria.c3d.core.server.CServerData;

public interface IServerDAOHandler {
	void load(CServerData server) throws Exception;

	void loadVBCServerID(String server, String vbcid) throws Exception;

	void deleteVBCServerID(String vbcid) throws Exception;
}
