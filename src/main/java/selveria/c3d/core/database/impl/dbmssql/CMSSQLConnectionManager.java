/*
 * Wraps the connection manager already registered under CONNECTION_MANAGER. init takes the
 * existing object out of the context and registers itself in its place, so later lookups reach
 * this wrapper. createConnection and the visitor methods forward to the previous manager, and each
 * connection it hands out is wrapped in an inner CConnection. CConnection forwards most calls to
 * the wrapped connection but answers table-name listing itself on servers whose version text does
 * not match SQL Server 2000, by querying INFORMATION_SCHEMA.TABLES and sys.views. init must run
 * first, since oldConnectionManager is null until then.
 */
package selveria.c3d.core.database.impl.dbmssql;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CConnectionManagerException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IConnectionManagerVisitor;
import com.selveria.c3d.core.database.dbengine.IConnectionMetaData;
import com.selveria.c3d.core.database.dbengine.IProcedureParameter;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLStatement;

import java.util.ArrayList;
import java.util.HashMap;

public class CMSSQLConnectionManager extends CAppObject implements IConnectionManager {

    /**
     * The manager registered before this one; connection creation and visitor handling are
     * delegated to it.
     */
    private IConnectionManager oldConnectionManager;

    public void init() throws Exception {
        // The lookup has to come before the setObject below; otherwise this object would find
        // itself and delegate to itself.
        IContextObject contextObject = this.getContextObject ("CONNECTION_MANAGER");
        if (contextObject == null) {
            CObjectMissingException exception = new CObjectMissingException ();
            exception.setObjectName ("Connection Manager");
            throw exception;
        }
        this.oldConnectionManager = (IConnectionManager) contextObject.getObject ();
        context.setObject ("CONNECTION_MANAGER", this);
    }

    public IConnection createConnection(String serverAddress, String port, String user, String password, String catalog) throws CConnectionManagerException {
        IConnection connection = this.oldConnectionManager.createConnection (serverAddress, port, user, password, catalog);
        // Wrapping is what routes the table-name listing below through this class.
        return new CConnection (connection);
    }

    public void addConnectionManagerVisitor(IConnectionManagerVisitor visitor) {
        this.oldConnectionManager.addConnectionManagerVisitor (visitor);
    }

    public void removeConnectionManagerVisitor(IConnectionManagerVisitor visitor) {
        this.oldConnectionManager.removeConnectionManagerVisitor (visitor);
    }

    /**
     * Decorator around a connection from the previous manager; the wrapped connection is its only
     * state.
     */
    private class CConnection implements IConnection {
        private IConnection connection;
        
        public CConnection (IConnection connection) {
            this.connection = connection;
        }
    
        public void closeConnection() throws CConnectionManagerException {
            this.connection.closeConnection ();
        }
    
        public IResultSet executeQuery(CSQLSelect query) throws CConnectionManagerException {
           return this.connection.executeQuery (query);
       }
    
        public boolean executeStoredProcedure(String name, Object[] parameters) throws CConnectionManagerException {
            return connection.executeStoredProcedure (name, parameters);
        }
    
        public boolean executeStoredProcedure(String name, Object[] parameters, HashMap<String, Object> outParameters)             throws CConnectionManagerException {
                return connection.executeStoredProcedure (name, parameters, outParameters);
            }
    
        public IResultSet executeStoredProcedureWithResultSet(String name, Object[] parameters) throws CConnectionManagerException {
            return connection.executeStoredProcedureWithResultSet (name, parameters);
        }
        public int executeUpdate(CSQLStatement statement) throws CConnectionManagerException {
           return this.connection.executeUpdate (statement);
        }
       
        public IConnectionMetaData getConnectionMetaData() throws CConnectionManagerException {
            return this.connection.getConnectionMetaData ();
        }
    
        public String[] getConnectionProcedureNames() throws CConnectionManagerException {
            return this.connection.getConnectionProcedureNames ();
        }
    
        public IProcedureParameter[] getConnectionProcedureParameters(String procedure) throws CConnectionManagerException {
            return this.connection.getConnectionProcedureParameters (procedure);
        }
    
        /**
         * Returns null without consulting the wrapped connection.
         */
        public String getTablePrimaryKey(String table) throws CConnectionManagerException {
            return null;
        }
    
        /**
         * Lists table and view names selected by the bit mask type, appending tables first and
         * views second. A non-blank pattern is applied with LIKE after its single quotes are
         * doubled. An empty result gives null rather than an empty array, and any failure is
         * rethrown as CConnectionManagerException with the original exception attached.
         */
        public String[] getConnectionTableNames(String tableNamePattern, int type) throws CConnectionManagerException {


            ArrayList list = new ArrayList();

            try
            {

                  // The server's version string decides which path is taken, so each call costs
                  // one extra query.
                  CSQLSelectStatic queryVer = new CSQLSelectStatic("Select @@version");
                  IResultSet resultSetVer = connection.executeQuery(queryVer);
                  String version;
                  try {
                      // Only the first row of the version query is read, and the result set is
                      // closed even when reading fails.
                      resultSetVer.next();
                      version = resultSetVer.getString(1);
                  } finally {
                      resultSetVer.close();
                  }
                  // Only a version string that starts exactly with this text, double space
                  // included, delegates to the wrapped connection; any other text goes through the
                  // catalog queries below.
                  if (version.startsWith("Microsoft SQL Server  2000"))
                  {
                          //Version 2000
                      return connection.getConnectionTableNames(tableNamePattern, type);
                  }
                  else {
                          //Other versions
                      String extraTableQuery = "";
                      String extraViewQuery = "";

                      // A null or blank pattern filters by schema only, so every table in dbo is
                      // listed.
                      if (tableNamePattern != null && !tableNamePattern.trim().equals(""))
                          extraTableQuery = " where TABLE_SCHEMA = 'dbo' AND TABLE_NAME LIKE '" + tableNamePattern.replace("'", "''") + "'";
                      else
                          extraTableQuery = " where TABLE_SCHEMA = 'dbo'";

                      CSQLSelectStatic queryTables = new CSQLSelectStatic("Select distinct TABLE_NAME from INFORMATION_SCHEMA.TABLES" + extraTableQuery);
                      // Bit 1: tables
                      if ((type & 1) > 0) {
                          IResultSet resultSet = this.connection.executeQuery (queryTables);
                          try {
                              while (resultSet.next ())
                                  list.add (resultSet.getString ("TABLE_NAME"));
                          } finally {
                              resultSet.close ();
                          }
                      }
                      // Bit 2: views
                      if ((type & 2) > 0) {
                          // With a blank pattern extraViewQuery stays empty, so every name in
                          // sys.views is listed with no schema filter.
                          if (tableNamePattern != null && !tableNamePattern.trim().equals(""))
                          extraViewQuery = " where name like '" + tableNamePattern.replace("'", "''") + "'";

                          CSQLSelectStatic queryView = new CSQLSelectStatic("select distinct name from sys.views"+extraViewQuery);
                          IResultSet resultSet = this.connection.executeQuery (queryView);
                          try {
                              while (resultSet.next ())
                                  list.add (resultSet.getString ("name"));
                          } finally {
                              resultSet.close ();
                          }
                      }


                  }
            }
            catch (Exception e) {
                // Wrapping keeps the declared exception type while preserving the cause and its
                // message.
                CConnectionManagerException exception = new CConnectionManagerException ();
                exception.setMessage (e.getMessage ());
                exception.setPreviousException (e);
                throw exception;
            }
            int n = list.size ();
            // Callers receive null, not an empty array, when nothing matched.
            if (n == 0)
                return null;
            String[] result = new String[n];
            list.toArray (result);
            return result;
        }
    
        public void rollbackConnection() throws CConnectionManagerException {
            this.connection.rollbackConnection ();
        }
    
        public void setAutoCommitConnection(boolean autoCommit) throws CConnectionManagerException {
            this.connection.setAutoCommitConnection (autoCommit);
        }
    }

}
