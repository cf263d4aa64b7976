package selveria.c3d.core.database.impl.dboracle;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBCreatorException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBCreator;
import com.selveria.c3d.core.database.dbengine.IUserCallback;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.sql.CSQLStatementStatic;

import java.util.Set;

/**
 * COracleDBCreator
 * 
 * DB Creator for Oracle. In Oracle a database is created as a user.
 */
public class COracleDBCreator extends CAppObject implements IDBCreator {

        IUserCallback userCallback;

        private IContextObject connectionManager;

        private IContextObject serverManager;

        // store login information so that user does not have to enter them
        // everytime
        private String loginUserName;

        private String loginPassword;

        /**
         * preInit: looks up the connection and server managers.
         * 
         * @param contextManager
         *                c contextManager
         */
        public void preInit(IContextManager contextManager) throws Exception {
                super.preInit(contextManager);

                // Only the connection manager is checked here. serverManager may stay null when no
                // SERVER_MANAGER object exists.
                this.connectionManager = this.getContextObject("CONNECTION_MANAGER");

                if (this.connectionManager == null) {
                        CObjectMissingException e = new CObjectMissingException();
                        e.setObjectName("Connection Manager");
                        throw e;
                }

                this.serverManager = this.getContextObject("SERVER_MANAGER");
        }

        public void setUserCallback(IUserCallback userCallback) {
                this.userCallback = userCallback;
        }

        /**
         * createSystemDataBase: creates the database (user) of the given server.
         * 
         * @param server
         *                the server
         */
        public void createSystemDataBase(CServer server) throws CDBCreatorException {
                try {
                        // A null connection makes this a silent no-op. Neither the user nor its
                        // grant is created.
                        IConnection connection = this.createConnection(server);
                        if (connection == null) {
                                return;// no connection, nothing to do
                        }
                        try {
                                // create database
                                connection.executeUpdate(new CSQLStatementStatic(this.getDatabaseCreationString(
                                        server.getCatalog(), server.getPassword())));
                                // add permission to user
                                connection.executeUpdate(new CSQLStatementStatic(this.getDatabaseUserPermissonString(
                                        server.getCatalog(), server.getUser())));
                        }
                        finally {
                                connection.closeConnection();
                        }
                }
                catch (Exception exc) {
                        CDBCreatorException e = new CDBCreatorException();
                        e.setMessage(exc.getMessage());
                        e.setPreviousException(exc);
                        throw (e);
                }
        }

        /**
         * getDatabasesSet: returns the catalogs of the given server.
         * 
         * @param server
         *                the server
         * @return Set
         */
        public Set getDatabasesSet(CServer server) throws CDBCreatorException {
                try {
                        IConnection connection = this.createConnection(server);
                        // No connection gives null, not an empty set, so callers must check for
                        // null.
                        if (connection == null) {
                                return null;// no connection, nothing to return
                        }
                        try {
                                return (connection.getConnectionMetaData().getCatalogs());
                        }
                        finally {
                                connection.closeConnection();
                        }
                }
                catch (Exception exc) {
                        CDBCreatorException e = new CDBCreatorException();
                        e.setPreviousException(exc);
                        e.setMessage(exc.getMessage());
                        throw (e);
                }
        }

        /*
         * Return a connection to the given server.
         */
        private IConnection createConnection(CServer server) throws Exception {
                return this.createConnection(server.getServerAddress(), server.getPort());
        }

        /*
         * Create a connection using the login user as database.
         */
        public IConnection createConnection(String server_address, String port)
                throws Exception {
                // Reuse the stored login information, otherwise ask the user
                // callback for it
                String user;
                String password;
                // The callback is asked only until a login has been stored. userCallback must be
                // set before the first call, and values 0 and 1 must be the user name and password
                // as Strings.
                if (this.loginUserName == null) {
                        user = (String) this.userCallback.getValue(0);
                        password = (String) this.userCallback.getValue(1);
                }
                else {
                        user = this.loginUserName;
                        password = this.loginPassword;
                }
                // in oracle, a database = a user
                final IConnection connection = ((IConnectionManager)
                        this.connectionManager.getObject()).createConnection(server_address, port, user, password, user);
                // save information for future connections
                this.loginUserName = user;
                this.loginPassword = password;
                return connection;
        }

        // Create the user and password of the new database
        private String getDatabaseCreationString(String catalog, String password) {
                String creationString;

                // The database and the user are the same

                creationString = "CREATE USER " + quoteName(catalog.toLowerCase()) + " IDENTIFIED BY "
                        + quoteName(password) + "  \n";
                return creationString;

        }

        // Oracle quoted names may not contain a double quote
        private static String quoteName(String name) {
                // A double quote or NUL character would end or break the quoted identifier, so
                // such a name is rejected instead of being built into the statement.
                if (name.indexOf('"') >= 0 || name.indexOf('\0') >= 0) {
                        throw new IllegalArgumentException("Invalid character in name");
                }
                return "\"" + name + "\"";
        }

        // Create the user attributes to the new database
        private String getDatabaseUserPermissonString(String catalog, String user) {
                // The name is lowercased the same way as in getDatabaseCreationString, so the
                // grant targets the user just created.
                return "GRANT DBA, CREATE SESSION TO " + quoteName(catalog.toLowerCase()) + "\n";
        }

        /**
         * createDataBase: creates the database (user) on the active server.
         * 
         * @param catalog
         *                the database name
         */
        public boolean createDataBase(String catalog) throws CDBCreatorException {
                try {
                        // The password of the active server becomes the password of the new user.
                        final CServer activeServer = ((IServerManager) this.serverManager.getObject()).getActiveServer();
                        final IConnection aConnection = this.createConnection(activeServer);
                        if (aConnection == null) {
                                return false;// no connection, nothing created
                        }

                        try {
                                aConnection.executeUpdate(new CSQLStatementStatic(this.getDatabaseCreationString(
                                        catalog, activeServer.getPassword())));
                                aConnection.executeUpdate(new CSQLStatementStatic(this.getDatabaseUserPermissonString(
                                        catalog, "nothing")));
                        }
                        finally {
                                aConnection.closeConnection();
                        }
                        return true;
                }
                catch (Exception exc) {
                        CDBCreatorException e = new CDBCreatorException();
                        e.setMessage(exc.getMessage());
                        e.setPreviousException(exc);
                        throw (e);
                }
        }

        /**
         * deleteDataBase: drops the database (user) on the given server.
         * 
         * @param server
         *                the server
         * @param catalog
         *                the database name
         */
        public boolean deleteDataBase(CServer server, String catalog) throws CDBCreatorException {
                IConnection connection;

                try {
                        // Failing to connect is tagged with exception type 1. A failure of the
                        // drop itself is not tagged, so callers can tell the two apart.
                        connection = this.createConnection(server);
                }
                catch (Exception exc) {
                        CDBCreatorException e = new CDBCreatorException();
                        e.setMessage(exc.getMessage());
                        e.setPreviousException(exc);
                        e.setExceptionType(CDBCreatorException.CONNECTION);
                        throw (e);
                }

                if (connection == null) {
                        return false;// no connection, nothing deleted
                }

                try {
                        // The catalog is lowercased to match the name used at creation. A
                        // differently cased quoted name would not match the created user.
                        try {
                                connection.executeUpdate(new CSQLStatementStatic("DROP User " + quoteName(catalog.toLowerCase())));
                        }
                        finally {
                                connection.closeConnection();
                        }
                        return (true);
                }
                catch (Exception exc) {
                        CDBCreatorException e = new CDBCreatorException();
                        e.setMessage(exc.getMessage());
                        e.setPreviousException(exc);
                        throw (e);
                }
        }

        /**
         * addUserToDatabase: not supported, does nothing.
         * 
         * @param database
         *                the database
         * @param user
         *                the user
         * @param permision
         *                the permission
         */
        public void addUserToDatabase(String database, String user, String permision)
                throws CDBCreatorException {
        }

        /**
         * removeUserFromDatabase: not supported, does nothing.
         * 
         * @param database
         *                the database
         * @param user
         *                the user
         */
        public void removeUserFromDatabase(String database, String user) throws CDBCreatorException {
        }

        /**
         * Set the root db directory of the database where all other
         * subdirectories/files get created.
         */
        public void setRootDbDir(String rootDbDir) {
                // not needed
        }

}
