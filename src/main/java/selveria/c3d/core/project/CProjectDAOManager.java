/*
 * Keeps in-memory caches of project records and project images that are loaded from a database on
 * the active server, and writes changes back to that database. The init method resolves
 * collaborators from the context, and start subscribes to server events. On connect, it loads the
 * projects, makes sure the images table exists and loads the images. On open, it records the
 * active server, and on closing it drops all cached state. Project saves and deletes open a fresh
 * connection through openServerDatabase with auto-commit off, roll back through releaseConnection
 * on failure, and throw CProjectManagerException. Image writes go through executeOnCatalog, which
 * only prints its failures.
 */
package selveria.c3d.core.project;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.project.base.IProjectDAOHandler;
import selveria.c3d.core.project.base.IProjectDAOManager;

import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerException;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.CServerManagerEvent;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSyntaxException;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintFactory;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CProjectDAOManager extends CAppObject implements IProjectDAOManager {

	/**
	 * Column names are shared by the CREATE TABLE in initProjectsImagesTable, the image reads, the
	 * inserts and the deletes, so they must stay in step.
	 */
	private static final String IMAGE_COLUMN = "image";
	private static final String PROJEC_ID_COLUMN = "projectid";

	private IContextObject xmlTableBinder;
	private IContextObject serverManager;
	private IContextObject connectionManager;
	private IContextObject exceptionManager;
	/**
	 * Set on SERVER_OPENED and cleared on SERVER_CLOSING; openServerDatabase takes the address,
	 * port, user, password and catalog from it.
	 */
	private CServer activeServer;
	private IDBEngine dbEngine;
	private IViewComposer viewComposer;
	/**
	 * Stays null until initProjectsImagesTable resolves or creates the table; every image read and
	 * write method returns early while it is null.
	 */
	private CSQLTable imagesTable;
	private CSQLTableName projectsTable = new CSQLTableName("projects", false);
	private final CSQLTableName projectsImagesTable = new CSQLTableName(
			"projects_images", false);

	/**
	 * Registered lazily by getXMLTableHandler and reset to null on SERVER_CLOSING, so the next
	 * connect registers it again against the new server.
	 */
	private IXMLTableHandler projectTableHandler;

	/**
	 * Maps a project id to its CProjectData; a second put with the same id replaces the earlier
	 * entry.
	 */
	protected HashMap objectsMap = new HashMap();

	/**
	 * Maps a project id to its image bytes; getProjectImage reads only this map and never queries
	 * the database.
	 */
	protected HashMap imagesMap = new HashMap();

	/**
	 * Each handler's load is called on every project that readProjects loads, in the order the
	 * handlers were added.
	 */
	protected ArrayList handlers = new ArrayList();

	/**
	 * The binder, server manager and connection manager are mandatory and raise
	 * CObjectMissingException with a readable name. The exception manager is optional; when it is
	 * null, errors raised inside server events are dropped.
	 */
	public void init() throws Exception {
		super.init();

		xmlTableBinder = getContextObject("XML_TABLE_BINDER");

		if (xmlTableBinder == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("XML Table Binder");
			throw ex;
		}

		this.serverManager = getContextObject("SERVER_MANAGER");

		if (serverManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Server Manager");
			throw ex;
		}

		this.connectionManager = getContextObject("CONNECTION_MANAGER");

		if (connectionManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Connection Manager");
			throw ex;
		}

		this.dbEngine = getObject(IDBEngine.class);
		this.viewComposer = getObject(IViewComposer.class);

		this.exceptionManager = getContextObject("EXCEPTION_MANAGER");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selveria.c3d.core.context.CAppObject#start()
	 */
	public void start() throws Exception {
		super.start();
		((IServerManager) serverManager.getObject())
				.addServerManagerListener(new IServerManagerListener() {
					public void serverEventFired(CServerManagerEvent e) {
						// The order matters: if readProjects throws, the table setup and the image
						// load are skipped. Also, readProjectsImages returns early unless
						// initProjectsImagesTable has set imagesTable first.
						if (e.getType() == CServerManagerEvent.SERVER_CONNECTED) {
							try {
								readProjects();
								initProjectsImagesTable();
								readProjectsImages();
							} catch (Exception ex) {
								if (exceptionManager != null)
									((IExceptionManager) exceptionManager
											.getObject()).throwException(ex);
							}
						} else if (e.getType() == CServerManagerEvent.SERVER_OPENED) {
							// set the active server
							activeServer = e.getServer();
						} else if (e.getType() == CServerManagerEvent.SERVER_CLOSING) {
							// Clearing the maps makes getProjectImage return null until the next
							// connect. Nulling the handler forces readProjects and saveProject to
							// register the table again.
							try {
								projectTableHandler = null;
								activeServer = null;
								objectsMap.clear();
								imagesMap.clear();

							} catch (Exception ex) {
								// the connection status has changed;
								if (exceptionManager != null)
									((IExceptionManager) exceptionManager
											.getObject()).throwException(ex);
							}
						}
					}

				});
	}

	/* interface implementation */
	public CProjectData createProjectData(String id, String name,
			String creatorId, String ownerId, double[] coordinates,
			String description, String applicationName) throws CProjectManagerException {

		CProjectData ret = new CProjectData(id, name, creatorId, ownerId,
				coordinates);
		ret.setDescription(description);
		// The project starts with exactly one application name, held in an immutable
		// single-element list.
		ret.setApplicationNames(Collections.singletonList(applicationName));
		// The map is updated after saving, so if saveProject throws, the project is not put in
		// objectsMap.
		saveProject(ret);

		objectsMap.put(id, ret);

		return ret;
	}

	/* interface implementation */
	public void removeProjectData(CProjectData project)
			throws CProjectManagerException {

		// The project stays cached if the database delete fails, because eraseProject throws
		// before the map removal runs.
		eraseProject(project);

		objectsMap.remove(project.getProjectId());
	}

	/**
	 * Loads every stored project through the XML table handler, runs all handlers on each one, and
	 * then caches it by id. The map is not cleared first, so existing ids are overwritten and
	 * others remain. Any failure, including one from a handler, becomes a generic
	 * CProjectManagerException without the cause attached. Projects cached before the failure stay
	 * in the map.
	 */
	public void readProjects() throws CProjectManagerException {
		IXMLTableHandler xmlTableHandler = getXMLTableHandler();

		try {
			Object ret = xmlTableHandler.load();
			// bind the items
			if (ret != null) {
				Object[] allObjects = (Object[]) ret;
				if (allObjects.length > 0) {
					for (int i = 0; i < allObjects.length; i++) {
						CProjectData result = (CProjectData) allObjects[i];

						int dim = handlers.size();
						for (int j = 0; j < dim; j++) {
							IProjectDAOHandler handler = (IProjectDAOHandler) handlers
									.get(j);

							handler.load(result);
						}

						objectsMap.put(result.getProjectId(), result);
					}
				}
			}
		} catch (Exception ex) {
			CProjectManagerException mex = new CProjectManagerException();
			mex.setMessage(CI18n.getString("Error while loading the environment list"));
			throw mex;
		}
	}

	/**
	 * Reads every row of the images table into imagesMap, keyed by project id. A later row for the
	 * same id replaces an earlier one. The result set is closed in finally, and errors are only
	 * printed.
	 */
	private void readProjectsImages() {
		if (imagesTable == null)
			return;
		try {
			CSQLSelect stmt = new CSQLSelect(imagesTable);
			IResultSet rs = dbEngine.executeQuery(stmt);
			try {
				while (rs.next()) {
					String projectId = rs.getString(PROJEC_ID_COLUMN);
					byte[] img = rs.getBytes(IMAGE_COLUMN);
					imagesMap.put(projectId, img);
				}
			} finally {
				rs.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace(); // fail silently
		}

	}

	/* interface implementation */
	public void saveProjectImage(final String objectId, final byte[] img) {

		if (imagesTable == null)
			return;

		// The cached image serves as the existence check: the old row is deleted only if imagesMap
		// holds an image for this id. A null img then leaves the project without an image. Both
		// the database and the cache are updated inside the same transactional run.
		executeOnCatalog(new Runnable() {

			@Override
			public void run() {
				try {
					if (getProjectImage(objectId) != null) {
						CSQLDelete delete = new CSQLDelete(imagesTable);
						delete.setWhereClause(CSQLConstraintFactory
								.createEqualsConstant(
										imagesTable
												.getSQLField(PROJEC_ID_COLUMN),
										objectId));

						dbEngine.executeUpdate(delete);
					}

					if (img != null) {
						insertProjectImage(objectId, img);
						imagesMap.put(objectId, img);
					} else {
						imagesMap.remove(objectId);
					}
				} catch (Exception ex) {
					// Passed on to executeOnCatalog, which then rolls back the delete of the old row.
					throw new RuntimeException(ex);
				}
			}
		});
	}

	/**
	 * Inserts one row through a batch statement whose two placeholder values come from a
	 * single-row parameter array.
	 */
	private void insertProjectImage(String objectId, byte[] img)
			throws Exception {

		CSQLInsert insert = new CSQLInsert(imagesTable);

		insert.addFieldValue(imagesTable.getSQLField(PROJEC_ID_COLUMN),
				new CSQLPlaceholderValue());
		insert.addFieldValue(imagesTable.getSQLField(IMAGE_COLUMN),
				new CSQLPlaceholderValue());

		// The parameter array is one row by the table's field count; with the two columns created
		// here it is a 1x2 array.
		int dim[] = new int[2];
		dim[0] = 1;
		dim[1] = imagesTable.getSQLFields().length;

		Object ret[][] = (Object[][]) Array.newInstance(Object.class, dim);

		ArrayList list = new ArrayList();

		Object innerRet[] = new Object[imagesTable.getSQLFields().length];
		// Positions 0 and 1 follow the order in which the two placeholders were added above: id
		// first, then image.
		innerRet[0] = objectId;
		innerRet[1] = img;

		list.add(innerRet);

		// The list holds one row and ret has length 1, so toArray stores the row in ret[0] instead
		// of allocating a new array.
		list.toArray(ret);

		CSQLBatchStatement batch = new CSQLBatchStatement(insert);
		batch.setParams(ret);

		dbEngine.executeUpdate(batch);

	}
	
	/* interface implementation */
	public void removeProjectImage(final String objectId) {
		if (imagesTable == null)
			return;
		// The delete runs whether or not an image is cached. Its errors are caught inside the
		// runnable, so executeOnCatalog sees success and does not roll back.
		executeOnCatalog(new Runnable() {
			@Override
			public void run() {
				try {
					CSQLDelete delete = new CSQLDelete(imagesTable);
					delete.setWhereClause(CSQLConstraintFactory
							.createEqualsConstant(
									imagesTable.getSQLField(PROJEC_ID_COLUMN),
									objectId));

					dbEngine.executeUpdate(delete);

					imagesMap.remove(objectId);
				} catch (Exception ex) {
					ex.printStackTrace(); // fail silently
				}
			}
		});
	}

	/* interface implementation */
	public byte[] getProjectImage(String objectId) {
		// Returns null for an unknown id, and also before images are loaded or after the server
		// closes.
		return (byte[]) imagesMap.get(objectId);
	}

	/**
	 * A CViewException from handleTable is treated as a missing table, which is then created with
	 * a project id column and a blob column. Any other failure leaves imagesTable null, which
	 * turns off all image methods.
	 */
	private void initProjectsImagesTable() {
		imagesTable = null;
		try {
			imagesTable = viewComposer.handleTable(
					projectsImagesTable.getTableName(), projectsImagesTable);
		} catch (CViewException ex) {
			CSQLCreateTable uotStmt = new CSQLCreateTable(projectsImagesTable);

			try {
				uotStmt.addField(new CSQLCreateTableField(PROJEC_ID_COLUMN,
						CSQLType.createVarChar(350), false, null));
				uotStmt.addField(new CSQLCreateTableField(IMAGE_COLUMN, CSQLType
						.createBlob(), true, null));
				imagesTable = viewComposer.createTable(projectsImagesTable
						.getTableName(), uotStmt);
			} catch (CSQLSyntaxException e) {
				e.printStackTrace();
			} catch (CViewException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/* interface implementation */
	public CProjectData updateProjectData(CProjectData data, String name)
			throws CProjectManagerException {

		// The passed object is renamed in place and cached before saving, so a failed save still
		// leaves the new name in memory.
		data.setName(name);

		objectsMap.put(data.getProjectId(), data);

		saveProject(data);

		return data;
	}

	/* interface implementation */
	public void addDAOManagerHandler(IProjectDAOHandler handler) {
		// Duplicates are allowed; a handler added twice runs twice per loaded project.
		handlers.add(handler);

	}

	/* interface implementation */
	public void removeDAOManagerHandler(IProjectDAOHandler handler) {
		// ArrayList.remove removes only the first matching occurrence.
		handlers.remove(handler);
	}

	/* helper methods */

	private IConnection openServerDatabase() throws CProjectManagerException {
		// Before any SERVER_OPENED event, activeServer is null; the resulting exception is wrapped
		// as a "Can't connect" CProjectManagerException.
		IConnection ret = null;

		try {
			ret = ((IConnectionManager) connectionManager.getObject())
					.createConnection(activeServer.getServerAddress(),
							activeServer.getPort(), activeServer.getUser(),
							activeServer.getPassword(), activeServer
									.getCatalog());
		} catch (Exception ex) {
			CProjectManagerException pex = new CProjectManagerException();
			pex.setPreviousException(ex);
			pex.setMessage(CI18n.getString("Can't connect to server database"));
			throw pex;
		}

		return ret;
	}

	private IXMLTableHandler getXMLTableHandler()
			throws CProjectManagerException {
		// Registration happens once per connected server; the mapper supplies each project's id as
		// its key.
		if (projectTableHandler == null) {
			try {
				XMLProjectMapper mapper = new XMLProjectMapper();

				projectTableHandler = ((IXMLTableBinder) xmlTableBinder
						.getObject()).register(CProject.class, projectsTable,
						mapper);
			} catch (Exception ex) {
				CProjectManagerException pex = new CProjectManagerException();
				pex.setMessage(CI18n.getString("Unable to register environment table!"));
				pex.setPreviousException(ex);
				throw pex;
			}
		}
		return projectTableHandler;
	}

	private void saveProject(CProjectData item)
			throws CProjectManagerException {
		IConnection conn = null;
		try {
			// The shared dbEngine is bound to this connection for the duration of the save. It
			// must be unset on both the success path and the failure path, or later calls would
			// use a closed connection.
			conn = openServerDatabase();

			IDBEngine localDbEngine = dbEngine;
			localDbEngine.setConnection(conn);
			// begin transactional context
			localDbEngine.setAutoCommit(false);
			IXMLTableHandler handler = getXMLTableHandler();
			// Auto-commit is switched back on only after the handler's save returns; if save
			// throws, control jumps to the rollback in releaseConnection.
			handler.save(item);
			// close transactional context
			localDbEngine.setAutoCommit(true);
			localDbEngine.unsetConnection(conn);
			conn.closeConnection();
		} catch (Exception ex) {
			// A rollback is attempted only if the connection was opened.
			if (conn != null) {
				releaseConnection(conn);
			}
			CProjectManagerException pex = new CProjectManagerException();
			pex.setMessage(CI18n.getString("Unable to save project to database"));
			pex.setPreviousException(ex);
			throw pex;

		}
	}

	private void eraseProject(CProjectData item)
			throws CProjectManagerException {
		IConnection conn = null;
		try {
			conn = openServerDatabase();
			IDBEngine localDbEngine = dbEngine;
			localDbEngine.setConnection(conn);
			// begin transactional context
			localDbEngine.setAutoCommit(false);
			IXMLTableHandler handler = getXMLTableHandler();
			// Follows the same connect, bind, work, unbind and close sequence as saveProject, but
			// deletes the item instead.
			handler.delete(item);
			// close transactional context
			localDbEngine.setAutoCommit(true);
			localDbEngine.unsetConnection(conn);
			conn.closeConnection();
		} catch (Exception ex) {
			if (conn != null) {
				releaseConnection(conn);
			}
			CProjectManagerException pex = new CProjectManagerException();
			pex.setMessage(CI18n.getString("Unable to save project to database"));
			pex.setPreviousException(ex);
			throw pex;
		}
	}

	/**
	 * Rolls back what the failed action did, then unsets and closes the connection. A failing step
	 * is ignored, so the action's error is the one reported.
	 */
	private void releaseConnection(IConnection conn) {
		// Each step has its own try, so a failed rollback still unsets and closes the connection.
		try {
			conn.rollbackConnection();
		} catch (Exception rex) {
		}
		try {
			dbEngine.unsetConnection(conn);
		} catch (Exception rex) {
		}
		try {
			conn.closeConnection();
		} catch (Exception rex) {
		}
	}

	/**
	 * Runs the action with dbEngine bound to a new connection and auto-commit off. A failing action
	 * is rolled back. Failures here are only printed, so callers never see an exception.
	 */
	private void executeOnCatalog(Runnable runnable) {
		IConnection conn = null;
		try {
			conn = openServerDatabase();
			dbEngine.setConnection(conn);
			// begin transactional context
			dbEngine.setAutoCommit(false);
			// An exception from the runnable skips the auto-commit reset and goes to
			// releaseConnection, which rolls back.
			runnable.run();
			// close transactional context
			dbEngine.setAutoCommit(true);
			dbEngine.unsetConnection(conn);
			conn.closeConnection();
		} catch (Exception ex) {
			if (conn != null) {
				releaseConnection(conn);
			}
			CProjectManagerException pex = new CProjectManagerException();
			pex.setMessage(CI18n.getString("Unable to save project to database"));
			pex.setPreviousException(ex);
			ex.printStackTrace();
		}
	}

	/* inner class */

	private class XMLProjectMapper implements IXMLObjectMapper {

		/**
		 * Returns the project id for CProjectData and null for any other object.
		 */
		public String getKey(Object object) {
			String ret = null;

			if (object instanceof CProjectData) {
				ret = ((CProjectData) object).getProjectId();
			}

			return ret;
		}

	}

}
