/*
 * Keeps colour, transparency and visibility settings for 3D components, one CLightPropertyBagList
 * per component in the inherited propertyBagslist map, and pushes each change onto the component,
 * its container children and two listener lists. init must run before start, loadData or any
 * setter, because they all dereference the context holders it fills. Setters go through
 * addProperty, which records a bag, applies it to the component and recurses into container
 * elements. Removals go through removeProperty, which clears the bag and fires null-valued events.
 * Project and scenario events wrap loading in bulk-change events, whose nesting bulkCount tracks.
 */
package selveria.c3d.core.kernel.embeded;

import selveria.c3d.core.kernel.CComponentPropertyBag;
import selveria.c3d.core.kernel.CComponentPropertyManager;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextManager;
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

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class CEmbeddedComponentPropertyManager extends CComponentPropertyManager implements IComponentPropertyManager {

    /**
     * Nesting depth of open bulk changes; only the rise from zero and any drop to zero or below
     * emit events.
     */
    int bulkCount;
    /**
     * Receive CComponentPropertyManagerEvent objects, both property changes and the bulk start and
     * end markers.
     */
    private ArrayList managerListeners = new ArrayList();

    /**
     * Receive per-component (component, property, value) callbacks, including those
     * CLightPropertyBagList sends while applying or clearing bags.
     */
    private ArrayList componentListeners = new ArrayList();

    public void preInit(IContextManager contextManager) throws Exception {
        super.preInit(contextManager);
    }

    /**
     * Looks up each collaborator from the context by key and throws CObjectMissingException for
     * any of the first four that is absent; the exception manager is the only optional one, so
     * later code checks it for null before routing errors to it.
     */
    public void init() throws Exception {
        // A fresh BindableObject is what loadData and saveData hand to the XML binder.
        bindableObject = new BindableObject();
        xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
        if (xmlModuleBinder == null) {
            CObjectMissingException e;
            e = new CObjectMissingException();
            e.setObjectName("XML Module Binder");
            throw e;
        }

        searchEngine = getContextObject("SEARCH_ENGINE");
        if (searchEngine == null) {
            CObjectMissingException e;
            e = new CObjectMissingException();
            e.setObjectName("Search Engine");
            throw e;
        }

        projectManager = getContextObject("PROJECT_MANAGER");
        if (projectManager == null) {
            CObjectMissingException e;
            e = new CObjectMissingException();
            e.setObjectName("PROJECT_MANAGER");
            throw e;
        }

        scenarioManager = getContextObject("SCENARIO_MANAGER");
        if (scenarioManager == null) {
            CObjectMissingException e;
            e = new CObjectMissingException();
            e.setObjectName("Scenario Manager");
            throw e;
        }

        // No null check here: loadData and saveData skip reporting when this is null, so their
        // failures are then dropped.
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
    }

    /**
     * Registers both listeners on holders that init resolved, so calling this before init fails on
     * a null holder.
     */
    public void start() throws Exception {
        ((IProjectManager) projectManager.getObject()).addProjectManagerListener(
                new IProjectManagerListener() {
                    public void projectEventFired(CProjectManagerEvent cpme) {
                        // Opening raises bulkCount, and either completion or abort lowers it, so
                        // each opened or aborted project leaves the count where it started.
                        if (cpme.getType() == CProjectManagerEvent.PROJECT_OPENING) {
                            startBulkChange();
                        } else if (cpme.getType() == CProjectManagerEvent.PROJECT_OPENED_COMPLETE) {
                            endBulkChange();
                        } else if (cpme.getType() == CProjectManagerEvent.OPEN_PROJECT_ABORTED) {
                            endBulkChange();
                        }
                    }
                });

        ((IScenarioManager) scenarioManager.getObject()).addScenarioListener(
                new IScenarioListener() {
                    public void scenarioUpdate(CScenarioEvent cse) {
                        // Start followed at once by end: with no bulk change open, bulkCount goes
                        // 0 to 1 to 0 and listeners see a START/END pair; during a project open
                        // (count 1) it goes 1 to 2 to 1 and nothing is fired.
                        if (cse.getType() == CScenarioEvent.PRE_OPENED) {
                            startBulkChange();
                            endBulkChange();
                        }
                    }
                });
    }

    /**
     * The binder returns an array of loaded objects; entries other than CLightPropertyBagList are
     * ignored, and a null result loads nothing.
     */
    public void loadData() throws Exception {
        try {
            Object result[];
            result = ((IXMLModuleBinder) xmlModuleBinder.getObject()).load(bindableObject);

            for (int i = 0; result != null && i < result.length; ++i) {
                if (result[i] instanceof CLightPropertyBagList) {
                    CLightPropertyBagList propertyBagList;
                    propertyBagList = (CLightPropertyBagList) result[i];
                    // The manager must be set before the search engine, because setSearchEngine
                    // applies any stored bag to the owner and calls back fireComponentEvent
                    // through this reference.
                    propertyBagList.setComponentPropertyManager(this);
                    propertyBagList.setSearchEngine((ISearchEngine) searchEngine.getObject());
                    // Keyed by getOwnerComponent(), which for a list restored by ids resolves
                    // through the search engine set on the line before; without it the key would
                    // be null.
                    setPropertyBagList(propertyBagList.getOwnerComponent(), propertyBagList);
                    // Announces each restored value with init false, so listeners see it like a
                    // live change.
                    loadDataFireEvent("COLOR", propertyBagList);
                    loadDataFireEvent("TRANSPARENT", propertyBagList);
                    loadDataFireEvent("VISIBLE", propertyBagList);
                }
            }
        } catch (Exception e) {
            // Without an exception manager the error is dropped and loading stops at the failing
            // entry, keeping the lists registered before it.
            if (exceptionManager != null) {
                ((IExceptionManager) exceptionManager.getObject()).throwException(e);
            }
        }
    }

    /**
     * Skips a property that has no bag or a null value, so only stored settings are reported.
     */
    private void loadDataFireEvent(String propertyName, CLightPropertyBagList propertyBagList) {
        if (propertyBagList == null) {
            return;
        }
        CComponentPropertyBag propertyBag;
        propertyBag = propertyBagList.getLastPropertyBag(propertyName);
        if (propertyBag == null) {
            return;
        }

        Object value;
        value = propertyBag.getValue();
        if (value == null) {
            return;
        }
        fireManagerEvent(propertyName, propertyBagList.getOwnerComponent(), value, false);
        fireComponentEvent(propertyBagList.getOwnerComponent(), propertyName, value);
    }

    /**
     * Copies the map values into a new array, so saveData hands the binder a snapshot that later
     * map changes do not affect.
     */
    private CLightPropertyBagList[] getPropertyBags() {
        Iterator iterator;
        iterator = propertyBagslist.values().iterator();
        Vector vector = new Vector(100, 50);
        while (iterator.hasNext()) {
            vector.addElement(iterator.next());
        }
        CLightPropertyBagList propertyBagLists[] = new CLightPropertyBagList[vector.size()];
        vector.copyInto(propertyBagLists);
        vector.removeAllElements();
        return propertyBagLists;
    }

    @Override
    public void saveData() throws Exception {
        // Errors go to the exception manager when one is present and are otherwise dropped;
        // nothing is rethrown to the caller.
        try {
            ((IXMLModuleBinder) xmlModuleBinder.getObject()).save(bindableObject, getPropertyBags());
        } catch (Exception e) {
            if (exceptionManager != null) {
                ((IExceptionManager) exceptionManager.getObject()).throwException(e);
            }
        }
    }

    /**
     * Destroys every list before emptying the map; destroy drops each list's bags and search
     * engine but raises no events, so components keep whatever property values were last set on
     * them.
     */
    public void reset() {
        for (Iterator it = propertyBagslist.values().iterator(); it.hasNext();) {
            CLightPropertyBagList item = (CLightPropertyBagList) it.next();
            item.destroy();
        }

        propertyBagslist.clear();
    }

    /**
     * Copies the container's three stored settings onto a newly added child, each with the bag's
     * own priority; a container with no list contributes nothing. The manager event names the
     * container's owner with init true, while the component event names the child.
     */
    public void addPropertiesToComponent(CContainer container, CComponent component, boolean inherit) {
        CLightPropertyBagList list = getPropertyBagList(container);
        if (list == null) {
            return;
        }

// add "Color" property
        CComponentPropertyBag propertyBag = list.getLastPropertyBag("COLOR");
        if (propertyBag != null) {
            Object value = propertyBag.getValue();
            // With a non-null container, addProperty fires no manager event, so this method sends
            // its own init-true manager event below.
            addProperty(container,
                    component,
                    "COLOR",
                    value,
                    inherit,
                    propertyBag.getPriorityLevel());
            fireManagerEvent("COLOR", list.getOwnerComponent(), value, true);
            fireComponentEvent(component, "COLOR", value);
        }

// add "Transparent" property
        propertyBag = list.getLastPropertyBag("TRANSPARENT");
        if (propertyBag != null) {
            Object value = propertyBag.getValue();
            addProperty(container,
                    component,
                    "TRANSPARENT",
                    value,
                    inherit,
                    propertyBag.getPriorityLevel());
            fireManagerEvent("TRANSPARENT", list.getOwnerComponent(), value, true);
            fireComponentEvent(component, "TRANSPARENT", value);
        }

// add "Visible" property
        propertyBag = list.getLastPropertyBag("VISIBLE");
        if (propertyBag != null) {
            Object value = propertyBag.getValue();
            addProperty(container,
                    component,
                    "VISIBLE",
                    value,
                    inherit,
                    propertyBag.getPriorityLevel());
            fireManagerEvent("VISIBLE", list.getOwnerComponent(), value, true);
            fireComponentEvent(component, "VISIBLE", value);
        }
    }

    /**
     * Null when the component has no list, no colour bag, or a value that is not a CColor3f.
     */
    public CColor3f getColor(CComponent component) {
         CLightPropertyBagList list = getPropertyBagList(component);
        if (list == null) {
            return null;
        }
        CComponentPropertyBag propertyBag;
        propertyBag = list.getLastPropertyBag("COLOR");
        if (propertyBag == null) {
            return null;
        }
        Object value;
        value = propertyBag.getValue();
        if (value instanceof CColor3f) {
            return (CColor3f) value;
        }
        return null;
    }

    /**
     * Visibility defaults to true: a missing list, a missing bag, or a null or non-Boolean value
     * all read as visible.
     */
    public boolean isVisible(CComponent component) {
        CLightPropertyBagList list = getPropertyBagList(component);
        if (list == null) {
            return true;
        }
        CComponentPropertyBag propertyBag;
        propertyBag = list.getLastPropertyBag("VISIBLE");
        if (propertyBag == null) {
            return true;
        }
        Object value;
        value = propertyBag.getValue();
        if (value == null) {
            return true;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return true;
    }

    /**
     * Transparency defaults to false in the same missing, null or non-Boolean cases that make
     * isVisible return true.
     */
    public boolean isTransparent(CComponent component) {
        CLightPropertyBagList list = getPropertyBagList(component);
        if (list == null) {
            return false;
        }
        CComponentPropertyBag propertyBag = list.getLastPropertyBag("TRANSPARENT");
        if (propertyBag == null) {
            return false;
        }
        Object value = propertyBag.getValue();
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return false;
    }

    /**
     * Boolean.equals compares by value, so the newly boxed true matches any stored TRUE.
     */
    public CComponent[] getTransparentComponents() {
        return getComponentsWithOwnProperty("TRANSPARENT", new Boolean(true));
    }

    public CComponent[] getHiddenComponents() {
        return getComponentsWithOwnProperty("VISIBLE", new Boolean(false));
    }

    /**
     * Scans every list and keeps only bags whose owner class and component ids match the list's
     * own owner and whose value equals the one given. Returns null rather than an empty array when
     * nothing matches.
     */
    private CComponent[] getComponentsWithOwnProperty(String propertyName, Object value) {
        Iterator iterator;
        iterator = propertyBagslist.values().iterator();
        Vector vector = new Vector(10, 5);
        while (iterator.hasNext()) {
            CLightPropertyBagList propertyBagList;
            propertyBagList = (CLightPropertyBagList) iterator.next();
            String lightOwnerComponentId;
            lightOwnerComponentId = propertyBagList.getOwnerComponentId();
            String lightOwnerClassId;
            lightOwnerClassId = propertyBagList.getOwnerClassId();

            CComponentPropertyBag propertyList;
            propertyList = propertyBagList.getPropertyList(propertyName);
            if (propertyList == null
                    || !propertyList.getOwnerClassId().equals(lightOwnerClassId)
                    || !propertyList.getOwnerComponentId().equals(lightOwnerComponentId)) {
                continue;
            }
            if (value.equals(propertyList.getValue())) {
                vector.addElement(propertyList.getOwnerComponent());
            }
        }

        int size;
        size = vector.size();
        if (size == 0) {
            return null;
        }

        CComponent result[];
        result = new CComponent[size];
        vector.copyInto(result);
        return result;
    }

    public void removePropertiesFromComponent(CContainer container, CComponent component) {
        removePropertiesFromComponent(container, component, false);
    }

    /**
     * Clears all three properties, removing each bag under the container when one is given. With
     * removeList it also drops the map entry, keyed by the container when present and otherwise by
     * the component.
     */
    public void removePropertiesFromComponent(CContainer container, CComponent component,
            boolean removeList) {
        // COLORS
        removeProperty(container, component, "COLOR");
        // TRANSPARENT
        removeProperty(container, component, "TRANSPARENT");
        // VISIBLE
        removeProperty(container, component, "VISIBLE");

        if (removeList) {
            if (container == null) {
                propertyBagslist.remove(component);
            } else {
                propertyBagslist.remove(container);
            }
        }
    }

    /**
     * The unset methods pass no container, so the bag is removed under the component itself and,
     * for a container, the change spreads to its elements.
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
     * Works on the component's own list and returns without firing anything when there is no list
     * or no bag for the name.
     */
    private void removeProperty(CContainer container, CComponent component, String propertyName) {
        CLightPropertyBagList propertyBagList = getPropertyBagList(component);
        if (propertyBagList == null) {
            return;
        }

        CComponentPropertyBag propertyBag = null;
        if (container == null) {
            propertyBag = propertyBagList.removePropertyFromVector(propertyName, component);
        } else {
            propertyBag = propertyBagList.removePropertyFromVector(propertyName, container);
        }

        if (propertyBag == null) {
            return;
        }

        // Value still recorded after removal. Null means the children lose the property as well;
        // otherwise each child is given it again with the remaining bag's float flag and priority.
        Object lastValue;
        lastValue = propertyBagList.getLastValue(propertyName);
        if (component instanceof CContainer) {
            CContainer elements;
            elements = (CContainer) component;
            Enumeration enumeration;
            enumeration = elements.getElements();
            while (enumeration.hasMoreElements()) {
                CComponent currentComponent;
                currentComponent = (CComponent) enumeration.nextElement();
                if (lastValue == null) {
                    // The recursion passes this container as parent, so each child's bag is
                    // removed under its own list.
                    removeProperty(elements, currentComponent, propertyName);
                    continue;
                }
                CComponentPropertyBag lastPropertyBag;
                lastPropertyBag = propertyBagList.getLastPropertyBag(propertyName);
                addProperty(
                        elements,
                        currentComponent,
                        propertyName,
                        lastValue,
                        lastPropertyBag.isFloat(),
                        lastPropertyBag.getPriorityLevel());

            }
        }
        // Manager and component listeners both receive null, meaning the property is no longer
        // set.
        fireManagerEvent(propertyName, propertyBagList.getOwnerComponent(), null, false);
        fireComponentEvent(component, propertyName, null);
    }

    /**
     * Priority 0 is the default used by the two-argument setters.
     */
    public void setColor(CComponent component, CColor3f color) {
        setColor(component, color, 0);
    }

    /**
     * A null container makes this a direct setting; inherit is true exactly when the target is a
     * container, so its elements take the value too.
     */
    public void setColor(CComponent component, CColor3f color, int priority) {
        addProperty(null,
                component,
                "COLOR",
                color,
                (component instanceof CContainer),
                priority);
    }

    public void setVisible(CComponent component, Boolean visible) {
        setVisible(component, visible, 0);
    }

    public void setVisible(CComponent component, Boolean visible, int priority) {
        addProperty(null,
                component,
                "VISIBLE",
                visible,
                (component instanceof CContainer),
                priority);
    }

    public void setTransparent(CComponent component, Boolean transparent) {
        setTransparent(component, transparent, 0);
    }

    public void setTransparent(CComponent component, Boolean transparent, int priority) {
        addProperty(null,
                component,
                "TRANSPARENT",
                transparent,
                (component instanceof CContainer),
                priority);
    }

    /**
     * Only the step from 0 to 1 fires START_BULK_CHANGE; nested calls only count.
     */
    public void startBulkChange() {
        bulkCount++;
        if (bulkCount == 1) {
            fireManagerEvent(CComponentPropertyManagerEvent.START_BULK_CHANGE);
        }
    }

    /**
     * For example, 2 to 1 fires nothing, 1 to 0 fires END_BULK_CHANGE, and a further call from 0
     * to -1 fires it again.
     */
    public void endBulkChange() {
        bulkCount--;
        if (bulkCount <= 0) {
            fireManagerEvent(CComponentPropertyManagerEvent.END_BULK_CHANGE);
        }
    }

    /**
     * Core of every setter and of inheritance. It ensures the component has a list, records the
     * bag, then applies the value only when the new bag is the one the list reports as current.
     * Plain components get the value through setProperty. Containers pass it on to each non-null
     * element whose class id is not "Volume", with the container as parent, recursing through
     * nested containers. A null container marks the top-level call, which alone fires the manager
     * event (init false) and the closing component event.
     */
    private void addProperty(CContainer container, CComponent component,
            String propertyName, Object propertyValue, boolean inherit, int priority) {
        if (component == null) {
            return;
        }
        // A new list gets the manager and search engine in the same order loadData uses, and is
        // then keyed by the component.
        CLightPropertyBagList propertyBagList = getPropertyBagList(component);
        if (propertyBagList == null) {
            propertyBagList = new CLightPropertyBagList(component);
            propertyBagList.setComponentPropertyManager(this);
            propertyBagList.setSearchEngine((ISearchEngine) searchEngine.getObject());
            setPropertyBagList(component, propertyBagList);
        }
        CComponentPropertyBag propertyBag;
        propertyBag = propertyBagList.addPropertyBag(container,
                propertyName,
                propertyValue,
                inherit,
                priority);
        // A null bag means nothing was recorded, so no value is applied and no event is fired.
        if (propertyBag == null) {
            return;
        }

        if (!(component instanceof CContainer)) {
            CComponentPropertyBag lastPropertyBag;
            lastPropertyBag = propertyBagList.getLastPropertyBag(propertyName);
            if (lastPropertyBag != null
                    && propertyBag != null
                    && lastPropertyBag.equals(propertyBag)) {
                component.setProperty(propertyName, propertyValue);
                // Only inherited calls fire here; a top-level call gets its component event at the
                // end of the method.
                if (container != null) {
                    fireComponentEvent(component, propertyName, propertyValue);
                }
            }
        } else {
            CComponentPropertyBag lastPropertyBag;
            lastPropertyBag = propertyBagList.getLastPropertyBag(propertyName);
            if (lastPropertyBag != null
                    && propertyBag != null
                    && lastPropertyBag.equals(propertyBag)) {
                CContainer elements;
                elements = (CContainer) component;
                Enumeration enumeration;
                enumeration = elements.getElements();
                while (enumeration.hasMoreElements()) {
                    CComponent currentComponent;
                    currentComponent = (CComponent) enumeration.nextElement();
                    // "Volume" elements are skipped, so this path never passes colour,
                    // transparency or visibility on to them.
                    if (currentComponent != null && !"Volume".equals(currentComponent.getClassId())) {
                        addProperty(elements,
                                currentComponent,
                                propertyName,
                                propertyValue,
                                inherit,
                                priority);
                    }
                }
            }
        }
        if (container == null) {
            fireManagerEvent(propertyName, component, propertyValue, false);
            fireComponentEvent(component, propertyName, propertyValue);
        }
    }

    private void setPropertyBagList(CComponent component, CLightPropertyBagList propertyBagList) {
        propertyBagslist.put(component, propertyBagList);
    }

    private CLightPropertyBagList getPropertyBagList(CComponent component) {
        return (CLightPropertyBagList) propertyBagslist.get(component);
    }

    private String getId(CComponent component) {
        return component.getClassId() + "." + component.getComponentId();
    }

    public void addComponentPropertyManagerListener(IComponentPropertyManagerListener listener) {
        managerListeners.add(listener);
    }

    public void removeComponentPropertyManagerListener(IComponentPropertyManagerListener listener) {
        managerListeners.remove(listener);
    }

    /**
     * Builds one event and passes it to each registered listener in registration order. init is
     * true only when addPropertiesToComponent copies a container's settings to a child.
     */
    private void fireManagerEvent(String propertyName, CComponent lightComponent, Object value, boolean init) {
        CComponentPropertyManagerEvent event;
        event = new CComponentPropertyManagerEvent(propertyName, lightComponent, value, init);
        int size;
        size = managerListeners.size();
        for (int i = 0; i < size; ++i) {
            IComponentPropertyManagerListener listener;
            listener = (IComponentPropertyManagerListener) managerListeners.get(i);
            listener.componentPropertyChanged(event);
        }
    }

    /**
     * Carries only an id; used for the bulk start and end markers.
     */
    private void fireManagerEvent(int eventId) {
        CComponentPropertyManagerEvent event;
        event = new CComponentPropertyManagerEvent(eventId);
        int size;
        size = managerListeners.size();
        for (int i = 0; i < size; ++i) {
            IComponentPropertyManagerListener listener;
            listener = (IComponentPropertyManagerListener) managerListeners.get(i);
            listener.componentPropertyChanged(event);
        }
    }

    public void addComponentPropertyListener(IComponentPropertyListener listener) {
        componentListeners.add(listener);
    }

    public void removeComponentPropertyListener(IComponentPropertyListener listener) {
        componentListeners.remove(listener);
    }

    /**
     * Protected rather than private, so CLightPropertyBagList in the same package can notify
     * listeners when it applies or clears a bag.
     */
    protected void fireComponentEvent(CComponent component, String propertyName, Object value) {
        int size;
        size = componentListeners.size();
        for (int i = 0; i < size; ++i) {
            IComponentPropertyListener listener;
            listener = (IComponentPropertyListener) componentListeners.get(i);
            listener.componentPropertyChanged(component, propertyName, value);
        }
    }
}
