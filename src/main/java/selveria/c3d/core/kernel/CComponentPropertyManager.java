/*
 * Keeps each component's visual properties (COLOR, TRANSPARENT, VISIBLE) in a map from component
 * to its CPropertyBagList, and reports changes to manager listeners and component listeners. init
 * must run before start, loadData, saveData or any setter, because they all use the context
 * objects it looks up. The public setters all go through addProperty, which creates a component's
 * list when needed and, for a container, pushes the value down to its elements recursively;
 * removeProperty undoes this and refills elements from whatever value remains. loadData and
 * saveData pass the lists through the XML module binder using the inner BindableObject and Mapper.
 * Project and scenario events wrap loading in a counted bulk change that emits start and end
 * events.
 */
package selveria.c3d.core.kernel;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CComponentPropertyManagerEvent;
import com.selveria.c3d.core.kernel.IComponentPropertyListener;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.kernel.IComponentPropertyManagerListener;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class CComponentPropertyManager extends CAppObject implements IComponentPropertyManager {
    /**
     * Map from component to its CPropertyBagList. addProperty and loadData add entries;
     * removePropertiesFromComponent with destroy removes single entries, and reset removes them
     * all.
     */
    protected HashMap propertyBagslist;
    /**
     * Context handles resolved in init; getObject() is called at every use rather than cached.
     */
    protected IContextObject searchEngine;
    protected IContextObject projectManager;
    protected IContextObject xmlModuleBinder;

    protected BindableObject bindableObject;

    protected IContextObject scenarioManager;
    /**
     * Nesting depth of startBulkChange/endBulkChange calls; starts at 0.
     */
    int bulkCount;
    /**
     * Optional: init does not check it for null, and loadData/saveData silently swallow exceptions
     * when it is absent.
     */
    protected IContextObject exceptionManager;
    public CComponentPropertyManager() {
        propertyBagslist = new HashMap(100);
    }

    /**
     * Looks up the binder, search engine, project manager and scenario manager in that order, and
     * throws CObjectMissingException naming the first one missing. bindableObject is created
     * before the lookups, so it exists even if init throws.
     */
    public void init() throws Exception {

        super.init();
        bindableObject = new BindableObject();
        xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
        if (xmlModuleBinder == null) {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("XML Module Binder");
            throw ome;
        }

        searchEngine = getContextObject("SEARCH_ENGINE");
        if (searchEngine == null) {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("Search Engine");
            throw ome;
        }
        projectManager = getContextObject("PROJECT_MANAGER");
        if (projectManager == null) {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("PROJECT_MANAGER");
            throw ome;
        }
        scenarioManager = getContextObject("SCENARIO_MANAGER");
        if (scenarioManager == null) {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("Scenario Manager");
            throw ome;
        }
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
    }

    public void start() throws Exception {
        ((IProjectManager) projectManager.getObject()).addProjectManagerListener(
                new IProjectManagerListener() {
                    public void projectEventFired(CProjectManagerEvent pme) {
                        // PROJECT_OPENING opens a bulk change. Both OPENED_COMPLETE and
                        // OPEN_PROJECT_ABORTED close it, so an aborted open still brings the
                        // counter back down.
                        if (pme.getType() == CProjectManagerEvent.PROJECT_OPENING) {
                            startBulkChange();
                        } else if (pme.getType() == CProjectManagerEvent.PROJECT_OPENED_COMPLETE) {
                            endBulkChange();
                        } else if (pme.getType() == CProjectManagerEvent.OPEN_PROJECT_ABORTED) {
                            endBulkChange();
                        }
                    }
                });
        ((IScenarioManager)scenarioManager.getObject()).addScenarioListener(new IScenarioListener() {
            public void scenarioUpdate(final CScenarioEvent ev){
                // On PRE_OPENED, desktop builds defer endBulkChange through
                // EventQueue.invokeLater. It then runs on the AWT thread after events already
                // queued, so property changes made meanwhile fall inside the bracket. Other builds
                // end the bulk change at once, which gives an empty bracket.
                if(ev.getType() == CScenarioEvent.PRE_OPENED){
                    startBulkChange();
                    if( CSystemChecker.isDesktopArch()){
                        EventQueue.invokeLater(new Runnable(){
                            public void run(){
                                endBulkChange();
                            }
                        });
                    }else{
                        endBulkChange();
                    }
                }
            }
        });
    }

    /**
     * Loads from the binder and keeps only CPropertyBagList results; a null result loads nothing.
     * Each list is wired back to this manager and the search engine and stored under its owner
     * component, replacing any list already there. Its current COLOR, TRANSPARENT and VISIBLE
     * values are then announced. Exceptions go to the exception manager instead of propagating.
     */
    public void loadData() throws Exception {

        try {
            Object result[] = ((IXMLModuleBinder) xmlModuleBinder.getObject()).load(bindableObject);

            for (int index = 0; result != null && index < result.length; index++) {
                if (result[index] instanceof CPropertyBagList) {
                    CPropertyBagList propertyBag = (CPropertyBagList) result[index];
                    propertyBag.setComponentPropertyManager(this);
                    propertyBag.setSearchEngine((ISearchEngine) searchEngine.getObject());
                    setPropertyBagList(propertyBag.getOwnerComponent(), propertyBag);
                    loadDataFireEvent("COLOR", propertyBag);
                    loadDataFireEvent("TRANSPARENT", propertyBag);
                    loadDataFireEvent("VISIBLE", propertyBag);
                }
            }
        } catch (Exception e) {
        	IContextObject obj=exceptionManager;
            if(obj!=null) ((IExceptionManager)obj.getObject()).throwException(e);
        }
    }

    /**
     * Fires a manager event (checkRedolength false) and then a component event, but only when the
     * list has a last entry for this type and that entry's value is non-null.
     */
    private void loadDataFireEvent(String type, CPropertyBagList propertyBag) {

        if (propertyBag == null) {
            return;
        }
        CComponentPropertyBag lastPropertyBag = propertyBag.getLastPropertyBag(type);

        if (lastPropertyBag == null) {
            return;
        }
        Object value = lastPropertyBag.getValue();
        if (value == null) {
            return;
        }

        fireManagerEvent(type, propertyBag.getOwnerComponent(), value, false);
        fireComponentEvent(propertyBag.getOwnerComponent(), type, value);
    }

    /**
     * Snapshot of the map values as an array, in HashMap iteration order, so the order is
     * unspecified. Clearing the vector afterwards does not affect the returned array.
     */
    private CPropertyBagList[] getPropertyBags() {
        Iterator myIterator = propertyBagslist.values().iterator();
        Vector propertysList = new Vector(100, 50);
        while (myIterator.hasNext()) {
            propertysList.addElement(myIterator.next());
        }
        CPropertyBagList propertyBagListArray[] = new CPropertyBagList[propertysList.size()];
        propertysList.copyInto(propertyBagListArray);
        propertysList.removeAllElements();
        return propertyBagListArray;
    }

    /**
     * Saves the current snapshot; Mapper.getKey gives each list a key of the form
     * "class.component".
     */
    public void saveData() throws Exception {

        try {
            ((IXMLModuleBinder) xmlModuleBinder.getObject()).save(bindableObject, getPropertyBags());
        } catch (Exception e) {
        	IContextObject obj=exceptionManager;
            if(obj!=null) ((IExceptionManager)obj.getObject()).throwException(e);
        }
    }

    /**
     * Destroys every list and then empties the map; no listener is notified.
     */
    public void reset() {
        Collection list = propertyBagslist.values();
        CPropertyBagList tempBagList = null;
        Iterator iterator = list.iterator();
        for (; iterator.hasNext(); ) {
            tempBagList = (CPropertyBagList) iterator.next();
            tempBagList.destroy();
        }

        propertyBagslist.clear();
    }

    /**
     * Copies the container's current COLOR, TRANSPARENT and VISIBLE values onto comp, with the
     * container recorded as their source. createNonGroupProperty is passed on as addProperty's
     * isFloat flag. Because addProperty fires no manager event when a container is given, the
     * events fired here with checkRedolength true are the only manager events for this copy.
     */
    public void addPropertiesToComponent(CContainer container, CComponent comp, boolean createNonGroupProperty) {
        // Component will refer to group if it is a group part and Container will refer to group
        // Component will refer to component if it is not a group part and Container will refer to null

        CPropertyBagList propertyBagList = getPropertyBagList(container);
        if (propertyBagList == null) {
            return;
        }

        CComponentPropertyBag propertysBag = propertyBagList.getLastPropertyBag("COLOR");
        if (propertysBag != null) {
            Object value = propertysBag.getValue();
            addProperty(container, comp, "COLOR", value, createNonGroupProperty, propertysBag.getPriorityLevel());
            fireManagerEvent("COLOR", propertyBagList.getOwnerComponent(), value, true);
            fireComponentEvent(comp, "COLOR", value);
        }

        propertysBag = propertyBagList.getLastPropertyBag("TRANSPARENT");
        if (propertysBag != null) {
            Object value = propertysBag.getValue();
            addProperty(container, comp, "TRANSPARENT", value, createNonGroupProperty, propertysBag.getPriorityLevel());
            fireManagerEvent("TRANSPARENT", propertyBagList.getOwnerComponent(), value, true);
            fireComponentEvent(comp, "TRANSPARENT", value);
        }

        propertysBag = propertyBagList.getLastPropertyBag("VISIBLE");
        if (propertysBag != null) {
            Object value = propertysBag.getValue();
            addProperty(container, comp, "VISIBLE", value, createNonGroupProperty, propertysBag.getPriorityLevel());
            fireManagerEvent("VISIBLE", propertyBagList.getOwnerComponent(), value, true);
            fireComponentEvent(comp, "VISIBLE", value);
        }
    }

    /**
     * Returns null when there is no list, no COLOR entry, or the value is not a CColor3f.
     */
    public CColor3f getColor(CComponent component) {
        CPropertyBagList propertyBagList = getPropertyBagList(component);
        if (propertyBagList == null) {
            return null;
        }
        CComponentPropertyBag componentPropertyBag = propertyBagList.getLastPropertyBag("COLOR");
        if (componentPropertyBag == null) {
            return null;
        }
        Object obj = componentPropertyBag.getValue();
        if (obj instanceof CColor3f) {
            return (CColor3f) obj;
        }
        return null;
    }

    /**
     * Defaults to true when the list or entry is missing or the value is not a Boolean.
     */
    public boolean isVisible(CComponent component) {
        CPropertyBagList propertyBagList = getPropertyBagList(component);
        if (propertyBagList == null) {
            return true;
        }
        CComponentPropertyBag componentPropertyBag = propertyBagList.getLastPropertyBag("VISIBLE");
        if (componentPropertyBag == null) {
            return true;
        }
        Object obj = componentPropertyBag.getValue();
        if (obj != null && obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        return true;
    }

    /**
     * Defaults to false in the same missing or non-Boolean cases.
     */
    public boolean isTransparent(CComponent component) {
        CPropertyBagList propertyBagList = getPropertyBagList(component);
        if (propertyBagList == null) {
            return false;
        }
        CComponentPropertyBag componentPropertyBag = propertyBagList.getLastPropertyBag("TRANSPARENT");
        if (componentPropertyBag == null) {
            return false;
        }
        Object obj = componentPropertyBag.getValue();
        if (obj != null && obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue();
        }
        return false;
    }

    /**
     * Components whose own TRANSPARENT setting is true; null when there are none.
     */
    public CComponent[] getTransparentComponents() {
        return getComponentsWithOwnProperty("TRANSPARENT", new Boolean(true));
    }

    /**
     * Components whose own VISIBLE setting is false; null when there are none.
     */
    public CComponent[] getHiddenComponents() {
        return getComponentsWithOwnProperty("VISIBLE", new Boolean(false));
    }

    /**
     * For each list, scans the property stack in order and stops at the first entry whose owner
     * class id and component id both equal the list owner's. The owner is collected only if that
     * entry's value equals keyValue; entries from other owners never count. For example, a
     * component whose own VISIBLE entry is false is returned by getHiddenComponents even if
     * another owner's entry says true. Returns null, not an empty array, when nothing matches.
     */
    private CComponent[] getComponentsWithOwnProperty(String propertyName, Object keyValue) {

        Vector collectedComponents = new Vector(10, 5);
        Collection propertyBagCollection = propertyBagslist.values();
        Iterator iterator = propertyBagCollection.iterator();
        Vector stack;
        int count;

        for (; iterator.hasNext();) {
            CPropertyBagList tempList = (CPropertyBagList) iterator.next();
            String componentId = tempList.getOwnerComponentId();
            String ownerClassId = tempList.getOwnerClassId();

            stack = tempList.getPropertyList(propertyName);
            if (stack == null) {
                continue;
            }
            int len = stack.size();
            for (count = 0; count < len; count++) {
                CComponentPropertyBag propertyBag = (CComponentPropertyBag) stack.get(count);
                // only the property the component set on itself counts
                if (propertyBag.getOwnerClassId().equals(ownerClassId)
                        && propertyBag.getOwnerComponentId().equals(componentId)) {
                    if (propertyBag.getValue().equals(keyValue)) {
                        CComponent zComponent = propertyBag.getOwnerComponent();
                        collectedComponents.addElement(zComponent);
                    }
                    break;

                }
            }
        }
        int componentFound = collectedComponents.size();
        if (componentFound == 0) {
            return null;
        }
        CComponent involedComponents[] = new CComponent[componentFound];
        collectedComponents.copyInto(involedComponents);
        return involedComponents;
    }

    public void removePropertiesFromComponent(CContainer container, CComponent component) {
        removePropertiesFromComponent(container, component, false);
    }

    /**
     * Removes the three properties first, so containers refill or strip their elements. With
     * destroy, it then drops the map entries of both container (when non-null) and component and
     * detaches them with killBag.
     */
    public void removePropertiesFromComponent(CContainer container, CComponent component, boolean destroy) {
        removeProperty(container, component, "COLOR");
        removeProperty(container, component, "TRANSPARENT");
        removeProperty(container, component, "VISIBLE");
        if (destroy) {
            if (container != null) {
                CPropertyBagList prop = (CPropertyBagList) propertyBagslist.remove(container);
                killBag(prop);
            }
            CPropertyBagList prop = (CPropertyBagList) propertyBagslist.remove(component);
            killBag(prop);
        }
    }

    /**
     * Only clears the owner and manager back-references; unlike reset, it does not call destroy().
     */
    private void killBag(CPropertyBagList prop) {
        if (prop == null) return;
        prop.setOwnerComponent(null);
        prop.setComponentPropertyManager(null);
    }

    /**
     * A null container selects the entry the component set on itself.
     */
    public void unsetColor(CComponent component) {
        removeProperty(null, component, "COLOR");
    }

    public void unsetVisible(CComponent component) {
        removeProperty(null, component, "VISIBLE");
    }

    public void unsetTransparent(CComponent component) {
        removeProperty(null, component, "TRANSPARENT");
    }

    /**
     * Removes the entry that came from container, or the component's own entry when container is
     * null; it does nothing if that entry is absent. For a container, each element is then either
     * re-given the value still reported by getLastValue, with this container as source, or, when
     * that value is null, recursively stripped of this container's entry. The events carry null
     * even when a remaining value still applies.
     */
    private void removeProperty(CContainer container, CComponent component, String propertyName) {
        CPropertyBagList propertyBagList = getPropertyBagList(component);
        if (propertyBagList == null) {
            return;
        }

        CComponentPropertyBag componentPropertyBag = null;
        if (container == null) {
            componentPropertyBag = propertyBagList.removePropertyFromVector(propertyName, component);
        } else {
            componentPropertyBag = propertyBagList.removePropertyFromVector(propertyName, container);
        }
        // Without this return, events would fire for a property that never existed.
        if (componentPropertyBag == null) { //property not present
            return;
        }

        // children of a container get the remaining value, or lose the property if none is left
        Object value = propertyBagList.getLastValue(propertyName);
        if (component instanceof CContainer) {
            CContainer container0 = (CContainer) component;
            CComponent element;
            Enumeration enumeration = container0.getElements();
            for (; enumeration.hasMoreElements();) {
                element = (CComponent) enumeration.nextElement();
                if (value == null) {
                    removeProperty(container0, element, propertyName);
                } else {
                    CComponentPropertyBag propertysBag = propertyBagList.getLastPropertyBag(propertyName);
                    addProperty(container0, element, propertyName, value, propertysBag.isFloat(), propertysBag.getPriorityLevel());
                }
            }
        }

        fireManagerEvent(propertyName, propertyBagList.getOwnerComponent(), null, false);
        fireComponentEvent(component, propertyName, null);
    }

    public void setColor(CComponent component, CColor3f color) {
        setColor(component, color, 0);
    }

    /**
     * The isFloat flag is true only for a CKernel.RTContainer whose isTemporary() is true. The
     * one-argument setColor, setVisible and setTransparent use priority 0.
     */
    public void setColor(CComponent component, CColor3f color, int priority) {
        addProperty(null, component, "COLOR", color, component instanceof CKernel.RTContainer ? ((CKernel.RTContainer) component).isTemporary() : false, priority);
    }

    public void setColor(ArrayList<CComponent> components, CColor3f color) {
    }

    public void setVisible(CComponent component, Boolean value) {
        setVisible(component, value, 0);
    }

    public void setVisible(CComponent component, Boolean value, int priority) {
        addProperty(null, component, "VISIBLE", value, component instanceof CKernel.RTContainer ? ((CKernel.RTContainer) component).isTemporary() : false, priority);
    }

    public void setVisible(ArrayList<CComponent> components, Boolean value) {
    }

    public void setTransparent(CComponent component, Boolean value) {
        setTransparent(component, value, 0);
    }

    public void setTransparent(CComponent component, Boolean value, int priority) {
        addProperty(null, component, "TRANSPARENT", value, component instanceof CKernel.RTContainer ? ((CKernel.RTContainer) component).isTemporary() : false, priority);
    }

    public void setTransparent(ArrayList<CComponent> components, Boolean value) {
    }


    /**
     * Only the outermost call, going from 0 to 1, fires START_BULK_CHANGE. For example start,
     * start, end, end fires one START, nothing at 2→1, and END at 1→0.
     */
    public void startBulkChange() {
        bulkCount++;
        if(bulkCount == 1) {
            fireManagerEvent(CComponentPropertyManagerEvent.START_BULK_CHANGE);
        }
    }

    // Each call must match an earlier startBulkChange call
    public void endBulkChange() {
        // A call without a matching start drives the count below zero. END then fires on every
        // further call, and a later start fires nothing until the count climbs back to 1.
        bulkCount--;
        if(bulkCount <= 0) {
            fireManagerEvent(CComponentPropertyManagerEvent.END_BULK_CHANGE);
        }
    }

    /**
     * Only notifies listeners; the stored lists are left untouched.
     */
    public void clearVisualProperties() {
        fireManagerEvent(CComponentPropertyManagerEvent.CLEAR_PROPERTIES);
    }

    /**
     * Creates the component's list on demand and adds an entry sourced from container; a null
     * entry from addPropertyBag stops everything. If the new entry is the list's last one, a plain
     * component gets the value through setProperty. A container instead passes the value to each
     * non-null element whose class id is not "Volume", with itself as source. Example:
     * setVisible(group, false) adds the group's entry, then adds entries sourced from the group to
     * its elements, recursing into nested containers. Manager events fire only for the top-level
     * call, where container is null.
     */
    private void addProperty(CContainer container, CComponent component,
                             String type, Object value, boolean isFloat, int priority) {

        if (component == null) {
            return; // a container may hold null sub components
        }

        CPropertyBagList propertyBagList = null;

        propertyBagList = getPropertyBagList(component);

        if (propertyBagList == null) {
            propertyBagList = new CPropertyBagList(component);
            propertyBagList.setComponentPropertyManager(this);
            propertyBagList.setSearchEngine((ISearchEngine) searchEngine.getObject());
            setPropertyBagList(component, propertyBagList);
        }
        CComponentPropertyBag propertysBag =
                propertyBagList.addPropertyBag(container, type, value, isFloat, priority);

        if (propertysBag == null) {
            return;
        }

        if (!(component instanceof CContainer)) {
            CComponentPropertyBag lastPropertysBag =
                    propertyBagList.getLastPropertyBag(type);
            if (lastPropertysBag != null && propertysBag != null) {

                if (lastPropertysBag.equals(propertysBag)) {
                    component.setProperty(type, value);
                    fireComponentEvent(component, type, value);
                }
            }
        } else {
            CComponentPropertyBag lastPropertysBag =
                    propertyBagList.getLastPropertyBag(type);
            if (lastPropertysBag != null && propertysBag != null) {

                if (lastPropertysBag.equals(propertysBag)) {
                    CContainer container0 = (CContainer) component;
                    CComponent element;
                    Enumeration enumeration = container0.getElements();
                    for (; enumeration.hasMoreElements();) {
                        element = (CComponent) enumeration.nextElement();
                        if (element != null && !"Volume".equals(element.getClassId())) {
                            addProperty(container0, element, type, value, isFloat, priority);
                        }
                    }
                }
            }
        }

        if (container == null) {
            fireManagerEvent(type, component, value, false);
            fireComponentEvent(component, type, value);
        }
    }

    /**
     * Returns the live map, so changes made by callers alter this manager's state.
     */
    public HashMap getPropertyBagslist() {
        return propertyBagslist;
    }

    private void setPropertyBagList(CComponent zComponent, CPropertyBagList propertyBagList) {
        propertyBagslist.put(zComponent, propertyBagList);
    }

    private CPropertyBagList getPropertyBagList(CComponent zComponent) {
        return ((CPropertyBagList) propertyBagslist.get(zComponent));
    }

    /**
     * Same "class.component" form that Mapper.getKey produces.
     */
    private String getId(CComponent zComponent) {
        return zComponent.getClassId() + "." + zComponent.getComponentId();
    }

    /**
     * Duplicates are allowed, and remove drops only the first occurrence.
     */
    private ArrayList managerListeners = new ArrayList();

    // Adds a listener
    public void addComponentPropertyManagerListener(IComponentPropertyManagerListener listener) {

        managerListeners.add(listener);
    }

    /**
     * Removes the Listener.
     */
    public void removeComponentPropertyManagerListener(IComponentPropertyManagerListener listener) {

        managerListeners.remove(listener);
    }

    private void fireManagerEvent(String type, CComponent sourceComponent, Object value,
                                  boolean checkRedolength) {
        CComponentPropertyManagerEvent event =
                new CComponentPropertyManagerEvent(type, sourceComponent, value, checkRedolength);
        // The size is read once, so a listener added during dispatch is not called for this event.
        int size = managerListeners.size();
        for (int listenerIndex = 0; listenerIndex < size; listenerIndex++) {
            IComponentPropertyManagerListener listener =
                    (IComponentPropertyManagerListener) managerListeners.get(listenerIndex);
            listener.componentPropertyChanged(event);
        }
    }

    /**
     * Used for the bulk-change and clear codes, which carry no component or value.
     */
    private void fireManagerEvent(int type) {
        CComponentPropertyManagerEvent event = new
                CComponentPropertyManagerEvent(type);
        int size = managerListeners.size();
        for (int listenerIndex = 0; listenerIndex < size; listenerIndex++) {
            IComponentPropertyManagerListener listener =
                    (IComponentPropertyManagerListener) managerListeners.get(listenerIndex);
            listener.componentPropertyChanged(event);
        }
    }

    private ArrayList componentListeners = new ArrayList();

    public void addComponentPropertyListener(IComponentPropertyListener listener) {
        componentListeners.add(listener);
    }

    /**
     * Removes the Listener.
     */
    public void removeComponentPropertyListener(IComponentPropertyListener listener) {
        componentListeners.remove(listener);
    }

    /**
     * Protected so subclasses can fire it; like the manager events, it calls listeners in the
     * order they were added.
     */
    protected void fireComponentEvent(CComponent sourceComponent, String propertyName, Object value) {

        int size = componentListeners.size();
        for (int listenerIndex = 0; listenerIndex < size; listenerIndex++) {
            IComponentPropertyListener listener = (IComponentPropertyListener) componentListeners.get(listenerIndex);
            listener.componentPropertyChanged(sourceComponent, propertyName, value);
        }
    }

    /**
     * Tells the binder to bind CPropertyBagList objects as "property" rows in the "properties"
     * table, using the Mapper for keys.
     */
    public class BindableObject implements IBindableModule {

        Class classType;
        IXMLObjectMapper xmlObjectMapper = new Mapper();

        public Class getClassType() {
            return CPropertyBagList.class;
        }

        public IXMLObjectMapper getXMLObjectMapper() {
            return xmlObjectMapper;
        }

        public String getTableKey() {
            return "property";
        }

        public String getTableName() {
            return "properties";
        }
    }

    public class Mapper implements IXMLObjectMapper {
        /**
         * Null maps to null; any key that is not a CPropertyBagList fails the cast with
         * ClassCastException.
         */
        public String getKey(Object key) {
            if (key == null)
                return null;
            CPropertyBagList propertys = (CPropertyBagList) key;

            return propertys.getOwnerClassId() + "." + propertys.getOwnerComponentId();
        }
    }
}
