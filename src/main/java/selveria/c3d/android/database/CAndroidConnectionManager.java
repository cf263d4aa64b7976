/*
 * Adapts an Android SQLite database to the framework's connection-manager interfaces. In preInit
 * the manager records the object that held the CONNECTION_MANAGER key and registers itself in its
 * place. init then looks up the SQL composer and DB adapter, which are required, plus an optional
 * exception manager and log. createConnection builds an inner CConnection, which opens the
 * database through the adapter, turns framework statements into SQL text through the composer and
 * runs them on the SQLiteDatabase, queuing writes while a transaction is open. Queries return a
 * ConnectionResultSet over the Cursor, whose 1-based column accessors map to the Cursor's 0-based
 * ones.
 */
package selveria.c3d.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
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
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.CSQLStatementStatic;
import com.selveria.c3d.core.sql.CSQLUpdate;

import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The inner classes read the outer fields dbAdapter, sqlComposer, log and exceptionManager
 * directly, so init must have run before createConnection; the CConnection constructor
 * dereferences dbAdapter at once.
 */
public class CAndroidConnectionManager extends CAppObject implements
		IConnectionManager, IDBAndroidConnection {

	/**
	 * Context handles resolved in init; the wrapped objects are fetched with getObject() at each
	 * use rather than held here.
	 */
	private IContextObject dbAdapter;
	private IContextObject exceptionManager;
	private IContextObject sqlComposer;
	private IContextObject log;
	/**
	 * The connection from the latest successful createConnection; each success replaces it, and
	 * returnConnection hands back this one.
	 */
	private IConnection connection;
	/**
	 * Holds the object that was registered under CONNECTION_MANAGER before this manager took the
	 * key in preInit.
	 */
	private IContextObject oldConnection;
	/**
	 * Each created connection is stored as both key and value.
	 */
	private HashMap connectionsMap;

	public CAndroidConnectionManager() {
		connectionsMap = new HashMap();
	}

	/**
	 * Takes over the CONNECTION_MANAGER key in the context, keeping its previous holder.
	 */
	@Override
	public void preInit(IContextManager aContext) throws Exception {
		super.preInit(aContext);

		// The previous registration is read before setObject replaces it; in the other order the
		// old value would be lost.
		oldConnection = getContextObject("CONNECTION_MANAGER");
		getContext().setObject("CONNECTION_MANAGER", this);
	}


	/**
	 * SQL_COMPOSER and DB_ADAPTER are required and a missing one raises CObjectMissingException
	 * naming its key; EXCEPTION_MANAGER and LOG may be absent, so every later use of them checks
	 * for null.
	 */
	@Override
	public void init() throws Exception {
		super.init();

		sqlComposer = getContextObject("SQL_COMPOSER");
		if (sqlComposer == null) {
			CObjectMissingException exp = new CObjectMissingException();
			exp.setObjectName("SQL_COMPOSER");
			throw exp;
		}
		dbAdapter = getContextObject("DB_ADAPTER");
		if (dbAdapter == null) {
			CObjectMissingException exp = new CObjectMissingException();
			exp.setObjectName("DB_ADAPTER");
			throw exp;
		}
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
		log = getContextObject("LOG");
	}

	/**
	 * A null or empty server address skips the attempt and throws with "Server Address is Not
	 * Set!" and no previous exception. Otherwise any exception from the CConnection constructor is
	 * caught, given a message by its type (instantiation, access, SQL, or the generic default),
	 * and rethrown inside a CConnectionManagerException that carries the cause. Because the
	 * assignment happens only after the constructor returns, a failed attempt leaves the earlier
	 * current connection in place.
	 */
	@Override
	public IConnection createConnection(String server_address, String user,
			String password, String database, String properties)
			throws com.selveria.c3d.core.database.dbengine.CConnectionManagerException {
		Exception iExp = null;
		String errorMessage = "Cannot create connection!";
		if (server_address != null && !server_address.equals("")) {
			try {
				connection = new CConnection(server_address, user, password,
						database, properties);

				connectionsMap.put(connection, connection);
				return connection;

			} catch (java.lang.InstantiationException exp) {
				iExp = exp;
				errorMessage = "The SQL Driver Instantiation Failed!";
			} catch (java.lang.IllegalAccessException exp) {
				iExp = exp;
				errorMessage = "The SQL Driver Class/Initializer is Not Accessible!";
			} catch (java.sql.SQLException exp) {
				iExp = exp;
				errorMessage = "Unable to connect to the server [" + server_address + "].";
			} catch (Exception exp) {
				// Any other failure keeps the generic message set at the start.
				iExp = exp;
			}
		} else{
			errorMessage = "Server Address is Not Set!";
		} 
			// Reached only when no connection was returned; for the missing-address case iExp is
			// still null.
			com.selveria.c3d.core.database.dbengine.CConnectionManagerException cmExp = new com.selveria.c3d.core.database.dbengine.CConnectionManagerException();
			cmExp.setMessage(errorMessage);
			cmExp.setPreviousException(iExp);
			throw cmExp;
	}
	@Override
	public IConnection returnConnection() {
		return connection;
	}
	@Override
	public void addConnectionManagerVisitor(
			IConnectionManagerVisitor aVisitor) {

	}
	@Override
	public void removeConnectionManagerVisitor(
			IConnectionManagerVisitor aVisitor) {

	}
	
	/**
	 * Wraps one SQLiteDatabase and keeps a nesting counter for transactions. While the counter is
	 * below zero and a queue exists, insert, update, delete and drop statements are queued instead
	 * of run, and they are executed when the counter climbs back to zero. Inside this class, the
	 * name connection refers to the field below, not to the manager's own connection field.
	 */
	class CConnection implements IConnection {
		public SQLiteDatabase connection;
		/**
		 * 0 means auto-commit; each setAutoCommitConnection(false) lowers it by one and each true
		 * raises it, clamped so it never stays above zero.
		 */
		public int autoCommitCount;
		/**
		 * the transaction list
		 */
		private ArrayList transactionList;

		public CConnection(String server_address, String user, String password,
				String database, String properties) throws Exception {
			// On a new object this field is still null, so the adapter is always asked for a
			// database here.
			if (connection == null || !connection.isOpen()) {				
				connection = ((IDBAndroidAdapter) dbAdapter.getObject()).getLiteConnection(
						server_address, user, password, database, properties);					
			}
			// The queue exists only when the adapter reports batch manipulation; without it,
			// writes always run immediately and transaction calls only move the counter.
			if (((IDBAdapter) dbAdapter.getObject()).doBatchManipulation()) {
				transactionList = new ArrayList();
			}
		}

		/**
		 * Callers that use the database directly bypass the transaction queue and counter.
		 */
		public SQLiteDatabase getSQLConnection() {
			return connection;
		}
		
		  /**
		   * Treats the database as closed when isOpen returns false or throws, for example on a
		   * null database, and then throws a CONNECTION_CLOSED exception. Otherwise it returns
		   * quietly, so the caller's catch block goes on to throw its own, more general error.
		   */
		  private void checkConnectivity() throws CConnectionManagerException {
			  boolean closed = true;
			    try {
			      closed = !connection.isOpen();
			    } catch (Exception ex) {
			    }
			    if (closed) {
			      CConnectionManagerException exp = new CConnectionManagerException(CConnectionManagerException.CONNECTION_CLOSED);
			      exp.setMessage("Connection is closed");
			      throw exp;
			    }
		  }

		  /**
		   * Example: begin, begin, end, end moves the counter 0, -1, -2, -1, 0, and only the last
		   * call, which brings it to 0, runs the queued statements. An extra end at 0 goes to 1
		   * and is clamped back to 0, so unmatched ends do no harm. A null database is rejected
		   * before the counter moves.
		   */
		  @Override
		  public void setAutoCommitConnection(boolean aAutoCommit ) throws CConnectionManagerException {
			  if (connection == null) {
			      CConnectionManagerException exp = new CConnectionManagerException();			    
			      exp.setMessage("can't change autocommit to null connections");		      
			      throw exp;
			    }
			  if (log != null) {
				  ((ILog) log.getObject()).printLog(aAutoCommit ? "End Transaction" : "Begin Transaction", ILog.DEBUG);
			    }
			  
			  if (!aAutoCommit) {
			      autoCommitCount--;
			    } else {
			      autoCommitCount++;
			    }
			    // Any non-negative value becomes 0, so a surplus end never leaves the counter
			    // positive.
			    if (autoCommitCount >= 0) {
			    	
			    	autoCommitCount = 0;
			    }
			    try {

			        // Without a queue nothing was deferred, so there is nothing to run.
			        if (transactionList == null) {			      
			          if (autoCommitCount == 0) {			      
			            autoCommitCount = 0;			            
			          }
			        }
			        else {			      
			          if (autoCommitCount == 0) {
			            // run the queued statements once the outermost transaction ends
			            List list = (List) transactionList.clone();
			            // The queue is copied and cleared before anything runs, so statements
			            // execute in the order they were queued and the queue starts empty for the
			            // next transaction. If one statement throws, those after it are not run
			            // and are no longer queued.
			            int count = list.size();
			            transactionList.clear();
			            String statement = null;
			            if (count > 0) {
			              for (int i = 0; i < count; i++) {
			            	int k = i%10;
			                statement = (String) list.get(i);			            			           
			                // Statements run one by one with execSQL; those that ran before a
			                // failing one stay applied.
			                connection.execSQL(statement);			                	                
			              }
			            }			           
			            autoCommitCount = 0;
			          }
			        }
			    } catch (Exception ex) {
			      // A closed database is reported as CONNECTION_CLOSED first; any other failure is
			      // wrapped with "Can't set autocommit".
			      checkConnectivity();
			      CConnectionManagerException exp = new CConnectionManagerException();
			      exp.setMessage("Can't set autocommit");
			      exp.setPreviousException(ex);
			      throw exp;
			    }
		}
		  
		   /**
		    * Type filters for sqlite_master, written in upper case and lowercased when bound,
		    * because sqlite_master stores the type as "table" or "view".
		    */
		   String[] TABLES_VIEWS={"TABLE","VIEW"};
		   String[] VIEWS={"VIEW"};
		   String[] TABLES={"TABLE"};
		/**
		 * Mode TABLES or VIEWS restricts the type; any other value lists both. Pattern matching
		 * happens in Java, not in SQL. A null pattern or "%" accepts every name, and a pattern
		 * without % must equal the name ignoring case. "%abc%" accepts names containing abc,
		 * "%abc" names ending in abc and "abc%" names starting with abc; these three are
		 * case-sensitive. Returns the matches sorted by name, or null rather than an empty array
		 * when none match.
		 */
		@Override
		public String[] getConnectionTableNames(String pattern, int mode)
				throws CConnectionManagerException {
		    String[] types = TABLES_VIEWS;		   
		    if (mode == IConnection.TABLES) {
		      types = TABLES;
		    }		   
		    else if (mode == IConnection.VIEWS) {
		      types = VIEWS;
		    }		  
		    
		    // Only surrounding spaces are removed.
		    if (pattern != null) {
		    	pattern = pattern.trim();
		    }
		    ArrayList al = new ArrayList();		    
			try {
				Cursor cursor;
				String typeList = "";
				String[] typeArgs = new String[types.length];
				// Builds one placeholder per type, e.g. "?,?" with arguments "table" and "view" in
				// the default mode, so the type values are bound rather than spliced into the SQL.
				for (int i = 0; i < types.length; i++) {
					typeList += (i == 0) ? "?" : ",?";
					typeArgs[i] = types[i].toLowerCase(java.util.Locale.ROOT);
				}
				// android_metadata, the locale table Android keeps in its databases, is always
				// left out.
				String query = "SELECT name FROM sqlite_master WHERE type IN (" + typeList + ") AND name!='android_metadata' order by name";
				cursor = connection.rawQuery(query, typeArgs);				
				 if (cursor.moveToFirst()) {
					    do {
					    	String name = cursor.getString(cursor.getColumnIndex("name"));
					    	if (pattern == null || pattern.equals("%") || name.toLowerCase().equals(pattern.toLowerCase())) {
					    		al.add(name);
					    	} else if (pattern.startsWith("%") && pattern.endsWith("%") && name.contains(pattern.substring(1,pattern.length()-1))) {
					    		al.add(name);
					    	} else if (pattern.startsWith("%") && name.endsWith(pattern.substring(1))) {
					    		al.add(name);
					    	} else if (pattern.endsWith("%") && name.startsWith(pattern.substring(0,pattern.length()-1))) {
					    		al.add(name);
					    	}
					      }while(cursor.moveToNext());
					    }
				 cursor.close();
			} catch (Exception e) {
				CConnectionManagerException exp = new CConnectionManagerException();			    
			      exp.setMessage(e.getMessage());
			      exp.setPreviousException(e);
			      throw exp;
			}

		    // No match gives null, not an empty array.
		    int count = al.size();
		    if (count == 0) {
		      return null;
		    }
		    String[] retVal = new String[count];
		    al.toArray(retVal);
		    return retVal;
		}

		@Override
		public String[] getConnectionProcedureNames()
				throws CConnectionManagerException {			

			return null;
		}

		@Override
		public IProcedureParameter[] getConnectionProcedureParameters(
				String procName) throws CConnectionManagerException {
			return null;
		}

		/**
		 * Reads the CREATE TABLE text from sqlite_master and takes the column name just before the
		 * first "PRIMARY KEY". It cuts the SQL at that phrase, steps back to the last comma (or to
		 * the last opening parenthesis if there is no comma), and returns what lies between the
		 * first and last double quote in that piece. An unknown table gives null; a definition
		 * without "PRIMARY KEY" fails in substring, and that failure is rethrown wrapped.
		 */
		@Override
		public String getTablePrimaryKey(String tablename)
				throws CConnectionManagerException {
			String query = "SELECT sql FROM sqlite_master WHERE type='table' AND name=?";
			try {
				Cursor cursor = connection.rawQuery(query, new String[] {String.valueOf(tablename)});
				String sql="";
				String result = null;
				 if (cursor.moveToFirst()) {
					    do {
					    	// the key column is the quoted name right before "PRIMARY KEY"
					    	sql = cursor.getString(cursor.getColumnIndex("sql"));
					    	// Example: CREATE TABLE "t" ("id" INTEGER PRIMARY KEY, "x" TEXT) has
					    	// no comma before the phrase, so the piece is ("id" INTEGER and the
					    	// result is id; with "a" TEXT placed first, the piece starts at that
					    	// comma and the result is still id.
					    	String nestedQuery = sql.substring(0, sql.indexOf("PRIMARY KEY"));
					    	int index = nestedQuery.lastIndexOf(",");
					    	if (index == -1){
					    		index = nestedQuery.lastIndexOf("(");
					    	}
					    	String name = nestedQuery.substring(index);					    	
					    	result = name.substring(name.indexOf("\"")+1, name.lastIndexOf("\""));					    	
					    }while(cursor.moveToNext());
					    }
				 cursor.close();
				 return result;
			}catch (Exception e) {
				CConnectionManagerException exp = new CConnectionManagerException();			    
			      exp.setMessage(e.getMessage());
			      exp.setPreviousException(e);
			      throw exp;
			}
		}

		/**
		 * Discards the queued statements and resets the counter to auto-commit; statements already
		 * executed with execSQL stay applied. With a null database it returns at once.
		 */
		@Override
		public void rollbackConnection() throws CConnectionManagerException {
			if (connection == null) {
			      return;
			    }
			    if (transactionList != null) {
			      transactionList.clear();
			    }	
			    		
			    try {			      
			      autoCommitCount = 0;
			    }
			    catch (Exception ex) {
			      checkConnectivity();
			      CConnectionManagerException exp = new CConnectionManagerException();
			      exp.setMessage("Error while rollback");
			      exp.setPreviousException(ex);
			      if (exceptionManager != null) {
			        ((IExceptionManager) exceptionManager.getObject()).throwException(exp);
			      }
			    }
		}

		
		/**
		 * True at 0, the only non-negative value the counter keeps.
		 */
		private boolean isAutoCommit() {
		    return autoCommitCount >= 0;
		  }
		
		/**
		 * Created on the first getConnectionMetaData call and reused afterwards.
		 */
		IConnectionMetaData connectionMetaData;
		@Override
		public IConnectionMetaData getConnectionMetaData()
				throws CConnectionManagerException {
			if (connectionMetaData == null) {
			      try {
			    	  connectionMetaData = new ConnectionMetaData();
			      } catch (Exception ex) {
			        checkConnectivity();
			        CConnectionManagerException exp = new CConnectionManagerException();
			        exp.setMessage(ex.getMessage());
			        exp.setPreviousException(ex);
			        throw exp;
			      }
			    }
			    return connectionMetaData;
		}
		
		/**
		 * The row size limit and name quoting come from the DB adapter at each call.
		 */
		class ConnectionMetaData implements IConnectionMetaData {


			private int maxRowSize;
			private String quote;

			   private ConnectionMetaData() throws Exception {
			    }
			   
			
			@Override
			public int getMaxRowSize() {
		        return ((IDBAdapter) dbAdapter.getObject()).
		                getMaxRowByte();
			}

			@Override
			public String quoteName(String name) {
				 return ((IDBAdapter) dbAdapter.getObject()).
		                quoteString(name);
			}

			@Override
			public Set getCatalogs() throws Exception {
				return null;
			}

			@Override
			public Set getSchemas() throws Exception {
				return  null;
			}
			
		}


		@Override
		public synchronized IResultSet executeStoredProcedureWithResultSet(
				String procName, Object[] params)
				throws CConnectionManagerException {
			return null;
		}

		@Override
		public synchronized boolean executeStoredProcedure(String procName,
				Object[] params) throws CConnectionManagerException {
			return false;
		}

		/**
		 * Composes the statement to SQL. A write inside an open transaction is queued when a queue
		 * exists, returning -1. A batch statement wrapped in a CSQLStatementStatic goes to the
		 * batch helpers. Anything else is executed directly and returns 0, so the count of changed
		 * rows is not reported. Failures are logged together with the query and rethrown as
		 * CConnectionManagerException, with CONNECTION_CLOSED taking precedence when the database
		 * is closed.
		 */
		@Override
		public synchronized int executeUpdate(CSQLStatement aStatement)
				throws CConnectionManagerException {			
			Exception execptionError = null;
			String sqlQuery = null;

			try {
				sqlQuery = ((ISQLComposer) sqlComposer.getObject()).composeSQL(aStatement);
				CSQLStatement original = (aStatement instanceof CSQLStatementStatic) ? ((CSQLStatementStatic) aStatement).getOriginalStatement() : aStatement;
				// Skipped when the composed SQL contains "SELECT *". The first line must hold the
				// INSERT INTO part and the following lines the SELECT. Example: "INSERT INTO t"
				// then "SELECT x, y FROM s" runs the select to read the result column names x and
				// y, and yields "INSERT INTO  t (x,y)" followed by the select lines.
				if(original instanceof CSQLInsertSelect && !sqlQuery.contains("SELECT *")){					
					// rebuild the column list from the select's own column names, in the select's order
					String composedQuery = sqlQuery;
					String[] splitQuery = sqlQuery.split("\n");
					String[] tName = splitQuery[0].split("INTO");
					String query = composedQuery.substring(composedQuery.indexOf("\n") + 1);
					Cursor cursor1 = connection.rawQuery(query, null);
					sqlQuery = "INSERT INTO " + tName[1] + " (";
					for (String name : cursor1.getColumnNames()) {
						sqlQuery = sqlQuery + name +",";
					}
					cursor1.close();
					sqlQuery = sqlQuery.substring(0, sqlQuery.length()-1);
					sqlQuery = sqlQuery + ")\n";
					for (int i = 1; i < splitQuery.length; i++) {
						sqlQuery = sqlQuery + splitQuery[i]+"\n ";
					}
				}	
				if (log != null) {
			        ((ILog) log.getObject()).printLog(sqlQuery, ILog.DEBUG);
			      }
				// The write check looks at aStatement itself, not at the statement a
				// CSQLStatementStatic wraps, and it queues only while the counter is below zero.
				if (transactionList != null &&
			    	        ((aStatement instanceof CSQLInsert) ||
			    	            (aStatement instanceof CSQLUpdate) ||
			    	            (aStatement instanceof CSQLDelete)  ||
			    	            aStatement instanceof CSQLDropTable) &&
			    	        !isAutoCommit()) {			          
			          transactionList.add(sqlQuery);			          
			          return -1;
			        }
				if (log != null) {
		            ((ILog) log.getObject()).printLog("Free Memory Before Execute Update:" +
		                                             	Runtime.getRuntime().freeMemory(), ILog.INFO);
		          }
				CSQLStatement stmnt = null;
				// Only static wrappers are checked for batch originals; their results come from
				// the helpers, without the timing and after-memory logs.
				if (aStatement != null &&
			        aStatement instanceof CSQLStatementStatic) {
			          stmnt = ((CSQLStatementStatic) aStatement).getOriginalStatement();
			        }
			        if (stmnt != null) {
			          if (stmnt instanceof CSQLBatchInsert) {	        	  
			            return executeBatchInsert(sqlQuery, (CSQLBatchInsert) stmnt);
			          } else if (stmnt instanceof CSQLBatchStatement) {
			            return executeBatchStatement(sqlQuery,(CSQLBatchStatement) stmnt);
			          }
			        }
			      
				long currentTime = System.currentTimeMillis();		      
				// An empty composed SQL executes nothing and still returns 0.
				if(!sqlQuery.isEmpty())
					connection.execSQL(sqlQuery);
				if (log != null) {
				   	((ILog) log.getObject()).printLog("Free Memory After Execute Update:" + Runtime.getRuntime().freeMemory(), ILog.INFO);
			    }
				if (log != null) {
			      ((ILog) log.getObject()).printLog(" executeUpdate Execution Time ="+(System.currentTimeMillis()-currentTime), ILog.DEBUG);
			    }
				return 0;
			} catch (Exception exp) {
				// A closed database throws CONNECTION_CLOSED from here; otherwise the failure is
				// logged and wrapped below.
				execptionError = exp;
				  checkConnectivity();
				  if (log != null) {
				    ((ILog) log.getObject()).printLog("Failed Execution. Reason:" + execptionError.getMessage(), ILog.WARNING);
				  }
			}
			if (execptionError != null) {
			      if (sqlQuery != null && log != null) {
			        ((ILog) log.getObject()).
			            printLog("Query:" +sqlQuery, ILog.WARNING);
			      }
			      CConnectionManagerException exp = new CConnectionManagerException();
			      exp.setMessage(execptionError.getMessage());
			      exp.setPreviousException(execptionError);
			      throw exp;
			    }
			    return 0;
		}

		protected int executeBatchStatement(String query, CSQLBatchStatement stmnt) throws Exception{
			// Queries on annotation_pins_media insert each parameter row directly into that table;
			// the original statement must then be a CSQLInsert with at least four fields, and
			// insert errors are printed and rethrown. Any other query runs once per parameter row,
			// bound to it. The method reports 1 unless it throws.
			Object params[][] = stmnt.getParams();
			if (query.contains("annotation_pins_media")) { // media rows are inserted directly with their blob
				CSQLInsert origStmnt = (CSQLInsert) stmnt.getOriginalStatement();
				
				CSQLInsert.FieldValue[] fields = origStmnt.getFieldValuesArray();		
				
				// Each parameter row becomes one ContentValues. The first two fields take the
				// row's first two values as strings, and the third takes its third value as a
				// byte[] blob. The fourth always gets the same fixed string, whatever the row
				// holds. A value of another type fails its cast.
				for (int i = 0; i < params.length; i++) {
					ContentValues values = new ContentValues();
					values.put(fields[0].getField().getName(), (String)params[i][0]);
					values.put(fields[1].getField().getName(), (String)params[i][1]);
					values.put(fields[2].getField().getName(), (byte[])params[i][2]);
					values.put(fields[3].getField().getName(), "scenarioX00000000");
					
					try {
						// insertOrThrow raises on a failed insert instead of returning -1, so one
						// bad row stops the loop with earlier rows already inserted.
						connection.insertOrThrow("annotation_pins_media", null, values);
					} catch (Exception e) {
						System.out.println(e.getMessage());
						throw e;
					}
				}
			} else {
				// execSQL binds the row's values to the ? placeholders in order, so each row must
				// supply one value per placeholder; an empty params array runs nothing and still
				// returns 1.
				for (int i = 0; i < params.length; i++) {
					connection.execSQL(query, params[i]);
				}
			}
			return 1;
		}
		protected int executeBatchInsert(String anSql, CSQLBatchInsert aStatement) 		          
		          throws Exception {
			return 0;
			        }

		@Override
		public synchronized IResultSet executeQuery(CSQLSelect aStatement)
				throws CConnectionManagerException {
			try {				
				String query = ((ISQLComposer) sqlComposer.getObject()).composeSQL(aStatement);
				if (log != null) {
			        ((ILog) log.getObject()).printLog(query, ILog.DEBUG);
			      }
				Cursor cursor;
								
				if (log != null) {
			        ((ILog) log.getObject()).printLog("Free Memory Before Execute Query:" +
			                                         Runtime.getRuntime().freeMemory(), ILog.INFO);
				}								
				long currentTime = System.currentTimeMillis();
				cursor = connection.rawQuery(query, null);	
				boolean emptyTable = false;
				ArrayList<MetaData> columns = new ArrayList<MetaData>();
				if(cursor.getCount() == 0)
				{
					// no rows: read the column meta data from the table definition
					String[] splitQuery = query.split("\n");
					String[] tName = splitQuery[1].split("FROM ");
					query = "PRAGMA table_info(" + tName[1] + ")";
					cursor.close();
					cursor = connection.rawQuery(query, null);	
					// The column meta data is kept by the result set built from this query, so
					// later queries do not change it.
					emptyTable = true;
					while (cursor.moveToNext()) {
						String name = cursor.getString(cursor.getColumnIndex("name"));
						String type = cursor.getString(cursor.getColumnIndex("type"));
						int notNull = cursor.getInt(cursor.getColumnIndex("notnull"));
						columns.add(new MetaData(name, type, notNull));
					}
				}				
			      ConnectionResultSet result = new ConnectionResultSet(cursor);
			      // The flag and column list drive ConnectionResultSetMetaData; for a result with
			      // rows the list stays empty and the cursor answers instead.
			      result.isEmptyTable = emptyTable;
			      result.metaDatas = columns;
			      if (log != null) {
			        ((ILog) log.getObject()).printLog("executeQuery Execution Time =" +
			        		(System.currentTimeMillis()-currentTime), ILog.DEBUG);
			      }			      
			      return result;
			} catch (Exception exp) {
				// A closed database is reported as CONNECTION_CLOSED before the general wrap.
				checkConnectivity();
			      CConnectionManagerException cex = new CConnectionManagerException();
			      cex.setMessage(exp.getMessage());
			      cex.setPreviousException(exp);
			      throw cex;
			}
		}

		@Override
		public synchronized boolean executeStoredProcedure(String procName,
				Object[] params, HashMap<String, Object> returnedParameters)
				throws CConnectionManagerException {
			return false;
		}

		@Override
		public synchronized void closeConnection()
				throws CConnectionManagerException {

		}

		private CallableStatement createProcedureStatement(String procName,
				Object[] params) throws Exception {
			return null;
		}
	}



	/**
	 * Integer column indexes are 1-based as in JDBC and are shifted down by one for the 0-based
	 * Cursor; label lookups go through getColumnIndex. The wrapped rawQuery cursor starts before
	 * its first row, so next() must be called before reading values.
	 */
	class ConnectionResultSet implements IResultSet {
		private Cursor oldResultSet;
		private boolean isEmptyTable;
		private ArrayList<MetaData> metaDatas = new ArrayList<MetaData>();

		ConnectionResultSet(Cursor resultSet) {
			oldResultSet = resultSet;
		}

		@Override
		public boolean next() throws SQLException {	
			return oldResultSet.moveToNext();	
		}

		@Override
		public void close() throws SQLException {
			// Afterwards oldResultSet is null, so this result set cannot be used again.
			oldResultSet.close();
			if (log != null) {
				((ILog) log.getObject()).printLog(
						"Free Memory After Execute Query:"
								+ Runtime.getRuntime().freeMemory(), ILog.INFO);
			}
			oldResultSet = null;
		}

		@Override
		public IResultSetMetaData getMetaData() throws SQLException {
			// A new metadata object each call, sharing this result set's cursor and its
			// empty-table state.
			return new ConnectionResultSetMetaData(oldResultSet);
		}

		@Override
		public String getString(String columnLabel) throws SQLException {			
			return oldResultSet.getString(oldResultSet.getColumnIndex(columnLabel));
			
		}

		@Override
		public String getString(int columnIndex) throws SQLException {			
			return oldResultSet.getString(columnIndex - 1);			
		}

		@Override
		public boolean getBoolean(String columnLabel) throws SQLException {
			// Only the integer 1 counts as true; 0, 2 or -1 all give false.
			return (oldResultSet.getInt(oldResultSet.getColumnIndex(columnLabel)) == 1) ? true : false;
		}

		@Override
		public boolean getBoolean(int columnIndex) throws SQLException {
			return oldResultSet.getInt(columnIndex - 1) == 1;
		}

		@Override
		public byte getByte(String columnLabel) throws SQLException {			
			return 0;
		}

		@Override
		public byte getByte(int columnIndex) throws SQLException {			
			return 0;
		}

		@Override
		public short getShort(String columnLabel) throws SQLException {
			return oldResultSet.getShort(oldResultSet.getColumnIndex(columnLabel));						
		}

		@Override
		public short getShort(int columnIndex) throws SQLException {			
			return oldResultSet.getShort(columnIndex -1);
		}

		@Override
		public int getInt(String columnLabel) throws SQLException {
			return oldResultSet.getInt(oldResultSet.getColumnIndex(columnLabel));			
		}

		@Override
		public int getInt(int columnIndex) throws SQLException {			
			return oldResultSet.getInt(columnIndex - 1);
		}

		@Override
		public long getLong(String columnLabel) throws SQLException {
			return oldResultSet.getLong(oldResultSet.getColumnIndex(columnLabel));						
		}

		@Override
		public long getLong(int columnIndex) throws SQLException {
			return oldResultSet.getLong(columnIndex -1);
		}

		@Override
		public float getFloat(String columnLabel) throws SQLException {
			return oldResultSet.getFloat(oldResultSet.getColumnIndex(columnLabel));						
		}

		@Override
		public float getFloat(int columnIndex) throws SQLException {
			return oldResultSet.getFloat(columnIndex -1);
		}

		@Override
		public double getDouble(String columnLabel) throws SQLException {			
			return oldResultSet.getDouble(oldResultSet.getColumnIndex(columnLabel));						
		}

		@Override
		public double getDouble(int columnIndex) throws SQLException {
			return oldResultSet.getDouble(columnIndex -1);
		}

		@Override
		public byte[] getBytes(String columnLabel) throws SQLException {
			// Blob columns are read as raw bytes through getBlob.
			return oldResultSet.getBlob(oldResultSet.getColumnIndex(columnLabel));
		}

		@Override
		public byte[] getBytes(int columnIndex) throws SQLException {
			return oldResultSet.getBlob(columnIndex -1);
		}

		@Override
		public Date getDate(String columnLabel) throws SQLException {
			return null;
		}

		@Override
		public Date getDate(int columnIndex) throws SQLException {
			return null;
		}

		@Override
		public Time getTime(String columnLabel) throws SQLException {		
			return null;
		}

		@Override
		public Time getTime(int columnIndex) throws SQLException {
			return null;
		}

		@Override
		public Timestamp getTimestamp(String columnLabel) throws SQLException {			
			return null;
		}

		@Override
		public Timestamp getTimestamp(int columnIndex) throws SQLException {
			return null;
		}

		@Override
		public Clob getClob(String columnLabel) throws SQLException {
			return null;
		}

		/**
		 * A column named "media", in any case, comes back as a byte[] from getBlob. Every other
		 * column comes back in its String form from getString, so numbers arrive as text.
		 */
		@Override
		public Object getObject(String columnLabel) throws SQLException {			
			if(columnLabel.equalsIgnoreCase("media")){					
				return oldResultSet.getBlob(oldResultSet.getColumnIndex(columnLabel));				
			}
			else{				
				return oldResultSet.getString(oldResultSet.getColumnIndex(columnLabel));	
			}
		}

		@Override
		public Object getObject(int columnIndex) throws SQLException {
			// Resolves the 1-based index to the column name first, then applies the same media
			// rule by name.
			String columnName = oldResultSet.getColumnName(columnIndex-1);
			if(columnName.equalsIgnoreCase("media")){					
				return oldResultSet.getBlob(oldResultSet.getColumnIndex(columnName));				
			}
			else{				
				return oldResultSet.getString(oldResultSet.getColumnIndex(columnName));	
			}
		}
		
		
		class ConnectionResultSetMetaData implements IResultSetMetaData {
			private Cursor rsmd;
			
			ConnectionResultSetMetaData(Cursor aSet) {	
				rsmd = aSet;
			}
	
			@Override
			public int getColumnCount() throws SQLException {
				if(isEmptyTable){
					return rsmd.getCount();
				} else{
					return rsmd.getColumnCount();
				}
			}

			@Override
			public String getColumnLabel(int column) throws SQLException {
				if(isEmptyTable){
					return metaDatas.get(column-1).getColumnName();
				} else{
					return rsmd.getColumnName(column-1);
				}
			}
	
			@Override
			public String getColumnName(int column) throws SQLException {			
				if(isEmptyTable){
					return metaDatas.get(column-1).getColumnName();
				}
				return rsmd.getColumnName(column-1);
			}
	
			@Override
			public int getColumnType(int column) throws SQLException {
				if(isEmptyTable){
					return getType(metaDatas.get(column-1).getColumnType());
				} else{
					// Column types are read from the first row's values; the shared cursor is left where it was.
					int position = rsmd.getPosition();
					rsmd.moveToFirst();
					int type = rsmd.getType(column-1);
					rsmd.moveToPosition(position);
					// Example: a first-row value of 3 gives INTEGER, 3.5 gives FLOAT and 'x' gives
					// VARCHAR; NULL and blob values both give BLOB, so the reported type depends
					// on the first row's value.
					switch (type){
					
					case Cursor.FIELD_TYPE_NULL:
						return Types.BLOB;					
					case Cursor.FIELD_TYPE_FLOAT:
						return Types.FLOAT;
					case Cursor.FIELD_TYPE_INTEGER:
						return Types.INTEGER;				
					case Cursor.FIELD_TYPE_STRING:
						return Types.VARCHAR;				
					default:
						return Types.BLOB;
					}
				}	
			}
			
			/**
			 * Compares the declared types "NULL", "FLOAT", "TEXT" and "BLOB" ignoring case. Any
			 * declared type containing "INT" or "int", such as "INTEGER" or "bigint", is INTEGER.
			 * Anything else, such as "REAL", "VARCHAR(20)" or an empty declaration, falls to BLOB.
			 */
			private int getType(String columnType) {
				if(columnType.equalsIgnoreCase("NULL"))
					return Types.BLOB;
				else if(columnType.contains("INT")||columnType.contains("int"))
					return Types.INTEGER;
				else if(columnType.equalsIgnoreCase("FLOAT"))
					return Types.FLOAT;
				else if(columnType.equalsIgnoreCase("TEXT"))
					return Types.VARCHAR;
				else if(columnType.equalsIgnoreCase("BLOB"))
					return Types.BLOB;
				return Types.BLOB;
			}
	
			/**
			 * In the empty case this returns the declared type text exactly as written in the
			 * table definition; otherwise it returns a name for the first row's value type.
			 */
			@Override
			public String getColumnTypeName(int column) throws SQLException {
				if(isEmptyTable){
					return metaDatas.get(column-1).getColumnType();
				} else{
					// Column types are read from the first row's values; the shared cursor is left where it was.
					int position = rsmd.getPosition();
					rsmd.moveToFirst();
					int type = rsmd.getType(column-1);
					rsmd.moveToPosition(position);
					return getTypeName(type);
				}
			}
	
			/**
			 * Display size, precision and scale are fixed values returned for every column.
			 */
			@Override
			public int getColumnDisplaySize(int column) throws SQLException {		
				return 10;
			}

			@Override
			public int getPrecision(int column) throws SQLException {
				return 18;
			}

			@Override
			public int getScale(int column) throws SQLException {
				return 28;
			}

			@Override
			public int isNullable(int column) throws SQLException {
				// In the empty case a NOT NULL column gives 0 and any other gives 1, the JDBC
				// columnNoNulls and columnNullable values; with rows every column reports 1.
				if(isEmptyTable){
					return metaDatas.get(column-1).isNullable();
				} else{
					return 1;
				}
			}

			@Override
			public boolean isAutoIncrement(int column) throws SQLException {
				return false;
			}

			@Override
			public boolean isReadOnly(int column) throws SQLException {
				return false;
			}

			@Override
			public boolean isWritable(int column) throws SQLException {			
				return true;
			}
			
			/**
			 * Follows the same mapping as getColumnType, except that a NULL value gets its own
			 * name instead of being folded into Blob.
			 */
			private String getTypeName(int type) {
				switch (type){
				
				case Cursor.FIELD_TYPE_NULL:
					return "Null";
				case Cursor.FIELD_TYPE_FLOAT:
					return "Float";
				case Cursor.FIELD_TYPE_INTEGER:
					return "Integer";
				case Cursor.FIELD_TYPE_STRING:
					return "Varchar";
				default:
					return "Blob";
				
				}
			}
	
		}
	} 

	class MetaData {
		private String columnName;			
		private String columnType;
		private int nullable;
		
		public int isNullable() {
			// Inverts the flag: notnull 1 gives 0, notnull 0 gives 1.
			return 1 - nullable;
		}

		/**
		 * Takes the raw notnull flag, not the inverted value isNullable returns.
		 */
		public void setNullable(int nullable) {
			this.nullable = nullable;
		}

		/**
		 * Leaves the name and type null and the flag 0, so isNullable reports 1 until setNullable
		 * is called.
		 */
		MetaData() {
		}
		
		MetaData(String name, String type, int nullable) {
			this.columnName = name;
			this.columnType = type;
			this.nullable = nullable;
		}

		
		/**
		 * @return the columnName
		 */
		public String getColumnName() {
			return columnName;
		}

		/**
		 * @return the columnType
		 */
		public String getColumnType() {
			return columnType;
		}

		/**
		 * @param columnName the columnName to set
		 */
		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		/**
		 * @param columnType the columnType to set
		 */
		public void setColumnType(String columnType) {
			this.columnType = columnType;
		}

		
	}
}
