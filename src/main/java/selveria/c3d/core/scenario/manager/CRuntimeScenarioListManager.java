/*
 * Keeps an in-memory map of scenarios, which the messages call Timelines, keyed by scenario key
 * and backed by a DAO manager. init must run before start: init fetches the DAO manager from the
 * context, and start registers this object with it as a handler. Create, save, change and delete
 * go through the DAO first, then update the map and notify listeners with a CScenarioListEvent.
 * Deletion asks registered handlers for a veto beforehand and notifies them afterwards. load,
 * reset and the VBC reference-ID methods fill or clear the scenario map and the
 * name-to-reference-ID map, and the inner CScenarioImpl reads both.
 */
package selveria.c3d.core.scenario.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.scenario.base.IScenarioListDAOHandler;
import selveria.c3d.core.scenario.base.IScenarioListDAOManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioData;
import com.selveria.c3d.core.scenario.CScenarioListEvent;
import com.selveria.c3d.core.scenario.CScenarioListManagerException;
import com.selveria.c3d.core.scenario.CScenarioListManagerHandlerException;
import com.selveria.c3d.core.scenario.IScenarioListListener;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioListManagerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CRuntimeScenarioListManager extends CAppObject implements IScenarioListManager, IScenarioListDAOHandler {

    /**
     * Raw list of IScenarioListListener, notified in the order added; removal matches entries by
     * their toString text, not by identity.
     */
    private ArrayList scenarioListListeners = new ArrayList();

    /**
     * Consulted in insertion order by deleteScenario (pre and post steps) and by eraseScenario.
     */
    private ArrayList<IScenarioListManagerHandler> handlers = new ArrayList<IScenarioListManagerHandler>();

    /**
     * Key to CScenarioImpl; the only store used by the lookups, by the child search and by
     * CScenarioImpl.getParentScenario.
     */
    private HashMap scenariosList = new HashMap();

    /**
     * Scenario name to reference ID. Once it holds any entry, getScenarioReferenceID answers from
     * it for every scenario, instead of falling back to the key.
     */
    protected HashMap<String, String> vbcScenarioReferenceIDMap = new HashMap<>();

    /**
     * Null until init. Each use calls getObject() and casts the result to IScenarioListDAOManager.
     */
    private IContextObject scenarioListDAOManager;

    /**
     * Compared against each scenario's toString() in getScenarios to hide the default project.
     */
    private String defaultProject;

    /**
     * False by default, so getScenarios filters out the default project until
     * showDefaultProject(true) is called.
     */
    private boolean showDefaultProject;

    public void showDefaultProject(boolean showDefaultProject) {
        this.showDefaultProject = showDefaultProject;
        // The null scenario tells listeners the whole list changed rather than one entry.
        fireScenarioListEvent(CScenarioListEvent.REFRESH_SCENARIO,
                null);
    }

    public void init() throws Exception {
        super.init();

        // Failing fast here with CObjectMissingException lets every later DAO call skip a null
        // check.
        scenarioListDAOManager = getContextObject("SCENARIO_LIST_DAO_MANAGER");
        if (scenarioListDAOManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Scenario List DAO Manager");
            throw e;
        }

        // Read from the configuration reader's "defaultProject" attribute.
        defaultProject = getCurrentReaderObject().getAttribute("defaultProject");
    }

    public void start() throws Exception {
        super.start();
        // Depends on init having set scenarioListDAOManager.
        IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager
                .getObject();
        daoManager.addDAOManagerHandler(this);
    }

    public void load(CScenarioData scenarioData) throws Exception {
        // Stores the wrapper under its key, replacing any entry with the same key, and fires no
        // event.
        CScenarioImpl scenario = new CScenarioImpl(scenarioData);
        addScenarioToMemory(scenario.getKey(), scenario);
    }

    public void reset() {
        // Clears both the scenarios and the reference-ID map; no event is fired.
        emptyScenarioList();
    }

    @Override
    public void deleteVBCScenarioID(String vbcReferenceID) throws Exception {
        // Null or empty arguments are ignored.
        if (vbcReferenceID != null && !vbcReferenceID.equals("")) {
            vbcScenarioReferenceIDMap.remove(vbcReferenceID);
        }
    }

    @Override
    public void loadVBCScenarioID(String scenarioName, String vbcReferenceID) throws Exception {
        // Both values must be non-empty. A second call with the same name overwrites the earlier
        // reference ID.
        if (scenarioName != null && !scenarioName.equals("") && vbcReferenceID != null && !vbcReferenceID.equals("")) {
            vbcScenarioReferenceIDMap.put(scenarioName, vbcReferenceID);
        }
    }

    /**
     * Scenario list public
     */
    public void addScenarioListListener(IScenarioListListener listener) {
        scenarioListListeners.add(listener);
    }

    @Override
    public void changeProperties(CScenario scenario, String name, String description) throws CScenarioListManagerException {
        // Keeps the scenario's current closeTimeline and useObjects values.
        changeProperties(scenario, name, description, scenario.isCloseTimeline(), scenario.isUseObjects());

    }

    @Override
    public void changeProperties(CScenario scenario, String name, String description, boolean closeTimeline, boolean useObject) throws CScenarioListManagerException {
        // A null scenario, or one not created here, is silently ignored. The data object is
        // mutated in place, so the in-memory scenario shows the new values even if saving fails.
        if (scenario != null && scenario instanceof CScenarioImpl) {
            CScenarioData data = ((CScenarioImpl) scenario).getScenarioData();
            data.setName(name);
            data.setDescription(description);
            data.setCloseTimeline(closeTimeline);
            data.setUseObjects(useObject);
            IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager.getObject();
            daoManager.changeScenarioDataProperties(data);
            try {
                // A save failure is wrapped as "Can't update Timeline", and SCENARIO_CHANGED is
                // fired only after a successful save.
                daoManager.saveScenario(((CScenarioImpl) scenario).getScenarioData());
                fireScenarioListEvent(CScenarioListEvent.SCENARIO_CHANGED,
                        scenario);
            } catch (Exception ex) {
                CScenarioListManagerException ex2 = new CScenarioListManagerException();
                ex2.setMessage(CI18n.getString("Can't update Timeline"));
                ex2.setPreviousException(ex);
                throw ex2;
            }
        }

    }

    public CScenario createScenario(String name, String description,
            CScenario parentScenario, boolean closeTimeline, boolean useObjects) throws CScenarioListManagerException {
        // Delegates with isStatic set to false.
        return createScenario(name, description, parentScenario, closeTimeline, useObjects, false);
    }

    public CScenario createScenario(String name, String description,
            CScenario parentScenario, boolean closeTimeline, boolean useObjects, boolean isStatic) throws CScenarioListManagerException {
        try {
            IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager.getObject();
            // The DAO builds the scenario data, which is then saved again and put in memory by
            // saveScenario. Any failure, including one inside saveScenario, ends up wrapped as
            // "Unable to start new Timeline".
            CScenarioData scenarioData = daoManager.createScenario(name,
                    description, parentScenario, closeTimeline, useObjects, isStatic);
            CScenarioImpl scenarioImpl = new CScenarioImpl(scenarioData);
            saveScenario(scenarioImpl);
            fireScenarioListEvent(CScenarioListEvent.SCENARIO_ADDED,
                    scenarioImpl);
            return (scenarioImpl);
        } catch (Exception ex) {
            CScenarioListManagerException ex2 = new CScenarioListManagerException();
            ex2.setMessage(CI18n.getString("Unable to start new Timeline"));
            ex2.setPreviousException(ex);
            throw ex2;
        }
    }

    /**
     * Save a Scenario through the DAO manager and keep it in memory
     *
     * @param scenario
     * @throws CScenarioListManagerException
     */
    public void saveScenario(CScenario scenario)
            throws CScenarioListManagerException {
        try {
            IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager.getObject();
            // The cast requires a scenario built by this class; any other CScenario causes a
            // ClassCastException, which is wrapped below. The map is updated only after the DAO
            // save succeeds.
            daoManager.saveScenario(((CScenarioImpl) scenario).getScenarioData());
            addScenarioToMemory(scenario.getKey(), (CScenarioImpl) scenario);
        } catch (Exception ex) {
            CScenarioListManagerException ex2 = new CScenarioListManagerException();
            ex2.setPreviousException(ex);
            ex2.setMessage(CI18n.getString("Unable to save Timeline"));
            throw ex2;
        }

    }

    /**
     * Delete a scenario not having children Event SCENARIO_DELETED will be
     * fired
     *
     * @param scenario
     * @throws CScenarioListManagerException
     */
    public void deleteScenario(CScenario scenario)
            throws CScenarioListManagerException {
        deleteScenario(scenario, false);
    }

    /**
     * Delete a scenario and its children if <code>deleteChildren</code> is true
     * Event SCENARIO_DELETED will be fired for each children plus the parent
     * scenario
     *
     * @param scenario
     * @param deleteChildren
     * @throws CScenarioListManagerException
     */
    public void deleteScenario(CScenario scenario, boolean deleteChildren)
            throws CScenarioListManagerException {
        // Deleting null is a no-op.
        if (scenario == null) {
            return;
        }
        // perform pre-processing
        boolean isVetoed = false;
        // The first handler returning false stops the loop, so later handlers are not asked.
        Iterator it = handlers.iterator();
        while (it.hasNext()) {
            IScenarioListManagerHandler handler = (IScenarioListManagerHandler) it.next();
            if (!handler.preDeleteScenario(scenario)) {
                isVetoed = true;
                break;
            }
        }
        if (isVetoed) {
            CScenarioListManagerException ex = new CScenarioListManagerException();
            ex.setMessage(CI18n.getString("PREDelete: Unable to delete the Timeline"));
            throw ex;
        }

        // look for children
        ArrayList scenarioChildren = null;
        // Children must be collected before eraseScenario runs: afterwards their getParentScenario
        // would look up the removed key and return null. In non-recursive mode, any direct child
        // aborts before anything is erased.
        Iterator iterator = scenariosList.entrySet().iterator();
        Map.Entry map;
        CScenario currentSc;
        while (iterator.hasNext()) {
            map = (Map.Entry) iterator.next();
            currentSc = (CScenario) map.getValue();
            // Only direct children are matched; grandchildren are found when each child is deleted
            // recursively.
            if (scenario.equals(currentSc.getParentScenario())) {
                if (!deleteChildren) {
                    CScenarioListManagerException ex = new CScenarioListManagerException();
                    ex.setMessage(CI18n.getString("only leaf Timelines can be deleted"));
                    throw ex;
                } else {
                    if (scenarioChildren == null) {
                        scenarioChildren = new ArrayList();
                    }
                    scenarioChildren.add(currentSc);
                }
            }
        }
        // perform deletion
        try {
            eraseScenario(scenario);
        } catch (Exception ex) {
            CScenarioListManagerException ex2 = new CScenarioListManagerException();
            ex2.setMessage(CI18n.getString("scenario can't be deleted"));
            ex2.setPreviousException(ex);
            throw ex2;
        }
        // Fired before post-processing, so listeners see the removal even if a handler's
        // postDeleteScenario fails.
        fireScenarioListEvent(CScenarioListEvent.SCENARIO_REMOVED, scenario);

        // perform post-processing
        try {
            // Only CScenarioListManagerHandlerException is wrapped. When it is thrown, the
            // scenario is already erased and its children are not deleted.
            it = handlers.iterator();
            while (it.hasNext()) {
                IScenarioListManagerHandler handler = (IScenarioListManagerHandler) it
                        .next();
                handler.postDeleteScenario(scenario);
            }
        } catch (CScenarioListManagerHandlerException ex) {
            CScenarioListManagerException ex2 = new CScenarioListManagerException();
            ex2.setPreviousException(ex);
            ex2.setMessage(CI18n.getString("Unable to finalize deleting the Timeline"));
            throw ex2;
        }

        // delete children
        if (scenarioChildren != null) {
            // Each child is deleted with deleteChildren true, so its own handlers can veto it. For
            // parent A with children B and C, A is erased first, then B and B's descendants, then
            // C.
            it = scenarioChildren.iterator();
            while (it.hasNext()) {
                deleteScenario((CScenario) it.next(), true);
            }
        }

    }

    public CScenario getScenario(String key) {
        // Returns null when the key is not loaded.
        return (CScenario) scenariosList.get(key);
    }

    public CScenario getScenarioByName(String name) {
        Iterator iterator = scenariosList.entrySet().iterator();
        Map.Entry map;
        CScenario currentSc;
        while (iterator.hasNext()) {
            map = (Map.Entry) iterator.next();
            currentSc = (CScenario) map.getValue();
            // The match ignores case. With duplicate names, which scenario is returned depends on
            // HashMap iteration order.
            if (currentSc.getName().equalsIgnoreCase(name)) {
                return (currentSc);
            }
        }
        return (null);
    }

    public CScenario[] getScenarioChildren(CScenario scenario) {
        // Returns null, not an empty array, both for a null input and when no children exist.
        if (scenario == null) {
            return null;
        }
        ArrayList listNode = new ArrayList();
        Iterator iterator = scenariosList.entrySet().iterator();
        Map.Entry map;
        CScenario currentSc;
        while (iterator.hasNext()) {
            map = (Map.Entry) iterator.next();
            currentSc = (CScenario) map.getValue();
            if (scenario.equals(currentSc.getParentScenario())) {
                listNode.add(currentSc);
            }
        }
        int sz = listNode.size();
        if (sz == 0) {
            return null;
        }
        CScenario[] res = new CScenario[sz];
        listNode.toArray(res);
        listNode.clear();
        return res;
    }

    public CScenario[] getScenarios() {
        if (scenariosList == null) {
            return null;
        }
        ArrayList listNode = new ArrayList();
        // Copies into a list so that filtering does not modify the map.
        listNode.addAll(scenariosList.values());
        if (!showDefaultProject) {
            for (int i = 0; i < listNode.size(); i++) {
                if (defaultProject.equals(listNode.get(i).toString())) {
                    listNode.remove(i);
                    // Stepping the index back after a removal keeps an adjacent match from being
                    // skipped.
                    --i;
                }
            }
        }
        int sz = listNode.size();
        if (sz == 0) {
            // An empty result is reported as null rather than a zero-length array.
            return null;
        }
        CScenario[] res = new CScenario[sz];

        listNode.toArray(res);
        return res;
    }

    public void removeScenarioListListener(IScenarioListListener listener) {
        // Listeners are compared by the toString text before the last '@'. For listeners using
        // Object's default toString, that is the class name, so every registered listener of that
        // class is removed.
        String l = extractName(listener.toString());
        for (int i = 0; i < scenarioListListeners.size(); i++) {
            if (extractName(scenarioListListeners.get(i).toString()).equals(l)) {
                scenarioListListeners.remove(i);
                --i;
            }
        }
    }

    public String extractName(String listener) {
        int beginIndex = 0;
        // The string must contain '@'; otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        int endIndex = listener.lastIndexOf("@");
        return listener.substring(beginIndex, endIndex);
    }

    public void addScenarioListHandler(IScenarioListManagerHandler handler) {
        // Duplicates are kept; removeScenarioListHandler removes only the first occurrence.
        handlers.add(handler);
    }

    public void removeScenarioListHandler(IScenarioListManagerHandler handler) {
        handlers.remove(handler);
    }

    public void updateScenarioDescription(CScenario scenario,
            String description) {
        // Passes straight to the DAO, without firing an event or touching the map.
        IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager.getObject();
        daoManager.updateScenarioDescription(((CScenarioImpl) scenario).getScenarioData(),
                description);
    }

    public void updateScenarioUseObjects(CScenario scenario,
            boolean useObjects) {
        IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager.getObject();
        daoManager.updateScenarioUseObjects(
                ((CScenarioImpl) scenario).getScenarioData(), useObjects);
    }

    public void updateScenarioRecalced(CScenario scenario,
            boolean recalced) {
        ((CScenarioImpl) scenario).setToBeRecalced(recalced);
    }

    public void updateScenarioStatic(CScenario scenario,
            boolean isStatic) {
        IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager.getObject();
        daoManager.updateScenarioStatic(
                ((CScenarioImpl) scenario).getScenarioData(), isStatic);
    }

    /**
     * Helper classes and methods
     */
    private void fireScenarioListEvent(int type, CScenario scenario) {
        // A single event instance is delivered synchronously to each listener in list order. An
        // exception from one listener stops delivery to the rest.
        CScenarioListEvent event = new CScenarioListEvent(type, scenario);
        for (int i = 0; i < scenarioListListeners.size(); i++) {
            IScenarioListListener listener = (IScenarioListListener) scenarioListListeners
                    .get(i);
            listener.scenarioListChanged(event);
        }
    }

    private void addScenarioToMemory(String key, CScenarioImpl scenario) {
        // Puts the wrapper under the given key, replacing any earlier entry.
        scenariosList.put(key, scenario);
    }

    private void emptyScenarioList() {
        scenariosList.clear();
        vbcScenarioReferenceIDMap.clear();
    }

    private void eraseScenario(CScenario scenario) throws Exception {
        IScenarioListDAOManager daoManager = (IScenarioListDAOManager) scenarioListDAOManager.getObject();
        // The DAO removal comes first, so if it throws, the map and handlers are left untouched.
        // After that, every handler's deleteScenario is called.
        daoManager.removeScenarioData(((CScenarioImpl) scenario).getScenarioData());
        scenariosList.remove(scenario.getKey());
        Iterator iterator = handlers.iterator();
        while (iterator.hasNext()) {
            IScenarioListManagerHandler currentHandler = (IScenarioListManagerHandler) iterator
                    .next();
            currentHandler.deleteScenario(scenario);
        }
    }

    /**
     * Scenario implementation
     */
    private class CScenarioImpl extends CScenario {

        private CScenarioData scenarioData;

        /**
         * Cache overwritten on each getParentScenario call; the parent key in the data is what
         * decides the parent.
         */
        private CScenario parentScenario;

        /**
         * In-memory only; not part of CScenarioData.
         */
        private boolean isTobeRecalced;

        public CScenarioImpl(CScenarioData scenarioData) {
            this.scenarioData = scenarioData;
        }

        public String getDescription() {
            return scenarioData.getDescription();
        }

        public boolean isStatic() {
            return scenarioData.getStatic();
        }

        public boolean isUseObjects() {
            return scenarioData.getUseObjects();
        }
        
        @Override
        public boolean isCloseTimeline() {
            return scenarioData.getCloseTimeline();
        }
        
        @Override
        public void setCloseTimeline(boolean closeTimeline) {
            scenarioData.setCloseTimeline(closeTimeline);
        }

        public String getKey() {
            return scenarioData.getKey();
        }

        public String getName() {
            return scenarioData.getName();
        }
        
        /**
         * @return parent scenario. null if scenario has no parent.
         */
        public CScenario getParentScenario() {
            // Resolved by key on every call, so the result is null if the parent is not loaded or
            // has been removed.
            String parentKey = scenarioData.getParentKey();
            if (parentKey != null) {
                parentScenario = (CScenario) scenariosList.get(parentKey);
            } else {
                parentScenario = null;
            }
            return parentScenario;
        }

        public CScenarioData getScenarioData() {
            return scenarioData;
        }
        
        public boolean isToBeRecalced() {
            return isTobeRecalced;
        }

        public void setDescription(String string) {
            scenarioData.setDescription(string);
        }

        public void setStatic(boolean bool) {
            scenarioData.setStatic(bool);
        }

        public void setKey(String string) {
            scenarioData.setKey(string);
        }

        public void setName(String string) {
            scenarioData.setName(string);
        }

        public void setParentScenario(CScenario parentScenario) {
            if (parentScenario != null) {
                // Only the parent's key is stored in the data; the cached field is replaced on the
                // next getParentScenario call.
                scenarioData.setParentKey(parentScenario.getKey());
            } else {
                scenarioData.setParentKey(null);
            }
            this.parentScenario = parentScenario;
        }
        
        public void setToBeRecalced(boolean toBeRecalced) {
            isTobeRecalced = toBeRecalced;
        }
        
        @Override
        public String getScenarioReferenceID() {
            // With the map {"A" → "R1"}, scenario "A" returns "R1" and scenario "B" returns null.
            // With an empty map, every scenario returns its key.
            if(vbcScenarioReferenceIDMap != null && vbcScenarioReferenceIDMap.size() != 0 ){
                return vbcScenarioReferenceIDMap.get(this.getName());
            }else{
                return getKey();
            }
            
        }
    }
}
