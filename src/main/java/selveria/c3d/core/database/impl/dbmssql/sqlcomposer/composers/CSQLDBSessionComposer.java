/*
 * Rewrites statements so that bracketed, hash-prefixed names point at the current database
 * session's schema. init looks up the create-schema and drop-schema composers, the session manager
 * and the connection manager without failing when any is absent. When a connection manager exists,
 * init registers this object with it as a visitor.
 */
package selveria.c3d.core.database.impl.dbmssql.sqlcomposer.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateSchemaComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDropSchemaComposer;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IConnectionManagerVisitor;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;

public class CSQLDBSessionComposer extends CAppObject implements IConnectionManagerVisitor {
  private IConnectionManager connectionManager;
  private IDBSessionManager dbSessionManager;
  private ISQLCreateSchemaComposer sqlCreateSchemaComposer;
  private ISQLDropSchemaComposer sqlDropSchemaComposer;

  @Override
  public void init() throws Exception {
    super.init();
    sqlCreateSchemaComposer = getObjectNoError(ISQLCreateSchemaComposer.class);
    sqlDropSchemaComposer = getObjectNoError(ISQLDropSchemaComposer.class);
    dbSessionManager = getObjectNoError(IDBSessionManager.class);
    connectionManager = getObjectNoError(IConnectionManager.class);
    if (this.connectionManager != null) {
      connectionManager.addConnectionManagerVisitor(this);
    }
  }

  @Override
  public String replaceString(String statement) {
    // If any dependency is missing, the statement is returned unchanged, and the same happens when
    // there is no current session.
    if(sqlCreateSchemaComposer == null || sqlDropSchemaComposer == null || dbSessionManager == null) {
      return statement;
    }
    // With session id s1, 'SELECT * FROM [#tmp]' becomes 'SELECT * FROM s1.tmp'; the lazy .*? ends
    // each match at the first closing bracket, so two names in one statement are rewritten
    // separately.
    String sessionId = dbSessionManager.getCurrentSessionId();
    if (sessionId == null) {
      return statement;
    }
    // Rewrites "[#name]" to "<sessionId>.name"
    return statement.replaceAll("(\\[#(.*?)\\])", sessionId+".$2");
  }
}
