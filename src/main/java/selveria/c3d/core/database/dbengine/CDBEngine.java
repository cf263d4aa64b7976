/*
 * Adapts a single IConnection to the IDBEngine interface, forwarding metadata lookups, transaction
 * control, queries, updates and stored-procedure calls to whichever connection is currently
 * attached. init must run first to resolve the SQL composer and exception manager from the
 * context. A connection is attached with setConnection and detached with unsetConnection, and the
 * engine holds at most one at a time. Each forwarding method catches the connection's failure and
 * rethrows it as a CDBEngineException carrying the original message, with the original exception
 * kept as its previous exception.
 */
package selveria.c3d.core.database.dbengine;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CConnectionManagerException;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionMetaData;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IProcedureParameter;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatement;

import java.util.HashMap;
import java.util.Random;

public class CDBEngine extends CAppObject implements IDBEngine {

  protected static final int DB_CHANNEL_POOL_SIZE = 5;

  /**
   * The one connection every operation goes through; null means none is attached, and
   * setConnection and unsetConnection keep it to a single owner.
   */
  private IConnection connection;
  protected Random randomSeed = new Random(System.currentTimeMillis());
  protected IContextObject sqlComposer;
  protected IContextObject exceptionManager;

  @Override
  public void init() throws Exception {
    super.init();
    // The composer name comes from the "sqlcomposer" attribute of the current configuration reader
    // when there is one, falling back to "SQL_COMPOSER"; init fails with CObjectMissingException
    // if that lookup yields nothing.
    CReaderObject cur = getCurrentReaderObject();
    String sqlC = null;
    if (cur != null) {
      sqlC = cur.getAttribute("sqlcomposer");
    }

    sqlComposer = getContextObject(sqlC != null ? sqlC : "SQL_COMPOSER");

    if (sqlComposer == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SQL Composer");
      throw e;
    }

    // Unlike the composer, a missing exception manager does not stop init; the field is simply
    // left null.
    exceptionManager = getContextObject("EXCEPTION_MANAGER");

  }

  @Override
  public void unsetConnection(IConnection newConnection) throws CDBEngineException {

    // Unsetting when nothing is attached is a no-op rather than an error.
    if (connection == null) {
      return;
    }

    // Identity check: only the exact attached instance can detach it; any other connection object,
    // even an equal one, is refused.
    if (connection != newConnection) {
      CDBEngineException e = new CDBEngineException();
      e.setMessage(CI18n.getString("Can't unset the current connection"));
      throw e;
    }

    connection = null;
  }

  @Override
  public void setConnection(IConnection newConnection) throws CDBEngineException {

    // Refuses to replace an attached connection; callers must call unsetConnection first, so one
    // owner cannot silently swap out another's connection.
    if (connection != null) {
      CDBEngineException e = new CDBEngineException();
      e.setMessage(CI18n.getString("connection already open"));
      throw e;
    }
    connection = newConnection;
  }

  @Override
  public IConnectionMetaData getConnectionMetaData() throws CDBEngineException {
    // Returns null instead of throwing when nothing is attached, unlike the lookups below, which
    // throw.
    if (connection == null) {
      return null;
    }

    try {
      return connection.getConnectionMetaData();
    } catch (CConnectionManagerException e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public String[] getTableNames(String tablename, int tabletype) throws CDBEngineException {

    if (connection == null) {
      CDBEngineException e = new CDBEngineException();
      e.setMessage(CI18n.getString("Can't get tables Names from a null connection"));
      throw e;
    }

    try {
      return connection.getConnectionTableNames(tablename, tabletype);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public String[] getProcedureNames() throws CDBEngineException {
    if (connection == null) {
      CDBEngineException e = new CDBEngineException();
      e.setMessage(CI18n.getString("Can't get procedure Names from a null connection"));
      throw e;
    }

    try {
      return connection.getConnectionProcedureNames();
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public IProcedureParameter[] getProcedureParameters(String procedureName)
      throws CDBEngineException {
    if (connection == null) {
      CDBEngineException e = new CDBEngineException();
      e.setMessage(CI18n.getString("Can't get procedure Column Names from a null connection"));
      throw e;
    }

    try {
      return connection.getConnectionProcedureParameters(procedureName);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public void setAutoCommit(boolean pAutoCommit) throws CDBEngineException {

    if (connection == null) {
      CDBEngineException e = new CDBEngineException();
      e.setMessage(CI18n.getString("can't change autocommit to null connections"));
      throw e;
    }

    try {
      connection.setAutoCommitConnection(pAutoCommit);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public void rollback() throws CDBEngineException {

    if (connection == null) {
      CDBEngineException e = new CDBEngineException();
      e.setMessage(CI18n.getString("Can't rollback"));
      throw e;
    }

    try {
      connection.rollbackConnection();
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public IResultSet executeQuery(CSQLSelect sql) throws CDBEngineException {
    // There is no attached-connection check here: with connection null the call throws
    // NullPointerException, which this catch wraps into a CDBEngineException carrying that
    // exception's message.
    try {
      return connection.executeQuery(sql);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public IResultSet executeStoredProcedureWithResultSet(String procedure, Object[] params)
      throws CConnectionManagerException {
    try {
      return connection.executeStoredProcedureWithResultSet(procedure, params);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public boolean executeStoredProcedure(String procedure, Object[] params)
      throws CConnectionManagerException {
    try {
      return connection.executeStoredProcedure(procedure, params);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public boolean executeStoredProcedure(String pProcedure, Object[] pParams, HashMap<String, Object> pOut)
      throws CConnectionManagerException {
    try {
      return connection.executeStoredProcedure(pProcedure, pParams, pOut);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }

  @Override
  public int executeUpdate(CSQLStatement sql) throws CDBEngineException {
    try {
      return connection.executeUpdate(sql);
    } catch (Exception e) {
      CDBEngineException ce = new CDBEngineException();
      ce.setMessage(e.getMessage());
      ce.setPreviousException(e);
      throw ce;
    }
  }
}
