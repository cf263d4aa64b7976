/*
 * Creates, lists and drops SQL Server databases and manages logins and database users by running
 * T-SQL over a connection to the master catalog. Every public operation first calls
 * createConnection. It retries with credentials taken from the last successful login, an optional
 * master-database credentials provider or a user callback, and caches whichever pair works. The
 * SQL text comes from private builders that escape names with escapeIdentifier and values with
 * escapeLiteral. preInit must find CONNECTION_MANAGER; start then looks up the optional provider
 * and, when one is present, allows one extra attempt.
 */
package selveria.c3d.core.database.impl.dbmssql;

import selveria.c3d.core.database.impl.dbmssql.base.IMSSQLDBCreator;
import selveria.c3d.core.database.impl.dbmssql.base.IMSSQLMasterDBCredentialsProvider;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CConnectionManagerException;
import com.selveria.c3d.core.database.dbengine.CDBCreatorException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IUserCallback;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLStatementStatic;

import java.util.HashSet;
import java.util.Set;

public class CMSSQLDBCreator extends CAppObject implements IMSSQLDBCreator {
    /**
     * Context entries looked up in preInit and start; only connectionManager is required, while
     * serverManager and masterDBCredentialsProvider may be null.
     */
    private IContextObject connectionManager;
    private IContextObject serverManager;
    private IContextObject masterDBCredentialsProvider;
    /**
     * Attempt limit for createConnection: it starts at 3 and becomes 4 in start when a credentials
     * provider is registered.
     */
    private int MAX_NUM_TRIALS = 3;
    /**
     * Credentials of the last successful login; they are tried first on the next createConnection
     * and cleared after any failed attempt.
     */
    private String loginUserName;
    private String loginPassword;
    /**
     * Source of interactively supplied credentials: getValue(0) is read as the user and
     * getValue(1) as the password.
     */
    IUserCallback userCallback;

    public void preInit(IContextManager cm) throws Exception {
        super.preInit(cm);
        this.connectionManager = this.getContextObject ("CONNECTION_MANAGER");
        if (this.connectionManager == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Connection Manager");
            throw exception;
        }
        // serverManager is not checked here; createDataBase, addUserToDatabase and
        // removeUserFromDatabase need SERVER_MANAGER to be registered.
        this.serverManager = this.getContextObject ("SERVER_MANAGER");
    }
    
    public void start() throws Exception {
	    super.start();
	    this.masterDBCredentialsProvider = this.getContextObject ("MSSQL_MASTERDB_CREDENTIALS_PROVIDER");
	    if (this.masterDBCredentialsProvider != null)
	        this.MAX_NUM_TRIALS++;
	}
    
   public void setUserCallback(IUserCallback userCallback) {
        this.userCallback = userCallback;
    }

    /**
     * Runs three statements in order over one master connection: create the login if missing,
     * create the catalog, then grant the login db_owner access. The grant comes last because it
     * switches into the new database with USE. A null connection returns silently, and any failure
     * is rethrown as CDBCreatorException after the connection is closed.
     */
    public void createSystemDataBase(CServer server) throws CDBCreatorException {
        try {
            IConnection connection = this.createConnection(server);
            if (connection == null)
                return;
            try {

            // Create the user
            connection.executeUpdate(new CSQLStatementStatic(getUserCreationString(server.getUser(), server.getPassword())));

            // Create the database
            connection.executeUpdate(new CSQLStatementStatic(getDatabaseCreationString(server.getCatalog())));

            // Grant the user access to the database
            connection.executeUpdate(new CSQLStatementStatic(getDatabaseUserPermissonString(server.getCatalog(),server.getUser())));

            } finally {
                connection.closeConnection();
            }
        }
        catch(Exception e) {
            CDBCreatorException ex = new CDBCreatorException();
            ex.setMessage(e.getMessage());
            ex.setPreviousException(e);
            throw ex;
        }
    }

    private IConnection createConnection(CServer server) throws Exception {
        return createConnection (server.getServerAddress (), server.getPort ());
    }

    /**
     * Each pass of the loop picks one pair of credentials, tries to connect, and caches the pair
     * on success. Passes repeat until a connection is obtained or MAX_NUM_TRIALS failures have
     * been counted, and the failure that reaches the limit is rethrown.
     */
    public IConnection createConnection(String server, String port) throws Exception {
        IConnection connection = null;
        boolean usingMasterDBProvider = false;
        int num = 0;
        String password;
        do {
            String user = this.loginUserName;
            if (user == null) {
                // Without cached credentials, a pass uses the provider unless the previous pass
                // did, and otherwise uses the callback. Example with a provider and a limit of 4:
                // pass 1 uses the provider, pass 2 the callback, pass 3 the provider again and
                // pass 4 the callback, and the fourth failure is thrown.
                if (usingMasterDBProvider == false && this.masterDBCredentialsProvider != null) {
                     user = ((IMSSQLMasterDBCredentialsProvider) this.masterDBCredentialsProvider.getObject ()).getUser ();
                     password = ((IMSSQLMasterDBCredentialsProvider) this.masterDBCredentialsProvider.getObject ()).getPassword ();
                     usingMasterDBProvider = true;
                }
                else {
                    user = (String) this.userCallback.getValue (0);
                    password = (String) this.userCallback.getValue (1);
                    usingMasterDBProvider = false;
                }
            }
            else {
                password = this.loginPassword;
            }

            // A null user or password from the callback or the cache ends the method with null.
            // Every public caller answers that by doing nothing and returning false, null or plain
            // return.
            if (usingMasterDBProvider == false && (user == null || password == null))
                return null;

            try {
                // Always connects to the master catalog.
                connection = ((IConnectionManager) this.connectionManager.getObject ()).createConnection (server, port, user, password, "master");
                this.loginUserName = user;
                this.loginPassword = password;
                // Credentials that did not come from the provider are passed to its
                // setCredentials. Any exception from that call is swallowed, including the one
                // thrown when no provider is registered, so the connection is still returned.
                if (usingMasterDBProvider == false) {
                    try {
                        ((IMSSQLMasterDBCredentialsProvider) this.masterDBCredentialsProvider.getObject ()).setCredentials (user, password);
                    } catch (Exception ex) {}
                }
            }
            catch(CConnectionManagerException exception) {
                // Clearing the cache sends the next pass back to the provider or the callback
                // instead of retrying the same failed pair.
                this.loginUserName = null;
                this.loginPassword = null;
                num++;
                if (num == this.MAX_NUM_TRIALS)
                    throw exception;
            }
        }
        while (num < this.MAX_NUM_TRIALS && connection == null);
        return connection;
    }

    /**
     * Returns the names from sysdatabases as a set, or null when no credentials were supplied. The
     * connection is closed before returning, and errors carry a fixed localized message.
     */
    public Set getDatabasesSet(CServer server) throws CDBCreatorException {
        try {
            IConnection connection = this.createConnection(server);
            if (connection == null)
                return null;
            try {
                return getDatabasesSet(connection);
            } finally {
                connection.closeConnection();
            }
        }
        catch(Exception e) {
            CDBCreatorException ex = new CDBCreatorException();
            ex.setMessage(CI18n.getString("Can't get the list of databases"));
            ex.setPreviousException(e);
            throw ex;
        }

    }

    private Set getDatabasesSet(IConnection connection) throws Exception {
        IResultSet rs = connection.executeQuery(new CSQLSelectStatic(getDatabasesListSelectString()));
        HashSet set = new HashSet();
        while (rs.next()) {
            set.add(rs.getString(1));
        }
        rs.close();
        return set;
    }

    private String getDatabasesListSelectString() {
        return new StringBuffer().append("select name from sysdatabases").toString();
    }

    // Doubles single quotes so the value can be embedded in a string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Doubles closing brackets so the value can be embedded in a bracketed identifier
    private static String escapeIdentifier(String value) {
        return value == null ? null : value.replace("]", "]]");
    }

    /**
     * Example: the name a]b produces CREATE DATABASE [a]]b].
     */
    private String getDatabaseCreationString(String dataBaseName) {
        StringBuffer str = new StringBuffer ();
        str.append ("CREATE DATABASE [").append (escapeIdentifier(dataBaseName)).append ("]\n");
        return str.toString ();
    }

    /**
     * Switches to the database, adds the login as a database user named with the lower-cased
     * login, and puts that user in db_owner. Example: the login Sales gives sp_grantdbaccess
     * N'Sales', N'sales' and then sp_addrolemember N'db_owner', N'sales'. A null userName throws
     * NullPointerException at toLowerCase.
     */
    private String getDatabaseUserPermissonString(String dataBaseName, String userName) {
        StringBuffer str = new StringBuffer();
        str.append("USE [").append(escapeIdentifier(dataBaseName)).append("]\n");
        str.append("EXEC sp_grantdbaccess N'").append(escapeLiteral(userName)).append("', N'").append(escapeLiteral(userName.toLowerCase())).append("'\n");
        str.append("exec sp_addrolemember N'db_owner', N'").append(escapeLiteral(userName.toLowerCase())).append("'\n");
        return str.toString();
    }

    /**
     * Switches to the database and passes userName unchanged to sp_revokedbaccess.
     */
    private String getDatabaseRemoveUserPermissonString(String dataBaseName, String userName) {
        StringBuffer str = new StringBuffer();
        str.append("USE [").append(escapeIdentifier(dataBaseName)).append("]\n");
        str.append("EXEC sp_revokedbaccess N'").append(escapeLiteral(userName)).append("'\n");
        return str.toString();
    }

    /**
     * Creates the login only when syslogins has no entry with that name, so running it a second
     * time does not create a duplicate. The default database master and the language us_english
     * are set in variables and passed to sp_addlogin with the escaped name and password.
     */
    private String getUserCreationString(String logicName, String password) {
        StringBuffer str = new StringBuffer ();
        str.append ("if not exists (select * from master.dbo.syslogins where loginname = N'").append (escapeLiteral(logicName)).append ("')\n");
        str.append ("BEGIN\n");
        str.append ("declare @logindb nvarchar(132), @loginlang nvarchar(132) ");
        str.append ("select @logindb = N'master', @loginlang = N'us_english'\n");
        str.append ("if @logindb is null or not exists (select * from master.dbo.sysdatabases where name = @logindb)\n");
        str.append ("select @logindb = N'master'\n");
        str.append ("if @loginlang is null or (not exists (select * from master.dbo.syslanguages where name = @loginlang) and @loginlang <> N'us_english')\n");
        str.append ("select @loginlang = @@language\n");
        str.append ("exec sp_addlogin N'").append (escapeLiteral(logicName)).append ("', N'").append (escapeLiteral(password)).append ("', @logindb, @loginlang\n");
        str.append ("END\n");
        return str.toString ();
    }

    /**
     * Reads the owner login of the named database through suser_sname(owner_sid) from
     * sys.databases; addUserToDatabase compares that owner with the user.
     */
    private String getDatabaseCreatorNameString(String dataBaseName) {
        StringBuffer str = new StringBuffer();
        str.append ("SELECT suser_sname(owner_sid) as userName\n FROM sys.databases\n");
        str.append ("WHERE name = '").append (escapeLiteral(dataBaseName)).append ("'");
        return str.toString ();
    }

    /**
     * Creates the database on the active server of SERVER_MANAGER. It returns false only when no
     * credentials were supplied and true once the statement has run; failures are printed and then
     * rethrown.
     */
    public boolean createDataBase(String dataBaseName) throws CDBCreatorException {
        try {
            IConnection connection = this.createConnection (((IServerManager) this.serverManager.getObject()).getActiveServer ());
            if (connection == null)
                return false;
            try {
                connection.executeUpdate (new CSQLStatementStatic (getDatabaseCreationString (dataBaseName)));
            } finally {
                connection.closeConnection ();
            }
        }
        catch(Exception e) {
        	e.printStackTrace();
            CDBCreatorException ex = new CDBCreatorException ();
            ex.setMessage (e.getMessage ());
            ex.setPreviousException (e);
            throw ex;
        }
        return true;
    }

    /**
     * Grants access only when the database owner's login differs from user, using an exact,
     * case-sensitive comparison. The password argument is not used.
     */
    public void addUserToDatabase(String dataBaseName, String user, String password) throws CDBCreatorException {
        try {
            IConnection connection = this.createConnection (((IServerManager) this.serverManager.getObject()).getActiveServer ());
            if (connection == null)
                return;

            IResultSet data = connection.executeQuery(new CSQLSelectStatic(getDatabaseCreatorNameString(dataBaseName)));
            // Only the first row is read, and the database is expected to exist so that a row is
            // returned.
            data.next();
            String creatorDataBaseName = data.getString(1);
            data.close();
            if (creatorDataBaseName.equals(user) == false) {
                connection.executeUpdate(new CSQLStatementStatic(getDatabaseUserPermissonString(dataBaseName, user)));
            }
            connection.closeConnection();
        }
        catch(Exception e) {
            CDBCreatorException ex = new CDBCreatorException();
            ex.setMessage(e.getMessage());
            ex.setPreviousException(e);
            throw ex;
        }
    }

    /**
     * Revokes the user's access on the active server of SERVER_MANAGER; a null connection returns
     * silently.
     */
    public void removeUserFromDatabase(String dataBaseName, String user) throws CDBCreatorException {
        try {
            IConnection connection = this.createConnection (((IServerManager) this.serverManager.getObject()).getActiveServer ());
            if (connection == null)
                return;
            connection.executeUpdate(new CSQLStatementStatic(getDatabaseRemoveUserPermissonString(dataBaseName, user)));
            connection.closeConnection();
        }
        catch(Exception e) {
            CDBCreatorException ex = new CDBCreatorException();
            ex.setMessage(e.getMessage());
            ex.setPreviousException(e);
            throw ex;
        }
    }

    /**
     * A failure to connect is marked with exception type CONNECTION, which separates it from
     * failures of the drop itself. The method returns false only when no credentials were
     * supplied.
     */
    public boolean deleteDataBase(CServer server, String dataBaseName) throws CDBCreatorException {
        IConnection connection = null;
        try {
            connection = this.createConnection (server);
        } catch (Exception e) {
            CDBCreatorException ex = new CDBCreatorException ();
            ex.setMessage (e.getMessage ());
            ex.setPreviousException (e);
            ex.setExceptionType (CDBCreatorException.CONNECTION);
            throw ex;
        }
        if (connection == null)
            return false;
        try {
            try {
                // Only names listed in sysdatabases are dropped, by exact string match, so
                // deleting a missing database does nothing and still returns true.
                if (getDatabasesSet (connection).contains (dataBaseName))
                    connection.executeUpdate (new CSQLStatementStatic ("DROP DATABASE [" + escapeIdentifier(dataBaseName) + "]"));
            } finally {
                connection.closeConnection ();
            }
        }
        catch(Exception e) {
            CDBCreatorException ex = new CDBCreatorException ();
            ex.setMessage (e.getMessage ());
            ex.setPreviousException (e);
            throw ex;
        }
        return true;
    }

    /**
     * The root directory setting has no effect here.
     */
    public void setRootDbDir(String rootDbDir) {
    }

}
