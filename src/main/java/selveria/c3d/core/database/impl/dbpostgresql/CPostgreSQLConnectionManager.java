/*
 * Wraps the connection manager already registered in the context. init takes the existing
 * CONNECTION_MANAGER and DB_ADAPTER entries, then puts itself under CONNECTION_MANAGER, so it must
 * run after both are registered. Connection creation and visitor handling go to the previous
 * manager. Each created connection is wrapped in CConnection, which passes most calls through. It
 * converts string parameters of batched inserts before executing them, and it lists PostgreSQL
 * tables and views with its own catalog queries.
 */
package selveria.c3d.core.database.impl.dbpostgresql;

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
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.CSQLStatementStatic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CPostgreSQLConnectionManager extends CAppObject implements IConnectionManager {

  /**
   * The manager that was registered before init replaced it; every delegated call goes to it.
   */
  private IConnectionManager oldConnectionManager;
  private IContextObject     dbAdapter;

  public void init() throws Exception {
    // init fails with CObjectMissingException naming whichever object is absent, before anything
    // in the context is replaced.
    IContextObject cm = getContextObject("CONNECTION_MANAGER");
    if (cm == null) {
      CObjectMissingException ome = new CObjectMissingException();
      ome.setObjectName("Connection Manager");
      throw ome;
    }
    dbAdapter = getContextObject("DB_ADAPTER");
    if (dbAdapter == null) {
      CObjectMissingException ome = new CObjectMissingException();
      ome.setObjectName("DB Adapter");
      throw ome;
    }
    // The previous manager object is read from its context entry before that entry is pointed at
    // this wrapper.
    oldConnectionManager = (IConnectionManager) cm.getObject();
    // We will now register us to the context
    context.setObject("CONNECTION_MANAGER",this);
  }

  public IConnection createConnection (
    String host,
    String port,
    String user,
    String password,
    String db) throws CConnectionManagerException {

    IConnection con = oldConnectionManager.createConnection(host, port, user, password, db);
    // The returned connection wraps the previous manager's connection, so closing and queries
    // still reach it.
    return (new CConnection(con));
  }

  /**
   * Add a connection manager visitor
   * @param visitor
   */
  public void addConnectionManagerVisitor(IConnectionManagerVisitor visitor) {
    oldConnectionManager.addConnectionManagerVisitor(visitor);
  }

  /**
   * Removes a connection manager visitor
   * @param visitor
   */
  public void removeConnectionManagerVisitor(IConnectionManagerVisitor visitor) {
    oldConnectionManager.removeConnectionManagerVisitor(visitor);
  }

  // This is the wrapper class for the connections
  private class CConnection implements IConnection {

    /**
     * Connection from the previous manager; every call not handled here goes to it.
     */
    private IConnection con;
    /**
     * Constructor
     *
     */
    public CConnection (IConnection con) {
      this.con = con;
    }

    public void closeConnection() throws CConnectionManagerException {
      con.closeConnection();
    }

    public IResultSet executeQuery(CSQLSelect select)throws CConnectionManagerException {
      return con.executeQuery(select);
    }

    public boolean executeStoredProcedure(String procedureName, Object[] parameters) throws CConnectionManagerException {
      return con.executeStoredProcedure(procedureName, parameters);
    }

    public boolean executeStoredProcedure(
      String procedureName,
      Object[] parameters,
      HashMap<String, Object> resultParameters)throws CConnectionManagerException {
      return con.executeStoredProcedure(procedureName, parameters, resultParameters);
    }

    public IResultSet executeStoredProcedureWithResultSet(String procedureName, Object[] parameters) throws CConnectionManagerException {
      return con.executeStoredProcedureWithResultSet(procedureName, parameters);
    }

    public int executeUpdate(CSQLStatement statement) throws CConnectionManagerException {
      // Only a static statement built from a batch statement of an insert gets its parameters
      // converted; every other statement is executed unchanged.
      if (statement instanceof CSQLStatementStatic) {
        CSQLStatementStatic stmt = (CSQLStatementStatic) statement;
        if (stmt.getOriginalStatement() instanceof CSQLBatchStatement) {
          CSQLBatchStatement orig = (CSQLBatchStatement) stmt.getOriginalStatement();
          if (orig.getOriginalStatement() instanceof CSQLInsert) {
            CSQLInsert ins = (CSQLInsert)orig.getOriginalStatement();
                Vector fvalues = ins.getFieldValues();
                // Copy the parameters into a new two-dimensional Object array
                Object[][] newParams = new Object[orig.getParams().length][orig.getParams()[0].length];   
                for(int rows=0;rows<newParams.length;rows++) {
                    for(int cols=0;cols<newParams[0].length;cols++) {
                        newParams[rows][cols] = orig.getParams()[rows][cols];
                    }
                }
                orig.setParams(newParams);
                //Check the parameters against the insert statement
                Iterator iter = fvalues.iterator();
                int fncnt = 0;  //Parameter number count
                // Field values are taken in insert order, and fncnt is the matching column in
                // every parameter row.
                while(iter.hasNext()) {
                    Object fieldValue = iter.next();
                    for(int param = 0;param<orig.getParams().length;param++ ) {
                        CSQLInsert.FieldValue f = (CSQLInsert.FieldValue) fieldValue;
                        int fieldType = f.getField().getSQLType().getType();
                        IDBAdapter dbAdapter = (IDBAdapter)
                            CPostgreSQLConnectionManager.this.dbAdapter.getObject();
                        // The class comes from whatever adapter is registered under DB_ADAPTER; a
                        // null class skips conversion for that column in every row, while fncnt
                        // still advances after the row loop.
                        Class dbClass = dbAdapter.getJavaClass(fieldType); 
                        if (dbClass == null) {
                            continue;
                        }
                        Object[] p = orig.getParams()[param];
                        // A string in an Integer column is parsed, so "42" becomes 42; a
                        // non-numeric string throws NumberFormatException out of executeUpdate.
                        if(dbClass.getName().equals("java.lang.Integer") && p[fncnt] instanceof String) {
                            p[fncnt] = Integer.valueOf((String) p[fncnt]);
                        }
                        if(dbClass.getName().equals("java.lang.Boolean") && p[fncnt] instanceof String) {
                            String val = (String) p[fncnt];
                            // For a Boolean column only "true", in any case, gives true; "yes" or
                            // "1" give false.
                            p[fncnt] = val.equalsIgnoreCase("true");
                        }                    	    
                    }
                    fncnt++;
                }
          }
        }
      }
      return con.executeUpdate(statement);
    }

    public IConnectionMetaData getConnectionMetaData()throws CConnectionManagerException {
      return con.getConnectionMetaData();
    }

    public String[] getConnectionProcedureNames()throws CConnectionManagerException {
      return con.getConnectionProcedureNames();
    }

    public IProcedureParameter[] getConnectionProcedureParameters(String procedureName)throws CConnectionManagerException {
      return con.getConnectionProcedureParameters(procedureName);
    }

    public String[] getConnectionTableNames(String databaseName, int tableFlag) throws CConnectionManagerException {
      ArrayList list = new ArrayList();
      try {
        // bit 1: tables
        if ((tableFlag & 1)> 0) {
          // databaseName is matched with LIKE against the table name, not a database; single
          // quotes in it are doubled, and a null or blank value lists every table in the public
          // schema.
          CSQLSelectStatic sel;
          // It will compose a pattern using the string
          String pattern = (databaseName!=null && !databaseName.trim().equals(""))?
            " and tablename like '" + databaseName.replace("'", "''") + "'": "";

          sel = new CSQLSelectStatic(
            "SELECT tablename FROM pg_catalog.pg_tables " +
            "where schemaname='public'" + pattern);
          IResultSet rs = con.executeQuery(sel);
          // The result set is closed in finally even when reading a row fails.
          try {
            while (rs.next()) {
              String tableName = rs.getString("tablename");
              list.add(tableName);
            }
          } finally {
            rs.close();
          }
        }
        // bit 2: views
        if ((tableFlag & 2) > 0) {
          CSQLSelectStatic sel;
          // It will compose a pattern using the string
          String pattern = (databaseName!=null && !databaseName.trim().equals(""))?
            " and viewname like '" + databaseName.replace("'", "''") + "'": "";
          // Views are added after tables, so flag 3 returns the public schema's tables followed by
          // its views.
          sel = new CSQLSelectStatic(
            "SELECT viewname FROM pg_catalog.pg_views " +
            "where schemaname='public'" + pattern);
          IResultSet rs = con.executeQuery(sel);
          try {
            while (rs.next()) {
              String tableName = rs.getString("viewname");
              list.add(tableName);
            }
          } finally {
            rs.close();
          }
        }
      } catch (Exception e) {
        // Any failure, including one from the catalog queries, is rethrown as
        // CConnectionManagerException keeping the message and the cause.
        CConnectionManagerException cme = new CConnectionManagerException();
        cme.setMessage(e.getMessage());
        cme.setPreviousException(e);
        throw cme;
      }
      int n = list.size();
      // No matches, or a flag with neither bit set, give null rather than an empty array.
      if (n == 0)
        return(null);
      String tables[] = new String[n];
      list.toArray(tables);
      return(tables);
    }

    public void rollbackConnection() throws CConnectionManagerException {
      con.rollbackConnection();
    }

    public void setAutoCommitConnection(boolean flag) throws CConnectionManagerException {
    }

    public String getTablePrimaryKey(String tableName) throws CConnectionManagerException {
      return null;
    }

  }
}
