/*
 * Rewrites queries so that a quoted identifier starting with # is qualified by the current
 * database session id. init finds the optional session and connection managers, and registers this
 * object as a visitor of the connection manager only when one exists.
 */
package selveria.c3d.core.database.impl.dbpostgresql.sqlcomposer.composers;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IConnectionManagerVisitor;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;

public class CSQLDBSessionComposer extends CAppObject implements IConnectionManagerVisitor
{
	private IDBSessionManager dbSessionManager;
	private IConnectionManager connectionManager;
	
	
	@Override
	public void init() throws Exception
	{
		super.init();
		
		dbSessionManager = getObjectNoError(IDBSessionManager.class);
		connectionManager = getObjectNoError(IConnectionManager.class);
		if (connectionManager != null) connectionManager.addConnectionManagerVisitor(this);
	}
	
	@Override
	public String replaceString(String query)
	{
		// Without a session manager, every query passes through unchanged.
		if (dbSessionManager == null) return query;
		
		String currentId = dbSessionManager.getCurrentSessionId();
		// A null id is treated as no session and gives the unqualified form.
		if (currentId == null) currentId = "";

		// "#name" becomes "name", or "<sessionId>"."name" inside a session
		return query.replaceAll("(\\\"#(.*?)\\\")",currentId.equals("")?"\"$2\"":"\""+currentId+"\".\"$2\"");
	}
}
