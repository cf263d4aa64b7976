/*
 * Supplies a single fixed "Project" scenario through the scenario-manager interface and ties its
 * lifecycle to project open and close. init looks up the project manager context object and builds
 * the scenario, and start registers a project handler through that manager, so init must run
 * first. Opening, closing and saving each fire a PRE event to listeners, call every action handler
 * in priority order, then fire the main and POST events. Any failure in that sequence is wrapped
 * in a CScenarioManagerException. Most other scenario operations do nothing, return null or false,
 * or throw a "not implemented" exception.
 */
package selveria.c3d.core.scenario.manager;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioData;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.CScenarioManagerException;
import com.selveria.c3d.core.scenario.IProjectScenarioManager;
import com.selveria.c3d.core.scenario.IScenarioActionHandler;
import com.selveria.c3d.core.scenario.IScenarioListener;

import java.util.Vector;

public class CProjectScenarioManager extends CAppObject implements IProjectScenarioManager {
    /**
     * Set true only after open finishes every step without an exception, and cleared by close;
     * openProjectScenario reads it to decide whether to close first.
     */
    boolean isProjectScenarioOpen = false;

    /**
     * Kept sorted from highest to lowest priority by registerScenarioActionHandler; the Vector
     * starts with room for 10 entries and grows by 5.
     */
    Vector<PriorityScenarioActionHandler> handlersList = new Vector<CProjectScenarioManager.PriorityScenarioActionHandler>(10, 5);
    /**
     * Raw Vector holding IScenarioListener objects, cast back when events fire; listeners are
     * called in the order they were added.
     */
    Vector scenarioListeners = new Vector(3, 2);

    /**
     * Its getObject result is cast to IProjectManager in start.
     */
    private IContextObject projectManager;
    /**
     * The one scenario passed to every event and handler call; it is null until init has run.
     */
    private CScenario projectScenario;

    
	@Override
	public void init() throws Exception {
		super.init();
		
        // Without a project manager the project handler cannot be registered in start, so init
        // fails here.
        projectManager = getContextObject("PROJECT_MANAGER");
        if (projectManager == null) {
            CObjectMissingException objectMissingException = new CObjectMissingException();
            objectMissingException.setObjectName("Project Manager");
            throw objectMissingException;
        }
        
        CScenarioData projectScenarioData = new CScenarioData("Project", "", true, "Project", null, true);
        // CProjectScenario copies the values out of this data object at construction.
        projectScenario = new CProjectScenario(projectScenarioData);
	}
    
    @Override
    public void start() throws Exception {
    	// projectManager is dereferenced below, so init must have completed before start.
    	super.start();

        ((IProjectManager) projectManager.getObject()).addProjectHandler(new IProjectHandler() {
            @Override
            public void postCloseProject(CProject project) throws Exception {
            }

            @Override
            public void openProject(CProject project) throws Exception {

                try {
                    // Any failure is rethrown from openProject.
                    openProjectScenario();
                } catch (Exception e) {
                    throw e;
                }
            }

            @Override
            public void postOpenProject(CProject project) throws Exception {
            }

            @Override
            public void closeProject(CProject project) throws Exception {
                try {
                    close();
                } catch (Exception e) {
                    // Reported, not rethrown, so the other handlers still close the project.
                    IContextObject exceptionManager = getContextObject("EXCEPTION_MANAGER");
                    // When no EXCEPTION_MANAGER context object exists, the close failure is
                    // dropped.
                    if (exceptionManager != null) {
                        ((IExceptionManager) exceptionManager.getObject()).throwException(e);
                    }
                }
            }
        });
    }

    @Override
    public void deleteAllScenarioInstances(CScenario scenario) throws CScenarioManagerException {
        // No support (Project Scenario Manager)
    }

    @Override
    public void deleteScenarioInstance(CScenario scenario, String instance) throws CScenarioManagerException {
        // No support (Project Scenario Manager)
    }

    @Override
    public void discardActiveScenarioChanges() {
        // No support (Project Scenario Manager)
    }

    @Override
    public String getActiveInstance() {
        // No support (Project Scenario Manager)
        return null;
    }

    @Override
    public CScenario getActiveScenario() {
        // Returns the project scenario whether or not it is currently open.
        return projectScenario;
    }

    @Override
    public String getDefaultScenarioName() {
        return null; // No support (Project Scenario Manager)
    }

    @Override
    public String[] getInstances(CScenario scenario) {
        // No support (Project Scenario Manager)
        return null;
    }

    @Override
    public boolean isActiveScenarioChanged() {
        return false; // No support (Project Scenario Manager)
    }

    @Override
    public boolean isBlankOpened() {
        return false;
    }

    @Override
    public void openBlank() throws CScenarioManagerException {
        // No support (Project Scenario Manager)
        CScenarioManagerException exception = new CScenarioManagerException();
        exception.setMessage(CI18n.getString("This function is not implemented"));
        throw exception;
    }

    @Override
    public void openDefaultScenario() throws CScenarioManagerException {
        // No support (Project Scenario Manager)
        CScenarioManagerException exception = new CScenarioManagerException();
        exception.setMessage(CI18n.getString("This function is not implemented"));
        throw exception;
    }

    /**
     * Both openScenario overloads ignore their extra arguments and delegate to the one-argument
     * form, which always throws.
     */
    public void openScenario(CScenario scenario, boolean fullyRelease) throws CScenarioManagerException {
        openScenario(scenario);
    }

    @Override
    public void openScenario(CScenario scenario, boolean closeActive, boolean creatingNew, String instance) throws CScenarioManagerException {
        openScenario(scenario);
    }

    /**
     * Always throws; the project scenario is saved only through saveProjectScenario.
     */
    @Override
    public void saveScenario(String unique, String label, boolean isStatic, String label2, boolean includeObjects) throws CScenarioManagerException {
        CScenarioManagerException exception = new CScenarioManagerException();
        exception.setMessage(CI18n.getString("This function is not implemented"));
        throw exception;
    }

    @Override
    public void setActiveScenarioChanged() {
        // No support (Project Scenario Manager)
    }

    @Override
    public void setBlankOpened(boolean b) {
        // No support (Project Scenario Manager)
    }

    /**
     * Always throws; the project scenario is opened only through openProjectScenario or open.
     */
    public void openScenario(CScenario scenario) throws CScenarioManagerException {
        CScenarioManagerException exception = new CScenarioManagerException();
        exception.setMessage(CI18n.getString("This function is not implemented"));
        throw exception;
    }

    @Override
    public void closeScenario() throws CScenarioManagerException {
        CScenarioManagerException exception = new CScenarioManagerException();
        exception.setMessage(CI18n.getString("This function is not implemented"));
        throw exception;
    }

    @Override
    public void stopScenario() throws CScenarioManagerException {
        CScenarioManagerException exception = new CScenarioManagerException();
        exception.setMessage(CI18n.getString("This function is not implemented"));
        throw exception;
    }

    @Override
    public void openProjectScenario() throws CScenarioManagerException {
        // If the scenario is already open, the full close sequence fires first, so listeners and
        // handlers see a close before the second open rather than two opens in a row.
        if (isProjectScenarioOpen) {
            close();
        }
        open();
    }

    @Override
    public void saveProjectScenario() throws CScenarioManagerException {
        try {
            // Steps run in this order: PRE_SAVED to listeners, scenarioSaved on each handler, then
            // SAVED and POST_SAVED. The first exception stops the remaining steps and is kept as
            // the previous exception of the thrown one.
            fireScenarioEvent(CScenarioEvent.PRE_SAVED, projectScenario);
            // The list size is read once before the loop starts.
            for (int i = 0, size = handlersList.size(); i < size; i++) {
                handlersList.get(i).handler.scenarioSaved(projectScenario, null);
            }
            fireScenarioEvent(CScenarioEvent.SAVED, projectScenario);
            fireScenarioEvent(CScenarioEvent.POST_SAVED, projectScenario);
        } catch (Exception e) {
            CScenarioManagerException exception = new CScenarioManagerException();
            exception.setMessage(CI18n.getString("Can't save Project Timeline"));
            exception.setPreviousException(e);
            throw exception;
        }
    }

    @Override
    public void registerScenarioActionHandler(IScenarioActionHandler scenarioActionHandler) {
        // Handlers registered without a priority get priority 0.
        registerScenarioActionHandler(scenarioActionHandler, 0);
    }

    public void registerScenarioActionHandler(IScenarioActionHandler scenarioActionHandler, int proprity) {
        // The new handler goes before the first entry whose priority is less than or equal to its
        // own. With priorities [5, 0], adding another 0 gives [5, 0 new, 0 old], adding 7 gives
        // [7, 5, 0], and adding -1 appends it at the end. Ties therefore put the most recently
        // registered handler first.
        for (int i = 0; i < handlersList.size(); i++) {

            if (handlersList.get(i).getPriority() <= proprity) {
                handlersList.add(i, new PriorityScenarioActionHandler(scenarioActionHandler, proprity));
                return;
            }
        }
        handlersList.add(new PriorityScenarioActionHandler(scenarioActionHandler, proprity));
    }

    @Override
    public void unregisterScenarioActionHandler(IScenarioActionHandler scenarioActionHandler) {
        // The comparison is by identity, and only the first match is removed; breaking right after
        // the removal ends the iteration over the Vector that was just modified.
        for (PriorityScenarioActionHandler handler : handlersList) {
            if (handler.getHandler() == scenarioActionHandler) {
                handlersList.remove(handler);
                break;
            }
        }
    }

    @Override
    public void addScenarioListener(IScenarioListener scenarioListener) {
        // Duplicates are not checked, so a listener added twice receives each event twice.
        scenarioListeners.addElement(scenarioListener);
    }

    @Override
    public void addScenarioListener(IScenarioListener scenarioListener, int priority) {
        // The priority argument is ignored; the listener is appended exactly as in the
        // one-argument form.
        scenarioListeners.addElement(scenarioListener);
    }

    @Override
    public void removeScenarioListener(IScenarioListener scenarioListener) {
        // Vector.remove drops only the first equal element, so a listener added twice stays
        // registered once.
        scenarioListeners.remove(scenarioListener);

    }

    /**
     * Steps run in this order: PRE_OPENED, scenarioOpened on each handler in priority order, then
     * OPENED and POST_OPENED.
     */
    public void open() throws CScenarioManagerException {
        try {
            fireScenarioEvent(CScenarioEvent.PRE_OPENED, projectScenario);
            for (int i = 0, size = handlersList.size(); i < size; i++) {
                handlersList.get(i).handler.scenarioOpened(projectScenario, null);
            }

            fireScenarioEvent(CScenarioEvent.OPENED, projectScenario);
            fireScenarioEvent(CScenarioEvent.POST_OPENED, projectScenario);
            // The flag is set only after the last event, so a failed open leaves it unchanged.
            isProjectScenarioOpen = true;
        } catch (Exception e) {
            CScenarioManagerException exception = new CScenarioManagerException();
            exception.setMessage(CI18n.getString("Can't open Project Timeline"));
            exception.setPreviousException(e);
            throw exception;
        }
    }

    private void close() throws CScenarioManagerException {
        // Closing when nothing is open fires no events, so a project close without an open
        // scenario is silent.
        if (!isProjectScenarioOpen) {
            return;
        }

        // The flag is cleared before any events fire, so even a failed close leaves the manager
        // marked closed and a later openProjectScenario will not close again.
        isProjectScenarioOpen = false;
        try {
            fireScenarioEvent(CScenarioEvent.PRE_CLOSED, projectScenario);
            for (int i = 0, size = handlersList.size(); i < size; i++) {
                handlersList.get(i).handler.scenarioClosed(projectScenario);
            }
            fireScenarioEvent(CScenarioEvent.CLOSED, projectScenario);
            fireScenarioEvent(CScenarioEvent.POST_CLOSED, projectScenario);
        } catch (Exception e) {
            CScenarioManagerException exception = new CScenarioManagerException();
            exception.setMessage(CI18n.getString("Can't update Project Timeline"));
            exception.setPreviousException(e);
            throw exception;
        }
    }

    /**
     * Pairs an action handler with its priority; the outer class also reads the handler field
     * directly in its loops.
     */
    protected class PriorityScenarioActionHandler {
        private IScenarioActionHandler handler;
        private int priority;

        public PriorityScenarioActionHandler(IScenarioActionHandler handler, int priority) {
            this.handler = handler;
            this.priority = priority;
        }

        public IScenarioActionHandler getHandler() {
            return handler;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * Builds a new event for each call; an exception from a listener propagates, skips the
     * remaining listeners, and is wrapped by the calling open, close or save.
     */
    private void fireScenarioEvent(int eventId, CScenario referencedScenario) {
        CScenarioEvent event = new CScenarioEvent(eventId, referencedScenario);

        // The size is re-read on every iteration.
        for (int i = 0; i < scenarioListeners.size(); i++) {
            ((IScenarioListener) scenarioListeners.get(i)).scenarioUpdate(event);
        }
    }

    /**
     * Fixed scenario holding copied values; setCloseTimeline is the only setter that changes state
     * after construction.
     */
    private class CProjectScenario extends CScenario {

        private String name;
        private String description;
        private boolean isStatic;
        private String key;
        private boolean useObjects;
        private boolean closeTimeline;
        @SuppressWarnings("unused")
        private CScenarioData scenarioData;

        /**
         * Leaves every field null or false.
         */
        public CProjectScenario() {
        }

        /**
         * The values are taken once here, so later changes to scenarioData do not show through
         * these getters.
         */
        public CProjectScenario(CScenarioData scenarioData) {
            this.name = scenarioData.getName();
            this.description = scenarioData.getDescription();
            this.isStatic = scenarioData.getStatic();
            this.key = scenarioData.getKey();
            this.useObjects = scenarioData.getUseObjects();
            this.closeTimeline = scenarioData.getCloseTimeline();
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isStatic() {
            return isStatic;
        }

        @Override
        public boolean isUseObjects() {
            return useObjects;
        }

        @Override
        public boolean isCloseTimeline() {
            return closeTimeline;
        }

        /**
         * Changes only what isCloseTimeline returns from now on.
         */
        @Override
        public void setCloseTimeline(boolean closeTimeline) {
            this.closeTimeline = closeTimeline;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        public CScenarioData getScenarioData() {
            return scenarioData;
        }

        /**
         * The project scenario always reports no recalculation, no reference ID and no parent
         * scenario.
         */
        @Override
        public boolean isToBeRecalced() {
            return false;
        }

        @Override
        public String getScenarioReferenceID() {
            return null;
        }

        @Override
        public CScenario getParentScenario() {
            return null;
        }
    }
}
