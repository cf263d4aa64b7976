/*
 * Replaces the context's SERVER_MANAGER entry with a wrapper around the manager already registered
 * there, so objects that look it up afterwards get the wrapper. Most wrapper methods pass their
 * call unchanged to the wrapped manager. The createServer overloads instead fold the params
 * argument into the host and fix the catalog at system_db.
 */
package selveria.c3d.core.database.impl.dbpostgresql;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.CServerManagerException;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;

public class CPostgresServerProxy extends CAppObject {
	public void init() throws Exception {
		super.init();

		IContextObject serverManagerObj = getContextObject("SERVER_MANAGER");

		// Without a registered server manager nothing is replaced and the context keeps its entry
		// as it was.
		if (serverManagerObj != null) {
			ServerManager serverManager = new ServerManager(
					(IServerManager) serverManagerObj.getObject());
			// Stored under the same key, so later lookups of SERVER_MANAGER return the wrapper
			// while the original stays reachable through its field.
			context.setObject("SERVER_MANAGER", serverManager);

		}

	}

	class ServerManager implements IServerManager {

		/**
		 * The manager registered before init; the delegating methods forward to it.
		 */
		private IServerManager oldServerManager;

		ServerManager(IServerManager manager) {
			this.oldServerManager = manager;
		}

		public void addServerManagerListener(IServerManagerListener listener) {
			oldServerManager.addServerManagerListener(listener);

		}

		public void closeServer() throws CServerManagerException {
			oldServerManager.closeServer();
			
		}

		public void connectServer(String serverName) throws CServerManagerException {
			oldServerManager.connectServer(serverName);
			
		}

		public void connectServer(CServer server) throws CServerManagerException {
			oldServerManager.connectServer(server);		
		}

		public CServer createServer(String serverName, String host, String user,
				String password, String port, String params)
				throws CServerManagerException {
		
			// Example: host localhost with params sslmode=require is passed on as
			// localhost?sslmode=require, and the catalog argument is system_db on every call.
			return oldServerManager.createServer(serverName, host + "?" + params, user, password, port, "system_db");
		}

		public CServer createServer(String serverName, String host, String user,
				String password, String port, String params, boolean flag)
				throws CServerManagerException {
			// Same host folding and fixed catalog as the six-argument overload, with flag passed
			// through unchanged.
			return oldServerManager.createServer(serverName, host + "?" + params, user, password, port, "system_db", flag);
		}

		public void deleteServer(String serverName) throws CServerManagerException {
			oldServerManager.deleteServer(serverName);
			
		}

		public void deleteServer(CServer server) throws CServerManagerException {
			oldServerManager.deleteServer(server);
		}

		public CServer getActiveServer() {
			return oldServerManager.getActiveServer();
		}

		public CServer getServer(String serverName) {
			return oldServerManager.getServer(serverName);
		}

		public String[] getServerNames() {
			return oldServerManager.getServerNames();
		}

		public CServer[] getServers() {
			return oldServerManager.getServers();
		}

		public void removeServerManagerListener(IServerManagerListener listener) {
			oldServerManager.removeServerManagerListener(listener);
		}

		public void saveServerList() throws CServerManagerException {
			oldServerManager.saveServerList();
		}

		public void updateServer(CServer server, String host, String user,
				String password, String port) throws CServerManagerException {
		
			oldServerManager.updateServer(server, host, user, password, port);
		}


		public String getLastAttemptServerName(){
			
			return oldServerManager.getLastAttemptServerName();
			
		}
		
		public boolean isDatabaseCreated(String serverName, String host, String user, String password, String catalog, String params)
		throws CServerManagerException{
			return false;
		}


	}
}
