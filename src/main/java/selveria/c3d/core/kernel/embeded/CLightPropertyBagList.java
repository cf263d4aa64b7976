/*
 * Holds the settings of one component, at most one CComponentPropertyBag each for colour,
 * transparency and visibility, and applies them to that component. The owner is either given
 * directly or, for a list restored from storage, named by class and component ids and resolved on
 * first use through the search engine. The CEmbeddedComponentPropertyManager must be attached
 * before the search engine, since setSearchEngine and removePropertyFromVector call back into it
 * to announce values. Adding a bag first removes the current one of that name, so each slot keeps
 * only the latest.
 */
package selveria.c3d.core.kernel.embeded;

import selveria.c3d.core.kernel.CComponentPropertyBag;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ISearchEngine;

public class CLightPropertyBagList {

    /**
     * Null until set or resolved; once present it takes precedence over the stored ids.
     */
    private CComponent ownerComponent;
    private String componentId, classId;
    private ISearchEngine searchEngine;
    private CComponentPropertyBag colorList;
    private CComponentPropertyBag visibleList;
    private CComponentPropertyBag transparentList;
    private CEmbeddedComponentPropertyManager componentPropertyManager;

    public CLightPropertyBagList() {
    }

    public CLightPropertyBagList(CComponent ownerComponent) {
        setOwnerComponent(ownerComponent);
    }

    /**
     * Re-applies each filled slot: the bag gets the engine, its value is written onto the owner,
     * and a component event is fired; empty slots are skipped. A filled slot needs the manager set
     * and an owner that can be resolved.
     */
    public void setSearchEngine(ISearchEngine searchEngine) {
        this.searchEngine = searchEngine;
        addSearchEngineToVector(colorList);
        addSearchEngineToVector(transparentList);
        addSearchEngineToVector(visibleList);
    }

    public void setComponentPropertyManager(CEmbeddedComponentPropertyManager componentPropertyManager) {
        this.componentPropertyManager = componentPropertyManager;
    }
    private void addSearchEngineToVector(CComponentPropertyBag propertyBagVector) {
        if (propertyBagVector == null) {
            return;
        }
        propertyBagVector.setSearchEngine(searchEngine);
        CComponent ownerComponent;
        ownerComponent=getOwnerComponent();
        ownerComponent.setProperty(propertyBagVector.getPropertyName(),propertyBagVector.getValue());
        componentPropertyManager.fireComponentEvent(ownerComponent,propertyBagVector.getPropertyName(),propertyBagVector.getValue());
    }

    public void setOwnerComponent(CComponent ownerComponent) {
        this.ownerComponent = ownerComponent;
    }

    public void setOwnerComponentId(String componentId) {
        this.componentId = componentId;
    }

    /**
     * The live component's id wins over the stored one, so the stored id matters only while the
     * owner is unresolved.
     */
    public String getOwnerComponentId() {
        if (ownerComponent == null) {
            return componentId;
        }
        return ownerComponent.getComponentId();
    }

    public void setOwnerClassId(String classId) {
        this.classId = classId;
    }

    public String getOwnerClassId() {
        if (ownerComponent == null) {
            return classId;
        }
        return ownerComponent.getClassId();
    }

    /**
     * Resolves lazily by class and component id and caches the result. Returns null when there is
     * neither an owner nor a search engine, and a lookup that returns null is tried again on the
     * next call.
     */
    public CComponent getOwnerComponent() {
        if (ownerComponent != null) {
            return ownerComponent;
        }
        if (searchEngine == null) {
            return null;
        }
        ownerComponent = searchEngine.getComponent(classId, componentId);
        return ownerComponent;
    }

    /**
     * Drops the bags and the engine but keeps the owner and the manager, and leaves the
     * component's properties as they were.
     */
    public void destroy() {
        colorList = null;
        visibleList = null;
        transparentList = null;
        searchEngine = null;
    }

    /**
     * Maps the three known names to their slot; any other name gives null.
     */
    public CComponentPropertyBag getPropertyList(String propertyName) {
        return (propertyName.equals("COLOR")
                ? colorList
                : (propertyName.equals("TRANSPARENT")
                ? transparentList
                : (propertyName.equals("VISIBLE") ? visibleList : null)));
    }

    /**
     * Each name has a single slot, so the last bag is simply the slot's current bag.
     */
    public CComponentPropertyBag getLastPropertyBag(String propertyName) {
        CComponentPropertyBag propertyBags = getPropertyList(propertyName);
        return (propertyBags == null ? null : propertyBags);
    }

    public Object getLastValue(String propertyName) {
        CComponentPropertyBag lastPropertyBag = getLastPropertyBag(propertyName);
        if (lastPropertyBag == null) {
            return null;
        }
        return lastPropertyBag.getValue();
    }

    /**
     * The bag is built with the raw owner field, not getOwnerComponent, so an unresolved owner is
     * passed as null. Removing the old bag first clears the owner's property and fires a null
     * event before the new bag is stored. An unknown name creates a bag and returns it but stores
     * it in no slot.
     */
    public CComponentPropertyBag addPropertyBag(CContainer parent,
            String propertyName,
            Object value,
            boolean inherit,
            int priority) {
        CComponentPropertyBag propertyBag = null;
        propertyBag = new CComponentPropertyBag(parent,
                ownerComponent,
                propertyName,
                value,
                inherit,
                priority);

        removePropertyFromVector(propertyName, propertyBag.getOwnerComponent());

        if (propertyName.equals("COLOR")) {
            colorList = propertyBag;
        } else if (propertyName.equals("TRANSPARENT")) {
            transparentList = propertyBag;
        } else if (propertyName.equals("VISIBLE")) {
            visibleList = propertyBag;
        }
        return propertyBag;
    }

    /**
     * Clears the named slot, first setting the owner's property to null and notifying the
     * manager's component listeners. Returns the removed bag, or null when the slot was empty or
     * the name unknown, in which case nothing is changed.
     */
    public CComponentPropertyBag removePropertyFromVector(String propertyName,
            CComponent component) {
        CComponentPropertyBag propertyVectorToRemove = null;

        if (propertyName.equals("COLOR")) {
            propertyVectorToRemove = colorList;
        } else if (propertyName.equals("TRANSPARENT")) {
            propertyVectorToRemove = transparentList;
        } else if (propertyName.equals("VISIBLE")) {
            propertyVectorToRemove = visibleList;
        }
        if (propertyVectorToRemove != null) {
            CComponent ownerComponent;
            ownerComponent = getOwnerComponent();
            ownerComponent.setProperty(propertyName, null);
            componentPropertyManager.fireComponentEvent(ownerComponent, propertyName, null);

            if (propertyName.equals("COLOR")) {
                colorList = null;
            } else if (propertyName.equals("TRANSPARENT")) {
                transparentList = null;
            } else if (propertyName.equals("VISIBLE")) {
                visibleList = null;
            }

        }
        return propertyVectorToRemove;
    }

    /**
     * The List and Array accessor pairs read and write the same three fields; their setters store
     * the bag without applying it or firing events.
     */
    public CComponentPropertyBag getColorList() {
        return colorList;
    }

    public void setColorList(CComponentPropertyBag colorList) {
        this.colorList = colorList;
    }

    public CComponentPropertyBag getTransparentList() {
        return transparentList;
    }

    public void setTransparentList(CComponentPropertyBag transparentList) {
        this.transparentList = transparentList;
    }

    public CComponentPropertyBag getVisibleList() {
        return visibleList;
    }

    public void setVisibleList(CComponentPropertyBag visibleList) {
        this.visibleList = visibleList;
    }

    public void setColorArray(CComponentPropertyBag arrayColorIntPropertyBag) {
        colorList = arrayColorIntPropertyBag;
    }

    public CComponentPropertyBag getColorArray() {
        return colorList;
    }

    public void setVisibleArray(CComponentPropertyBag arrayVisiblePropertyBag) {
        visibleList = arrayVisiblePropertyBag;
    }

    public CComponentPropertyBag getVisibleArray() {
        return visibleList;
    }

    public void setTransparentArray(CComponentPropertyBag arrayTransparentPropertyBag) {
        transparentList = arrayTransparentPropertyBag;
    }

    public CComponentPropertyBag getTransparentArray() {
        return transparentList;
    }
}
