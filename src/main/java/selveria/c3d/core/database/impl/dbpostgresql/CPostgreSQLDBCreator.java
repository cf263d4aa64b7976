/*
 * Creates and removes PostgreSQL roles and databases and lists the existing ones, by running SQL
 * over connections to the server's postgres maintenance database. Each public operation goes
 * through createConnection. It picks credentials from the last successful login, from an optional
 * master-credentials provider in the context, or from the user callback, and retries up to
 * MAX_NUM_TRIALS times. The working pair is cached in fields shared by all later calls. preInit
 * must find the connection manager, and start must run before the provider can be used. Names and
 * passwords go into statements after escape doubles their quote characters, and failures are
 * wrapped in CDBCreatorException.
 */
package selveria.c3d.core.database.impl.dbpostgresql;

import selveria.c3d.core.database.impl.dbpostgresql.base.IPostgreSQLDBCreator;
import selveria.c3d.core.database.impl.dbpostgresql.base.IPostgreSQLMasterDBCredentialsProvider;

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

public class CPostgreSQLDBCreator extends CAppObject implements IPostgreSQLDBCreator {


	/**
	 * Last user name that connected successfully; it is tried first on each later connection and
	 * reset to null after a failed attempt, so the next trial asks a credential source again.
	 */
	private String loginUserName;

	private String loginPassword;

	/**
	 * Connection attempts allowed before the last failure is rethrown; start raises it from 3 to 4
	 * when a master-credentials provider exists.
	 */
	private int MAX_NUM_TRIALS = 3;

	private IContextObject connectionManager;

	/**
	 * Looked up only in start, so it stays null until start runs, and createConnection then falls
	 * through to the user callback.
	 */
	private IContextObject masterDBCredentialsProvider;

	/**
	 * Not checked in preInit; createDataBase, addUserToDatabase and removeUserFromDatabase
	 * dereference it to get the active server.
	 */
	private IContextObject serverManager;

	public void preInit( IContextManager xContextManager ) throws Exception {
		super.preInit( xContextManager );
		connectionManager = getContextObject("CONNECTION_MANAGER");

		if (connectionManager == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Connection Manager");

			throw ex;
		}
		serverManager = getContextObject("SERVER_MANAGER");
	}

	public void start() throws Exception {
		super.start();
		masterDBCredentialsProvider = getContextObject("POSTGRESQL_MASTERDB_CREDENTIALS_PROVIDER");
		if (masterDBCredentialsProvider != null) {
			MAX_NUM_TRIALS++;
		}
	}

	/**
	 * Asked for value 0 as the user name and value 1 as the password when there is neither a
	 * cached login nor an unused turn for the master credentials; a null from either ends
	 * createConnection with null.
	 */
	IUserCallback userCallback;

	public void setUserCallback(IUserCallback userCallback) {
		this.userCallback = userCallback;
	}

	public void createSystemDataBase(CServer server)
			throws CDBCreatorException {

		try {

			// A null connection means the callback supplied no credentials, so nothing is created
			// and the call returns without an error.
			IConnection connection = createConnection(server);
			if (connection == null) {
				return;
			}
			try {
			// create user
			connection.executeUpdate(new CSQLStatementStatic(
					getUserCreationString(server.getUser(), server
							.getPassword())));
			// create data base
			connection.executeUpdate(new CSQLStatementStatic(
					getDatabaseCreationString(server.getCatalog())));
			// The grant comes last because it needs both the role and the database created by the
			// two statements above.
			connection.executeUpdate(new CSQLStatementStatic(
					getDatabaseUserPermissonString(server.getCatalog(), server
							.getUser())));
			} finally {
				connection.closeConnection();
			}

		} catch (Exception e) {
			CDBCreatorException de = new CDBCreatorException();
			de.setMessage(e.getMessage());
			de.setPreviousException(e);
			throw de;
		}

	}

	private IConnection createConnection(CServer server) throws Exception {
		return createConnection(server
				.getServerAddress(), server.getPort());
	}

	public IConnection createConnection(String serverName, String port) throws Exception {
		IConnection connection = null;

		boolean usedMaster = false;

		int failed=0;

		// Trace with a provider (4 trials) and every login rejected: trial 1 uses master
		// credentials, trial 2 the callback, trial 3 master again, trial 4 the callback, and that
		// failure is rethrown; without a provider all 3 trials use the callback.
		do {
			String user = loginUserName;
			String password = loginPassword;

			if (user == null) {
				if (!usedMaster && masterDBCredentialsProvider != null) {
					user = ((IPostgreSQLMasterDBCredentialsProvider) masterDBCredentialsProvider
						.getObject()).getUser();
					password = ((IPostgreSQLMasterDBCredentialsProvider) masterDBCredentialsProvider
						.getObject()).getPassword();
					usedMaster = true;
				}
				else {
				user = (String) userCallback.getValue(0);
					password = (String) userCallback.getValue(1);
					usedMaster = false;
				}
			}

			// Master credentials are tried even if they are null; only missing callback or cached
			// values end the attempt with null.
			if (!usedMaster && (user == null || password == null)) {
				return null;
			}

			try {
				// Connects to the postgres database, present on a standard server, because the
				// target catalog may not exist yet.
				connection = ((IConnectionManager) connectionManager
						.getObject()).createConnection(serverName, port,
						user, password, "postgres");
				loginUserName = user;
				loginPassword = password;

				// Credentials that did not come from the master provider (callback or cached) are
				// passed to it; any exception, including one from a null provider, is swallowed so
				// the working connection is still returned.
				if (!usedMaster) {
					try {
						((IPostgreSQLMasterDBCredentialsProvider) masterDBCredentialsProvider
								.getObject()).setCredentials(user, password);
					} catch (Exception e) {
						// credentials provider may be missing
					}
				}
			} catch (CConnectionManagerException e) {
				loginUserName = null;
				loginPassword = null;
				failed++;
				// On the last trial the connection manager's own exception is rethrown, so callers
				// see the final server error.
				if (failed == MAX_NUM_TRIALS) {
					throw e;
				}
			}

		} while (failed < MAX_NUM_TRIALS && connection == null);

		return connection;
	}

	public Set getDatabasesSet(CServer server) throws CDBCreatorException {

		try {
			IConnection connection = this.createConnection(server);
			if (connection == null) {
				return null;
			}
			try {
				return getDatabasesSet(connection);
			} finally {
				connection.closeConnection();
			}
		} catch (Exception e) {
			CDBCreatorException creatorException = new CDBCreatorException();
			creatorException.setMessage("Can't get the list of databases");
			creatorException.setPreviousException(e);
			throw creatorException;
		}

	}
	
	
	private Set getDatabasesSet(IConnection connection) throws Exception {
		IResultSet resultSet;
		resultSet = connection.executeQuery(new CSQLSelectStatic(this
				.getDatabasesListSelectString()));
		// A set, so the result has no order and holds each database name once.
		HashSet set = new HashSet();
		while (resultSet.next()) {

			String dbName = resultSet.getString(1);
			set.add(dbName);
		}
		resultSet.close();
		
		return set;
	}

	// doubles every quote character so the value stays inside its quoted SQL token
	private static String escape(String value, String quote) {
		return value == null ? null : value.replace(quote, quote + quote);
	}

	private String getDatabaseCreationString(String dbName) {
		String creationString = "";
		// A name such as my"db yields CREATE DATABASE "my""db", keeping the whole name inside one
		// quoted identifier.
		creationString += "CREATE DATABASE \"" + escape(dbName, "\"") + "\"\n";
	
		return creationString;
	}

	private String getDatabaseUserPermissonString(String dbName,
			String userName) {
		String permString = "";

		// The role name is quoted as given, so the grant names the role exactly as it was created.
		permString +="GRANT ALL PRIVILEGES on DATABASE \"" + escape(dbName, "\"") + "\" to " + "\"" + escape(userName, "\"") +"\"\n";


		
		return permString;
	}

	private String getDatabaseRemoveUserPermissonString(String dbName,
			String userName) {
		String permString = "";
		
		permString += "REVOKE ALL PRIVILEGES ON DATABASE \"" + escape(dbName, "\"") + "\" FROM \"" + escape(userName, "\"") + "\"\n";
		
		return permString;
	}

	private String getUserCreationString(String userName, String password) {
		String cretString = "";
		cretString += "CREATE USER ";
		
		cretString += "\"" + escape(userName, "\"") + "\" WITH ";
		
		// The role is created as a superuser that can create databases; trim drops surrounding
		// spaces from the password, and a null password throws here, which createSystemDataBase
		// wraps in CDBCreatorException.
		cretString += " SUPERUSER CREATEDB LOGIN PASSWORD '" + escape(password.trim(), "'")
				+ "' ";
		cretString += " \n";

	
		return cretString;
	}

	/**
	 * Returns false when no credentials were given and true after CREATE DATABASE succeeds; unlike
	 * createSystemDataBase it creates no role and grants nothing.
	 */
	public boolean createDataBase(String dbName)
			throws CDBCreatorException {
		try {
		
			IConnection connection = this
					.createConnection( ((IServerManager)this.serverManager.getObject()).getActiveServer());
			
			if (connection == null) {
				return false;
			}
			try {
			// create data base
			connection
					.executeUpdate(new CSQLStatementStatic(
							this.getDatabaseCreationString(dbName)));
		
			} finally {
				connection.closeConnection();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			CDBCreatorException creatorException = new CDBCreatorException();
			creatorException.setMessage(e.getMessage());
			creatorException.setPreviousException(e);
			throw creatorException;
		}

	}

	/**
	 * Only grants privileges on dbName to a role that must already exist; no role is created here.
	 */
	public void addUserToDatabase(String dbName, String userName,
			String pass) throws CDBCreatorException {
		try {
			IConnection connection = this
					.createConnection(((IServerManager)this.serverManager.getObject()).getActiveServer());
			if (connection == null) {
				return;
			}
			connection
					.executeUpdate(new CSQLStatementStatic(
							this.getDatabaseUserPermissonString(dbName,
									userName)));
			connection.closeConnection();
		} catch (Exception e) {
			CDBCreatorException creatorException = new CDBCreatorException();
			creatorException.setMessage(e.getMessage());
			creatorException.setPreviousException(e);
			throw creatorException;
		}

	}
	
	

	public void removeUserFromDatabase( String dbName, String userName  ) throws CDBCreatorException {

		try {
			IConnection connection = this.createConnection( ( (IServerManager) this.serverManager.getObject()).getActiveServer() );
			if ( connection == null ) {
				return;
			}
			connection.executeUpdate( new CSQLStatementStatic( this.getDatabaseRemoveUserPermissonString( dbName, userName ) ) );
			connection.closeConnection();
		}
		catch ( Exception e ) {
			CDBCreatorException creatorException = new CDBCreatorException();
			creatorException.setMessage( e.getMessage() );
			creatorException.setPreviousException( e );
			throw creatorException;
		}
	}

	public boolean deleteDataBase(CServer server, String dbName)
			throws CDBCreatorException {

		IConnection connection;

		// Connection failures are tagged CONNECTION so callers can tell them apart from a failed
		// lookup or DROP below, which carry no type.
		try {
			connection = this.createConnection(server);
		} catch (Exception e) {
			CDBCreatorException creatorException = new CDBCreatorException();
			creatorException.setMessage(e.getMessage());
			creatorException.setPreviousException(e);
			creatorException.setExceptionType(CDBCreatorException.CONNECTION);

			throw creatorException;

		}
		if (connection == null) {
			return false;
		}

		try {

			try {
			// Dropping only a listed database lets a missing name return true instead of raising a
			// server error.
			if (this.getDatabasesSet(connection).contains(dbName)) {

				connection.executeUpdate(new CSQLStatementStatic(
						"DROP DATABASE \"" + escape(dbName, "\"") + "\""));
			}
			} finally {
				connection.closeConnection();
			}
			return true;
		} catch (Exception e) {
			CDBCreatorException creatorException = new CDBCreatorException();
			creatorException.setMessage(e.getMessage());
			creatorException.setPreviousException(e);

			throw creatorException;
		}

	}

	private String getDatabasesListSelectString() {
		// Template databases are excluded, so getDatabasesSet never reports them and
		// deleteDataBase never drops them.
		return "SELECT datname FROM pg_database WHERE datistemplate = false";
	}

	public void setRootDbDir(String dir) {
	
	}
}
