/*
 * Keeps, for one component, three lists of property bags, one per aspect "COLOR", "TRANSPARENT"
 * and "VISIBLE", each ordered by priority level so that its last bag holds the value in effect.
 * addPropertyBag first removes the bag with the same owner and then inserts the new one by
 * priority. removePropertyFromVector writes the new effective value, or null, to the owner
 * component and fires an event through the property manager whenever the top bag changes. The
 * owner component is found lazily through the search engine from the stored class and component
 * ids, and setSearchEngine reapplies each list's top value. The property manager must therefore be
 * set before either call reaches those paths.
 */
package selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ISearchEngine;

import java.util.Arrays;
import java.util.Vector;

public class CPropertyBagList {
    private ISearchEngine searchEngine;
    private CComponentPropertyManager componentPropertyManager;
    private String classId;
    private String componentId;

    /**
     * Each list is null until first used and is sorted ascending by priority level; removing its
     * last remaining bag sets the field back to null.
     */
    private Vector colorList;
    private Vector transparentList;
    private Vector visibleList;
    private CComponent ownerComponent;

    public CPropertyBagList() {}

    public CPropertyBagList(CComponent ownerComponent) {
        setOwnerComponent(ownerComponent);
    }

    public void setSearchEngine(ISearchEngine engine) {
        searchEngine = engine;
        addSearchEngineToVector(colorList);
        addSearchEngineToVector(transparentList);
        addSearchEngineToVector(visibleList);
    }

    public void setComponentPropertyManager(CComponentPropertyManager manager) {
        componentPropertyManager = manager;
    }

    /**
     * Hands the engine to every bag, then reapplies the top bag's value to the owner component and
     * fires an event, so a non-empty list needs a resolvable owner and a set property manager
     * here.
     */
    private void addSearchEngineToVector(Vector vector) {
        if (vector == null)
            return;
        int size = vector.size();
        CComponentPropertyBag b;
        for (int i = 0; i < size; ++i) {
            b = (CComponentPropertyBag)vector.get(i);
            b.setSearchEngine( searchEngine );
        }
        if (size > 0) {
            CComponentPropertyBag bag = (CComponentPropertyBag)vector.lastElement();
            CComponent component = getOwnerComponent();
            component.setProperty(bag.getPropertyName(), bag.getValue());
            componentPropertyManager.fireComponentEvent(component, bag.getPropertyName(), bag.getValue());
        }
    }

    public void setOwnerComponent(CComponent component) {
        ownerComponent = component;
    }

    public void setOwnerComponentId(String id) {
        componentId = id;
    }

    public String getOwnerComponentId() {
        // A resolved owner takes precedence over the stored ids, which only matter while no
        // component is known.
        return ownerComponent == null ? componentId : ownerComponent.getComponentId();
    }

    public void setOwnerClassId(String id) {
        classId = id;
    }

    public String getOwnerClassId() {
        return ownerComponent == null ? classId : ownerComponent.getClassId();
    }

    /**
     * Looks the owner up once through the search engine by class and component id and caches it;
     * with no engine set it returns null, and a null lookup result is not cached, so a later call
     * tries again.
     */
    public CComponent getOwnerComponent() {
        if (ownerComponent != null)
            return ownerComponent;
        if (searchEngine == null)
            return null;
        ownerComponent = searchEngine.getComponent(classId, componentId);
        return ownerComponent;
    }

    /**
     * Returns the bags not marked as float, in list order, or null when the list is null or every
     * bag is float.
     */
    private CComponentPropertyBag[] filterList(Vector vector) {
        if (vector == null)
            return null;
        Vector temp = initializeVector();
        CComponentPropertyBag bag;
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            bag = (CComponentPropertyBag)vector.get(i);
            if (!bag.isFloat())
                temp.addElement(bag);
        }
        size = temp.size();
        if (size == 0)
            return null;
        CComponentPropertyBag[] out = new CComponentPropertyBag[size];
        temp.copyInto(out);
        return out;
    }

    /**
     * Appends the array to the existing list, creating one if needed; a null or empty array
     * returns null, so the array setters then leave that list null.
     */
    private Vector addFilter(Vector vector, Object[] filter) {
        if (filter == null || filter.length == 0)
            return null;
        if (vector == null)
            vector = initializeVector();
        vector.addAll(Arrays.asList(filter));
        return vector;
    }

    public void setColorList(Vector list) {
        colorList = list;
    }

    public Vector getColorList() {
        return colorList;
    }

    public Vector getTransparentList() {
        return transparentList;
    }

    public Vector getVisibleList() {
        return visibleList;
    }

    public void setColorArray(CComponentPropertyBag[] array) {
        colorList = addFilter(colorList, array);
    }

    public CComponentPropertyBag[] getColorArray() {
        return filterList(colorList);
    }

    public void setVisibleArray(CComponentPropertyBag[] array) {
        visibleList = addFilter(visibleList, array);
    }

    public CComponentPropertyBag[] getVisibleArray() {
        return filterList(visibleList);
    }

    public void setTransparentArray(CComponentPropertyBag[] array) {
        transparentList = addFilter(transparentList, array);
    }

    public CComponentPropertyBag[] getTransparentArray() {
        return filterList(transparentList);
    }

    /**
     * Empties the lists but keeps the Vector objects and the cached owner; only the search engine
     * reference is dropped.
     */
    public void destroy() {
        if (colorList != null)
            colorList.removeAllElements();
        if (visibleList != null )
            visibleList.removeAllElements();
        if (transparentList != null)
            transparentList.removeAllElements();
        searchEngine = null;
    }

    /**
     * The aspect must not be null; any name other than the three gives null.
     */
    public Vector getPropertyList(String aspect) {
        return aspect.equals("COLOR") ? colorList :
            aspect.equals("TRANSPARENT") ? transparentList :
            aspect.equals("VISIBLE") ? visibleList : null;
    }

    public CComponentPropertyBag getLastPropertyBag(String aspect) {
        Vector list = getPropertyList(aspect);
        if (list == null)
            return null;
        if (list.size() == 0)
            return null;
        return (CComponentPropertyBag)list.lastElement();
    }

    public Object getLastValue(String aspect) {
        CComponentPropertyBag bag = getLastPropertyBag(aspect);
        return bag == null ? null : bag.getValue();
    }

    private Vector initializeVector() {
        // Initial capacity of three, growing by two elements at a time.
        return new Vector(3, 2);
    }

    public CComponentPropertyBag addPropertyBag(CContainer container, String aspect, 
            Object value, boolean isFloat, int priorityLevel) {
        // The bag receives the cached owner field, which is still null if getOwnerComponent has
        // not resolved it yet.
        CComponentPropertyBag bag = 
            new CComponentPropertyBag(container, ownerComponent, aspect, value, isFloat, priorityLevel);
        CComponent ownerCmp = bag.getOwnerComponent();
        // Removing first means a re-added owner replaces its earlier bag instead of stacking a
        // second one; this removal can itself fire an event if that earlier bag was on top.
        removePropertyFromVector(aspect, ownerCmp);

        Vector aspectVector = null;

        if (aspect.equals("COLOR")) {
            if (colorList == null) colorList = initializeVector();
            aspectVector = colorList;
        } else if (aspect.equals("TRANSPARENT")) {
             if (transparentList == null) transparentList = initializeVector();
             aspectVector = transparentList;
        } else if (aspect.equals("VISIBLE")) {
            if (visibleList == null) visibleList = initializeVector();
            aspectVector = visibleList;
        }

        // An unknown aspect stores nothing and returns null.
        if (aspectVector == null)
            return null;

        int size = aspectVector.size();
        if (size == 0) {
            aspectVector.addElement(bag);
        } else {
            // keep the list sorted by priority level: insert after the last bag whose level is not higher
            boolean isAdded = false;
            int lastIndex = size - 1;
            int i = lastIndex;
            // Scans from the top down for the first bag whose level is not above the new one, so
            // the newer bag lands above bags of equal level. Example: levels 1,3,3,5 with a new
            // level 3 stop at index 2 and insert at 3, giving 1,3,3,3,5; a level below all of them
            // falls through to index 0.
            for (; i>=0; --i) {
                if (priorityLevel < ((CComponentPropertyBag)aspectVector.get(i)).getPriorityLevel())
                    continue;
                if (i == lastIndex)
                    aspectVector.addElement(bag);
                else
                    aspectVector.insertElementAt(bag, i + 1);
                isAdded = true;
                break;
            }
            if (!isAdded)
                aspectVector.insertElementAt(bag, 0);
        }
        // Adding does not itself apply the value to the component or fire an event.
        return bag;
    }

    public CComponentPropertyBag removePropertyFromVector(String aspect, CComponent ownerCmp) {
        Vector aspectVector = null;

        if (aspect.equals("COLOR"))
            aspectVector = colorList;
        else if (aspect.equals("TRANSPARENT"))
            aspectVector = transparentList;
        else if (aspect.equals("VISIBLE"))
            aspectVector = visibleList;        

        if (aspectVector == null)
            return null;

        CComponentPropertyBag bag;
        CComponentPropertyBag out = null;
        int size = aspectVector.size();
        // Only the first bag whose owner equals ownerCmp is removed, and each bag visited must
        // report a non-null owner for the equals call.
        for (int i = 0; i < size; ++i) {
            bag = (CComponentPropertyBag)aspectVector.get(i);
            CComponent owner = bag.getOwnerComponent();
            if (owner.equals(ownerCmp)) {
                out = aspectVector.remove(bag) ? bag : null;
                // The size drops to the remaining count; an empty list clears the component
                // property, fires an event with null and resets the list field to null.
                if (--size == 0) {
                    CComponent component = getOwnerComponent();
                    component.setProperty(aspect, null);
                    componentPropertyManager.fireComponentEvent(component, aspect, null);
                    if (aspect.equals("COLOR"))
                        colorList = null;
                    else if (aspect.equals("TRANSPARENT"))
                        transparentList = null;
                    else if (aspect.equals("VISIBLE"))
                        visibleList = null;
                } else if (i == size) {
                    // Reached when the removed bag was the top one: removing index 2 of three
                    // leaves size 2, equal to i, so the new top value is applied. Removing a lower
                    // bag changes no effective value and fires nothing.
                    bag = getLastPropertyBag(aspect);
                    CComponent component = getOwnerComponent();
                    component.setProperty(aspect, bag.getValue());
                    componentPropertyManager.fireComponentEvent(component, aspect, bag.getValue());
                }
                break;
            }
        }
        return out;
    }
}
