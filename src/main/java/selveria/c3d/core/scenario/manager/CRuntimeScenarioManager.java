/*
 * Runs the lifecycle of scenarios and their named instances: opening (including blank, dynamic and
 * debug opens), stopping, closing, saving, and deleting instances kept in an XML-bound table and
 * cached in memory. The context must call preInit, then init, then start: init resolves the
 * collaborators, and start hooks them into project open/close and scenario deletion. Opening a
 * project loads the instance table and opens a blank scenario; closing the project closes whatever
 * is open and empties the cache. Every operation reads and updates the shared state
 * activeScenario, debugScenario, blankOpened and isScenarioChanged. Each operation calls the
 * registered action handlers in priority order and wraps those calls in PRE, main and POST events
 * sent to the scenario listeners.
 */
package selveria.c3d.core.scenario.manager;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.CXMLTableBinderException;
import com.selveria.c3d.core.binder.xml.IXMLAutoObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.CScenarioListManagerHandlerException;
import com.selveria.c3d.core.scenario.CScenarioManagerException;
import com.selveria.c3d.core.scenario.IScenarioActionHandler;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioListManagerHandler;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * start dereferences projectManager and scenarioListManager, so it depends on init having run
 * successfully first.
 */
public class CRuntimeScenarioManager extends CAppObject implements IScenarioManager {

	/**
	 * Table that loadInstances registers with the XML table binder for CInstanceData records.
	 */
	private CSQLTableName instanceTableName;

	/**
	 * Maps each instance key to its CInstanceData. Lookups by scenario or name scan all values, so
	 * they are linear in the number of cached instances.
	 */
	private HashMap instancesList;

	// Link to params
	private IContextObject dbEngine;

	private IContextObject projectManager;

	private IContextObject scenarioListManager;

	/**
	 * Null when nothing, or only a blank project, is open. After a dynamic open it holds the
	 * wrapped static scenario, not the DynamicScenario wrapper.
	 */
	private CScenario activeScenario;

	/**
	 * Set only by debugScenario and cleared by closes and successful saves; saveScenario checks it
	 * to choose the parent of a newly created scenario.
	 */
	private CScenario debugScenario;

	/**
	 * Updated only when the newly active scenario is static, so opening a non-static scenario
	 * leaves the previous name in place.
	 */
	private String parentStaticInstanceName;

	/**
	 * While true, startScenario refuses every open, blank ones included, unless ignoreChanges is
	 * set.
	 */
	private boolean isScenarioChanged;

	/**
	 * Kept sorted by descending priority by registerScenarioActionHandler; every handler loop
	 * walks it front to back.
	 */
	private ArrayList<PriorityScenarioActionHandler> handlersList;

	/**
	 * True after a null-scenario (blank) open succeeds; project close and startScenario test it to
	 * decide whether something must be closed.
	 */
	private boolean blankOpened;

	/**
	 * Holds IScenarioListener objects; fireScenarioEvent iterates a copy of it.
	 */
	private ArrayList scenarioListeners;

	private IContextObject catalog;

	private boolean ignoreChanges;

	private IContextObject xmlTableBinder;

	/**
	 * Assigned by loadInstances, so writeInstance and deleteInstance need a project to have been
	 * opened first.
	 */
	private IXMLTableHandler instanceTableHandler;

	/**
	 * Optional: init does not check it for null, and the project callbacks only forward errors
	 * when it is present.
	 */
	private IContextObject exceptionManager;

	/**
	 * Only builds empty containers; no context objects are looked up until init.
	 */
	public CRuntimeScenarioManager() {
		super();
		instanceTableName = new CSQLTableName("snapshots", false);
		instancesList = new HashMap();
		handlersList = new ArrayList<PriorityScenarioActionHandler>();
		scenarioListeners = new ArrayList();
	}

	public void preInit(IContextManager contextManager) throws Exception {
		super.preInit(contextManager);

		String ignoreChangesString = getCurrentReaderObject().getAttribute("ignorechanges");
		// A missing attribute or any value other than "true" (in any letter case) leaves change
		// tracking on.
		ignoreChanges = ignoreChangesString != null && ignoreChangesString.equalsIgnoreCase("true");
	}

	/**
	 * Each required collaborator is checked in turn; the first one missing aborts init with a
	 * CObjectMissingException that names it.
	 */
	public void init() throws Exception {
		super.init();
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException cme = new CObjectMissingException();
			cme.setObjectName("DB Engine");
			throw cme;

		}
		projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager == null) {
			CObjectMissingException cme = new CObjectMissingException();
			cme.setObjectName("Project Manager");
			throw cme;

		}
		catalog = getContextObject("CATALOG");
		if (catalog == null) {
			CObjectMissingException cme = new CObjectMissingException();
			cme.setObjectName("Catalog");
			throw cme;

		}

		scenarioListManager = getContextObject("SCENARIO_LIST_MANAGER");
		if (scenarioListManager == null) {
			CObjectMissingException cme = new CObjectMissingException();
			cme.setObjectName("Scenario List Manager");
			throw cme;

		}

		xmlTableBinder = getContextObject("XML_TABLE_BINDER");
		if (xmlTableBinder == null) {
			CObjectMissingException cme = new CObjectMissingException();
			cme.setObjectName("XML Table Binder");
			throw cme;

		}

		exceptionManager = getContextObject("EXCEPTION_MANAGER");
	}

	public void start() throws Exception {
		super.start();
		((IProjectManager) projectManager.getObject()).addProjectManagerListener(new IProjectManagerListener() {
			public void projectEventFired(CProjectManagerEvent event) {
				// A project close gets its PRE_CLOSED here, before the close handler runs, because
				// closeInternalProject does not fire PRE_CLOSED itself.
				if (event.getType() == CProjectManagerEvent.PROJECT_CLOSING) {
					if (blankOpened || activeScenario != null) {
						fireScenarioEvent(CScenarioEvent.PRE_CLOSED, activeScenario);
					}
				}
			}
		});
		((IProjectManager) projectManager.getObject()).addProjectHandler(new IProjectHandler() {
			public void closeProject(CProject project) throws Exception {
				// Errors go to the exception manager when there is one and are dropped otherwise;
				// either way the cache is emptied so instances never carry over to the next
				// project.
				try {
					if (blankOpened || activeScenario != null) {
						closeInternalProject();

					}
				} catch (Exception ex) {
					if (exceptionManager != null) {
						((IExceptionManager) exceptionManager.getObject()).throwException(ex);
					}
				}
				emptyInstancesList();
			}

			public void openProject(CProject project) throws Exception {

				// If loading the instance table fails, openBlank is skipped and the error takes
				// the same exception-manager path.
				try {
					loadInstances();

					openBlank();
				} catch (Exception ex) {
					if (exceptionManager != null) {
						((IExceptionManager) exceptionManager.getObject()).throwException(ex);
					}
				}
			}

			public void postOpenProject(CProject project) throws Exception {
			}

			public void postCloseProject(CProject project) throws Exception {
			}
		});

		((IScenarioListManager) scenarioListManager.getObject()).addScenarioListHandler(new IScenarioListManagerHandler() {

			// Removes the stored instances of a scenario that is being deleted, wrapping any
			// failure in the handler exception type the list manager expects.
			public void deleteScenario(CScenario scenario) throws CScenarioListManagerHandlerException {
				try {
					eraseAllInstances(scenario);
				} catch (Exception ex2) {
					CScenarioListManagerHandlerException et = new CScenarioListManagerHandlerException();
					et.setPreviousException(ex2);
					et.setMessage(CI18n.getString("PostDelete: Problem Erasing All instances"));
					throw et;
				}
			}

			public boolean preDeleteScenario(CScenario scenario) {
				// Vetoes deletion of the currently active scenario; when nothing is active, any
				// scenario may be deleted.
				return activeScenario == null || !activeScenario.equals(scenario);
			}

			public void postDeleteScenario(CScenario scenario) throws CScenarioListManagerHandlerException {
			}

		});

	}

	public boolean isBlankOpened() {
		return blankOpened;
	}

	public void setBlankOpened(boolean blankOpened) {
		this.blankOpened = blankOpened;
	}

	/**
	 * Matches the scenario key exactly but the name case-insensitively, and returns the first hit
	 * in HashMap order. A null name matches nothing, because equalsIgnoreCase(null) is false.
	 */
	private CInstanceData getInstanceByName(String scenario, String name) {
		CInstanceData scn;
		Iterator i = instancesList.values().iterator();
		while (i.hasNext()) {
			scn = (CInstanceData) i.next();
			if (scn.getScenarioKey().equals(scenario)) {
				if (scn.getName().equalsIgnoreCase(name)) {
					return scn;

				}
			}
		}
		return null;
	}

	/**
	 * Compares scenario keys case-insensitively, and returns null rather than an empty array when
	 * nothing matches, so callers must check for null.
	 */
	private CInstanceData[] getInstancesByScenario(String scenario) {
		CInstanceData scn;
		Iterator i = instancesList.values().iterator();
		ArrayList list;
		list = new ArrayList();
		while (i.hasNext()) {
			scn = (CInstanceData) i.next();
			if (scn.getScenarioKey().equalsIgnoreCase(scenario)) {
				list.add(scn);
			}
		}
		int size = list.size();
		if (size == 0) {
			return null;
		} else {
			CInstanceData scns[] = new CInstanceData[size];
			list.toArray(scns);
			list.clear();
			return scns;
		}
	}

	public CScenario getActiveScenario() {
		return activeScenario;
	}

	/**
	 * Returns the instance name passed to the last start whose active scenario was static.
	 */
	public String getActiveInstance() {
		return parentStaticInstanceName;
	}

	/**
	 * Registers the table mapping again on every call (eraseAllInstances calls it too), then adds
	 * each loaded record under its own key, so stale cache entries are replaced, not removed.
	 */
	private void loadInstances() throws Exception {

		try {
			// First we register the instance mapping
			XMLInstanceMapper scenarioMapper = new XMLInstanceMapper();
			// The returned handler is kept and used for all later saves, deletes and loads.
			instanceTableHandler = ((IXMLTableBinder) xmlTableBinder.getObject()).register(CScenario.class, instanceTableName, scenarioMapper);
		} catch (CXMLTableBinderException e) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Unable to register Timeline instances Table"));
			ret.setPreviousException(e);
			throw ret;
		}

		// Now we proceed to load
		try {
			Object[] values = instanceTableHandler.load();
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					addInstanceToMemory(((CInstanceData) values[i]).getKey(), (CInstanceData) values[i]);

				}
			}
		} catch (Exception e) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setPreviousException(e);
			ret.setMessage(CI18n.getString("Error while loading the Timeline instance List"));
			throw ret;
		}

	}

	/**
	 * The first argument is the instance key, not a scenario key; putting the same key again
	 * replaces the cached entry.
	 */
	private void addInstanceToMemory(String scenario, CInstanceData instance) {
		instancesList.put(scenario, instance);
	}

	private void emptyInstancesList() {
		instancesList.clear();
	}

	public void discardActiveScenarioChanges() {
		isScenarioChanged = false;
	}

	public void setActiveScenarioChanged() {
		isScenarioChanged = true;
	}

	public boolean isActiveScenarioChanged() {
		// With ignoreChanges set, this reports no changes whatever the flag holds, so
		// startScenario never refuses.
		if (ignoreChanges) {
			return false;
		}
		return isScenarioChanged;
	}

	/**
	 * Used on project close. Unlike closeScenario it skips PRE_CLOSED and also clears blankOpened.
	 * CLOSED and POST_CLOSED still carry the old activeScenario because it is cleared afterwards.
	 */
	private void closeInternalProject() throws CScenarioManagerException {
		try {
			internalCloseScenario();
			fireScenarioEvent(CScenarioEvent.CLOSED, activeScenario);
			fireScenarioEvent(CScenarioEvent.POST_CLOSED, activeScenario);

			activeScenario = null;
			debugScenario = null;
			isScenarioChanged = false;
			blankOpened = false;
		} catch (Exception e) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Can't close Timeline"));
			ret.setPreviousException(e);
			throw ret;
		}
	}

	/**
	 * Also runs when nothing is active, so handlers and listeners may receive null. State is reset
	 * only after all events succeed; after a failure it is left as it was.
	 */
	public void closeScenario() throws CScenarioManagerException {
		try {
			fireScenarioEvent(CScenarioEvent.PRE_CLOSED, activeScenario);
			internalCloseScenario();
			fireScenarioEvent(CScenarioEvent.CLOSED, activeScenario);
			fireScenarioEvent(CScenarioEvent.POST_CLOSED, activeScenario);

			activeScenario = null;
			debugScenario = null;
			isScenarioChanged = false;
		} catch (Exception e) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Can't close Timeline"));
			ret.setPreviousException(e);
			throw ret;
		}
	}

	/**
	 * Calls handlers in priority order; the first one that throws stops the rest, and the error is
	 * wrapped.
	 */
	private void internalCloseScenario() throws CScenarioManagerException {
		try {
			int size = handlersList.size();
			for (int i = 0; i < size; i++) {
				(handlersList.get(i)).handler.scenarioClosed(activeScenario);
			}
		} catch (Exception e) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Can't close Timeline"));
			ret.setPreviousException(e);
			throw ret;
		}
	}

	private void writeInstance(CInstanceData trig) throws Exception {
		// Saves to the table before caching, and the map key is read after the save, so any key
		// set during the save is the one cached.
		instanceTableHandler.save(trig);
		addInstanceToMemory(trig.getKey(), trig);
	}

	private void deleteInstance(CInstanceData trig) throws Exception {
		instanceTableHandler.delete(trig);
		// Errors from the catalog are ignored, so the cache entry is still removed even when the
		// catalog delete fails; a failing table delete, on the other hand, aborts before either
		// step.
		try {
			((ICatalog) catalog.getObject()).deleteInstance(trig.getScenarioKey(), trig.getKey());
		} catch (Exception ex) {
			// No hacemos nada
		}
		instancesList.remove(trig.getKey());
	}

	private void eraseAllInstances(CScenario scn) throws Exception {
		// The cache is rebuilt from the table first, so instances missing from memory are found
		// and deleted as well.
		emptyInstancesList();
		// Reload the in-memory list from the instance table before deleting,
		// so that it holds all the instances stored in the table
		loadInstances();
		CInstanceData trigs[] = getInstancesByScenario(scn.getKey());
		if (trigs != null) {
			for (int i = 0; i < trigs.length; i++) {
				deleteInstance(trigs[i]);
			}
		}
	}

	/**
	 * The field is set before PRE_DEBUG so that listeners can see it. If a handler fails, its
	 * message is kept, DEBUG and POST_DEBUG are not fired, and debugScenario stays set.
	 */
	private void debugScenario(CScenario scenario) throws CScenarioManagerException {
		debugScenario = scenario;
		fireScenarioEvent(CScenarioEvent.PRE_DEBUG, debugScenario);
		int size = handlersList.size();
		for (int i = 0; i < size; i++) {
			try {
				handlersList.get(i).handler.scenarioDebugged(debugScenario);
			} catch (Exception e) {
				CScenarioManagerException ret = new CScenarioManagerException();
				ret.setMessage(e.getMessage());
				ret.setPreviousException(e);
				throw ret;
			}
		}
		fireScenarioEvent(CScenarioEvent.DEBUG, debugScenario);
		fireScenarioEvent(CScenarioEvent.POST_DEBUG, debugScenario);
	}

	public void openBlank() throws CScenarioManagerException {
		// Passes true as the dynamic flag, but the null-scenario branch of startScenario ignores
		// both flags.
		startScenario(null, true, false, null);
	}

	/**
	 * Takes debug before dynamic, while startScenario takes dynamic before debug, which is why the
	 * call below swaps them. Dynamic opens are allowed only for static scenarios.
	 */
	public void openScenario(CScenario scenario, boolean debug, boolean dynamic, String instanceName) throws CScenarioManagerException {
		if (dynamic && !scenario.isStatic()) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Only Static Timelines are recalced"));
			throw ret;
		}

		startScenario(scenario, dynamic, debug, instanceName);
	}

	/**
	 * Only notifies handlers and listeners; the active scenario and flags are left unchanged.
	 */
	public void stopScenario() throws CScenarioManagerException {
		try {
			fireScenarioEvent(CScenarioEvent.PRE_STOPPED, activeScenario);
			internalStopScenario();
			fireScenarioEvent(CScenarioEvent.STOPPED, activeScenario);
			fireScenarioEvent(CScenarioEvent.POST_STOPPED, activeScenario);
		} catch (Exception e) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Can't stop Timeline"));
			ret.setPreviousException(e);
			throw ret;
		}
	}

	private void internalStopScenario() throws CScenarioManagerException {
		try {
			int size = handlersList.size();
			for (int i = 0; i < size; i++) {
				(handlersList.get(i)).handler.scenarioStopped(activeScenario);
			}
		} catch (Exception e) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Can't stop Timeline"));
			ret.setPreviousException(e);
			throw ret;
		}
	}

	/**
	 * Returns null both for a null scenario and for one without instances; names come out in
	 * HashMap iteration order.
	 */
	public String[] getInstances(CScenario scenario) {
		if (scenario == null) {
			return null;
		}
		CInstanceData[] instances = getInstancesByScenario(scenario.getKey());

		if (instances == null || instances.length == 0) {
			return null;
		}
		String ret[] = new String[instances.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = instances[i].getName();
		}

		return ret;
	}

	/**
	 * Names are compared case-sensitively here, unlike getInstanceByName. An unknown name deletes
	 * nothing and raises no error.
	 */
	public void deleteScenarioInstance(CScenario scenario, String instance) throws CScenarioManagerException {
		if (!scenario.isStatic()) {
			CScenarioManagerException e = new CScenarioManagerException();
			e.setMessage(CI18n.getString("Can't delete the instance of a Dynamic Timeline"));
			throw e;
		}
		CInstanceData[] instances = getInstancesByScenario(scenario.getKey());
		CInstanceData instanceData = null;
		if (instances != null) {
			for (int i = 0; i < instances.length; i++) {
				if (instances[i].getName().equals(instance)) {
					instanceData = instances[i];
					break;
				}
			}
		}
		try {
			if (instanceData != null) {
				deleteInstance(instanceData);
			}
		} catch (Exception e) {
			CScenarioManagerException ex = new CScenarioManagerException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
	}

	public void deleteAllScenarioInstances(CScenario scenario) throws CScenarioManagerException {
		// Dynamic scenarios are rejected before any instance is touched.
		if (!scenario.isStatic()) {
			CScenarioManagerException e = new CScenarioManagerException();
			e.setMessage(CI18n.getString("Can't delete the instances of a Dynamic Timeline"));
			throw e;
		}
		try {
			eraseAllInstances(scenario);
		} catch (Exception ex) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setPreviousException(ex);
			ret.setMessage(CI18n.getString("Can't delete Timeline instances"));
			throw ret;
		}
	}

	/**
	 * Decides which scenarios must be opened and whether the current one must be closed first,
	 * then opens them from outermost to innermost.
	 */
	private void startScenario(CScenario scenario, boolean dynamic, boolean debug, String instanceName) throws CScenarioManagerException {

		if (!ignoreChanges && isActiveScenarioChanged()) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Timeline not saved!"));
			throw ret;
		}

		// Reopening the active scenario clears it, so the walk below treats the scenario as new
		// and it is fully closed and reopened. Note that closeScenario then reports null.
		if (scenario != null && scenario.equals(activeScenario)) {
			activeScenario = null;
		}
		if (scenario != null && dynamic && scenario.isStatic()) {
			// The wrapper reports isStatic as false, so the walk below continues past it into its
			// parents.
			scenario = new DynamicScenario(scenario);
		}

		if (scenario != null) {
			ArrayList toOpen = new ArrayList();
			CScenario temp = null;
			boolean stopActive = true;
			// Collects the scenario and its ancestors until it reaches the active one (a
			// continuation: the active scenario stays open) or a static one (included in the
			// list). Example: active A and chain C to B to A with B and C non-static gives toOpen
			// [C, B] with no close. If B were static, the walk would stop at B and A would be
			// closed.
			if (!scenario.equals(activeScenario)) {
				temp = scenario;
				while (temp != null) {
					if (temp.equals(activeScenario)) {
						// This is a continuing scenario
						stopActive = false;
						break;
					} else {
						toOpen.add(temp);
						if (temp.isStatic()) {
							break;
						}
					}
					temp = temp.getParentScenario();
				}
			}
			if (stopActive) {
				// blankOpened is cleared before closing, so a blank project is replaced by the new
				// scenario.
				blankOpened = false;
				closeScenario();
			}
			if (debug) {
				debugScenario(scenario);
			}
			if (scenario instanceof DynamicScenario) {
				// The active scenario is the static one, while handlers receive the wrapper
				// through toOpen.
				activeScenario = ((DynamicScenario) scenario).staticScenario;
			} else {
				activeScenario = scenario;
			}
			if (activeScenario.isStatic()) {
				parentStaticInstanceName = instanceName;
			}
			int size = toOpen.size();
			try {
				// Opens in reverse order, so ancestors come before descendants. Only the first one
				// opened gets instanceName; the rest get null, which getInstanceByName never
				// matches, so their key is null.
				for (int i = size - 1; i >= 0; i--) {
					internalOpenScenario((CScenario) toOpen.get(i), dynamic, instanceName);
					instanceName = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				activeScenario = null;
				closeScenario();
				CScenarioManagerException ret = new CScenarioManagerException();
				ret.setMessage(CI18n.getString("Unable to open a Timeline"));
				ret.setPreviousException(ex);
				throw ret;
			} finally {
				toOpen.clear();
			}
		} else {
			try {
				// Only an earlier blank is closed here; a non-blank active scenario is not closed
				// on this path.
				if (blankOpened) {
					closeScenario();
					blankOpened = false;
				}
				internalOpenScenario(null, false, null);
				blankOpened = true;
			} catch (Exception ex) {
				activeScenario = null;
				closeScenario();
				CScenarioManagerException ret = new CScenarioManagerException();
				ret.setMessage(CI18n.getString("Unable to open a Timeline"));
				ret.setPreviousException(ex);
				throw ret;
			}

		}

	}

	/**
	 * The key stays null for a blank open, a null name, or a name that has no stored instance for
	 * this scenario.
	 */
	private void internalOpenScenario(CScenario scenario, boolean dynamic, String instanceName) throws Exception {
		// A null scenario is a blank project
		String key = null;
		fireScenarioEvent(CScenarioEvent.PRE_OPENED, scenario);
		if (scenario != null) {
			CInstanceData instance = getInstanceByName(scenario.getKey(), instanceName);
			if (instance != null) {
				key = instance.getKey();
			}
		}
		int size = handlersList.size();
		for (int i = 0; i < size; i++) {
			(handlersList.get(i)).handler.scenarioOpened(scenario, key);
		}
		fireScenarioEvent(CScenarioEvent.OPENED, scenario);
		fireScenarioEvent(CScenarioEvent.POST_OPENED, scenario);
	}

	/**
	 * Runs inside a manual transaction: auto-commit is turned off, and any failure rolls back and
	 * restores auto-commit, ignoring errors from those two calls.
	 */
	public void saveScenario(String scenarioName, String description, boolean isStatic, String instanceName, boolean useObjects)
			throws CScenarioManagerException {
		// Static saves need a non-blank instance name, because the name identifies the instance to
		// reuse or create.
		if (isStatic && (instanceName == null || instanceName.trim().equals(""))) {
			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Static Timeline should have a name"));
			throw ret;
		}

		String instanceKey;
		try {

			((IDBEngine) dbEngine.getObject()).setAutoCommit(false);

			// Scenario

			if (activeScenario == null) {

				// With nothing active, an existing scenario with that name is updated and saved;
				// otherwise a new root scenario (null parent) is created.
				CScenario auxScenario = ((IScenarioListManager) scenarioListManager.getObject()).getScenarioByName(scenarioName);
				// If Scenario does not exist, we create it
				if (auxScenario == null) {
					activeScenario = ((IScenarioListManager) scenarioListManager.getObject()).createScenario(scenarioName, description, null,
							isStatic, useObjects);
				}
				// If scenario name exists, we use it
				else {
					activeScenario = auxScenario;

					// Modify Scenario Description
					((IScenarioListManager) scenarioListManager.getObject()).updateScenarioDescription(activeScenario, description);

					// Modify Scenario Static Status
					((IScenarioListManager) scenarioListManager.getObject()).updateScenarioStatic(activeScenario, isStatic);

					// Modify Scenario Use objects in persistence
					((IScenarioListManager) scenarioListManager.getObject()).updateScenarioUseObjects(activeScenario, useObjects);

					((IScenarioListManager) scenarioListManager.getObject()).saveScenario(activeScenario);
				}

			} else if (!activeScenario.getName().equalsIgnoreCase(scenarioName)) {
				// A different name creates a new scenario: a child of the active one, or, while
				// debugging, a sibling under the active scenario's parent.
				if (debugScenario == null) {
					activeScenario = ((IScenarioListManager) scenarioListManager.getObject()).createScenario(scenarioName, description,
							activeScenario, isStatic, useObjects);
				} else {
					activeScenario = ((IScenarioListManager) scenarioListManager.getObject()).createScenario(scenarioName, description,
							activeScenario.getParentScenario(), isStatic, useObjects);
				}

			} else {
				// Modify Scenario Description
				((IScenarioListManager) scenarioListManager.getObject()).updateScenarioDescription(activeScenario, description);

				// Modify Scenario Static Status
				((IScenarioListManager) scenarioListManager.getObject()).updateScenarioStatic(activeScenario, isStatic);

				// Modify Scenario Use objects in persistence
				((IScenarioListManager) scenarioListManager.getObject()).updateScenarioUseObjects(activeScenario, useObjects);

				((IScenarioListManager) scenarioListManager.getObject()).saveScenario(activeScenario);
			}

			// Instance
			int size = handlersList.size();
			// Reuses an instance whose name matches case-insensitively, or creates and stores a
			// new one; non-static saves pass a null instance key to handlers.
			if (isStatic) {
				CInstanceData instance = getInstanceByName(activeScenario.getKey(), instanceName);
				// If the given name does not exist
				if (instance == null) {
					// We create a new instance
					instance = new CInstanceData();
					instance.setName(instanceName);
					instance.setScenarioKey(activeScenario.getKey());
					writeInstance(instance);
				}
				instanceKey = instance.getKey();
			} else {
				instanceKey = null;
			}
			fireScenarioEvent(CScenarioEvent.PRE_SAVED, activeScenario);
			// Saving the Actions
			for (int i = 0; i < size; i++) {
				(handlersList.get(i)).handler.scenarioSaved(activeScenario, instanceKey);
			}
			((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			// Cleared only after every handler has saved, so a failed save leaves the scenario
			// marked as changed.
			isScenarioChanged = false;

			// If this is a static scenario, it is never recalced
			if (activeScenario.isStatic()) {
				((IScenarioListManager) scenarioListManager.getObject()).updateScenarioRecalced(activeScenario, false);

			}
			// A successful save ends debug mode, so later saves create children of the active
			// scenario again.
			debugScenario = null;
			fireScenarioEvent(CScenarioEvent.SAVED, activeScenario);
			fireScenarioEvent(CScenarioEvent.POST_SAVED, activeScenario);
		} catch (Exception after) {
			try {
				((IDBEngine) dbEngine.getObject()).rollback();
			} catch (Exception ignorar) {
			}
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception ignorar) {
			}

			CScenarioManagerException ret = new CScenarioManagerException();
			ret.setMessage(CI18n.getString("Unable to save an environment!"));
			ret.setPreviousException(after);
			throw ret;
		}
	}

	public void registerScenarioActionHandler(IScenarioActionHandler handler) {
		// Priority 0 is the default.
		registerScenarioActionHandler(handler, 0);

	}

	/**
	 * Inserts before the first entry whose priority is less than or equal to the new one. Example:
	 * [5, 0] plus a new 0 gives [5, new 0, old 0], and a new 10 goes to the front.
	 */
	public void registerScenarioActionHandler(IScenarioActionHandler handler, int priority) {

		for (int i = 0; i < handlersList.size(); i++) {
			PriorityScenarioActionHandler handle = handlersList.get(i);
			if (handle.priority <= priority) {
				handlersList.add(i, new PriorityScenarioActionHandler(handler, priority));
				return;
			}
		}
		handlersList.add(new PriorityScenarioActionHandler(handler, priority));
	}

	public void unregisterScenarioActionHandler(IScenarioActionHandler handler) {
		for (PriorityScenarioActionHandler handle : handlersList) {
			// Compares by identity and removes only the first match; returning right after the
			// removal keeps the for-each loop from iterating the modified list.
			if (handle.getHandler() == handler) {
				handlersList.remove(handle);
				return;
			}
		}
	}

	/**
	 * Tells the XML binder how to read and set CInstanceData keys. getKey returns null for other
	 * types, and setAutoKey casts without checking.
	 */
	class XMLInstanceMapper implements IXMLAutoObjectMapper {

		public String getKey(Object obj) {
			if (obj instanceof CInstanceData) {
				return ((CInstanceData) obj).getKey();

			}
			return null;
		}

		public void setAutoKey(Object obj, String key) {
			((CInstanceData) obj).setKey(key);
		}

		@Override
		public String getPrefix() {
			// Returned to the binder as this mapping's prefix.
			return "inst";
		}
	}

	public void addScenarioListener(IScenarioListener listener) {
		scenarioListeners.add(listener);
	}

	public void removeScenarioListener(IScenarioListener listener) {
		scenarioListeners.remove(listener);
	}

	/**
	 * Iterates a copy, so listeners may add or remove listeners during dispatch. A listener that
	 * throws stops the remaining listeners and the caller's sequence.
	 */
	private void fireScenarioEvent(int type, CScenario scenario) {
		CScenarioEvent e = new CScenarioEvent(type, scenario);
		Object listeners[] = scenarioListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((IScenarioListener) listeners[i]).scenarioUpdate(e);
		}
	}

	public void addScenarioListener(IScenarioListener listener, int position) {
		// Positions past the end append the listener
		if (position >= scenarioListeners.size()) {
			scenarioListeners.add(listener);
		} else {
			// A negative position reaches ArrayList.add(int, Object), which throws
			// IndexOutOfBoundsException.
			scenarioListeners.add(position, listener);
		}
	}

	/**
	 * Pairs a handler with the priority used to order handlersList.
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

	public String getDefaultScenarioName() {
		// Returns null, and openDefaultScenario below does nothing.
		return null;
	}

	public void openDefaultScenario() throws CScenarioManagerException {

	}

	// Dynamic view of a static scenario
	class DynamicScenario extends CScenario {

		/**
		 * startScenario reads this field to set the active scenario to the scenario being wrapped.
		 */
		CScenario staticScenario;

		DynamicScenario(CScenario staticScenario) {
			this.staticScenario = staticScenario;
		}

		@Override
		public String getKey() {
			return staticScenario.getKey();
		}

		@Override
		public String getName() {
			return staticScenario.getName();
		}

		@Override
		public String getDescription() {
			return staticScenario.getDescription();
		}

		@Override
		public boolean isStatic() {
			// Reports non-static, which lets the ancestor walk in startScenario go on to the
			// parents.
			return false;
		}

		@Override
		public boolean isToBeRecalced() {
			return false;
		}

		@Override
		public CScenario getParentScenario() {
			return staticScenario.getParentScenario();
		}

		@Override
		public boolean equals(Object obj) {
			// Two wrappers are equal when their wrapped scenarios are. Any other object whose
			// hashCode matches the wrapped scenario's also counts as equal, so a wrapper equals
			// its own static scenario.
			if (obj != null && obj instanceof DynamicScenario) {
				return staticScenario.equals(((DynamicScenario) obj).staticScenario);
			} else if (obj != null && hashCode() == obj.hashCode()) {
				return true;
			} else {
				return super.equals(obj);
			}
		}

		@Override
		public int hashCode() {
			return staticScenario.hashCode();
		}

		@Override
		public boolean isUseObjects() {
			// A dynamic view always reports using objects and having no reference ID, and it is
			// never a closed timeline; setCloseTimeline ignores its argument.
			return true;
		}

		@Override
		public String getScenarioReferenceID() {
			return null;
		}

		@Override
		public boolean isCloseTimeline() {
			return false;
		}

		@Override
		public void setCloseTimeline(boolean b) {

		}

	}

}
