/*
 * Persists database sessions in a db_sessions table with session_id and date columns, mirrors them
 * in an in-memory map of session id to last date, and gives each saved session a database schema
 * named after its id. initDbSessionsTable must bind sessionsTable before reads, saves or removals
 * do anything, since each of those returns immediately while it is null. Writes go to the table
 * before the map, and expiry is decided from the map alone.
 */
package selveria.c3d.core.database.dbsession;

import selveria.c3d.core.project.base.IProjectDAOHandler;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbsession.IDBSessionDAOManager;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLCreateSchema;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropSchema;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintFactory;
import com.selveria.c3d.core.sql.tablesource.CSQLSchemaName;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CDBSessionDAOManager extends CAppObject implements IDBSessionDAOManager {

  protected Map<String, Date> sessionsMap = new HashMap<String, Date>();
  protected ArrayList<IProjectDAOHandler> handlers = new ArrayList<IProjectDAOHandler>();
  private static final String DB_SESSIONS_TABLE_NAME = "db_sessions";
  private static final String SESSION_ID_COLUMN = "session_id";
  private static final String DATE_COLUMN = "date";
  private final CSQLTableName dbSessionsTable = new CSQLTableName(DB_SESSIONS_TABLE_NAME, false);
  private CSQLTable sessionsTable;
  private IDBEngine dbEngine;
  private IViewComposer viewComposer;
  private IContextObject serverManager;

  @Override
  public void init() throws Exception {
    super.init();

    serverManager = getContextObject("SERVER_MANAGER");
    if (serverManager == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("Server Manager");
      throw e;
    }

    // The connection manager is only checked for presence here; init fails if it is missing.
    connectionManager = getObjectNoError(IConnectionManager.class);

    if (connectionManager == null) {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("Connection Manager");
      throw e;
    }

    dbEngine = getObject(IDBEngine.class);
    viewComposer = getObject(IViewComposer.class);
  }

  private IConnectionManager connectionManager;

  @Override
  public void start() throws Exception {
    super.start();
  }

  @Override
  public void readDbSessions() {
    if (sessionsTable == null)
      return;
    try {
      // Select
      CSQLSelect select = new CSQLSelect(sessionsTable);
      IResultSet rslt = dbEngine.executeQuery(select);
      try {
        // Each row overwrites any map entry with the same id; entries already in the map but
        // absent from the table are kept.
        while (rslt.next()) {
          String session_id = rslt.getString(SESSION_ID_COLUMN);
          Timestamp timestamp = rslt.getTimestamp(DATE_COLUMN);
          sessionsMap.put(session_id, timestamp);
        }
      } finally {
        rslt.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void saveDbSession(String pSessionId, Date pDate) throws Exception {
    if (sessionsTable == null)
      return;

    // Row first, then schema: the session is already recorded if schema creation then throws.
    updateDbSession(pSessionId, pDate);
    createSchema(pSessionId);
  }

  private void createSchema(String pSchemaName) throws CDBEngineException {
    CSQLCreateSchema create = new CSQLCreateSchema(new CSQLSchemaName(pSchemaName));
    dbEngine.executeUpdate(create);
  }

  @Override
  public void updateDbSession(String pSessionId, Date pDate) throws Exception {
    if (pSessionId == null) {
      return;
    }

    // The old row is deleted only when the map already holds the id, so refreshing a known session
    // is a delete followed by an insert rather than an SQL update.
    Date d = getDbSession(pSessionId);

    if (d != null) {
      CSQLDelete delete = new CSQLDelete(sessionsTable);
      delete.setWhereClause(CSQLConstraintFactory.createEqualsConstant(
          sessionsTable.getSQLField(SESSION_ID_COLUMN), pSessionId));
      dbEngine.executeUpdate(delete);
    }

    if (pDate != null) {
      insertDbSession(pSessionId, pDate);
      sessionsMap.put(pSessionId, pDate);
    }

  }

  private void insertDbSession(String pSessionId, Date pDate) throws Exception {

    CSQLInsert in = new CSQLInsert(sessionsTable);

    in.addFieldValue(sessionsTable.getSQLField(SESSION_ID_COLUMN), new CSQLPlaceholderValue());
    in.addFieldValue(sessionsTable.getSQLField(DATE_COLUMN), new CSQLPlaceholderValue());

    // Builds a 1×N parameter grid, N being the table's column count; with the two columns created
    // here that is the single row {sessionId, Timestamp}.
    int s[] = new int[2];
    s[0] = 1;
    s[1] = sessionsTable.getSQLFields().length;
    Object[][] params = (Object[][]) Array.newInstance(Object.class, s);

    ArrayList<Object[]> pr_parameters = new ArrayList<Object[]>();

    // Values are placed by position, so their order must match the addFieldValue calls above: id
    // first, date second.
    Object[] pr_param = new Object[sessionsTable.getSQLFields().length];
    pr_param[0] = pSessionId;
    pr_param[1] = new Timestamp(pDate.getTime());
    pr_parameters.add(pr_param);

    // Because params already has room for exactly one row, toArray copies the prepared row into it
    // instead of allocating a new array.
    pr_parameters.toArray(params);

    CSQLBatchStatement batchStatement = new CSQLBatchStatement(in);
    batchStatement.setParams(params);
    dbEngine.executeUpdate(batchStatement);
  }

  @Override
  public void removeDbSession(String pSessionId) throws Exception {
    if (sessionsTable == null)
      return;
    CSQLDelete dl = new CSQLDelete(sessionsTable);

    dl.setWhereClause(CSQLConstraintFactory.createEqualsConstant(
        sessionsTable.getSQLField(SESSION_ID_COLUMN), pSessionId));

    // Deletes the row, forgets the id, then drops the schema named after it; if the delete throws,
    // neither later step happens.
    dbEngine.executeUpdate(dl);

    sessionsMap.remove(pSessionId);

    CSQLDropSchema drop = new CSQLDropSchema(new CSQLSchemaName(pSessionId));

    dbEngine.executeUpdate(drop);

  }

  @Override
  public Date getDbSession(String pSessionId) {
    return sessionsMap.get(pSessionId);
  }

  @Override
  public void initDbSessionsTable() {

    // Cleared first so that any failure below leaves sessionsTable null, turning the read, save
    // and remove methods into no-ops.
    sessionsTable = null;
    try {
      sessionsTable = viewComposer.handleTable(dbSessionsTable.getTableName(), dbSessionsTable);
    } catch (CViewException e) {
      // On CViewException from handleTable, the table is created instead, with a 350-character
      // session_id column and a timestamp date column.
      try {
        CSQLCreateTable cr = new CSQLCreateTable(dbSessionsTable);
        cr.addField(new CSQLCreateTableField("session_id", CSQLType.createVarChar(350), false, null));
        cr.addField(new CSQLCreateTableField("date", CSQLType.createTimeStamp(), true, null));
        sessionsTable = viewComposer.createTable(dbSessionsTable.getTableName(), cr);
      } catch (CSQLSyntaxException e1) {
        e1.printStackTrace();
      } catch (CViewException e1) {
        e1.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void removeExpiredSessions(int pDateDiff) throws Exception {
    Calendar c = new GregorianCalendar();
    // pDateDiff is added to the current time in milliseconds, so a negative value sets the cutoff
    // in the past; -5,400,000 gives now minus 90 minutes, and every session dated strictly before
    // that is removed.
    c.add(Calendar.MILLISECOND, pDateDiff);
    List<String> sessionsToRemove = new ArrayList<String>();
    for (Map.Entry<String, Date> session : sessionsMap.entrySet()) {
      String string = session.getKey();
      Date date = session.getValue();
      if (date.compareTo(c.getTime()) < 0) {
        sessionsToRemove.add(string);
      }
    }

    // Removal happens after the loop because removeDbSession deletes from sessionsMap, and
    // changing a HashMap while iterating its entry set throws ConcurrentModificationException.
    for (String string : sessionsToRemove) {
      removeDbSession(string);
    }
  }

}
