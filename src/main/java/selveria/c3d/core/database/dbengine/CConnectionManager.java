/*
 * Manages JDBC connections obtained from a context-supplied DB adapter and runs composed SQL
 * statements, queries, batches and stored procedure calls on them. init looks up the required SQL
 * composer and DB adapter and the optional exception manager and log, and every inner connection
 * uses these, so init must run before createConnection. Each statement object is turned into SQL
 * text by the composer, passed through the registered visitors and then executed. Connections
 * track nested transactions with a counter and, when the adapter supports batch manipulation,
 * queue data-changing SQL until the outermost transaction ends. Failures are wrapped in
 * CConnectionManagerException after a connectivity check that may reconnect.
 */
package selveria.c3d.core.database.dbengine;

import selveria.c3d.core.database.impl.dbpostgresql.CDBAdapterPostgreSQL;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CConnectionManagerException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IConnectionManagerVisitor;
import com.selveria.c3d.core.database.dbengine.IConnectionMetaData;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbengine.IProcedureParameter;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.sql.CSQLBatchInsert;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.CSQLStatementStatic;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.io.Reader;
import java.io.StringWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CConnectionManager extends CAppObject implements IConnectionManager
{
	/**
	 * Context handles resolved in init; the first two are required, while exceptionManager and log
	 * may be null and every use checks for that.
	 */
	private IContextObject sqlComposer;
	private IContextObject dbAdapter;
	private IContextObject exceptionManager;
	private IContextObject log;
	/**
	 * Holds each open connection keyed by itself; createConnection adds it and closeConnection
	 * removes it.
	 */
	private HashMap connectionsMap = new HashMap();
	/**
	 * Shared by all connections of this manager; replaceStringByVisitor applies them in the order
	 * they were added.
	 */
	private ArrayList<IConnectionManagerVisitor> visitors=new ArrayList<IConnectionManagerVisitor>();
	
	
	public void init() throws Exception
	{
		super.init();

		// A missing composer or adapter stops initialisation with CObjectMissingException, because
		// every connection method dereferences both without checking.
		sqlComposer = getContextObject("SQL_COMPOSER");
		if ( sqlComposer == null )
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("SQL Composer");
			throw e;
		}
		
		dbAdapter = getContextObject("DB_ADAPTER");
		if ( dbAdapter == null )
		{
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Adapter");
			throw e;
		}
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
		log = getContextObject("LOG");
	}
	
	public IConnection createConnection(String serverAddress
					, String port, String userName, String password
					, String serverSchema) throws CConnectionManagerException
	{
		String msg = null;
		Exception prevException = null;
		// A null or empty address fails at once with a localized message and no cause, without
		// asking the adapter for a connection.
		if ( serverAddress == null || serverAddress.equals("") )
		{
			msg = CI18n.getString("Server Address is Not Set!");
		}
		else
		{
			try
			{
				// The constructor asks the adapter for the JDBC connection, so any driver or login
				// failure surfaces here and is mapped by the catch blocks below.
				CConnection conn = new CConnection(serverAddress,
						port, userName, password, serverSchema);
				connectionsMap.put(conn,conn);
				return conn;
			}
			catch (InstantiationException ex)
			{
				prevException = ex;
				msg = CI18n.getString("The SQL Driver Instantiation Failed!");
			}
			catch (IllegalAccessException ex)
			{
				prevException = ex;
				msg = CI18n.getString("The SQL Driver Class/Initializer is Not Accessible!");
			}
			catch (SQLException ex)
			{
				prevException = ex;
				msg = CI18n.getString("Unable to connect to the server [{0}].",
						serverAddress);			
			}
			catch (Exception e)
			{
				prevException = e;
				msg = CI18n.getString("Cannot create connection!");			
			}
		}

		// Reached only on failure; the message and cause set by whichever branch ran are carried
		// in a single exception type.
		CConnectionManagerException e = new CConnectionManagerException();
		e.setMessage(msg);
		e.setPreviousException(prevException);
		throw e;
	}
	public void addConnectionManagerVisitor(IConnectionManagerVisitor visitor){
		visitors.add(visitor);
	}
	public void removeConnectionManagerVisitor(IConnectionManagerVisitor visitor){
		visitors.remove(visitor);
	}
	
	//wraps a JDBC result set and closes its statement together with it
	class ConnectionResultSet implements IResultSet
	{
		/**
		 * The wrapped JDBC result set and the statement that produced it; this wrapper owns both,
		 * so callers must close it to release the statement.
		 */
		private ResultSet oldResultSet;
		private Statement statement;
		ConnectionResultSet(ResultSet rs, Statement statement)
		{
			oldResultSet = rs;
			this.statement = statement;
		}
		public boolean next() throws SQLException
		{
			return oldResultSet.next();
		}
		public void close() throws SQLException
		{
			// Both references are nulled after closing, so any later call on this wrapper fails
			// with a NullPointerException instead of touching closed JDBC objects.
			oldResultSet.close();
			statement.close(); //also close the statement that produced the result set
			if ( log != null ) {
				((ILog)log.getObject()).printLog(
						"Free Memory After Execute Query:"
						+ Runtime.getRuntime().freeMemory(), ILog.INFO);
			}
			oldResultSet = null;
			statement = null;
		}
		public String getString(int columnIndex) throws SQLException
		{
			return oldResultSet.getString(columnIndex);
		}
		public boolean getBoolean(int columnIndex) throws SQLException
		{
		    return oldResultSet.getBoolean(columnIndex);
		}
		public byte getByte(int columnIndex) throws SQLException
		{
			return oldResultSet.getByte(columnIndex);
		}
		public short getShort(int columnIndex) throws SQLException
		{
		    return oldResultSet.getShort(columnIndex);
		}
		public int getInt(int columnIndex) throws SQLException
		{
		    return oldResultSet.getInt(columnIndex);
		}
		public long getLong(int columnIndex) throws SQLException
		{
		    return oldResultSet.getLong(columnIndex);
		}
		public float getFloat(int columnIndex) throws SQLException
		{
		    return oldResultSet.getFloat(columnIndex);
		}
		public double getDouble(int columnIndex) throws SQLException
		{
		    return oldResultSet.getDouble(columnIndex);
		}
		public byte[] getBytes(int columnIndex) throws SQLException
		{
		    return oldResultSet.getBytes(columnIndex);
		}
		public java.sql.Date getDate(int columnIndex) throws SQLException
		{
		    return oldResultSet.getDate(columnIndex);
		}
		public java.sql.Time getTime(int columnIndex) throws SQLException
		{
		    return oldResultSet.getTime(columnIndex);
		}
		public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException
		{
		    return oldResultSet.getTimestamp(columnIndex);
		}
		public Object getObject(int columnIndex) throws SQLException
		{
		    // A Clob is read out in chunks of up to 1000 characters and returned as a String, so
		    // callers get text instead of a locator tied to the open result set; other values pass
		    // through unchanged.
		    Object object = oldResultSet.getObject(columnIndex);
		    if (object instanceof Clob){
		    	Clob clobData = (Clob)object;
		    	StringWriter writer = new StringWriter();
		    	Reader reader = clobData.getCharacterStream();
		    	char[] ca = new char[1000];
		    	int len = 0;
		    	String clobStr = "";
		    	try{
		    	while ((len = reader.read(ca)) != -1) {
		    	   writer.write(ca, 0, len);
		    	}
		    	clobStr = writer.toString();
		    	writer.close();
		    	reader.close();
		    	}catch(Exception e){}
		    	return clobStr;
		    }
		    return object;
		}
		public String getString(String columnName) throws SQLException
		{
		    return oldResultSet.getString(columnName);
		}
		public boolean getBoolean(String columnName) throws SQLException
		{
		    return oldResultSet.getBoolean(columnName);
		}
		public byte getByte(String columnName) throws SQLException
		{
			return oldResultSet.getByte(columnName);
		}
		public short getShort(String columnName) throws SQLException
		{
		    return oldResultSet.getShort(columnName);
		}
		public int getInt(String columnName) throws SQLException
		{
		    return oldResultSet.getInt(columnName);
		}
		public long getLong(String columnName) throws SQLException
		{
		    return oldResultSet.getLong(columnName);
		}
		public float getFloat(String columnName) throws SQLException
		{
		    return oldResultSet.getFloat(columnName);
		}
		public double getDouble(String columnName) throws SQLException
		{
		    return oldResultSet.getDouble(columnName);
		}
		public byte[] getBytes(String columnName) throws SQLException
		{
		    return oldResultSet.getBytes(columnName);
		}
		public java.sql.Date getDate(String columnName) throws SQLException
		{
		    return oldResultSet.getDate(columnName);
		}
		public java.sql.Time getTime(String columnName) throws SQLException
		{
		    return oldResultSet.getTime(columnName);
		}
		public java.sql.Timestamp getTimestamp(String columnName) throws SQLException
		{
		    return oldResultSet.getTimestamp(columnName);
		}
		
		public Clob getClob(String columnName) throws SQLException
		{
			return oldResultSet.getClob(columnName);
		}
		
		public Object getObject(String columnName) throws SQLException
		{
		    return oldResultSet.getObject(columnName);
		}
		public IResultSetMetaData getMetaData() throws SQLException
		{
			// A new metadata wrapper is built on each call; it only delegates to the JDBC metadata
			// of the current result set.
			return new ConnectionResultSetMetaData(oldResultSet.getMetaData());
		}
		
		/**
		 * Delegates each column query straight to the JDBC metadata; column indexes are 1-based as
		 * in JDBC.
		 */
		class ConnectionResultSetMetaData implements IResultSetMetaData
		{
			private ResultSetMetaData rsmd;
			ConnectionResultSetMetaData(ResultSetMetaData rsmd)
			{
				this.rsmd = rsmd;
			}
			public int getColumnCount() throws SQLException
			{
				return rsmd.getColumnCount();
			}
			public int getColumnDisplaySize(int column) throws SQLException
			{
				return rsmd.getColumnDisplaySize(column);
			}
			public int getPrecision(int column) throws SQLException
			{
				return rsmd.getPrecision(column);
			}
			public String getColumnLabel(int column) throws SQLException
			{
				return rsmd.getColumnLabel(column);
			}
			public String getColumnName(int column) throws SQLException
			{
				return rsmd.getColumnName(column);
			}
			public int getColumnType(int column) throws SQLException
			{
				return rsmd.getColumnType(column);
			}
			public String getColumnTypeName(int column) throws SQLException
			{
				return rsmd.getColumnTypeName(column);
			}
			public int getScale(int column) throws SQLException
			{
				return rsmd.getScale(column);
			}
			public int isNullable(int column) throws SQLException
			{
				return rsmd.isNullable(column);
			}
			public boolean isReadOnly(int column) throws SQLException
			{
				return rsmd.isReadOnly(column);
			}
			public boolean isWritable(int column) throws SQLException
			{
				return rsmd.isWritable(column);
			}
			public boolean isAutoIncrement(int column) throws SQLException
			{
				return rsmd.isAutoIncrement(column);
			}
		}
	}
	
	/**
	 * One live JDBC connection plus its transaction state; the server, port, user, password and
	 * catalog are kept so checkConnectivity can reopen it through the adapter.
	 */
	class CConnection implements IConnection
	{
		//table type filters for metadata lookups
		String[] TABLES_VIEWS = {"TABLE","VIEW"};
		/**
		 * Table-type filters passed to DatabaseMetaData.getTables; TABLES_VIEWS is the default
		 * when the requested type is neither TABLES nor VIEWS.
		 */
		String[] VIEWS = {"VIEW"};
		String[] TABLES = {"TABLE"};
		/**
		 * Built lazily by getConnectionMetaData and then reused for the life of this connection.
		 */
		IConnectionMetaData connectionMetaData;
		private Connection connection;
		/**
		 * Non-null only when the adapter supports batch manipulation; it holds composed SQL
		 * strings queued while a transaction is open.
		 */
		private ArrayList transactionList;
		/**
		 * Zero means autocommit; a negative value is the depth of nested transactions, e.g. -2
		 * after two begins without an end.
		 */
		private int autoCommitCount;
		private String server, port, username, password, catalog;
		
		public CConnection(String server, String port, String username, String password, String catalog) throws Exception
		{
			connection = ((IDBAdapter)dbAdapter.getObject()).getConnection(server, port, username, password, catalog);
			// The adapter decides once, at creation, whether data-changing SQL is queued;
			// transactionList being null later stands for "no batching".
			if (((IDBAdapter)dbAdapter.getObject()).doBatchManipulation()){
				transactionList = new ArrayList();
			}
			this.server = server;
			this.port = port;
			this.username = username;
			this.password = password;
			this.catalog = catalog;
		}
		
		public Connection getSQLConnection()
		{
			return connection;
		}
		
		private void checkConnectivity() throws CConnectionManagerException
		{
		    // If the connection is closed it is reopened once with the stored credentials; a
		    // failure or exception during the check, including a null connection, counts as
		    // closed.
		    boolean closed = false;
		    try{
			    closed = connection.isClosed();
			    if (closed) 
			    { //try to reconnect
			    	connection = ((IDBAdapter)dbAdapter.getObject()).getConnection(server, port, username, password, catalog);
			    	//now check again if it is really closed
			    	closed = connection.isClosed();
			    }
		    }catch(Exception e){
		    	//if the state cannot be checked, treat the connection as closed
		    	closed = true;
		    }

		    // A closed connection yields a CONNECTION_CLOSED exception, handed to the exception
		    // manager when one is configured and thrown directly otherwise.
		    if(closed){
				CConnectionManagerException e = new CConnectionManagerException(CConnectionManagerException.CONNECTION_CLOSED);
				e.setExceptionIcon("warningicon");
				e.setMessage(CI18n.getString("Connection is closed"));
				if ( exceptionManager != null ) ((IExceptionManager)exceptionManager.getObject()).throwException(e);
				else throw e;
		    }
	    }
		
		public void setAutoCommitConnection(boolean b) throws CConnectionManagerException
		{
			if (connection == null)
			{
				CConnectionManagerException e = new CConnectionManagerException();
				e.setMessage(CI18n.getString("can't change autocommit to null connections"));
				throw e;
			}
			
			if (log != null )((ILog)log.getObject()).printLog((b?"End Transaction" :"Begin Transaction"), ILog.DEBUG);
			
			// false opens a transaction level and true closes one; the count is clamped so it
			// never goes above zero, e.g. begin, begin, end, end runs -1, -2, -1, 0.
			autoCommitCount = (b? autoCommitCount+1 : autoCommitCount-1);
			if (autoCommitCount >= 0) autoCommitCount =0;
			try
			{
				if (this.transactionList == null) { //means DB does not support BATCH Manipulation
					// Without batching, autocommit is switched off only on the first begin (count
					// -1) and the work is committed only when the outermost level ends (count 0);
					// inner levels change nothing on the connection.
					if (autoCommitCount == -1) { //will begin transaction, disable commit
						connection.setAutoCommit(false);
					}
					if (autoCommitCount == 0) {
						connection.commit();
						connection.setAutoCommit(true);
					}
				}
				else { //DB supports BATCH manipulation
					if (autoCommitCount == 0) {
						// The queue is copied and cleared before running, so the SQL is gone from
						// the queue whether or not the run succeeds.
						List clone = (List)(transactionList.clone());
						int sz = clone.size();
						transactionList.clear();
						connection.setAutoCommit(false);
						try {
						if (sz > 0) {
							Statement stmt = connection.createStatement();
							try {
							for (int i=0;i < sz;i++) {
								// At i = 0, 10, 20 and so on a fresh statement is created, so each
								// statement runs at most ten updates; 25 queued updates run as 10,
								// 10 and 5.
								if ((i % 10) == 0) { //recreate the statement every 10 updates
									stmt.close();
									stmt = connection.createStatement();
								}
								stmt.executeUpdate((String)clone.get(i));
							}
							} finally {
							stmt.close();
							}
						}
						connection.commit();
						}
						catch (Exception e) {
							// Any failing update rolls back the whole queued set and restores
							// autocommit before the error is rethrown and wrapped by the outer
							// catch.
							connection.rollback();
							connection.setAutoCommit(true);
							throw e;
						}
						connection.setAutoCommit(true);
					}
				}
			}
			catch (Exception e){
				// A connectivity check runs first, so a closed connection produces the
				// CONNECTION_CLOSED exception rather than the generic autocommit message.
				checkConnectivity();
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(CI18n.getString("Can't set autocommit"));
				ex.setPreviousException(e);
				throw ex;
			}
		}
		
		public String[] getConnectionTableNames(String tablePatern, int tableType) throws CConnectionManagerException
		{
			// All tables and views are fetched with pattern "%" and filtered here, not by the
			// driver.
			String tType[] = TABLES_VIEWS;
			if ( tableType == IConnection.TABLES )
			{
				tType = TABLES; 
			}
			else if ( tableType == IConnection.VIEWS )
			{
				tType = VIEWS;
			}
			if (tablePatern != null) {
				tablePatern = tablePatern.trim();
			}
			ArrayList list = new ArrayList();
			try
			{
				ResultSet rs = connection.getMetaData().getTables(null,null,"%", tType);
				while(rs.next())
				{
					String tableName = rs.getString("TABLE_NAME");
					// Filtering order: null or "%" keeps every name and an exact match ignores
					// case; otherwise the cases below compare case-sensitively. With names
					// "Orders" and "orders", "%ord%" keeps only "orders", "ord%" keeps names
					// starting with "ord", "%ers" keeps names ending with "ers".
					if ((tablePatern == null) || (tablePatern.equals("%")) || (tablePatern.toLowerCase().equals(tableName.toLowerCase())))
					{
						list.add(tableName);
					}
					else if ((tablePatern.startsWith("%")) && (tablePatern.endsWith("%"))) { //comparison is case-sensitive
						// Pattern "%%" leaves an empty substring, which every name contains, so it
						// keeps all names like "%".
						if (tableName.contains(tablePatern.substring(1, tablePatern.length()-1))) list.add(tableName);
					}
					else if ((tablePatern.startsWith("%")) && (tableName.endsWith(tablePatern.substring(1)))) {
						list.add(tableName);
					}
					else if ((tablePatern.endsWith("%")) && (tableName.startsWith(tablePatern.substring(0, tablePatern.length()-1)))) {
						list.add(tableName);
					}
				}
				rs.close();
			}
			catch (Exception e)
			{
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;
			}
			
			// An empty match yields null, not an empty array; callers must check for null.
			int sz = list.size();
			if ( sz == 0 )
			{
				return null;
			}
			String [] rets = new String[sz];
			list.toArray(rets);
			return rets;	
		}
		
		public String[] getConnectionProcedureNames() throws CConnectionManagerException
		{
			
			ArrayList list = new ArrayList();
			try
			{
				// Null catalog, schema and name pattern ask the driver for every procedure it
				// reports.
				ResultSet rs = connection.getMetaData().getProcedures(null,null,null);
				while(rs.next())
				{
					list.add(rs.getString("PROCEDURE_NAME"));
				}
				rs.close();
			}
			catch (Exception e)
			{
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;
			}
			
			int sz = list.size();
			if ( sz == 0 )
			{
				return null;
			}
			String [] rets = new String[sz];
			list.toArray(rets);
			return rets;	
		}
		public IProcedureParameter[] getConnectionProcedureParameters(String procedureName) throws CConnectionManagerException
		{
			
			ArrayList list = new ArrayList();
			try
			{
				// procedureName is passed as the driver's name pattern and the null column pattern
				// returns every parameter row.
				ResultSet rs = connection.getMetaData().getProcedureColumns(null,null, procedureName,null);
				while(rs.next())
				{
					String pName = rs.getString("PROCEDURE_NAME");
					String cName = rs.getString("COLUMN_NAME");
					// COLUMN_TYPE is the JDBC parameter kind (in, out, in-out, return or result)
					// and is kept as the parameter type; DATA_TYPE, LENGTH, PRECISION and SCALE
					// build the CSQLType.
					short ct = rs.getShort("COLUMN_TYPE");
					short dt = rs.getShort("DATA_TYPE");
					short length = rs.getShort("LENGTH");
					short precision = rs.getShort("PRECISION");
					short scale = rs.getShort("SCALE");
					CSQLType sqlType = new CSQLType(dt);
					sqlType.setLength(length);
					sqlType.setPrecision(precision);
					sqlType.setScale(scale);
					list.add(new ProcedureParameter(cName, sqlType, pName, ct));
				}
				rs.close();
			}
			catch (Exception e)
			{
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;
			}
			
			// As with the name lookups, no rows gives null instead of an empty array.
			int sz = list.size();
			if ( sz == 0 )
			{
				return null;
			}
			IProcedureParameter [] rets = new IProcedureParameter[sz];
			list.toArray(rets);
			return rets;	
		}
		public void rollbackConnection() throws CConnectionManagerException
		{
			// Rolling back a connection that was already closed by closeConnection does nothing.
			if (connection == null) return;
			// Queued batch SQL is dropped without ever reaching the database, which is how a
			// rollback undoes work that was only queued.
			if (this.transactionList != null) this.transactionList.clear();
			try {
				connection.rollback();
				connection.setAutoCommit(true);
				// All nesting levels are abandoned at once, so a following begin starts again at
				// -1.
				this.autoCommitCount = 0; //RESET autocommit count because it is now back to auto commit mode
			}
			catch (Exception e){
				checkConnectivity();
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(CI18n.getString("Error while rollback"));
				ex.setPreviousException(e);
				if ( exceptionManager != null ) ((IExceptionManager)exceptionManager.getObject()).throwException(ex);
			}
		}
		/**
		 * True only at nesting depth zero; executeUpdate queues SQL only while this is false.
		 */
		private boolean isAutoCommit() {
			return (autoCommitCount >= 0);
		}
		public IConnectionMetaData getConnectionMetaData() throws CConnectionManagerException
		{
			if ( connectionMetaData  == null )
			{
				try
				{
					connectionMetaData = new ConnectionMetaData(); 
				}
				catch (Exception e)
				{
					checkConnectivity();
					CConnectionManagerException ex = new CConnectionManagerException();
					ex.setMessage(e.getMessage());
					ex.setPreviousException(e);
					throw ex;
				}
			}
			return connectionMetaData;
		}
		/**
		 * Metadata view whose row-size limit and name quoting come from the DB adapter; the
		 * constructor reads the JDBC metadata, so a closed connection fails in
		 * getConnectionMetaData.
		 */
		class ConnectionMetaData implements IConnectionMetaData
		{
			private int maxRowSize;
			private String quote;
			
			private ConnectionMetaData() throws Exception
			{
				DatabaseMetaData dmd = connection.getMetaData();
				maxRowSize = dmd.getMaxRowSize();
				quote = dmd.getIdentifierQuoteString();
			}
			
			public int getMaxRowSize()
			{
				return ((IDBAdapter)dbAdapter.getObject()).getMaxRowByte();
			}
			
			public String quoteName(String s)
			{
				return ((IDBAdapter)dbAdapter.getObject()).quoteString(s);
			}
			
		    /**
		     * Returns null, not an empty set, when the driver reports no schemas; getCatalogs
		     * behaves the same way.
		     */
		    public Set getSchemas() throws Exception
		    {
				ResultSet rs = connection.getMetaData().getSchemas();
				HashSet h = null;
				while(rs.next())
				{
					String schemaName = rs.getString("TABLE_SCHEM");
					if ( h == null )
					{
						h = new HashSet();
					}
					h.add(schemaName);
				}
				rs.close();
				return h;
		    }
		    
		    public Set getCatalogs() throws Exception 
		    {
				ResultSet rs = connection.getMetaData().getCatalogs();
				HashSet h = null;
				while(rs.next())
				{
					String catalogName = rs.getString("TABLE_CAT");
					if ( h == null )
					{
						h = new HashSet();
					}
					h.add(catalogName);
				}
				rs.close();
				return h;
			}
		}
		public synchronized int executeUpdate(CSQLStatement command) throws CConnectionManagerException
		{
			String sql = null;
			CSQLStatement originalStatement = null;
			try
			{
				// The composer turns the statement object into SQL text; the log shows this text
				// before any visitor rewrites it.
				sql = ((ISQLComposer)sqlComposer.getObject()).composeSQL(command);
				if ( log != null ) ((ILog)log.getObject()).printLog(sql, ILog.DEBUG);
				// Only insert, update, delete and drop table are queued; any other statement runs
				// at once even inside a transaction.
				boolean sqlToBatch = (command instanceof CSQLInsert || command instanceof CSQLUpdate || command instanceof CSQLDelete || command instanceof CSQLDropTable); //drop table is batched too
				// Queued SQL runs when the outermost transaction ends in setAutoCommitConnection,
				// and -1 is returned because no row count exists yet.
				if (this.transactionList != null && sqlToBatch && !isAutoCommit()){
					transactionList.add(sql);
					return -1;
				}
				if (log != null) { ((ILog)log.getObject()).printLog("Free Memory Before Execute Update:"+Runtime.getRuntime().freeMemory(), ILog.INFO); }
				// A static statement that wraps a batch insert or batch statement is run as a
				// prepared batch using the composed SQL and the original statement's values.
				if (command != null && command instanceof CSQLStatementStatic) originalStatement = ((CSQLStatementStatic)command).getOriginalStatement();
				if (originalStatement != null) {
					if (originalStatement instanceof CSQLBatchInsert) {
						return this.executeBatchInsert(sql, (CSQLBatchInsert)originalStatement);
					}
					else if (originalStatement instanceof CSQLBatchStatement) {
						return this.executeBatchStatement(sql, (CSQLBatchStatement)originalStatement);
					}
				}
				long sTime = System.currentTimeMillis();
				Statement statement = connection.createStatement();
				int result;
				try {
				// Empty SQL returns 0 without reaching the database; otherwise the
				// visitor-rewritten SQL runs and the driver's update count is returned.
				result = ( (!((sql).isEmpty())) ?  statement.executeUpdate(replaceStringByVisitor(sql)) : 0);
				if (log != null) { ((ILog)log.getObject()).printLog("Free Memory After Execute Update:"+Runtime.getRuntime().freeMemory(), ILog.INFO); }
				} finally {
				statement.close();
				}
				if ( log !=null ) ((ILog)log.getObject()).printLog(" executeUpdate Execution Time =" +(System.currentTimeMillis()-sTime), ILog.DEBUG);
				return result;
			}
			catch (Exception e){
				// The connectivity check runs before the error is logged and wrapped, so a dead
				// connection surfaces as CONNECTION_CLOSED.
				checkConnectivity();
				if ( log != null )
				{
					((ILog)log.getObject()).printLog("Failed Execution. Reason:"+e.getMessage(), ILog.WARNING);
					if (sql != null) ((ILog)log.getObject()).printLog("Query:"+sql, ILog.WARNING);
				}		
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;
			}
		}
		
		protected int executeBatchInsert(String sql, CSQLBatchInsert batchInsert) throws Exception
		{
			long sTime = System.currentTimeMillis();
			PreparedStatement ps = connection.prepareStatement(replaceStringByVisitor(sql));
			try {
			// All rows go into one JDBC batch, with each row's values bound to placeholders 1..n
			// in order.
			int rc = batchInsert.getRowCount();
			for (int i=0;i < rc;i++) {
				CSQLConstantValue values[] = batchInsert.getRowValues(i);
				for (int j=0;((values != null) && (j < values.length));j++) {
					ps.setObject(j+1, values[j].getValue());
				}
				ps.addBatch();
			}
			int [] rets = ps.executeBatch();
			if ( log !=null ) ((ILog)log.getObject()).printLog(" executeBatchInsert Execution Time =" +(System.currentTimeMillis()-sTime), ILog.DEBUG);
			// The result is the number of entries in the driver's count array, i.e. one per
			// batched row, not the sum of affected rows.
			if (rets == null) return 0;
			return rets.length;
			} finally {
				ps.close();
			}
		}
		
		protected int executeBatchStatement(String sql, CSQLBatchStatement batchStatement) throws Exception
		{
			long sTime = System.currentTimeMillis();
			PreparedStatement ps = connection.prepareStatement(replaceStringByVisitor(sql));
			try {
			// Each inner array holds one row of parameter values, bound to placeholders 1..n.
			Object params[][] = batchStatement.getParams();
			int updates = 0;
			for (int i=0;i < params.length;i++) {
				for (int j=0;j < params[i].length;j++) {
					String dbAdapterName = ((IDBAdapter)dbAdapter.getObject()).getName();
					// Boolean values are passed as Boolean only to the PostgreSQL adapter; any
					// other adapter receives the string "true" or "false".
					if(params[i][j]!=null && params[i][j] instanceof Boolean){
						if (dbAdapterName!=null && dbAdapterName.equals(CDBAdapterPostgreSQL.NAME)) {
							ps.setObject(j+1, params[i][j]);
						}
						else {
							ps.setObject(j+1, params[i][j].toString());
						}
					}
					else ps.setObject(j+1, params[i][j]);
				}
				ps.addBatch();
				// A batch is sent when i is a positive multiple of the batch size or on the last
				// row; with size 3 and 8 rows it flushes after rows 0-3, 4-6 and 7, so updates
				// totals 8.
				if (((i > 0) && ((i % batchStatement.getBatchSize()) == 0)) || (i == (params.length-1))) {
					int [] rets = ps.executeBatch();
					if (rets != null) updates += rets.length;
				}
			}
			if ( log !=null ) ((ILog)log.getObject()).printLog(" executeBatchStatement Execution Time =" +(System.currentTimeMillis()-sTime), ILog.DEBUG);
			return updates;
			} finally {
				ps.close();
			}
		}
		
		//Make sure application code does close the IResultSet
		public synchronized IResultSet executeQuery(CSQLSelect command) throws CConnectionManagerException
		{
			// The statement is forward-only and read-only; on success the returned wrapper owns
			// it, and on failure it is closed here before the error is wrapped.
			try{
				String sql =  ((ISQLComposer)sqlComposer.getObject()).composeSQL(command);
	
				if ( log != null ) ((ILog)log.getObject()).printLog(sql, ILog.DEBUG);
				Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				if (log != null) { ((ILog)log.getObject()).printLog("Free Memory Before Execute Query:"+Runtime.getRuntime().freeMemory(), ILog.INFO); }
				long sTime = System.currentTimeMillis();
				IResultSet result;
				try {
					result = new ConnectionResultSet(statement.executeQuery(replaceStringByVisitor(sql)), statement);
				}
				catch (Exception ex) {
					statement.close();
					throw ex;
				}
				if ( log !=null ) ((ILog)log.getObject()).printLog("executeQuery Execution Time =" +(System.currentTimeMillis()-sTime), ILog.DEBUG);
				return result;
			}
			catch (Exception se){
				checkConnectivity();
				CConnectionManagerException e = new CConnectionManagerException();
				e.setMessage(se.getMessage());
				e.setPreviousException(se);
				throw e;
			}
		}
		
		/**
		 * Each visitor receives the previous visitor's output, so with two visitors the second
		 * sees the first one's rewrite.
		 */
		private String replaceStringByVisitor(String query){
			for (int i=0;i<visitors.size();i++){
				query=visitors.get(i).replaceString(query);
			}
			return query;
		}
		
		public synchronized IResultSet executeStoredProcedureWithResultSet(String procedureName, Object[] parameters) throws CConnectionManagerException
		{
			try
			{
				CallableStatement cs = createProcedureStatement(procedureName, parameters);
				// Only a first result that is a result set is wrapped; the wrapper then owns the
				// callable statement, while an update count or no result closes it and returns
				// null.
				if (cs.execute())
				{
					ResultSet rs = cs.getResultSet();
					return new ConnectionResultSet(rs, cs);
				}
				else
				{
					cs.close();
					return null; 
				}
			}
			catch (Exception e)
			{
				checkConnectivity();
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(CI18n.getString("Error Executing Query Using Connection !\n"));
				ex.setPreviousException(e);
				throw ex;
			}
		}
		public synchronized boolean executeStoredProcedure(String procedureName, Object[] parameters) throws CConnectionManagerException
		{
			try
			{
				CallableStatement cs = createProcedureStatement(procedureName, parameters);
				try {
				// The statement is closed even if execute throws; the returned flag is true when
				// the first result is a result set.
				return cs.execute();
				} finally {
				cs.close();
				}
			}
			catch (Exception e)
			{
				checkConnectivity();
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(CI18n.getString("Error Executing Query Using Connection !\n"));
				ex.setPreviousException(e);
				throw ex;
			}
		}
		private CallableStatement createProcedureStatement(String procedureName, Object[] parameters) throws Exception
		{
			// Builds JDBC escape syntax, e.g. name "p" with two parameters gives "{call p(?,?)}"
			// and no parameters gives "{call p}"; values bind to placeholders 1..n in order.
			StringBuffer sb = new StringBuffer("{call "); 
			sb.append(procedureName);
			if (parameters != null && parameters.length > 0)
			{
				sb.append("(");
				for (int i = 0; i < parameters.length; i++)
				{
					if (i != 0) sb.append(",");
					sb.append("?");
				}
				sb.append(")");
			}
			sb.append("}");
			CallableStatement cs = connection.prepareCall(sb.toString());
			if (parameters != null && parameters.length > 0)
			{
				for (int i = 0; i < parameters.length; i++)
				{
					cs.setObject(i + 1, parameters[i]);
				}
			}
			return cs;
		}
		/**
		 * Input parameters take the first placeholders and out parameters follow in the map's key
		 * order; on entry each map value is an Integer JDBC type, and on return it holds the value
		 * the procedure produced.
		 */
		public synchronized boolean executeStoredProcedure(String procedureName, Object[] parameters, HashMap<String, Object> outParamValues) throws CConnectionManagerException
		{
			try
			{
				StringBuffer sb = new StringBuffer("{call "); 
				sb.append(procedureName);
				int count = 0;
				if (parameters != null && parameters.length > 0)
				{
					count = parameters.length;
					sb.append("(");
					for (int i = 0; i < parameters.length; i++)
					{
						if (i != 0) sb.append(",");
						sb.append("?");
					}
				}
				// With no inputs the opening parenthesis is added here; e.g. two inputs and one
				// out key give "{call p(?,?,?)}".
				if (outParamValues != null && outParamValues.size() > 0)
				{
					if ( count == 0 )
					{
						sb.append("(");
					}
					for(Iterator iter = outParamValues.keySet().iterator();iter.hasNext();)
					{
						iter.next();
						if ( count != 0 )
						{
							sb.append(",");
						}
						sb.append("?");
						count ++;
					}
				}
			    if ( count > 0 )
			    {
			    	sb.append(")");
			    }
				sb.append("}");
				CallableStatement cs = connection.prepareCall(sb.toString());
				try {
				//index of the last bound input parameter
				int index = 0;
				if (parameters != null && parameters.length > 0)
				{

					for (; index < parameters.length; index++)
					{
						cs.setObject(index + 1, parameters[index]);
					}
				}
				if ( outParamValues != null )
				{
					// Out placeholders continue after the inputs: with two inputs, the first out
					// key binds to index 3 and is registered with its JDBC type.
					int outIndex = index;
					for(Iterator iter = outParamValues.keySet().iterator();iter.hasNext();)
					{

						String key = (String)iter.next();
						int type =  ((Integer)outParamValues.get(key)).intValue();
						outParamValues.get(key);
						outIndex ++;
						cs.setObject(outIndex, null);
						cs.registerOutParameter(outIndex, type);	
					}
				}
				boolean returnVal = cs.execute();
				// After the inputs index equals their count, so adding one points at the first out
				// placeholder, e.g. 3 with two inputs; the key order here matches the registration
				// loop over the same map.
				index  += 1;
				if ( outParamValues != null )
				{
					for(Iterator iter = outParamValues.keySet().iterator();iter.hasNext();)
					{

						String key = (String)iter.next();
						outParamValues.put(key, cs.getObject(index));
						index ++;
					}
				}
				return returnVal;
				} finally {
				cs.close();
				}
			}
			catch (Exception e)
			{
				checkConnectivity();
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(CI18n.getString("Error Executing Query Using Connection !\n"));
				ex.setPreviousException(e);
				throw ex;
			}
		}
		public synchronized void closeConnection() throws CConnectionManagerException
		{
			// A connection already closed by this method has a null handle, so closing it again
			// fails here.
			if (connection == null)
			{
				CConnectionManagerException e = new CConnectionManagerException();
				e.setMessage(CI18n.getString("Unable to Close Database Connection."));
				throw e;
			}
			try
			{
				connection.close();
				// Removing from the manager's map and nulling the handle happen only after the
				// JDBC close succeeded.
				connectionsMap.remove(this);
				connection = null;
			}
			catch (SQLException e)
			{
				checkConnectivity();
				CConnectionManagerException ex = new CConnectionManagerException();
				ex.setMessage(CI18n.getString("Unable to Close Database Connection."));
				ex.setPreviousException(e);
				throw ex;
			}
		}

		public String getTablePrimaryKey(String tableName) throws CConnectionManagerException {return null;}
	
		/**
		 * Plain value holder for one procedure parameter row read by
		 * getConnectionProcedureParameters.
		 */
		class ProcedureParameter implements IProcedureParameter
		{
			private String name;
			private CSQLType sqlType;
			private String procedureName;
			private int parameterType;
			ProcedureParameter(String n, CSQLType t, String prName, int pt)
			{
				name = n;
				sqlType = t;
				procedureName = prName;
				parameterType = pt;
			}
			public String getName()
			{
				return name;
			}
			public CSQLType getSQLType()
			{
				return sqlType;
			}
			public int getParameterType()
			{
				return parameterType;
			}
			public String getProcedureName()
			{
				return procedureName;
			}
		}
	}

}
