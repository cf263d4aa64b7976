/*
 * Manages HSQL databases as directories on disk. preInit looks up the connection manager and
 * resource manager (both required), plus the optional log, server manager and project path
 * resolver. Creating a database consists only of opening a connection as "sa" with an empty
 * password and closing it again. Listing and deleting work on the directory found by getServerDir.
 * That directory is either rootDBDir/hsqldbs/serverAddress, when setRootDbDir has been called, or
 * pathPrefix plus the project path. Failures in the public methods are rethrown as
 * CDBCreatorException with the original attached.
 */
package selveria.c3d.core.database.impl.dbhsql;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBCreatorException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBCreator;
import com.selveria.c3d.core.database.dbengine.IUserCallback;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.project.IProjectPathResolver;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.IServerManager;

import java.util.HashSet;
import java.util.Set;

public class CHsqlDBCreator extends CAppObject implements IDBCreator {

	/**
	 * Stored by setUserCallback but not read by any method in this class.
	 */
	private IUserCallback userCallback;
	private IContextObject connectionManager;
	private IContextObject log;
	private IContextObject serverManager;
	private IContextObject resourceManager;
	private IContextObject projectPathResolver;
	private IFile rootDBDir;
	private String pathPrefix;

	@Override
	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);
		connectionManager = getContextObject("CONNECTION_MANAGER");
		if (connectionManager == null) {
			CObjectMissingException eobj = new CObjectMissingException();
			eobj.setObjectName("Connection Manager");
			throw eobj;
		}
		// The log is optional; getServerDir checks it for null before reporting errors.
		log = getContextObject("LOG");
		serverManager = getContextObject("SERVER_MANAGER");
		resourceManager = getContextObject("RESOURCE_MANAGER");
		if (resourceManager == null) {
			CObjectMissingException eobj = new CObjectMissingException();
			eobj.setObjectName("Resource Manager");
			throw eobj;
		}
		projectPathResolver = getContextObject("PROJECT_PATH_RESOLVER");
		pathPrefix = this.getCurrentReaderObject().getAttribute("pathPrefix");
	}

	@Override
	public void setUserCallback(IUserCallback userCallback) {
		this.userCallback = userCallback;
	}
	
	@Override
	public void setRootDbDir(String rootDBDir) {
		// Depends on resourceManager from preInit; once set, getServerDir switches from the
		// project layout to the root-directory layout.
		this.rootDBDir = ((IResourceManager)resourceManager.getObject()).getFile(rootDBDir);
	}
	

	@Override
	public void createSystemDataBase(CServer server) throws CDBCreatorException {
		try {
			IConnection c = createConnection(server.getServerAddress(), server.getPort(), server.getCatalog());
			// A null connection is treated as nothing to do, not as an error.
			if (c == null)
				return;
			c.closeConnection();
		} catch (Exception e) {
			CDBCreatorException exc = new CDBCreatorException();
			exc.setMessage(e.getMessage());
			exc.setPreviousException(e);
			throw exc;
		}
	}

	@Override
	public Set getDatabasesSet(CServer server) throws CDBCreatorException {
		Set databasesSet = new HashSet();
		try {
			IFile catalogDir = getServerDir(server.getServerAddress());
			if (catalogDir != null) {
				// Only entries matching "*.*" are listed; each entry's file name becomes a
				// database name, and duplicates collapse in the set.
				IFile[] dbs = catalogDir.list("*.*");
				for (int i = 0; dbs != null && i < dbs.length; i++) {
					databasesSet.add(dbs[i].getFileName());
				}
			}
		} catch (Exception e) {
			CDBCreatorException exc = new CDBCreatorException();
			exc.setMessage(e.getMessage());
			exc.setPreviousException(e);
			throw exc;
		}
		return databasesSet;
	}

	/**
	 * Returns null when the directory does not exist, and never creates it. Any exception,
	 * including one caused by a missing path resolver, is logged if a log exists and then also
	 * yields null.
	 */
	private IFile getServerDir(String serverAddress) {
		try {
			if (rootDBDir == null) { 
				// The project path is resolved with a null database name, so it depends on the
				// server address only.
				String projectPath = ((IProjectPathResolver) projectPathResolver.getObject()).getProjectPath(
					serverAddress, null);
				
				IFile projectDir = ((IResourceManager) resourceManager.getObject()).getFile(pathPrefix+projectPath);
				if (!projectDir.exists()) {
					return null;
				}
				return projectDir;
			} else {
				IFile rootDbDir = ((IResourceManager) resourceManager.getObject()).getFile(rootDBDir, "hsqldbs");
				if (rootDbDir.exists()) {
					IFile serverAddressDir = ((IResourceManager) resourceManager.getObject()).getFile(rootDbDir, serverAddress);
					if (serverAddressDir.exists())
						return serverAddressDir;
					}
			}
		} catch (Exception e) {
			if (log != null)
				((ILog) log.getObject()).showException(e, ILog.ERROR);
		}
		return null;
	}

	private IConnection createConnection(String serverAddress, String serverPort, String catalog)
			throws Exception {
		return ((IConnectionManager) connectionManager.getObject()).createConnection(serverAddress, serverPort, "sa",
				"", catalog);
	}

	@Override
	public boolean createDataBase(String databasesName) throws CDBCreatorException {
		try {
			// The database is created on the server manager's active server, not on a server
			// passed in.
			CServer server = ((IServerManager) serverManager.getObject()).getActiveServer();
			IConnection c = createConnection(server.getServerAddress(), server.getPort(), databasesName);
			if (c == null)
				return false;
			c.closeConnection();
			return true;
		} catch (Exception e) {
			CDBCreatorException exc = new CDBCreatorException();
			exc.setMessage(e.getMessage());
			exc.setPreviousException(e);
			throw exc;
		}
	}

	@Override
	public boolean deleteDataBase(CServer server, String databasesName) throws CDBCreatorException {
		try {
			IFile catalogDir = getServerDir(server.getServerAddress());
			if (catalogDir != null) {
				IFile dbDir = ((IResourceManager) resourceManager.getObject()).getFile(catalogDir, databasesName);
				// Returns true only when the database directory existed and was deleted; a missing
				// server or database directory returns false.
				if (dbDir.exists()) {
					deleteDir(dbDir);
					// Unlike the other listings, this one uses no pattern; if the server directory
					// is left empty, it is removed as well.
					IFile[] dbs = catalogDir.list();
					if (dbs == null || dbs.length == 0)
						deleteDir(catalogDir);
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			CDBCreatorException exc = new CDBCreatorException();
			exc.setMessage(e.getMessage());
			exc.setPreviousException(e);
			throw exc;
		}
	}
	
	/**
	 * Deletes depth-first: children returned by list("*.*") are removed before the directory
	 * itself, so the directory is emptied before its own delete call.
	 */
	private void deleteDir(IFile dir) throws Exception {
		if (dir.isDirectory()) {
			IFile[] dbs = dir.list("*.*");
			for (int i = 0; dbs != null && i < dbs.length; i++) {
				deleteDir(dbs[i]);
			}
		}
		dir.delete();
	}

	/**
	 * Left empty: adding users to a database has no effect here.
	 */
	@Override
	public void addUserToDatabase(String databasesName, String userName, String password)
			throws CDBCreatorException {
	}

	/**
	 * Left empty: removing users from a database has no effect here.
	 */
	@Override
	public void removeUserFromDatabase(String databasesName, String userName)
			throws CDBCreatorException {
	}
}
