/*
 * Takes over the "PROJECT_MANAGER" context slot, keeps the manager it replaced, and forwards most
 * project calls to that manager. Projects opened from a local .c3dp archive or a cloud file are
 * handled here. For such a project, a temporary path resolver is installed in the context and the
 * project session, a directory is prepared under pathPrefix, and properties are read from the
 * project_info table over a new connection. Handlers and listeners then run in a fixed open order,
 * and closing reverses it, releases the connection and restores the earlier resolver. Handlers and
 * listeners are registered both here and with the replaced manager, and the pathResolver field
 * decides whether closeProject runs its own sequence or delegates. Local storage can also be
 * listed by walking it for project.info files, and a stored local project can be exported to a
 * zip.
 */
package selveria.c3d.core.projectfile.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.project.CProjectData;
import selveria.c3d.core.projectfile.utils.CProjectFile;
import selveria.c3d.core.projectfile.utils.CProjectFileUtilities;
import selveria.c3d.core.server.CServerData;

import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextListener;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IConnectionManager;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.CProjectManagerException;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.project.IProjectPathResolver;
import com.selveria.c3d.core.projectfile.IProjectFileManager;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.server.CServer;
import com.selveria.c3d.core.server.CServerManagerEvent;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The lifecycle is preInit, then init, then start. preInit swaps this object into the context once
 * onPreInit fires, init resolves six collaborators and the pathPrefix attribute, and start
 * subscribes to server events. Every delegating method relies on onPreInit having run, because
 * oldProjectManager is set only there.
 */
public class CProjectFileManager extends CAppObject implements IProjectFileManager, IProjectManager {

    /**
     * Context handles resolved in init; each is checked for null there, so later code dereferences
     * them without further checks.
     */
    private IContextObject serverManager;
    private IContextObject resourceManager;
    private IContextObject dbEngine;
    private IContextObject connectionManager;
    private IContextObject exceptionManager;
    private IContextObject viewComposer;

    /**
     * Directory of the project being opened or exported, built as pathPrefix plus a resolver path;
     * open, export and closeProject's restart cleanup all share it.
     */
    private IFile projectDir;
    /**
     * Created by readProjectData and installed in the DB engine; releaseConnection unsets, closes
     * and nulls it.
     */
    private IConnection connection;

    /**
     * The prioritized add inserts before the first entry with an equal or lower priority, so those
     * entries run in descending priority; the plain add appends at priority 0. Open and close
     * passes walk the list front to back.
     */
    private ArrayList<PriorityHandler> handlers = new ArrayList<PriorityHandler>();
    /**
     * Notified by fireEvent in registration order.
     */
    private ArrayList<IProjectManagerListener> listeners = new ArrayList<IProjectManagerListener>();

    /**
     * Assigned only after the handlers' openProject pass and PROJECT_OPENED; while it is null,
     * getActiveProject falls back to the replaced manager.
     */
    private CProjectdummy activeProject;

    /**
     * The manager registered as PROJECT_MANAGER before this one, captured in onPreInit; the
     * IProjectManager calls not handled here forward to it.
     */
    private IProjectManager oldProjectManager;

    /**
     * Required by init; prepended to every resolver path to locate a project directory.
     */
    private String pathPrefix;

    /**
     * Set from a successful open until the next close; closeProject treats a non-null value as "a
     * file project is open".
     */
    private IProjectPathResolver pathResolver;

    private CProjectFileUtilities importExportUtility;

    /**
     * Scheme prefix of the storage root; listing, readLocalFile and getProjectImage all build
     * paths under LOCAL_STORAGE + "localprojects/".
     */
    private String LOCAL_STORAGE = "LOCAL_STORAGE://";

    @Override
    public void preInit(final IContextManager context) throws Exception {
        super.preInit(context);
        context.addContextListener(new IContextListener() {

            @Override
            public void onPreInit() {
                // The lookup must come before setObject. If the order were reversed,
                // oldProjectManager would be this object and every delegating call would recurse
                // into itself.
                oldProjectManager = (IProjectManager) getContextObject("PROJECT_MANAGER").getObject();
                context.setObject("PROJECT_MANAGER", CProjectFileManager.this);
                // When a project session exists it receives the same replacement, so lookups
                // through the session also reach this manager.
                IContextObject projectSession = getContextObject("PROJECT_SESSION");
                if (projectSession != null) {
                    ((IProjectSession) projectSession.getObject()).getProjectSession().setExternalObject(
                            "PROJECT_MANAGER", CProjectFileManager.this);
                }
            }

            // The remaining lifecycle callbacks do nothing; only onPreInit has work.
            @Override
            public void onObjectsLoaded() {

            }

            @Override
            public void onInit() {
            }

            @Override
            public void onPostInit() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
            }

        });
    }

    @Override
    public void init() throws Exception {
        super.init();

        // Each collaborator is required. A missing one aborts init with a CObjectMissingException
        // naming it, before any later lookup runs.
        serverManager = getContextObject("SERVER_MANAGER");
        if (serverManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Server Manager");
            throw ex;
        }

        resourceManager = getContextObject("RESOURCE_MANAGER");
        if (resourceManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("RESOURCE_MANAGER");
            throw ex;
        }

        exceptionManager = getContextObject("EXCEPTION_MANAGER");
        if (exceptionManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("EXCEPTION_MANAGER");
            throw ex;
        }

        connectionManager = getContextObject("CONNECTION_MANAGER");
        if (connectionManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("CONNECTION_MANAGER");
            throw ex;
        }

        viewComposer = getContextObject("VIEW_COMPOSER");
        if (viewComposer == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("VIEW_COMPOSER");
            throw ex;
        }

        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB_ENGINE");
            throw ex;
        }

        // Read from this object's configuration element; without it no project directory path can
        // be built, so init fails.
        pathPrefix = getCurrentReaderObject().getAttribute("pathPrefix");

        if (pathPrefix == null) {
            CInitializationException ex = new CInitializationException();
            ex.setMessage(CI18n.getString("Missing Attribute local path"));
            throw ex;
        }

        // Built from the context after all collaborators are resolved.
        importExportUtility = new CProjectFileUtilities(getContext());

    }

    @Override
    public void start() throws Exception {
        super.start();
        // Server events reach this manager only after start. A server that is closing while a file
        // project is active triggers closeProject().
        IServerManagerListener serverManagerListener = new IServerManagerListener() {

            @Override
            public void serverEventFired(CServerManagerEvent e) {
                if (e.getType() == CServerManagerEvent.SERVER_OPENED) {
                    e.getServer();
                } else if (e.getType() == CServerManagerEvent.SERVER_CLOSING) {
                    // Exceptions cannot leave the listener, so close failures are handed to the
                    // exception manager instead.
                    try {
                        if (activeProject != null) {
                            closeProject();
                        }
                    } catch (Exception ex) {
                        if (exceptionManager != null) {
                            ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
                        }
                    }
                }
            }
        };

        ((IServerManager) serverManager.getObject()).addServerManagerListener(serverManagerListener);
    }

    /**
     * Listing, lookup and database-backed opening are always done by the replaced manager; only
     * file-based projects are managed here.
     */
    @Override
    public String[] getProjectNames() {
        return oldProjectManager.getProjectNames();
    }

    @Override
    public CProject[] getProjects() {
        return oldProjectManager.getProjects();
    }

    @Override
    public CProject getProjectByName(String fileID) {
        return oldProjectManager.getProjectByName(fileID);
    }

    @Override
    public CProject getActiveProject() {
        // A file project opened here takes precedence; otherwise the replaced manager's active
        // project is reported.
        return (activeProject == null ? oldProjectManager.getActiveProject() : activeProject);
    }

    @Override
    public void openProject(String fileID) throws CProjectManagerException {
        oldProjectManager.openProject(fileID);
    }

    @Override
    public void openProject(CProject project) throws CProjectManagerException {
        oldProjectManager.openProject(project);
    }

    @Override
    public void openLocalFile(IFile[] file) throws Exception {
        // A null name makes the file name the project name.
        openLocalFile(file, null);
    }

    /**
     * Only file[0] is used; an empty array throws ArrayIndexOutOfBoundsException at the existence
     * check.
     */
    @Override
    public void openLocalFile(IFile[] file, String projectName) throws Exception {

        // A missing file fails before any resolver or directory is touched, so nothing needs
        // rolling back.
        if (!file[0].exists()) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("C3DP File not found"));
            ex.setPreviousException(ex);
            throw ex;
        }

        boolean alreadyOpen = false;

        if (projectName == null) {
            // With no explicit name, "site.c3dp" becomes the project name, so the directory is
            // "localprojects/site.c3dp/project".
            projectName = file[0].getFileName();
        }

        // A file without the .c3dp suffix is treated as already unpacked: unzip is skipped and
        // only the project data is read.
        if (!file[0].getFileName().endsWith(".c3dp")) {
            alreadyOpen = true;
        }

        // Constructing the resolver registers it in the context and the project session at once.
        // Every path lookup until the project closes resolves through it, e.g. "My Project" gives
        // "localprojects/My-Project/project".
        pathResolver = new LocalProjectPathResolver(getContextObject("PROJECT_PATH_RESOLVER").getObject(), projectName);

        String targetPath = null;
        // Reset so a failure before the lookup leaves no directory from an earlier open in the
        // field.
        projectDir = null;

        if (file != null) {

            String fileName = file[0].getCanonicalPath();
            // LocalProjectPathResolver ignores both arguments and builds the path from its stored,
            // space-encoded name.
            targetPath = pathResolver.getProjectPath(projectName, "project");
            projectDir = ((IResourceManager) resourceManager.getObject()).getFile(pathPrefix + targetPath);

            // An existing directory is reused as is; only a missing one is created.
            if (!projectDir.exists()) {

                try {
                    projectDir.mkDir();
                } catch (Exception ex) {
                    throw ex;
                }

            }

            try {
                if (!alreadyOpen) {
                    importExportUtility.unzip(fileName, projectDir, true);
                }
                // The project name becomes the FileID property and the default name and database
                // name.
                readProjectData(projectName);
            } catch (Exception ex) {

                // On failure the previous resolver is put back in the context and the project
                // session, and the field is cleared so a later close goes to the replaced manager.
                // Listeners get the close events 10, 11 and 12. This lets anything that reacted to
                // event 0 in readProjectData reset. The connection is then released, as a close
                // releases it, before the exception is rethrown.
                if (pathResolver != null) {
                    ((LocalProjectPathResolver) pathResolver).removeResolver();
                    pathResolver = null;
                }

                // This event carries whatever activeProject holds: the new project if the failure
                // came after PROJECT_OPENED, otherwise the earlier value. Handlers get no
                // closeProject call on this path.
                fireEvent(CProjectManagerEvent.PROJECT_CLOSING, activeProject);
                fireEvent(CProjectManagerEvent.PROJECT_CLOSED, null);
                activeProject = null;
                fireEvent(CProjectManagerEvent.PROJECT_POST_CLOSED, null);

                // Does nothing if the failure came before readProjectData created the connection.
                releaseConnection();

                throw ex;

            }

        }

    }

    /**
     * Same flow as openLocalFile except that nothing is unzipped: the cloud file is read where it
     * lies under the cloud path.
     */
    @Override
    public void openCloudFile(IFile file, String projectName) throws Exception {

        if (!file.exists()) {
            CProjectManagerException ex = new CProjectManagerException();
            ex.setMessage(CI18n.getString("C3DP File not found"));
            ex.setPreviousException(ex);
            throw ex;
        }

        // The file name serves as the path segment and as the FileID.
        String fileName = file.getFileName();

        // Registers itself on construction. Its path is "cloudprojects/<projectName>/<fileName>",
        // for example "cloudprojects/Site A/main.db", with the project name not encoded.
        pathResolver = new CloudProjectPathResolver(getContextObject("PROJECT_PATH_RESOLVER").getObject(), projectName,
                fileName);

        String projectPath = null;
        projectDir = null;

        if (file != null) {

            // Both arguments are ignored by this resolver.
            projectPath = ((CloudProjectPathResolver) pathResolver).getProjectPath(" ", projectName);
            projectDir = ((IResourceManager) resourceManager.getObject()).getFile(pathPrefix + projectPath);
            if (!projectDir.exists()) {
                try {
                    projectDir.mkDir();
                } catch (Exception ex) {
                    throw ex;
                }

            }

            try {
                // The file name, not the project name, becomes the default name and database name.
                readProjectData(fileName);
            } catch (Exception ex) {

                // Same rollback as a failed local open: restore the previous resolver, fire the
                // three close events, release the connection, then rethrow.
                if (pathResolver != null) {
                    ((CloudProjectPathResolver) pathResolver).removeResolver();
                    pathResolver = null;
                }

                fireEvent(CProjectManagerEvent.PROJECT_CLOSING, activeProject);
                fireEvent(CProjectManagerEvent.PROJECT_CLOSED, null);
                activeProject = null;
                fireEvent(CProjectManagerEvent.PROJECT_POST_CLOSED, null);

                releaseConnection();
                throw ex;

            }

        }

    }

    /**
     * list projects
     * 
     * Steps:
     * 
     * 1. start at the local projects storage directory
     * 
     * 2. maxdepth = 3
     * 
     * 2.1 recursively search the directories till depth=3
     * 
     * 2.2 collect the project.info file found in each directory
     * 
     * 3. return all collected files as project files
     */

    @Override
    public ArrayList<CProjectFile> listLocalProjects() throws Exception {

        // The walk starts at depth 0 with maxDepth 3, so it scans the root and directories up to
        // two levels below it. That covers the layout
        // localprojects/<projectId>/<fileId>/project.info.
        String startPath = LOCAL_STORAGE + "localprojects/";
        ArrayList<CProjectFile> files = new ArrayList<CProjectFile>();
        // Maps a directory name, not a full path, to the project.info files filed under it.
        HashMap<String, ArrayList<IFile>> directories = new HashMap<String, ArrayList<IFile>>();
        int currentDepth = 0;
        int maxDepth = 3;

        listOfDirectories(startPath, directories, currentDepth, maxDepth);

        Iterator<Map.Entry<String, ArrayList<IFile>>> entry = directories.entrySet().iterator();

        while (entry.hasNext()) {
            ArrayList<IFile> tempList = entry.next().getValue();
            Iterator<IFile> iterator = tempList.iterator();
            while (iterator.hasNext()) {
                IFile projectFil = iterator.next();
                // Only the file contents come from readProjectInfo. The ids come from the
                // directory layout, so "localprojects/Site-A/project/project.info" gives projectId
                // "Site-A" and fileId "project".
                CProjectFile newCProjectFile = importExportUtility.readProjectInfo(projectFil.getCanonicalPath());
                newCProjectFile.setProjectId(projectFil.getParent().getParent().getFileName());
                newCProjectFile.setFileId(projectFil.getParent().getFileName());
                files.add(newCProjectFile);

            }
        }

        return files;

    }

    @Override
    public IFile readLocalFile(String projectId, String fileId) {
        // The existence of the file is not checked. With an empty fileId, as exportProjectFile
        // passes, this names the project directory itself.
        return ((IResourceManager) resourceManager.getObject()).getFile(LOCAL_STORAGE + "localprojects/"
                + projectId + "/" + fileId);
    }

    @Override
    public IFile getProjectImage(String projectId) {
        // The project image is looked for at "project/project.jpg" inside the project directory.
        return ((IResourceManager) resourceManager.getObject()).getFile(LOCAL_STORAGE + "localprojects/"
                + projectId + "/project/project.jpg");
    }

    @Override
    public CProject createProject(String projectName, String databaseName, String projectDirectory, double[] offset)
            throws CProjectManagerException {
        // Creation, update, deletion and coordinate edits always go to the replaced manager, even
        // while a file project is open here.
        return oldProjectManager.createProject(projectName, databaseName, projectDirectory, offset);
    }

    @Override
    public CProject createProject(String projectName, String databaseName, String baseUnit, double[] offset,
            boolean cloud) throws CProjectManagerException {
        return oldProjectManager.createProject(projectName, databaseName, baseUnit, offset, cloud);

    }

    @Override
    public CProject createProject(String projectName, String databaseName, String projectDirectory, double[] offset,
            int projectType) throws CProjectManagerException {
        return oldProjectManager.createProject(projectName, databaseName, projectDirectory, offset, projectType);
    }

    @Override
    public CProject createProject(String projectName, String databaseName, String baseUnit, double[] offset,
            boolean cloud, int projectType) throws CProjectManagerException {
        return oldProjectManager.createProject(projectName, databaseName, baseUnit, offset, cloud, projectType);
    }

    @Override
    public void updateProject(String oldName, String newName) throws CProjectManagerException {
        oldProjectManager.updateProject(oldName, newName);
    }

    @Override
    public boolean projectDatabaseExists(String fileID) {
        return oldProjectManager.projectDatabaseExists(fileID);
    }

    @Override
    public CProject createProject(CProjectData projectData) throws CProjectManagerException {
        return oldProjectManager.createProject(projectData);
    }

    @Override
    public void updateProject(String projectID, CProjectData modifiedData) throws CProjectManagerException {
        oldProjectManager.updateProject(projectID, modifiedData);
    }

    @Override
    public void deleteProject(String projectName) throws CProjectManagerException {
        oldProjectManager.deleteProject(projectName);
    }

    @Override
    public void deleteProject(CProject project) throws CProjectManagerException {
        oldProjectManager.deleteProject(project);
    }

    @Override
    public void editProjectCoordinates(String project, double[] offset, String baseUnit)
            throws CProjectManagerException {
        oldProjectManager.editProjectCoordinates(project, offset, baseUnit);

    }

    @Override
    public void closeProject() throws CProjectManagerException {
        // Requests restart cleanup by default; for an open file project the flag is cleared below.
        closeProject(true);
    }

    @Override
    public void requestRestart() {
        oldProjectManager.requestRestart();
    }

    public void closeProject(boolean restart) throws CProjectManagerException {

        // A set pathResolver means a file project opened here is active; otherwise the close goes
        // to the replaced manager.
        if (pathResolver != null) {

            if (pathResolver instanceof CloudProjectPathResolver) {
                restart = false;
            }

            if (pathResolver instanceof LocalProjectPathResolver) {
                restart = false;
            }

            IProjectPathResolver closedResolver = pathResolver;
            // Cleared before any event fires. A listener or handler that calls closeProject again
            // then reaches the replaced manager instead of repeating this sequence.
            pathResolver = null;

            try {

                // Order: event 10, handler closeProject, event 11, handler postCloseProject, clear
                // activeProject, event 12, release the connection, put back the previous
                // resolver, event 14. Handlers still see the project and its paths during both
                // handler passes.
                fireEvent(CProjectManagerEvent.PROJECT_CLOSING, activeProject);
                for (PriorityHandler ph : handlers) {
                    ph.getHandler().closeProject(activeProject);
                }
                fireEvent(CProjectManagerEvent.PROJECT_CLOSED, null);
                for (PriorityHandler ph : handlers) {
                    ph.getHandler().postCloseProject(activeProject);
                }
                activeProject = null;

                fireEvent(CProjectManagerEvent.PROJECT_POST_CLOSED, null);

                releaseConnection();

                // pathResolver only ever holds one of the two resolver types, so the else branch
                // is the cloud case.
                if (closedResolver instanceof LocalProjectPathResolver) {
                    ((LocalProjectPathResolver) closedResolver).removeResolver();
                } else {
                    ((CloudProjectPathResolver) closedResolver).removeResolver();
                }

                // For a local project, the directory two levels above projectDir is
                // localprojects/<name>, which is deleted recursively. Failures are ignored so the
                // close still completes.
                if (restart) {

                    try {
                        deleteTempDir(projectDir.getParent().getParent());
                    } catch (Exception ex) {

                    }

                }

                // Fired only by a full close; the failed-open rollback stops at
                // PROJECT_POST_CLOSED.
                fireEvent(CProjectManagerEvent.PROJECT_CLOSED_COMPLETE, null);

            } catch (Exception ex) {
                // Any exception from the sequence is wrapped, with the original kept as the
                // previous exception.
                CProjectManagerException ex2 = new CProjectManagerException();
                ex2.setMessage(CI18n.getString("Can't close project"));
                ex2.setPreviousException(ex);
                throw ex2;
            }
        } else {
            oldProjectManager.closeProject();
        }
    }

    @Override
    public void exportProjectFile(CProjectFile fileToBeExported, IFile zipFile) throws Exception {

        // Reassigned to the exported directory; this is the field that open and close also use.
        projectDir = null;
        String projectId = fileToBeExported.getProjectId();

        fileToBeExported.getFileId();

        String fileDescription = fileToBeExported.getFileDescription();

        String targetPath = null;
        // Kept apart from pathResolver, which tells closeProject whether a file project is open.
        LocalProjectPathResolver exportResolver = null;

        // Passing an empty fileId yields the project's storage directory, whose name is reused as
        // the project name.
        IFile localfile = readLocalFile(projectId, "");

        if (localfile != null) {
            String localProjectName = localfile.getFileName();
            // Construction captures whatever resolver is current, possibly an open project's
            // resolver, and installs this one. The finally block restores the captured one.
            exportResolver = new LocalProjectPathResolver(getContextObject("PROJECT_PATH_RESOLVER").getObject(),
                    localProjectName);
            // A stored name such as "Site-A" yields "localprojects/Site-A/project".
            targetPath = exportResolver.getProjectPath(localProjectName, "project");
            projectDir = ((IResourceManager) resourceManager.getObject()).getFile(pathPrefix + targetPath);

        } else {
            // Without a storage directory the export returns silently and no zip is written.
            return;
        }

        try {
            if (!projectDir.exists()) {

                try {
                    projectDir.mkDir();
                } catch (Exception ex) {
                    throw ex;
                }

            }

            String zipFileName = zipFile.getCanonicalPath();
            // Keeps everything before the last "/", so "/tmp/out/site.c3dp" gives "/tmp/out". A
            // path with no "/" makes substring throw StringIndexOutOfBoundsException.
            String storeZipFileAt = zipFileName.substring(0, zipFileName.lastIndexOf("/"));
            String nameOfZip = zipFile.getFileName();

            importExportUtility.zip(projectDir, storeZipFileAt, nameOfZip, false, null, null, fileDescription, 1);
        } finally {
            exportResolver.removeResolver();
        }

    }

    @Override
    public void addProjectHandler(IProjectHandler handler) {
        // Appended at priority 0 no matter what priorities are already listed. It is also given to
        // the replaced manager so it runs for database projects.
        handlers.add(new PriorityHandler(handler, 0));
        oldProjectManager.addProjectHandler(handler);
    }

    /**
     * The handler goes before the first entry with an equal or lower priority, so equal priorities
     * run newest first. For example, [5, 3] plus a new 3 becomes [5, new 3, old 3]. Either branch
     * forwards the handler exactly once.
     */
    @Override
    public void addProjectHandler(IProjectHandler handler, int priority) {
        int added = 0;
        for (int i = 0; i < handlers.size(); i++) {
            if (handlers.get(i).priority <= priority) {
                handlers.add(i, new PriorityHandler(handler, priority));
                oldProjectManager.addProjectHandler(handler, priority);
                added = 1;
                break;
            }
        }
        // No entry had an equal or lower priority, because the list is empty or all are higher, so
        // the handler is appended.
        if (added == 0) {
            handlers.add(new PriorityHandler(handler, priority));
            oldProjectManager.addProjectHandler(handler, priority);
        }

    }

    @Override
    public void removeProjectHandler(IProjectHandler handler) {
        // Removes only the first equal entry, as the replaced manager does.
        for (PriorityHandler ph : handlers) {
            if (ph.getHandler().equals(handler)) {
                handlers.remove(ph);
                // Stopping right after remove keeps the for-each iterator from throwing
                // ConcurrentModificationException.
                break;
            }
        }
        oldProjectManager.removeProjectHandler(handler);
    }

    @Override
    public void addProjectManagerListener(IProjectManagerListener listener) {
        // Registered with both managers so events arrive from whichever one handles the current
        // project.
        listeners.add(listener);
        oldProjectManager.addProjectManagerListener(listener);
    }

    @Override
    public void removeProjectManagerListener(IProjectManagerListener listener) {
        // ArrayList.remove drops only the first equal entry.
        listeners.remove(listener);
        oldProjectManager.removeProjectManagerListener(listener);
    }

    @Override
    public void saveProjectImage(CProject project, byte[] imageToSave) {
        // Image storage is always handled by the replaced manager.
        oldProjectManager.saveProjectImage(project, imageToSave);
    }

    @Override
    public void removeProjectImage(CProject project) {
        oldProjectManager.removeProjectImage(project);
    }

    @Override
    public byte[] getDBProjectImage(CProject project) {
        return oldProjectManager.getDBProjectImage(project);
    }

    @Override
    public void setSecure(String fileID, boolean secure) throws CProjectManagerException {
        oldProjectManager.setSecure(fileID, secure);
    }

    /**
     * A CServer whose properties are all read from and written to a CServerData, with a null
     * reference id.
     */
    private class CServerDummy extends CServer {

        /**
         * Each accessor goes straight to this object; the dummy keeps no other state.
         */
        private CServerData serverData;

        public CServerDummy(CServerData serverData) {
            this.serverData = serverData;
        }

        public CServerData getServerData() {
            return serverData;
        }

        public void setServerName(String serverName) {
            serverData.setServerName(serverName);
        }

        public String getServerName() {
            return serverData.getServerName();
        }

        public void setPort(String port) {
            serverData.setPort(port);
        }

        public String getPort() {
            return serverData.getPort();
        }

        public void setServerAddress(String serverAddress) {
            serverData.setServerAddress(serverAddress);
        }

        public String getServerAddress() {
            return serverData.getServerAddress();
        }

        public void setUser(String user) {
            serverData.setUser(user);
        }

        public String getUser() {
            return serverData.getUser();
        }

        public void setPassword(String password) {
            serverData.setPassword(password);
        }

        public String getPassword() {
            return serverData.getPassword();
        }

        public void setCatalog(String catalog) {
            serverData.setCatalog(catalog);
        }

        public String getCatalog() {
            return serverData.getCatalog();
        }

        @Override
        public String toString() {
            return getServerName();
        }

        @Override
        public String getServerReferenceID() {
            return null;
        }

    }

    /**
     * A CProject backed by a CProjectData that readProjectData fills from the project_info table;
     * it has a null reference id.
     */
    private class CProjectdummy extends CProject {

        private CProjectData projectData;

        /**
         * Leaves projectData null, so every accessor throws NullPointerException until
         * setProjectData is called.
         */
        public CProjectdummy() {

        }

        public CProjectdummy(CProjectData projectData) {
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

        @Override
        public String getName() {
            return projectData.getName();
        }

        /**
         * Same value as getProjectId: the "cloud.project_id" property, or null when the table
         * lacks it.
         */
        @Override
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

        @Override
        public String getBaseUnit() {
            return projectData.getBaseUnit();
        }

        @Override
        public double[] getProjectOffset() {
            return projectData.getProjectOffset();
        }

        @Override
        public boolean isSecure() {
            return projectData.isSecure();
        }

        @Override
        public String getDescription() {
            return projectData.getDescription();
        }

        @Override
        public List<String> getApplicationNames() {
            return projectData.getApplicationNames();
        }

        public void setProjectOffset(double[] offset) {
            projectData.setProjectOffset(offset);
        }

        @Override
        public String getProjectReferenceID() {
            return null;
        }

    }

    /**
     * Pairs a handler with the priority used to choose its position in the handler list.
     */
    private class PriorityHandler {

        private IProjectHandler handler;

        private int priority;

        private PriorityHandler(IProjectHandler handler, int priority) {
            this.handler = handler;
            this.priority = priority;
        }

        public IProjectHandler getHandler() {
            return handler;
        }

        public int getPriority() {
            return priority;
        }

    }

    /**
     * Recursive walk. Each visited directory gets a map key, each project.info is added to the
     * list of its directory's parent, and a directory whose own list is still empty after its scan
     * is dropped. The walk returns without effect at the depth limit, on a missing path or on a
     * null listing.
     */
    private void listOfDirectories(String startPath, HashMap<String, ArrayList<IFile>> directories, int currentDepth,
            int maxDepth) {
        // Depth 0 is the start directory, so with maxDepth 3 the directories at depths 0 to 2 are
        // scanned.
        if (currentDepth < maxDepth) {
            IFile startFileElement = ((IResourceManager) resourceManager.getObject()).getFile(startPath);
            if (startFileElement.exists()) {
                String startFileName = startFileElement.getFileName();
                // An existing key with the same name is reused rather than replaced.
                if (!directories.containsKey(startFileName)) {
                    ArrayList<IFile> filesList = new ArrayList<IFile>();
                    directories.put(startFileName, filesList);
                }
                IFile[] listOfFiles = startFileElement.list();
                if (listOfFiles != null) {
                    for (IFile fileToCheck : listOfFiles) {
                        if (!fileToCheck.isDirectory() && fileToCheck.getFileName().equals("project.info")) {
                            // The file is filed under the parent's name. For
                            // localprojects/<projectId>/<fileId>/project.info that key is the
                            // project directory, created when the parent was visited.
                            directories.get(startFileElement.getParent().getFileName()).add(fileToCheck);
                            // Ends the scan of this directory once its project.info is found, so
                            // the entries after it are not examined.
                            break;
                        }
                        if (fileToCheck.isDirectory()) {
                            listOfDirectories(fileToCheck.getCanonicalPath(), directories, currentDepth + 1, maxDepth);
                        }
                    }
                    // After the walk, only keys whose lists gained files remain, which are the
                    // project directories.
                    if (directories.get(startFileElement.getFileName()).isEmpty()) {
                        directories.remove(startFileElement.getFileName());
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }

    }

    /**
     * Runs the open sequence. It fires PROJECT_OPENING with an empty project, opens the
     * connection, reads the properties, fills defaults, then runs handlers and events in order.
     */
    private void readProjectData(String fileId) throws Exception {

        CProjectData projectData = new CProjectData();
        // set all properties from project data/info to projectData
        CProjectdummy projectdummy = new CProjectdummy(projectData);
        // Listeners see the project before any data is read, with every field still null.
        fireEvent(CProjectManagerEvent.PROJECT_OPENING, projectdummy);

        // Stored in the field before use, so releaseConnection can close it on a later close or a
        // failed open.
        connection = ((IConnectionManager) connectionManager.getObject()).createConnection(" ", null, null, null,
                "project");

        ((IDBEngine) dbEngine.getObject()).setConnection(connection);

        // Each row of project_info is a property/value pair.
        CSQLTableName tableName = new CSQLTableName("project_info", false);
        IResultSet rs = null;

        try {

            CSQLTable table = ((IViewComposer) viewComposer.getObject()).handleTable(tableName.getTableName(),
                    tableName);

            CSQLSelect sqlSelect = new CSQLSelect(table);

            rs = ((IDBEngine) dbEngine.getObject()).executeQuery(sqlSelect);

            double x = 0;

            double y = 0;

            double z = 0;

            // Unknown properties are ignored; a repeated property overwrites the earlier value.
            while (rs.next()) {

                String key = rs.getString("property");

                String value = rs.getString("value");

                if (key.equals("cloud.project_id")) {
                    projectdummy.setProjectId(value);
                } else if (key.equals("project_name")) {
                    projectdummy.setName(value);
                } else if (key.equals("project_databasename")) {
                    projectdummy.setDatabaseName(value);
                } else if (key.equals("project_baseunit")) {
                    projectdummy.setBaseUnit(value);
                } else if (key.equals("project_offset_x")) {
                    // Missing offsets stay 0, so a table with only project_offset_x = 12.5 gives
                    // {12.5, 0, 0}. A non-numeric value throws NumberFormatException, which the
                    // catch below handles.
                    x = Double.parseDouble(value);
                } else if (key.equals("project_offset_y")) {
                    y = Double.parseDouble(value);
                } else if (key.equals("project_offset_z")) {
                    z = Double.parseDouble(value);
                }

            }

            rs.close();

            double[] offset = { x, y, z };

            projectdummy.setProjectOffset(offset);

        } catch (Exception ex) {
            if (rs != null) {
                rs.close();
            }
            ex.printStackTrace();
        }

        Properties props = new Properties();
        // FileID is attached to the opened events, so listeners learn which file or project name
        // was opened.
        props.put("FileID", fileId);

        // Name and database name fall back to fileId; opening "site.c3dp" with no stored name
        // gives "site.c3dp" for both.
        if (projectdummy.getName() == null) {
            projectdummy.setName(fileId);
        }

        if (projectdummy.getDatabaseName() == null) {
            projectdummy.setDatabaseName(fileId);
        }

        // Handlers run before activeProject is set, so getActiveProject still reports the replaced
        // manager's project during this pass.
        for (PriorityHandler ph : handlers) {
            ph.getHandler().openProject(projectdummy);
        }

        fireEvent(CProjectManagerEvent.PROJECT_OPENED, projectdummy, props);
        // Set before the post-open pass, so those handlers and later listeners see this project
        // through getActiveProject.
        activeProject = projectdummy;

        for (PriorityHandler ph : handlers) {
            ph.getHandler().postOpenProject(projectdummy);
        }

        fireEvent(CProjectManagerEvent.PROJECT_POST_OPENED, projectdummy, props);

        fireEvent(CProjectManagerEvent.PROJECT_OPENED_COMPLETE, projectdummy, props);

    }

    /**
     * Installs itself in the context and the project session on construction; removeResolver
     * restores the captured previous object.
     */
    private class CloudProjectPathResolver implements IProjectPathResolver {

        private Object oldProjectPathResolver;
        private String projectName;
        private String fileName;
        private String tempProjectName;

        public CloudProjectPathResolver(Object oldProjectPathResolver, String projectName, String fileName) {
            this.oldProjectPathResolver = oldProjectPathResolver;
            this.projectName = projectName;
            this.fileName = fileName;
            this.tempProjectName = encode(projectName) + System.currentTimeMillis();
            context.setObject("PROJECT_PATH_RESOLVER", this);
            IContextObject projectSession = getContextObject("PROJECT_SESSION");
            if (projectSession != null) {
                ((IProjectSession) projectSession.getObject()).getProjectSession().setExternalObject(
                        "PROJECT_PATH_RESOLVER", this);
            }
        }

        /**
         * Restores the captured object in both places; a second call restores the same object
         * again.
         */
        public void removeResolver() {
            context.setObject("PROJECT_PATH_RESOLVER", oldProjectPathResolver);
            IContextObject projectSession = getContextObject("PROJECT_SESSION");
            if (projectSession != null) {
                ((IProjectSession) projectSession.getObject()).getProjectSession().setExternalObject(
                        "PROJECT_PATH_RESOLVER", oldProjectPathResolver);
            }
        }

        @Override
        public String getProjectPath(String fileId, String resourceName) {

            // Both arguments are ignored, and the project name is used as given, without encoding.
            return "cloudprojects/" + projectName + "/" + fileName;
        }

        /**
         * Replaces each space with "-", so "My Project A" becomes "My-Project-A"; the char array
         * and builder copies leave the text otherwise unchanged.
         */
        private String encode(String toEncode) {

            char[] inputArray = toEncode.toCharArray();
            StringBuilder builder = new StringBuilder(new String(inputArray));
            String output = builder.toString();
            return output.replace(" ", "-");

        }

    }

    /**
     * Installs itself in the context and the project session on construction; its path depends
     * only on the space-encoded project name.
     */
    private class LocalProjectPathResolver implements IProjectPathResolver {

        /**
         * Put back by removeResolver, after a close, a failed open or an export.
         */
        Object oldProjectPathResolver;
        /**
         * Fixed at construction; getProjectPath reads it.
         */
        String tempProjectName;

        public LocalProjectPathResolver(Object oldProjectPathResolver, String projectName) {
            this.oldProjectPathResolver = oldProjectPathResolver;
            this.tempProjectName = encode(projectName);
            context.setObject("PROJECT_PATH_RESOLVER", this);
            IContextObject projectSession = getContextObject("PROJECT_SESSION");
            if (projectSession != null) {
                ((IProjectSession) projectSession.getObject()).getProjectSession().setExternalObject(
                        "PROJECT_PATH_RESOLVER", this);
            }
        }

        public void removeResolver() {
            context.setObject("PROJECT_PATH_RESOLVER", oldProjectPathResolver);
            IContextObject projectSession = getContextObject("PROJECT_SESSION");
            if (projectSession != null) {
                ((IProjectSession) projectSession.getObject()).getProjectSession().setExternalObject(
                        "PROJECT_PATH_RESOLVER", oldProjectPathResolver);
            }
        }

        @Override
        public String getProjectPath(String fileId, String resourceName) {

            // "My Project" gives "localprojects/My-Project/project", whatever arguments are
            // passed.
            return "localprojects/" + tempProjectName + "/project";

        }

        private String encode(String toEncode) {

            char[] inputArray = toEncode.toCharArray();
            StringBuilder builder = new StringBuilder(new String(inputArray));
            String output = builder.toString();
            return output.replace(" ", "-");

        }

    }

    /**
     * The connection is unset from the engine before closing, so the engine is not left holding a
     * closed connection. Nulling the field makes a second call do nothing.
     */
    private void releaseConnection() throws Exception {
        if (connection != null) {
            ((IDBEngine) dbEngine.getObject()).unsetConnection(connection);
            connection.closeConnection();
            connection = null;
        }
    }

    /**
     * Depth-first: subdirectories are emptied and files deleted before the directory itself. A
     * plain file passed in is simply deleted. The results of the delete calls are not checked.
     */
    private void deleteTempDir(IFile dir) throws Exception {

        if (dir.isDirectory()) {

            IFile[] fileList = dir.list();

            if (fileList != null) {

                if (fileList.length > 0) {

                    for (int x = 0; x < fileList.length; x++) {
                        if (fileList[x].isDirectory()) {
                            deleteTempDir(fileList[x]);
                        } else {
                            fileList[x].delete();
                        }
                    }
                }

            }

        }

        dir.delete();

    }

    private void fireEvent(int eventType, CProject project) {
        // Null properties: close events and PROJECT_OPENING carry no FileID.
        fireEvent(eventType, project, null);
    }

    /**
     * Listeners run synchronously in registration order. An exception from one propagates to the
     * caller and the remaining listeners are not called.
     */
    private void fireEvent(int eventType, CProject project, Properties props) {
        CProjectManagerEvent e = new CProjectManagerEvent(eventType, project, props);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).projectEventFired(e);
        }
    }

}
