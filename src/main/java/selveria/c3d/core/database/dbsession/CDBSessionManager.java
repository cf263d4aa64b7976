/*
 * Ties a database session to the life of an open project: on opening it prunes stale sessions,
 * names and saves a new one and starts a timer that refreshes its date, and on closing it removes
 * the session and stops the timer. Events arrive through the listener registered in start and
 * removed in end, and all persistence goes through the session DAO manager.
 */
package selveria.c3d.core.database.dbsession;

import selveria.c3d.core.database.sqlcomposer.base.ISQLCreateSchemaComposer;
import selveria.c3d.core.database.sqlcomposer.base.ISQLDropSchemaComposer;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbsession.IDBSessionDAOManager;
import com.selveria.c3d.core.database.dbsession.IDBSessionManager;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CDBSessionManager extends CAppObject implements IDBSessionManager,
		IProjectManagerListener {

	public static final String SEPARATOR = "__";
	private Timer heartbeatTimer;
	private IProjectManager projectManager;
	private IDBSessionDAOManager dbSessionDaoManager;
	private ICASRestClient lucasClient;
	private ISQLCreateSchemaComposer sqlCreateSchemaComposer;
	private ISQLDropSchemaComposer sqlDropSchemaComposer;
	protected String currentSessionId = null;
	/**
	 * Minutes between heartbeats; it also sets the expiry window of three intervals, 90 minutes,
	 * used when pruning.
	 */
	private int HEARTBEAT_INTERVAL = 30;
	private int MINUTE = 60 * 1000;

	@Override
	public String getCurrentSessionId() {
		return currentSessionId;
	}

	@Override
	public void init() throws Exception {
		super.init();
		projectManager = getObjectNoError(IProjectManager.class);
		dbSessionDaoManager = getObjectNoError(IDBSessionDAOManager.class);

		lucasClient = getObjectNoError(ICASRestClient.class);

		sqlCreateSchemaComposer = getObjectNoError(ISQLCreateSchemaComposer.class);

		sqlDropSchemaComposer = getObjectNoError(ISQLDropSchemaComposer.class);

	}

	@Override
	public void start() throws Exception {
		super.start();
		projectManager.addProjectManagerListener(this);

	}

	private void doHeartbeat() {
		try {
			dbSessionDaoManager.updateDbSession(currentSessionId, new Date());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void end() {
		super.end();
		projectManager.removeProjectManagerListener(this);
	}

	@Override
	public void projectEventFired(CProjectManagerEvent pEvent) {
		// Both schema composers must be present; without either one, project events are ignored
		// and no session or timer is created.
		if (sqlCreateSchemaComposer == null || sqlDropSchemaComposer == null) {
			return;
		}
		if (pEvent.getType() == CProjectManagerEvent.PROJECT_OPENING_POST_CONNECTION_SET) {
			dbSessionDaoManager.initDbSessionsTable();
			dbSessionDaoManager.readDbSessions();
			try {
				// 30 × -3 × 60,000 = -5,400,000 ms, so sessions not refreshed in the last 90
				// minutes are removed before the new one is saved.
				dbSessionDaoManager.removeExpiredSessions(HEARTBEAT_INTERVAL
						* -3 * MINUTE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			createSessionName();

			try {
				dbSessionDaoManager.saveDbSession(currentSessionId, new Date());
			} catch (Exception e) {
				e.printStackTrace();
			}

			heartbeatTimer = new Timer();
			// First heartbeat after 5 minutes, then every 30 minutes, each run executing on the
			// timer's own thread.
			heartbeatTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					doHeartbeat();
				}
			}, 5 * MINUTE, HEARTBEAT_INTERVAL * MINUTE);

		} else if (pEvent.getType() == CProjectManagerEvent.PROJECT_CLOSED_PRE_CONNECTION_UNSET) {
			try {
				dbSessionDaoManager.removeDbSession(currentSessionId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared so the next opening builds a fresh name, since createSessionName only
			// generates one while the id is null.
			currentSessionId = null;
			heartbeatTimer.cancel();
			heartbeatTimer = null;

		}
	}

	private void createSessionName() {
		if (currentSessionId == null) {
			String user = "tmp";
			if (lucasClient != null && lucasClient.getAuthenticatedUser() != null) {
				// Runs of non-word characters, or a leading underscore, become a single "_", so
				// user id "a.b-c" gives "a_b_c" and a session id of "a_b_c__" followed by the
				// current epoch milliseconds; "tmp" is used when no user is authenticated.
				user = lucasClient.getAuthenticatedUser().getUserId()
						.replaceAll("(\\W|^_)+", "_");
			}
			Date date = new Date();
			currentSessionId = user + "__" + date.getTime();
		}
	}

}
