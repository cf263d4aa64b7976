/*
 * Wraps the SQL composer already registered in the context so that every statement, expression or
 * constraint it produces can be rewritten per database session. init takes over the "SQL_COMPOSER"
 * slot, keeping the previous occupant in oldSQLComposer. Each compose call delegates to that
 * composer and passes the text through tempTableToSchema. That method replaces every regex match
 * of tempTablePattern with the current session id followed by replacePattern. init must run before
 * any compose call, because the delegate is only set there.
 */
package selveria.c3d.core.database.dbsession.composers;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateSchemaComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDropSchemaComposer;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.sql.CSQLStatement;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

public class CSQLDBSessionComposer extends CAppObject implements
		ISQLComposer  {

	private IDBSessionManager dbSessionManager;

	/**
	 * Composer that held the SQL_COMPOSER slot before init; all actual SQL generation is delegated
	 * to it.
	 */
	private ISQLComposer oldSQLComposer;
	
	private ISQLCreateSchemaComposer sqlCreateSchemaComposer;
		
	private ISQLDropSchemaComposer sqlDropSchemaComposer;
	
	/**
	 * Used as a regular expression by String.replaceAll, so regex metacharacters in the configured
	 * value are not matched literally.
	 */
	private String tempTablePattern;
	
	/**
	 * Replacement suffix placed after the session id; as a replaceAll replacement, any $ or
	 * backslash in it is interpreted rather than copied.
	 */
	private String replacePattern;
	
	/**
	 * @see com.selveria.c3d.core.context.CAppObject#init()
	 */
	@Override
	public void init() throws Exception  {
		super.init();
		IContextObject contextObj = getContextObject("SQL_COMPOSER");
		if (contextObj == null) {
			CObjectMissingException eobj = new CObjectMissingException();
			eobj.setObjectName("SQL Composer");
			throw eobj;
		}
		// The previous composer must be read before the slot is overwritten, or the wrapper would
		// end up delegating to itself.
		oldSQLComposer = (ISQLComposer)contextObj.getObject();		
		context.setObject("SQL_COMPOSER", this);
		
		CReaderObject ro = getCurrentReaderObject();
		if (ro != null) {
			tempTablePattern = ro.getAttribute("tempTablePattern");
			replacePattern = ro.getAttribute("replacePattern"); 
		}
		
		// All three lookups are allowed to fail; if any result is null, tempTableToSchema leaves
		// SQL unchanged.
		sqlCreateSchemaComposer = this.getObjectNoError(ISQLCreateSchemaComposer.class);
		sqlDropSchemaComposer = this.getObjectNoError(ISQLDropSchemaComposer.class);
		dbSessionManager = this.getObjectNoError(IDBSessionManager.class);
	}

	@Override
	public String composeSQL(CSQLStatement sql) throws Exception  {
		return tempTableToSchema(oldSQLComposer.composeSQL(sql));
	}

	@Override
	public String composeSQLExpression(CSQLExpression expr) throws Exception  {
		return tempTableToSchema(oldSQLComposer.composeSQLExpression(expr));
	}

	@Override
	public String composeSQLConstraint(CSQLConstraint constraint) throws Exception  {
		return tempTableToSchema(oldSQLComposer.composeSQLConstraint(constraint));		
	}
	
	/**
	 * Example: tempTablePattern "tmp_", replacePattern "_tmp_" and session "S1" turn "select *
	 * from tmp_a" into "select * from S1_tmp_a".
	 */
	private String tempTableToSchema(String sql) {
		System.out.println("\n"+sql);
		if (sqlCreateSchemaComposer != null && sqlDropSchemaComposer != null && dbSessionManager != null) {
			String sessionId = dbSessionManager.getCurrentSessionId();
			// Without an active session the delegate's SQL is returned untouched.
			if (sessionId == null) return sql;
			sql = sql.replaceAll(tempTablePattern, sessionId+replacePattern);
			System.out.println("\n"+sql);
		}		
		return sql;
	}
}
