/*
 * Creates and drops MySQL databases and grants or revokes a user's access on them. It opens an
 * administrative connection to the 'mysql' database through the connection manager and runs
 * statements built as strings. preInit must run first to resolve the managers. Credentials come
 * from the user callback on the first connection and are cached for every later call. Each public
 * method returns early with null, false or nothing when no credentials are supplied, and wraps
 * failures in CDBCreatorException with the cause attached.
 */
package selveria.c3d.core.database.impl.dbmysql;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBCreatorException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBCreator;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IUserCallback;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLStatementStatic;

import java.util.HashSet;
import java.util.Set;

public class CMYSQLDBCreator extends CAppObject implements IDBCreator {

	private IContextObject connectionManager;
	/**
	 * This may be null after preInit; the methods that act on the active server dereference it.
	 */
	private IContextObject serverManager;
	/**
	 * The callback is consulted only while no credentials are cached, so it must be set before the
	 * first connection.
	 */
	IUserCallback userCallback;
	/**
	 * These are filled after the first successful connection and then reused without asking the
	 * callback again.
	 */
	private String loginUserName;
	private String loginPassword;

	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);
		connectionManager = getContextObject("CONNECTION_MANAGER");
		if (connectionManager==null) {
			final CObjectMissingException omEx = new CObjectMissingException();
			omEx.setObjectName("Connection Manager");
			throw omEx;
		}
		serverManager = getContextObject("SERVER_MANAGER");
	}
	
	public void setUserCallback(IUserCallback userCallback) {
		this.userCallback = userCallback; 
	}

	public void createSystemDataBase(CServer server) throws CDBCreatorException {
		try {
			// A null connection means no credentials were supplied, so nothing is created.
			final IConnection connection = createConnection(server);
			if (connection==null) {
				return;
			}
			try {
				// Order matters here. The login user is inserted into the user table, the catalog
				// is created, and privileges are flushed so the new user row is loaded; only then
				// is the grant issued for that user.
				connection.executeUpdate(new CSQLStatementStatic(
						getUserCreationString(server.getUser(), server.getPassword())));
				connection.executeUpdate(new CSQLStatementStatic(
						getDatabaseCreationString(server.getCatalog())));
				connection.executeUpdate(new CSQLStatementStatic(flushPrivileges()));
				connection.executeUpdate(new CSQLStatementStatic(
						getDatabaseUserPermissonString(server.getCatalog(), server.getUser())));
			} finally {
				connection.closeConnection();
			}
		} catch (final Exception e) {
			final CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
	}
	
	private IConnection createConnection(CServer server) throws Exception {
		return createConnection(server.getServerAddress(), server.getPort());
	}
	
	public IConnection createConnection(String serverAddress, String port) throws Exception {
		String password;
		String user = loginUserName;
		if (user==null){
			// Callback index 0 is the user name, and index 1 is the password.
			user = (String)userCallback.getValue(0);
			password = (String)userCallback.getValue(1);
		} else {
			password = loginPassword;
		} 
		// If either value is null, the method returns a null connection instead of throwing, and
		// callers treat that as an abandoned login.
		if (user==null || password == null) {
			return null;
		}
		// The connection targets the 'mysql' system database, which holds the user table.
		final IConnection connection = ((IConnectionManager)connectionManager.getObject()).createConnection(
				serverAddress, port, 
				user, password, "mysql");
		// Credentials are cached only after the connection succeeds, so a failed attempt leaves
		// the earlier values unchanged.
		loginUserName = user;
		loginPassword = password;
		return connection;
	}

	public Set getDatabasesSet(CServer server) throws CDBCreatorException {
		try {
			final IConnection connection = createConnection(server);
			if (connection==null) {
				return null;
			}
			try {
				return getDatabasesSet(connection);
			} finally {
				connection.closeConnection();
			}
		} catch (final Exception e) {
			final CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(CI18n.getString("Can't get the list of databases"));
			ex.setPreviousException(e);
			throw ex;
		}
	}

	private Set getDatabasesSet(IConnection connection) throws Exception {
		// Each row of show databases holds one name in column 1.
		final IResultSet resultSet = connection.executeQuery(new CSQLSelectStatic(getDatabasesListSelectString()));
		final HashSet set = new HashSet();
		while (resultSet.next()) {
			set.add(resultSet.getString(1));
		}
		resultSet.close();
		return set;
	}

	/** Escapes a name for use inside backtick quotes. */
	private String escapeIdentifier(String name) {
		return name == null ? null : name.replace("`", "``");
	}

	/** Escapes a value for use inside single quotes. */
	private String escapeLiteral(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	private String getDatabaseCreationString(String databaseName) {
		// Name x becomes CREATE DATABASE `x` followed by a newline, with any backtick in the name
		// doubled by escapeIdentifier.
		return "CREATE DATABASE `"+escapeIdentifier(databaseName)+ "`\n";
	}

	private String getDatabaseUserPermissonString(String databaseName,
			String user) {
		// The user name keeps its case, and host '%' matches any host; revoke uses the same form.
		return "GRANT ALL PRIVILEGES on `"+escapeIdentifier(databaseName)+"`.* to '"+escapeLiteral(user)+"'@'%'";
	}

	private String getDatabaseRemoveUserPermissonString(String databaseName,
			String user) {
		return "REVOKE ALL PRIVILEGES on `"+escapeIdentifier(databaseName)+"`.* from '"+escapeLiteral(user)+"'@'%'";
	}
	
	private String getUserCreationString(String user, String password) {
		// Inserts the account directly into the user table and hashes the password with the
		// server's password() function. The SELECT DISTINCT over user yields one row only when the
		// name is absent, so an existing account is left as is. If the user table has no rows at
		// all, nothing is inserted.
		return "insert into user(user,password,host,ssl_cipher,x509_issuer,x509_subject) "+
				"select distinct '"+escapeLiteral(user)+"' as user, password('"+escapeLiteral(password)+"') as password, '%' as host," +
						"'' as ssl_cipher, '' as x509_issuer, '' as x509_subject from user where" +
						" '"+escapeLiteral(user)+"' not in ( select user from user)"; 
	}

	/**
	 * Works on the active server from the server manager. It returns false when no credentials are
	 * available and true once the CREATE statement has run.
	 */
	public boolean createDataBase(String catalogName)
			throws CDBCreatorException {
		try {
			final IConnection connection = createConnection(
					((IServerManager)serverManager.getObject()).getActiveServer());
			if (connection==null) {
				return false;
			}
			try {
				connection.executeUpdate(new CSQLStatementStatic(
						getDatabaseCreationString(catalogName)));
			} finally {
				connection.closeConnection();
			}
			return true;
		} catch (final Exception e) {
			final CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}		
	}

	public void addUserToDatabase(String catalogName, String user, String password)
			throws CDBCreatorException {
		try {
			final IConnection connection = createConnection(
					((IServerManager)serverManager.getObject()).getActiveServer());
			if (connection==null) {
				return;
			}
			// Flushing first loads any user rows written directly into the user table, so the
			// grant can find the user.
			connection.executeUpdate(new CSQLStatementStatic(flushPrivileges()));
			connection.executeUpdate(new CSQLStatementStatic(
					getDatabaseUserPermissonString(catalogName, user)));
			connection.closeConnection();
		} catch (final Exception e) {
			final CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}		
	}

	public void removeUserFromDatabase(String catalogName, String user) throws CDBCreatorException {
		try {
			final IConnection connection = createConnection(
					((IServerManager)serverManager.getObject()).getActiveServer());
			if (connection==null) {
				return;
			}
			connection.executeUpdate(new CSQLStatementStatic(
					getDatabaseRemoveUserPermissonString(catalogName, user)));
			connection.closeConnection();
		} catch (final Exception e) {
			final CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
	}

	public boolean deleteDataBase(CServer server, String catalogName) throws CDBCreatorException {
		IConnection connection;
		try {
			connection = createConnection(server);
		} catch (final Exception e) {
			final CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			ex.setExceptionType(CDBCreatorException.CONNECTION);
			throw ex;
		}
		if (connection==null) {
			return false;
		}
		try {
			try {
				// The drop runs only when show databases lists the name. True is returned whether
				// or not the database existed.
				if (getDatabasesSet(connection).contains(catalogName)) {
					connection.executeUpdate(new CSQLStatementStatic(
							"DROP DATABASE `"+escapeIdentifier(catalogName)+"`"));
				}
			} finally {
				connection.closeConnection();
			}
		} catch (final Exception e) {
			final CDBCreatorException ex = new CDBCreatorException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
		
		return true;		
	}

	private String flushPrivileges() {
		return "flush privileges";
	}

	private String getDatabasesListSelectString() {
		return "show databases";
	}

	public void setRootDbDir(String absoluteRootDbDir) {
	}

}
