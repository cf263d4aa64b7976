/*
 * Creates, lists and deletes SQLite databases, registering itself in the context as "DB_CREATOR".
 * A database is created by opening a connection through the context's connection manager, with the
 * fixed user "sa" and an empty password, and then closing it at once. Listing and deleting work
 * directly on folders. A server folder is found either under the root database directory or
 * through the project path resolver. preInit must run first, because the methods that locate or
 * connect read the context objects it stores. Adding and removing users do nothing.
 */
package selveria.c3d.android.database;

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

public class CSQLiteDBCreator extends CAppObject implements IDBCreator {

	/**
	 * The connection manager to get the connection from
	 */
	private IContextObject connectionManager;

	/**
	 * The user callback object
	 */
	private IUserCallback userCallback;

	/**
	 * the log object
	 */
	private IContextObject log;

	/**
	 * the server manager
	 */
	private IContextObject serverManager;

	/**
	 * Used only when rootDBDir is unset; it may be null, and getServerDir then logs the failure
	 * and returns null.
	 */
	private IContextObject projectPathResolver;

	private IContextObject resourceManager;

	/**
	 * Put directly in front of the resolver's project path, with no separator added.
	 */
	private String pathPrefix;

	private IFile rootDBDir;

	/**
	 * holds the old creator configured before  
	 */
	private IContextObject oldCreator;

	@Override
	public void preInit(IContextManager	contextManager) throws Exception {
		super.preInit(contextManager);
		oldCreator = getContextObject("DB_CREATOR");

		// The previous "DB_CREATOR" entry was saved in oldCreator just before this replacement.
		getContext().setObject("DB_CREATOR", this);

		connectionManager = getContextObject("CONNECTION_MANAGER");
		if(connectionManager == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Connection Manager");
			throw e;
		} // end of if ()
		// The log is optional; getServerDir checks it for null before using it.
		log = getContextObject("LOG");

		// Not null-checked here; createDataBase dereferences it.
		serverManager = getContextObject("SERVER_MANAGER");

		//get the resource manager for the path resolver on MOBILE
		resourceManager = getContextObject("RESOURCE_MANAGER");
		if(resourceManager == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Resource Manager");
			throw e;
		}

		projectPathResolver = getContextObject("PROJECT_PATH_RESOLVER");

		//get the path prefix
		pathPrefix = getCurrentReaderObject().getAttribute("pathPrefix");

	}// end of preInit ()

	@Override
	public void setUserCallback(IUserCallback callback) {
		userCallback = callback;
	}

	@Override
	public void setRootDbDir(String rootDirPath){
		IResourceManager rm = (IResourceManager)resourceManager.getObject(); 

		rootDBDir = rm.getFile(rootDirPath);

	}

	@Override
	public void createSystemDataBase(CServer server) throws CDBCreatorException {
		try {
			// A null connection is ignored. Any failure, including one from closing, is rethrown
			// as a CDBCreatorException that carries the original message and cause.
			IConnection con = createConnection(server.getServerAddress(), server.getPort(), server.getCatalog());
			if(null != con) {
				con.closeConnection();
			} // end of if ()
		} catch(Exception e) {
			CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		} // end of try-catch
	}

	@Override
	public Set getDatabasesSet(CServer server) throws CDBCreatorException {
		HashSet set = new HashSet();
		try {
			// A server folder that cannot be found gives an empty set, not an error. Otherwise the
			// set holds the file names the folder lists for the "*.*" pattern.
			IFile dbDir = getServerDir(server.getServerAddress());
			if(dbDir != null){ 
				IFile[] list = dbDir.list("*.*");
				for(int i = 0 ; list != null && i<list.length ; i++){
					set.add(list[i].getFileName());
				};
			};

		} catch(Exception e) {
			CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
		return set;
	}


	private IFile getServerDir(String serverAddress) {
		try {
			// Two layouts: with no root set, the resolver's project path for the server (with a
			// null catalog) after pathPrefix; otherwise <root>/sqlitedb/<serverAddress>. Neither
			// layout creates folders here.
			if(rootDBDir == null){
				String projectDir = ((IProjectPathResolver)projectPathResolver.getObject()).getProjectPath(serverAddress,null);
				//create the serverDir
				IResourceManager rm = (IResourceManager)resourceManager.getObject();
				IFile serverDir = rm.getFile(this.pathPrefix + projectDir);
				if(!serverDir.exists()){
					return null; 
				}
				return serverDir;	
			}else{

				IResourceManager rm = (IResourceManager)resourceManager.getObject();
				IFile sqliteDir = rm.getFile(rootDBDir,"sqlitedb");
				if(sqliteDir.exists()){

					IFile serverDir = rm.getFile(sqliteDir,serverAddress);
					if(serverDir.exists()){	
						return serverDir; 
					}
				}
			}

		} catch(Exception e) {
			// Exceptions are logged and turned into a null return, so callers treat a failure like
			// a missing folder.
			if(log != null)
				((ILog)log.getObject()).showException(e, ILog.ERROR);
		}
		return null;
	}

	private IConnection createConnection(String serverAddress, String port, String catalog) throws Exception{
		return ((IConnectionManager)connectionManager.getObject()).createConnection(serverAddress, port, "sa", "", catalog);
	}

	@Override
	public boolean createDataBase(String catalog) throws CDBCreatorException {
		try {
			IConnection con;
			// The catalog is created on the active server, so it ignores any other configured
			// server.
			CServer server = ((IServerManager)serverManager.getObject()).getActiveServer();
			con = createConnection(server.getServerAddress(), server.getPort(), catalog);
			if(null == con) {
				return false;
			} // end of if ()
			con.closeConnection();
			return true;
		} catch(Exception e) {
			CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		} // end of try-catch
	}

	@Override
	public boolean deleteDataBase(CServer server, String catalog) throws CDBCreatorException {
		try {
			IFile dbDir = getServerDir(server.getServerAddress());
			if(dbDir != null){
				IResourceManager rm = (IResourceManager)resourceManager.getObject();

				// Returns false when the server folder or the catalog folder is missing.
				IFile catalogDir = rm.getFile(dbDir,catalog);
				if(catalogDir.exists()){
					deleteDir(catalogDir);
					//if no database is left for that server, delete the server folder
					IFile[] listCatalog = dbDir.list();
					// Once the last catalog is removed, the server folder itself is deleted, so
					// the next lookup for that server finds nothing.
					if(listCatalog == null || listCatalog.length == 0){
						deleteDir(dbDir);
					}
					return true;
				}

			} // end of if ()
		} catch(Exception e) {
			CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
		return false;
	}

	private void deleteDir(IFile serverDir)throws Exception {
		// Children are deleted before their parent, so each directory is already emptied when
		// delete is called on it.
		if(serverDir.isDirectory()){
			IFile[] list = serverDir.list("*.*");
			for(int i = 0 ; list != null && i<list.length ; i++){
				deleteDir(list[i]);
			};
		}
		serverDir.delete();
	}	


	/**
	 * Users are not managed for SQLite; both user methods accept their arguments and do nothing.
	 */
	@Override
	public void addUserToDatabase(String catalog,
			String username, String password) throws CDBCreatorException {
	}

	@Override
	public void removeUserFromDatabase(String catalog,String username) throws CDBCreatorException {
	}

}// end of class
