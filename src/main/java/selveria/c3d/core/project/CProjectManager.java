/*
 * Keeps a cache of projects keyed by id, filled by DAO callbacks through load and by addProject,
 * and tracks the active server from server manager events. Opening a project creates a connection
 * to the project's database with the server's credentials and installs it on the engine. It then
 * runs prioritized handlers and fires listener events in a fixed sequence; closing undoes these
 * steps, in full or only for the handlers that were reached. Create, update and delete go through
 * the DAO manager and an optional database creator, and most of them refuse to run while a project
 * is open. init must run before start, because start uses objects that init resolves.
 */
package selveria.c3d.core.project;

import selveria.c3d.core.common.utils.CAppUtilities;
import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.project.base.IProjectDAOHandler;
import selveria.c3d.core.project.base.IProjectDAOManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBCreatorException;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBCreator;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionBagListManager;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.CProjectManagerException;
import com.selveria.c3d.core.project.IProjectCreationType;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.CServerManagerEvent;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class CProjectManager extends CAppObject implements IProjectManager,
        IProjectDAOHandler {

    /**
     * Maps a project name to its reference id. loadVBCProjectID and deleteVBCProjectID fill and
     * empty it, each cached project's getProjectReferenceID reads it, and it is cleared when the
     * server closes.
     */
    protected HashMap<String, String> vbcProjectIDMap = new HashMap<String, String>();

    /**
     * Active server acquired by ServerManagerListener
     */
    private CServer activeServer;
    /**
     * Active project selected from the projects list
     */
    private CProject activeProject;
    /**
     * addProjectHandler keeps this list sorted by descending priority, so open, post-open, close
     * and post-close all call handlers in that order.
     */
    private ArrayList<PriorityHandler> handlers = new ArrayList<PriorityHandler>();
    private ArrayList<IProjectManagerListener> listeners = new ArrayList<IProjectManagerListener>();
    /**
     * These three are required: init throws CObjectMissingException when any of them is absent
     * from the context.
     */
    private IContextObject serverManager;
    private IContextObject dbEngine;
    private IContextObject connectionManager;
    /**
     * Connection to the active project's database, set by openProject and released by closeProject
     * or preEnd. The data update methods detach it from the engine around their DAO calls.
     */
    private IConnection connection;
    private IProjectDAOManager projectDAOManager;
    /**
     * Optional, like exceptionManager: init accepts null here and callers check before use.
     */
    private IContextObject dbCreator;
    private IContextObject exceptionManager;
    /**
     * Set by requestRestart and consumed at the end of a successful openProject.
     */
    private boolean requestRestart;
    private IContextObject exceptionBagListManager;
    /**
     * Cache of known projects keyed by project id, not by name; every name lookup scans the
     * values.
     */
    private HashMap<String, CProject> projects = new HashMap<String, CProject>(
            10, (float) 0.5);
    /**
     * Handlers whose openProject was called during the current open, each added just before its
     * call, so a handler that throws is included. closeProject compares its size with handlers to
     * choose between the full and the partial close.
     */
    private ArrayList<PriorityHandler> visitedHandlers = new ArrayList<PriorityHandler>();

    /**
     * Resolves collaborators from the context. start depends on serverManager and
     * projectDAOManager being set here, so init must run first.
     */
    public void init() throws Exception {
        super.init();
        serverManager = getContextObject("SERVER_MANAGER");
        if (serverManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Server Manager");
            throw ex;
        }

        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB Engine");
            throw ex;
        }

        connectionManager = getContextObject("CONNECTION_MANAGER");
        if (connectionManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Connection Manager");
            throw ex;
        }

        // Looked up by type rather than by context name, and not checked for null here.
        projectDAOManager = getObject(IProjectDAOManager.class);

        // The exception bag list manager comes from the project session context when there is one
        IContextObject projectSessionContext = getContextObject("PROJECT_SESSION");
        if (projectSessionContext == null) {
            exceptionBagListManager = getContextObject("EXCEPTION_BAG_LIST_MANAGER");
        } else {
            IProjectSession projectSession = (IProjectSession) projectSessionContext.getObject();
            exceptionBagListManager = projectSession.getProjectSession().getContextObject("EXCEPTION_BAG_LIST_MANAGER");
        }

        if (exceptionBagListManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Exception Bag List Manager");
            throw ex;
        }
        // Unlike the objects above, a missing exception manager or database creator is not an
        // error.
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
        dbCreator = getContextObject("DB_CREATOR");

    }

    /**
     * Registers this object with the DAO manager, so the DAO can call back load and the VBC id
     * methods. It also listens to the server manager to track the active server.
     */
    public void start() throws Exception {
        super.start();
        projectDAOManager.addDAOManagerHandler(CProjectManager.this);

        IServerManager serverManagerObject = (IServerManager) serverManager.getObject();
        serverManagerObject.addServerManagerListener(new IServerManagerListener() {

            public void serverEventFired(CServerManagerEvent event) {
                // Only the opened and closing event types are acted on; any other type is ignored.
                if (event.getType() == CServerManagerEvent.SERVER_OPENED) {
                    activeServer = event.getServer();
                    return;
                }
                // Closing the server first closes any open project, whose connection uses that
                // server. It then empties both caches, so the next server's projects are loaded
                // afresh.
                if (event.getType() == CServerManagerEvent.SERVER_CLOSING) {
                    try {
                        activeServer = null;
                        if (activeProject != null) {
                            closeProject();
                        }
                        projects.clear();
                        vbcProjectIDMap.clear();
                    } catch (Exception ex) {
                        // Without an exception manager the failure is dropped, since this listener
                        // method declares no checked exceptions.
                        if (exceptionManager != null) {
                            ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
                        }
                    }
                }
            }
        });
    }

    /**
     * The names are read from the cached projects, which are keyed by id as stored by load and
     * addProject. The order follows the HashMap and is unspecified.
     */
    public String[] getProjectNames() {
        // The array is sized from the same collection it is filled from, so each entry is set.
        Collection<CProject> values = this.projects.values();
        String[] projectNames = new String[values.size()];
        int i = 0;
        for (CProject project : values) {
            projectNames[i++] = project.getName();
        }
        return projectNames;
    }

    /**
     * Compares names ignoring case and returns the first hit in HashMap iteration order, or null
     * when none matches; a null name matches nothing.
     */
    public CProject getProjectByName(String name) {
        for (CProject project : this.projects.values()) {
            if (project.getName().equalsIgnoreCase(name)) {
                return project;
            }
        }
        return null;
    }

    /**
     * Releases any connection still held at shutdown, unsetting it from the engine before closing
     * it. Errors are ignored so that ending continues.
     */
    @Override
    public void preEnd() {
        super.preEnd();
        if (connection != null) {
            try {
                ((IDBEngine) dbEngine.getObject()).unsetConnection(connection);
                connection.closeConnection();
                connection = null;
            } catch (Exception ex) {
                // don't handle exception while ending
            }
        }
    }

    /**
     * Returns a new array, so changing it does not change the cache; the project objects
     * themselves are shared.
     */
    public CProject[] getProjects() {
        Collection<CProject> c = this.projects.values();
        CProject[] projectList = new CProject[c.size()];
        c.toArray(projectList);
        return projectList;
    }

    public CProject getActiveProject() {
        return activeProject;
    }

    /**
     * Resolves the name case-insensitively through getProjectByName, so an unknown name is
     * reported before the server check.
     */
    public void openProject(String name) throws CProjectManagerException {
        CProject project = getProjectByName(name);
        if (project == null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Project [{0}] can't be found", name));
            throw ex;
        }
        openProject(project);
    }

    /**
     * Try to open a project
     *
     * @param project Project to open
     * @throws CProjectManagerException
     */
    public void openProject(CProject project) throws CProjectManagerException {
        // An active server is needed because the connection uses its address, port, user and
        // password.
        if (activeServer == null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Can't open project in an unknown server"));
            throw ex;
        }
        // Closing the previous project uses the visitedHandlers of the previous open, so it has to
        // run before the list is cleared below.
        if (activeProject != null) {
            closeProject();
        }
        try {
            // Clearing here makes visitedHandlers describe only this open. startHandling is paired
            // with endHandling after the post-open step.
            visitedHandlers.clear();
            ((IExceptionBagListManager) exceptionBagListManager.getObject()).startHandling();

            // Listeners see PROJECT_OPENING before the connection exists and
            // PROJECT_OPENING_POST_CONNECTION_SET once the engine uses it. The handlers below
            // therefore run against the project's database.
            fireEvent(CProjectManagerEvent.PROJECT_OPENING, project);
            connection = ((IConnectionManager) connectionManager.getObject()).createConnection(
                    activeServer.getServerAddress(), activeServer.getPort(),
                    activeServer.getUser(), activeServer.getPassword(),
                    project.getDatabaseName());
            ((IDBEngine) dbEngine.getObject()).setConnection(connection);

            fireEvent(CProjectManagerEvent.PROJECT_OPENING_POST_CONNECTION_SET, project);

            // Handlers open in priority order. Adding each one to visitedHandlers before its call
            // means a handler that throws is still closed by closeProject. Example: with handlers
            // A, B and C, if B fails, visitedHandlers holds A and B, so only those two are closed.
            for (PriorityHandler handler : handlers) {
                visitedHandlers.add(handler);
                handler.getHandler().openProject(project);

            }
            fireEvent(CProjectManagerEvent.PROJECT_OPENED, project);
            // Set only after all handlers succeeded. When a handler fails, closeProject runs with
            // activeProject still null.
            activeProject = project;
            this.postOpenProject(project);
            ((IExceptionBagListManager) exceptionBagListManager.getObject()).endHandling("Errors while opening project, please check details");
            // Check if a handler requested a restart
            if (requestRestart) {
                // The flag is cleared before reopening, so the nested openProject restarts again
                // only if a handler asks again during it.
                requestRestart = false;

                closeProject();
                openProject(project);
            }
        } catch (CException e) {
            // CException failures keep their message, detail and title. The default title
            // Exception is not copied, so the new exception keeps its own.
            CProjectManagerException p = new CProjectManagerException();

            p.setMessage(e.getMessage());
            p.setMessageDetail(e.getMessageDetail());
            if(!"Exception".equals(e.getTitle()))
                p.setTitle(e.getTitle());
            // Closes whenever this open left a connection in place, so a failure at any step
            // after the connection was created is undone.
            if(connection != null) {
                fireEvent(CProjectManagerEvent.OPEN_PROJECT_ABORTED, project);
                closeProject();
            }
            throw p;

        } catch (Exception e) {
            // Any other failure always fires OPEN_PROJECT_ABORTED and runs closeProject, whether
            // or not a connection was made, with the cause kept as the previous exception. If
            // closeProject itself throws, its exception is the one the caller sees.
            fireEvent(CProjectManagerEvent.OPEN_PROJECT_ABORTED, project);
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString(
                    "Can't open project on the database: {0}",
                    project.getDatabaseName()));
            ex.setPreviousException(e);
            closeProject();
            throw ex;
        }
    }

    /**
     * Requests that the active project be closed and opened again once the
     * current call to openProject has finished.
     */
    public void requestRestart() {
        requestRestart = true;
    }

    /**
     * Second phase of opening, run after activeProject is set: each handler's postOpenProject in
     * priority order, then PROJECT_POST_OPENED and PROJECT_OPENED_COMPLETE. A failure here reaches
     * openProject's catch blocks.
     */
    public void postOpenProject(CProject project) throws Exception, CProjectManagerException {
        for (PriorityHandler handler : handlers) {
            handler.getHandler().postOpenProject(project);
        }
        fireEvent(CProjectManagerEvent.PROJECT_POST_OPENED, project);
        fireEvent(CProjectManagerEvent.PROJECT_OPENED_COMPLETE, project);

    }

    /**
     * Try to close the active project
     *
     * @throws CProjectManagerException
     */
    public void closeProject() throws CProjectManagerException {
        try {
            // Equal sizes mean every handler was reached. That holds after a full open, when the
            // last handler was the one that failed, and when no handlers are registered; listeners
            // then get PROJECT_CLOSING and every handler closes. Otherwise only the visited
            // handlers close and PROJECT_CLOSING is not fired. Example: three handlers with two
            // visited take the partial path.
            if (this.visitedHandlers.size() == this.handlers.size()) {
                fireEvent(CProjectManagerEvent.PROJECT_CLOSING, activeProject);
                for (PriorityHandler handler : handlers) {
                    handler.getHandler().closeProject(activeProject);
                }
            } else {
                for (PriorityHandler handler : visitedHandlers) {
                    handler.getHandler().closeProject(activeProject);
                }

            }
            // Cleared before the post-close steps, so each handler's postCloseProject receives
            // null and PROJECT_CLOSED carries no project.
            activeProject = null;
            if (this.visitedHandlers.size() == this.handlers.size()) {

                fireEvent(CProjectManagerEvent.PROJECT_CLOSED, null);

                for (PriorityHandler handler : handlers) {
                    handler.getHandler().postCloseProject(activeProject);
                }

                fireEvent(CProjectManagerEvent.PROJECT_POST_CLOSED,
                        null);
            } else {
                for (PriorityHandler handler : visitedHandlers) {
                    handler.getHandler().postCloseProject(activeProject);
                }

            }

            // Events 42 and 14 happen on both paths, and the connection is released when there
            // is one.
            fireEvent(CProjectManagerEvent.PROJECT_CLOSED_PRE_CONNECTION_UNSET, null);

            // The connection is unset from the engine before it is closed, the same order preEnd
            // uses.
            if (connection != null) {
                ((IDBEngine) dbEngine.getObject()).unsetConnection(connection);
                connection.closeConnection();
                connection = null;
            }
            fireEvent(CProjectManagerEvent.PROJECT_CLOSED_COMPLETE, null);

        } catch (Exception e) {
            // Any failure is wrapped, and the steps after the failing one are skipped.
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Can't close project"));
            ex.setPreviousException(e);
            throw ex;
        }
    }

    /**
     * Repeats the post-close steps of closeProject with the current activeProject, without closing
     * handlers or the connection.
     */
    public void postCloseProject() throws Exception {
        for (PriorityHandler handler : handlers) {
            handler.getHandler().postCloseProject(activeProject);
        }
        fireEvent(CProjectManagerEvent.PROJECT_POST_CLOSED, null);
    }

    /**
     * Called through the IProjectDAOHandler role registered in start. It wraps the data in a
     * CProjectIMP and caches it by id: a second load with the same id replaces the first, and null
     * is ignored.
     */
    public void load(CProjectData projectData) throws Exception {
        if (projectData == null) {
            return;
        }
        CProjectIMP project = new CProjectIMP(projectData);
        projects.put(project.getProjectId(), project);
    }

    /**
     * Both VBC methods key the map by project name, which matches the lookup in
     * getProjectReferenceID.
     */
    public void deleteVBCProjectID(String projectName) {
        vbcProjectIDMap.remove(projectName);
    }

    public void loadVBCProjectID(String projectName, String idReferenceProject) {
        vbcProjectIDMap.put(projectName, idReferenceProject);
    }

    /**
     * Guard used by create, rename, update and delete, which must not run while a project is open.
     */
    private void checkActiveProject() throws CProjectManagerException {
        if (activeProject != null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("There is an opened project"));
            throw ex;
        }
    }

    /**
     * Attaches the current connection to the engine again after a failed data update. A failure
     * here is ignored so the original cause is reported.
     */
    private void restoreConnection() {
        try {
            ((IDBEngine) dbEngine.getObject()).setConnection(connection);
        } catch (Exception ex) {
        }
    }

    /**
     * 
     * @param projectName project name
     * @param databaseName project database name
     * @param baseUnit project base unit
     * @param projectOffset project offset
     * @param createDatabase true if the database should be created
     * @return the new created project
     * @throws CProjectManagerException
     */
    public CProject createProject(String projectName, String databaseName,
            String baseUnit, double[] projectOffset, boolean createDatabase) throws CProjectManagerException {

        // Goes through the wrapping addProject, so a failure reports the underlying cause's
        // message.
        return addProject(projectName, databaseName,createDatabase, baseUnit, projectOffset);
    }

    public CProject createProject(String name, String databaseName, String baseUnit,
            double[] projectOffset) throws CProjectManagerException {
        // Same as above, with database creation always requested.
        return addProject(name, databaseName,true, baseUnit, projectOffset);
    }

    public CProject createProject(CProjectData projectData) throws CProjectManagerException {
        // Calls the full addProject directly with the data's description and PROJECT_CREATED, so
        // PROJECT_ADDED fires and failures are not rewrapped.
        return addProject(projectData.getName(),projectData.getDatabaseName(), true, projectData.getBaseUnit(), projectData.getProjectOffset(), IProjectCreationType.PROJECT_CREATED, projectData.getDescription());
    }

    /**
     * Copies five fields into the cached data: base unit, offset, secure flag, description and
     * application names. Name, id and database name stay as they were. The copy happens before the
     * DAO call, so a failed update leaves the cached object already changed.
     */
    public void updateProject(String projectName, CProjectData projectData) throws CProjectManagerException {
        checkActiveProject();
        CProjectIMP project = (CProjectIMP) getProjectByName(projectName);
        if (project == null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CStringUtilities.getString("Can't update %1: Project doesnt exists", new String[]{projectName}));
            throw ex;
        }
        CProjectData currentProjectData = project.getProjectData();
        currentProjectData.setBaseUnit(projectData.getBaseUnit());
        currentProjectData.setProjectOffset(projectData.getProjectOffset());
        currentProjectData.setSecure(projectData.isSecure());
        currentProjectData.setDescription(projectData.getDescription());
        currentProjectData.setApplicationNames(projectData.getApplicationNames());

        try {
            ((IDBEngine) dbEngine.getObject()).unsetConnection(connection);
            projectData = projectDAOManager.updateProjectData(currentProjectData, project.getName());
            project.setProjectData(projectData);
            ((IDBEngine) dbEngine.getObject()).setConnection(connection);
        } catch (Exception ex) {
            ex.printStackTrace();
            restoreConnection();
            throw new CProjectManagerException(ex.getMessage(), ex);
        }
    }

    public CProject createProject(String projectName, String databaseName, String baseUnit,
            double[] projectOffset, boolean createDatabase, int mode) throws CProjectManagerException {
        // The caller's mode decides whether PROJECT_ADDED fires. The description is empty and
        // failures are not rewrapped.
        return addProject(projectName, databaseName, createDatabase, baseUnit, projectOffset, mode, "");
    }

    public CProject createProject(String name, String databaseName, String baseUnit, 
            double[] projectOffset,int mode) throws CProjectManagerException {
        // Same as above, with database creation always requested.
        return addProject(name,databaseName, true, baseUnit, projectOffset, mode,"");
    }

    /**
     * The failure is wrapped again, taking its message from the wrapped exception's cause, or
     * from the wrapped exception itself when it has no cause.
     */
    private CProject addProject(String projectName, String databaseName, boolean createDatabase, String baseUnit, 
            double[] projectOffset) throws CProjectManagerException {
        // Example: if the DAO throws an error with message M, the inner call throws Error creating
        // project with that error as previous, and this method rethrows with message M. An inner
        // exception that has no previous exception, such as the duplicate-name error, keeps its
        // own message.
        try {
            return addProject(projectName,databaseName, createDatabase, baseUnit, projectOffset, IProjectCreationType.PROJECT_CREATED,"");
        } catch (CProjectManagerException ex) {
            CProjectManagerException napex = new CProjectManagerException();
            napex.setMessage(ex.getPreviousException() != null ? ex.getPreviousException().getMessage() : ex.getMessage());
            napex.setPreviousException(ex);
            throw napex;
        }
    }

    /**
     * 
     * @param projectName project name
     * @param databaseName project database name
     * @param createDatabase true if the database should be created
     * @param baseUnit project base unit
     * @param projectOffset project offset
     * @param mode creation mode; the creation event is fired only for mode 0
     * @param description project description
     * @return the new created project
     * @throws CProjectManagerException
     */
    private CProject addProject(String projectName,String databaseName, boolean createDatabase, String baseUnit,
            double[] projectOffset, int mode, String description) throws CProjectManagerException {
        // Fails while a project is open, and when the name already matches an existing one
        // ignoring case.
        checkActiveProject();

        if (getProjectByName(projectName) != null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Project name already exists"));
            throw ex;
        }

        CProjectData currentProjectData = null;
        try {
            // Each project gets a new random UUID as its id and is tagged with the application
            // name. From here on, a failure removes this data again in the catch below.
            currentProjectData = projectDAOManager.createProjectData(UUID.randomUUID().toString(), projectName, databaseName,
                    baseUnit, projectOffset, description, CAppUtilities.getInstance(context).getApplicationName());
            if (dbCreator != null) {
                if (createDatabase) {
                    if (!((IDBCreator) dbCreator.getObject()).createDataBase(databaseName)) {
                        // A false result removes the project data and returns null without
                        // registering the project.
                        projectDAOManager.removeProjectData(currentProjectData);
                        return null;
                    }
                } else {
                    // Without creation, the server user is first removed from the database, with a
                    // CDBCreatorException ignored, and then added with the server password. Both
                    // branches use activeServer, so a server must be open whenever a database
                    // creator exists.
                    try {
                        ((IDBCreator) dbCreator.getObject()).removeUserFromDatabase(databaseName, activeServer.getUser());
                    } catch (CDBCreatorException e) {
                    }
                }
                ((IDBCreator) dbCreator.getObject()).addUserToDatabase(databaseName, activeServer.getUser(), activeServer.getPassword());
            }
            // The project is cached only after the database steps succeed, keyed by its new id.
            CProjectIMP project = new CProjectIMP(currentProjectData);
            projects.put(project.getProjectId(), project);
            if (mode == IProjectCreationType.PROJECT_CREATED) {
                fireEvent(CProjectManagerEvent.PROJECT_ADDED, project);
            }
            return project;
        } catch (Exception e) {
            // Cleanup is best effort: the data is removed if it was created and the engine is
            // rolled back, with rollback errors ignored, before the cause is wrapped.
            e.printStackTrace();
            if (currentProjectData != null) {
                projectDAOManager.removeProjectData(currentProjectData);
            }
            try {
                ((IDBEngine) dbEngine.getObject()).rollback();
            } catch (Exception ex1) {
            }
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Error creating project"));
            ex.setPreviousException(e);
            throw ex;
        }
    }

    /**
     * Renames only the stored and cached data; the database name stays. When the new name equals
     * the old one exactly, the duplicate check is skipped.
     */
    public void updateProject(String oldName, String newName)
            throws CProjectManagerException {
        checkActiveProject();
        CProjectIMP project = (CProjectIMP) getProjectByName(oldName);
        if (project == null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CStringUtilities.getString("Can't update %1: Project doesnt exists", new String[]{oldName}));
            throw ex;
        }
        if (!oldName.equals(newName) && getProjectByName(newName) != null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Can't Update Project {0}", oldName));
            ex.setMessageDetail(CI18n.getString("Project name {0} already exists", newName));
            throw ex;
        }
        // The DAO returns the stored data, which replaces the cached one. Listeners get the
        // previous name through the old_project_name property.
        CProjectData projectData = projectDAOManager.updateProjectData(project.getProjectData(), newName);
        project.setProjectData(projectData);
        Properties p = new Properties();
        p.setProperty("old_project_name", oldName);
        fireEvent(CProjectManagerEvent.PROJECT_UPDATED, project, p);
    }

    /**
     * An unknown name gives null, which fails the instance check below with the incompatible
     * instance error.
     */
    public void deleteProject(String name) throws CProjectManagerException {
        deleteProject(getProjectByName(name));

    }

    public void deleteProject(CProject project)
            throws CProjectManagerException {
        // Order of steps: no open project, PROJECT_PRE_REMOVED, database deletion, removal of
        // data, image and cache entry, then PROJECT_REMOVED.
        checkActiveProject();
        if (!(project instanceof CProjectIMP)) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Incopatible project instance: project can't be deleted"));
            throw ex;
        }
        CProjectIMP projectImpl = (CProjectIMP) project;
        fireEvent(CProjectManagerEvent.PROJECT_PRE_REMOVED, projectImpl);
        CProjectManagerException invalidDBDeleteException = null;
        try {
            // If a database creator exists, ask it to delete the database. If that
            // throws, the project is still removed but the exception is kept to be
            // thrown later.
            if (dbCreator != null) {
                // Uses the server manager's active server rather than the activeServer field.
                CServer server = ((IServerManager) serverManager.getObject()).getActiveServer();
                // A false result ends the call quietly after PROJECT_PRE_REMOVED was already
                // fired, with the project kept.
                if (!((IDBCreator) dbCreator.getObject()).deleteDataBase(server, project.getDatabaseName())) {
                    return;
                }
            }
        } catch (CDBCreatorException ex) {
            invalidDBDeleteException = new CProjectManagerException();
            invalidDBDeleteException.setPreviousException(ex);
            // A connection error stops the deletion at once and keeps the project. Other creator
            // errors keep their message and let removal go on.
            if (ex.getExceptionType() == CDBCreatorException.CONNECTION) {
                invalidDBDeleteException.setMessage(CI18n.getString("Connection error"));
                throw invalidDBDeleteException;
            } else {
                invalidDBDeleteException.setMessage(ex.getMessage());
            }

        } catch (Exception ex) {
            // Any other failure gets a fixed message and also lets removal go on.
            invalidDBDeleteException = new CProjectManagerException();
            invalidDBDeleteException.setMessage(CI18n.getString("Project database couldn't be deleted:Database not found or connection error"));
            invalidDBDeleteException.setPreviousException(ex);
        }
        try {
            
            // Image removal runs after the data removal and before the cache entry goes. Any
            // failure here is rolled back and reported as Error deleting project, in place of a
            // kept database error.
            projectDAOManager.removeProjectData(projectImpl.getProjectData());
            removeProjectImage(projectImpl);
            projects.remove(projectImpl.getProjectId());
            fireEvent(CProjectManagerEvent.PROJECT_REMOVED,
                    projectImpl);
        } catch (Exception e) {
            try {
                ((IDBEngine) dbEngine.getObject()).rollback();
            } catch (Exception ex) {
            }
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("Error deleting project"));
            ex.setPreviousException(e);
            throw ex;
        }

        if (invalidDBDeleteException != null) {
            // An exception was raised while deleting the database, see note above
            throw invalidDBDeleteException;
        }

    }

    /**
     * Unlike updateProject, this has no open-project check. The cached data object is changed in
     * place before the DAO call, so setProjectData only puts back the same object, and a failure
     * leaves the cached values changed.
     */
    public void editProjectCoordinates(String projectName, double[] offset,
            String baseUnit) throws CProjectManagerException {
        CProjectIMP currentProject = (CProjectIMP) getProjectByName(projectName);
        if (currentProject == null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CStringUtilities.getString("Can't update %1: Project doesnt exists", new String[]{projectName}));
            throw ex;
        }
        CProjectData projectData = currentProject.getProjectData();
        projectData.setProjectOffset(offset);
        projectData.setBaseUnit(baseUnit);
        try{
            ((IDBEngine) dbEngine.getObject()).unsetConnection(connection);            
            projectDAOManager.updateProjectData(currentProject
                .getProjectData(), projectName);
            currentProject.setProjectData(projectData);
            ((IDBEngine) dbEngine.getObject()).setConnection(connection);
        }
        catch (Exception ex){
            ex.printStackTrace();
            restoreConnection();
            throw new CProjectManagerException(ex.getMessage(), ex);
        }
        
    }

    /**
     * Opens a throwaway connection to the named database with the active server's credentials, and
     * returns true only when the catalog set contains that name. Every failure, including a
     * missing active server, returns false. The finally block closes the connection on every path,
     * including the early returns.
     */
    public boolean projectDatabaseExists(String databaseName) {
        IConnection tmpConn = null;
        try {
            tmpConn = ((IConnectionManager) connectionManager.getObject()).createConnection(
                    activeServer.getServerAddress(), activeServer.getPort(),
                    activeServer.getUser(), activeServer.getPassword(),
                    databaseName);
            Set catalogs = tmpConn.getConnectionMetaData().getCatalogs();
            if (catalogs != null && catalogs.contains(databaseName)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            // don't report an exception
        } finally {
            if (tmpConn != null) {
                try {
                    tmpConn.closeConnection();
                } catch (Exception ex) {
                }
            }
        }

        return false;
    }

    public void addProjectHandler(IProjectHandler projectHandler) {
        // Registers with priority 0, the default.
        addProjectHandler(projectHandler, 0);
    }

    /**
     * Inserts before the first handler whose priority is lower or equal, which keeps the list in
     * descending order with newer handlers first among equals. Example: priorities 5, 3, 0 plus a
     * new 3 give 5, new 3, 3, 0; a new handler with priority -1 goes to the end.
     */
    public void addProjectHandler(IProjectHandler projectHandler, int priority) {
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i).getPriority() <= priority) {
                handlers.add(i, new PriorityHandler(projectHandler, priority));
                return;
            }
        }
        handlers.add(new PriorityHandler(projectHandler, priority));
    }

    public void removeProjectHandler(IProjectHandler projectHandler) {
        // Removes only the first handler equal to the argument. The break is needed because the
        // loop iterates the same list it removes from, and continuing could make the iterator
        // fail.
        for (PriorityHandler ph : handlers) {
            if (ph.getHandler().equals(projectHandler)) {
                handlers.remove(ph);
                break;
            }
        }
    }

    /**
     * Duplicates are allowed and each copy is notified; removal drops the first equal entry.
     */
    public void addProjectManagerListener(IProjectManagerListener listener) {
        listeners.add(listener);
    }

    public void removeProjectManagerListener(IProjectManagerListener listener) {
        listeners.remove(listener);
    }

    private void fireEvent(int eventType, CProject p) throws
            CProjectManagerException {
        fireEvent(eventType, p, null);
    }

    /**
     * Listeners are called in registration order with one shared event. The index lives outside
     * the loop so the catch can name the failing listener; listeners after it are not called, and
     * the caller's operation fails with the wrapped exception.
     */
    private void fireEvent(int eventType, CProject p, Properties prop) throws
            CProjectManagerException {
        CProjectManagerEvent event = new CProjectManagerEvent(eventType, p, prop);
        int i = 0;
        try {
            for (i = 0; i < listeners.size(); i++) {
                listeners.get(i).projectEventFired(event);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CProjectManagerException(String.format(
                    "Error in project listener %s", listeners.get(i)), ex);
        }
    }

    /**
     * Non-static inner class, so getProjectReferenceID can read the outer vbcProjectIDMap. All
     * other state lives in the wrapped CProjectData, which the update methods swap through
     * setProjectData.
     */
    private class CProjectIMP extends CProject {

        private CProjectData projectData;

        /**
         * Leaves projectData null, so the accessors need setProjectData first.
         */
        public CProjectIMP() {
        }

        public CProjectIMP(CProjectData projectData) {
            this.projectData = projectData;
        }

        public CProjectData getProjectData() {
            return projectData;
        }

        public void setProjectData(CProjectData projectData) {
            this.projectData = projectData;
        }

        public void setProjectId(String projectId) {
            projectData.setProjectId(projectId);
        }

        public String getProjectId() {
            return projectData.getProjectId();
        }

        public void setName(String name) {
            projectData.setName(name);
        }

        public String getName() {
            return projectData.getName();
        }

        /**
         * Returns the project id, the same value as getProjectId.
         */
        public String getId() {
            return projectData.getProjectId();
        }

        public void setDatabaseName(String databaseName) {
            projectData.setDatabaseName(databaseName);
        }

        public String getDatabaseName() {
            return projectData.getDatabaseName();
        }

        public void setBaseUnit(String baseUnit) {
            projectData.setBaseUnit(baseUnit);
        }

        public String getBaseUnit() {
            return projectData.getBaseUnit();
        }

        /**
         * Reads the offset field directly, returning the stored array itself.
         */
        public double[] getProjectOffset() {
            return projectData.projectOffset;
        }

        public void setProjectOffset(double[] projectOffset) {
            projectData.setProjectOffset(projectOffset);
        }

        /**
         * Looked up by the project's current name in the outer map; returns null when no id was
         * loaded for that name.
         */
        public String getProjectReferenceID() {
            return vbcProjectIDMap.get(getName());
        }
        
        public boolean isSecure(){
            return projectData.isSecure();
        }
        
        public void setSecure(boolean secure){
            projectData.setSecure(secure);
        }
        
        public String getDescription(){
            return projectData.getDescription();
        }
        
        public List <String> getApplicationNames(){
            return projectData.getApplicationNames();
        }
    }

    /**
     * Immutable pairing of a handler with its priority, used to keep the handler list sorted.
     */
    private class PriorityHandler {

        private IProjectHandler handler;
        private int priority;

        private PriorityHandler(IProjectHandler handler, int priority) {
            this.handler = handler;
            this.priority = priority;
        }

        public IProjectHandler getHandler() {
            return this.handler;
        }

        public int getPriority() {
            return this.priority;
        }
    }

    /**
     * Only CProjectIMP projects are saved. Failures are printed rather than thrown, and the engine
     * connection is put back either way.
     */
    public void saveProjectImage(CProject project, byte[] image) {
        if (project instanceof CProjectIMP) {
            CProjectIMP projectIMP = (CProjectIMP) project;
            try{
                ((IDBEngine) dbEngine.getObject()).unsetConnection(connection);
                projectDAOManager.saveProjectImage(projectIMP.getProjectId(),image);
                ((IDBEngine) dbEngine.getObject()).setConnection(connection);
            } catch (Exception ex){
                ex.printStackTrace();
                restoreConnection();
                System.err.println("Could not save project image! :/");
            }
        }
    }

    /**
     * Called by deleteProject. Unlike saveProjectImage, it does not detach the engine connection
     * and has no catch.
     */
    public void removeProjectImage(CProject project){
        if (project instanceof CProjectIMP) {
            CProjectIMP projectIMP = (CProjectIMP) project;
            projectDAOManager.removeProjectImage(projectIMP.getProjectId());
        }
    }
    
    /**
     * Returns null for projects of any other class.
     */
    public byte[] getDBProjectImage(CProject project){
        if (project instanceof CProjectIMP) {
            CProjectIMP projectIMP = (CProjectIMP) project;
            return projectDAOManager.getProjectImage(projectIMP.getProjectId());
        }
        return null;
    }
    
    /**
     * Builds a new CProjectData from the project's current values with the new secure flag,
     * installs it in the cache, and then persists it under the same name. Like
     * editProjectCoordinates, it has no open-project check.
     */
    public void setSecure(String name, boolean secure) throws CProjectManagerException {
        CProjectIMP project = (CProjectIMP) getProjectByName(name);
        if (project == null) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CStringUtilities.getString("Can't secure %1: Project doesnt exists", new String[]{name}));
            throw ex;
        }else{
            CProjectData data;
            try{
                data = new CProjectData(project.getProjectId(), project.getName(), project.getDatabaseName(), project.getBaseUnit(), project.getProjectOffset());
                data.setDescription(project.getDescription());
                data.setApplicationNames(project.getApplicationNames());
                data.setSecure(secure);
                project.setProjectData(data);
                ((IDBEngine) dbEngine.getObject()).unsetConnection(connection);
                projectDAOManager.updateProjectData(data, name);
                ((IDBEngine) dbEngine.getObject()).setConnection(connection);
            } catch (Exception ex){
                ex.printStackTrace();
                restoreConnection();
                throw new CProjectManagerException(ex.getMessage(), ex);
            }
            
        }
    }
}
