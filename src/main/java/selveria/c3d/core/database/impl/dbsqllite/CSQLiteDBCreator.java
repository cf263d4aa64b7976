/*
 * Creates, lists and deletes SQLite databases kept as entries in one folder per server. preInit
 * pulls collaborators from the context manager and must run before any other method; a missing
 * connection or resource manager raises CObjectMissingException. Creating a database means opening
 * a connection to it through the connection manager and closing it again. Listing and deleting
 * work directly on the entries of the folder that getServerDir finds, either under the root set by
 * setRootDbDir or through the project path resolver. Public methods wrap any failure in
 * CDBCreatorException, keeping the original as the previous exception.
 */
package selveria.c3d.core.database.impl.dbsqllite;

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

    private IContextObject connectionManager;
    private IContextObject log;
    private IUserCallback userCallback;

    private IContextObject resourceManager;
    private IContextObject projectPathResolver;
    private IContextObject serverManager;
    /**
     * Stays null until setRootDbDir is called; while null, getServerDir resolves the server folder
     * through the project path resolver instead.
     */
    private IFile rootDBDir = null;
    /**
     * Read from the "pathPrefix" attribute in preInit and joined to the project path as a plain
     * string with no separator added, e.g. "data/" plus "srv1" gives "data/srv1".
     */
    private String pathPrefix;

    @Override
    public void preInit(IContextManager context) throws Exception {
        super.preInit(context);

        connectionManager = getContextObject("CONNECTION_MANAGER");

        if (connectionManager == null) {
            CObjectMissingException e = new CObjectMissingException();

            e.setObjectName("Connection Manager");
            throw e;
        }

        // The log is optional: when it is absent, getServerDir only loses its error report.
        log = getContextObject("LOG");

        serverManager = getContextObject("SERVER_MANAGER");

        resourceManager = getContextObject("RESOURCE_MANAGER");

        if (resourceManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Resource Manager");
            throw e;
        }

        projectPathResolver = getContextObject("PROJECT_PATH_RESOLVER");

        pathPrefix = getCurrentReaderObject().getAttribute("pathPrefix");
    }

    @Override
    public void setUserCallback(IUserCallback userCallback) {
        this.userCallback = userCallback;
    }

    /* (non-Javadoc)
     * @see IDBCreator#setRootDbDir(String)
     */
    @Override
    public void setRootDbDir(String rootDbDir) {
        // Resolved at once through the resource manager, so preInit must already have filled
        // resourceManager or this throws NullPointerException.
        rootDBDir = ((IResourceManager) resourceManager.getObject()).getFile(rootDbDir);
    }

    /**
     * @see IDBCreator#createSystemDataBase(CServer)
     */
    @Override
    public void createSystemDataBase(CServer server) throws CDBCreatorException {
        try {
            // The server's catalog is used as the database name; the connection is closed straight
            // away because only opening it matters here.
            IConnection conn = createConnection(server.getServerAddress(), server.getPort(), server.getCatalog());

            // A null connection ends the call quietly, with no exception.
            if (conn == null) {
                return;
            }

            conn.closeConnection();

        } catch (Exception e) {
            CDBCreatorException exc = new CDBCreatorException();
            exc.setMessage(e.getMessage());
            exc.setPreviousException(e);
            throw exc;
        }
    }

    /**
     * @see IDBCreator#getDatabasesSet(CServer)
     */
    @Override
    public Set getDatabasesSet(CServer server) throws CDBCreatorException {
        // Raw set of name strings; it stays empty when the server folder cannot be found.
        Set databases = new HashSet();

        try {
            IFile serverFile = getServerDir(server.getServerAddress());

            if (serverFile == null) {
                return databases;
            }

            // Each child listed under the "*.*" pattern is reported as one database, by the name
            // getFileName returns.
            IFile[] children = serverFile.list("*.*");

            for (int i = 0; children != null && i < children.length; i++) {
                databases.add(children[i].getFileName());
            }

        } catch (Exception e) {
            CDBCreatorException exc = new CDBCreatorException();
            exc.setMessage(e.getMessage());
            exc.setPreviousException(e);
            throw exc;
        }

        return databases;
    }

    /**
     * Returns the server folder only if it exists, otherwise null. It never throws: errors are
     * logged when a log is present and turned into null, so callers cannot tell a missing folder
     * from a failure.
     */
    private IFile getServerDir(String serverAddress) {

        try {

            if (rootDBDir == null) {
                // no root directory set: resolve the folder through the project path
                IProjectPathResolver prResolver = (IProjectPathResolver) projectPathResolver.getObject();

                String farmRootPath = prResolver.getProjectPath(serverAddress, null);

                // The prefix is prepended to the resolved project path, and the folder counts only
                // if it exists.
                IFile farmRootFile = ((IResourceManager) resourceManager.getObject()).getFile(pathPrefix + farmRootPath);

                if (farmRootFile.exists()) {
                    return farmRootFile;
                } else {
                    return null;
                }
            }

            // root directory set: <root>/sqlitedb/<serverAddress>
            IFile dbRootFolder = ((IResourceManager) resourceManager.getObject()).getFile(rootDBDir, "sqlitedb");

            // Both levels must exist, e.g. root "/db" and server "srv1" resolve to
            // /db/sqlitedb/srv1; if either is missing the result is null.
            if (dbRootFolder.exists()) {
                IFile serverFile = ((IResourceManager) resourceManager.getObject()).getFile(dbRootFolder, serverAddress);
                if (serverFile.exists()) {
                    return serverFile;
                }
            }

            return null;
        } catch (Exception e) {

            if (log != null) {
                ((ILog) log.getObject()).showException(e, ILog.ERROR);
            }

            return null;
        }
    }

    /**
     * All connections this class opens go through here with fixed credentials; the last argument
     * names the database to open.
     */
    private IConnection createConnection(String serverAddress, String port, String catalogPrefix) throws Exception {
        return ((IConnectionManager) connectionManager.getObject()).createConnection(serverAddress, port, "sa", "", catalogPrefix);
    }

    /**
     * @see IDBCreator#createDataBase(String)
     */
    @Override
    public boolean createDataBase(String databaseName) throws CDBCreatorException {

        try {
            // Unlike the other methods, the target server is the active one from the server
            // manager, not a parameter.
            CServer server = ((IServerManager) serverManager.getObject()).getActiveServer();

            IConnection conn = createConnection(server.getServerAddress(), server.getPort(), databaseName);

            // Returns false when no connection was obtained and true once a connection was opened
            // and closed.
            if (conn == null) {
                return false;
            }

            conn.closeConnection();

            return true;
        } catch (Exception e) {
            CDBCreatorException exc = new CDBCreatorException();
            exc.setMessage(e.getMessage());
            exc.setPreviousException(e);
            throw exc;
        }
    }

    /**
     * @see IDBCreator#deleteDataBase(CServer, String)
     */
    @Override
    public boolean deleteDataBase(CServer server, String databaseName) throws CDBCreatorException {
        try {
            IFile parentFile = getServerDir(server.getServerAddress());

            if (parentFile == null) {
                return false;
            }

            // The database is looked up as a direct child of the server folder, by the exact name
            // given.
            IFile dbFile = ((IResourceManager) resourceManager.getObject()).getFile(parentFile, databaseName);

            if (!dbFile.exists()) {
                return false;
            }

            // Removes the database entry and, when it is a directory, everything under it.
            deleteDir(dbFile);

            // Listed without a pattern. Once the last entry is gone the server folder itself is
            // removed, so a later getServerDir returns null and getDatabasesSet returns an empty
            // set.
            IFile[] children = parentFile.list();

            if (children == null || children.length == 0) {
                deleteDir(parentFile);
            }

            return true;

        } catch (Exception e) {
            CDBCreatorException exc = new CDBCreatorException();
            exc.setMessage(e.getMessage());
            exc.setPreviousException(e);
            throw exc;
        }
    }

    /**
     * Depth-first: children are deleted before their parent, so each directory has already been
     * emptied when its own delete runs.
     */
    private void deleteDir(IFile dir) throws Exception {

        if (dir.isDirectory()) {
            IFile[] children = dir.list("*.*");

            for (int i = 0; children != null && i < children.length; i++) {
                deleteDir(children[i]);
            }
        }

        dir.delete();
    }

    /**
     * @see IDBCreator#addUserToDatabase(String, String, String)
     */
    @Override
    public void addUserToDatabase(String dbUserName, String dbUserPasswd,
            String defaultDbName) throws CDBCreatorException {
    }

    /**
     * @see IDBCreator#removeUserFromDatabase(String, String)
     */
    @Override
    public void removeUserFromDatabase(String dbUserName, String dbUserPasswd)
            throws CDBCreatorException {
    }

}
