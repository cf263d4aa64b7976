/*
 * Gathers the state of one query-driven annotation: its name, filter query, text expression, size,
 * height, direction, alpha and class id, plus per-component data keyed by component id (component
 * objects, caption texts and 3D locations). The ordered componentIds list links positions to those
 * maps, so the index-based getters look up the id first and then the map. Collections are created
 * lazily, and most getters report an empty collection as null. Many mutators set the modified flag
 * so a renderer can tell when the buffer needs rebuilding, and callers clear that flag through
 * setModified.
 */
package selveria.c3d.graphics.core.annotation.base;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;

import com.selveria.c3d.core.geometry.CComponent;

import java.util.ArrayList;
import java.util.HashMap;

public class CQueryAnnotationObject {
    private String name;
    private String filter;
    private String annotationTextExpression;
    /**
     * Defaults: a size of 5, a text height of 1 and an alpha of -1.
     */
    private float size = 5f;
    private int height = 1;
    private CVector3f direction;
    private String classId;
    /**
     * Ordered component ids; the position in this list is the index used by getObjectAt and
     * getLocationAt.
     */
    private ArrayList<String> componentIds = null;
    private ArrayList<CComponent> loadedObjects = null;
    private HashMap<String, CComponent> objects = null;
    private HashMap<String, String> annotationTexts = null;
    private HashMap<String, CVector3f> locations = null;
    /**
     * Set by the text, size, direction, object and location mutators and by clearLoadedObjects;
     * setName, setFilterQuery, setHeight, setBuffer, setAlpha, setLocations, setLocationsF,
     * setActsOn and addObjProps leave it unchanged.
     */
    private boolean modified;
    private C3DElementBuffers buffer = null;
    private float alpha = -1f;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFilterQuery(String filter1) {
        filter = filter1;
    }

    public String getFilterQuery() {
        return filter;
    }

    public void setAnnotationTextExpression(String exp) {
        annotationTextExpression = exp;
    }

    public String getAnnotationTextExpression() {
        return annotationTextExpression;
    }

    public void setAnnotationTexts(HashMap<String, String> as) {
        annotationTexts = as;
    }

    public HashMap<String, String> getAnnotationTexts() {
        // An empty map is returned as null, so callers need only one check.
        return (annotationTexts == null || annotationTexts.size() == 0) ? null : annotationTexts;
    }

    public String getAnnotationTextAt(String compid) {
        return (annotationTexts == null || annotationTexts.size() == 0) ? null : annotationTexts.get(compid);
    }

    public void addAnnotationText(String compid, String as) {
        if (annotationTexts == null)
            annotationTexts = new HashMap<String, String>();
        annotationTexts.put(compid, as);
        modified = true;
    }

    public void setSize(float size1) {
        size = size1;
        modified = true;
    }

    public float getSize() {
        return size;
    }

    public CVector3f getDirection() {
        return direction;
    }

    public void setDirection(CVector3f d) {
        direction = d;
        modified = true;
    }

    public void setModified(boolean modified1) {
        modified = modified1;
    }

    public boolean isModified() {
        return modified;
    }

    public void setHeight(int h) {
        height = h;
    }

    public int getHeight() {
        return height;
    }

    public void setBuffer(C3DElementBuffers buffer) {
        this.buffer = buffer;
    }

    public C3DElementBuffers getBuffer() {
        return buffer;
    }

    public CComponent getObjectAt(int i) {
        // Returns null when objects or ids are missing or i is out of range; otherwise looks up id
        // componentIds.get(i) in objects.
        return (objects == null || objects.size() == 0 || componentIds == null || (i < 0 || i >= componentIds.size())) ? null : objects.get(componentIds.get(i));
    }

    public HashMap<String, CComponent> getObjects() {
        return (objects == null || objects.size() == 0) ? null : objects;
    }

    /**
     * Adds the id of every non-null component in objs to componentIds and replaces the objects map
     * with objs.
     */
    public void setObjects(String classid, HashMap<String, CComponent> objs) {
        if (objects == null || componentIds == null)
            componentIds = new ArrayList<String>();
        classId = classid;
        objects = objs;
        for (CComponent c : objects.values())
            if (c != null)
                componentIds.add(c.getComponentId());
        modified = true;
    }

    public void addLoadedObject(CComponent obj) {
        if (loadedObjects == null)
            loadedObjects = new ArrayList<CComponent>();
        loadedObjects.add(obj);
        modified = true;
    }

    public ArrayList<CComponent> getLoadedObjects() {
        return loadedObjects;
    }

    public void setObject(CComponent comp) {
        if (objects == null)
            objects = new HashMap<String, CComponent>();
        objects.put(comp.getComponentId(), comp);
        modified = true;
    }

    public void setActsOn(String classId, ArrayList<String> ids) {
        this.classId = classId;
        componentIds = ids;
    }

    /**
     * When no id list exists yet, this creates the id list, text map and location map together,
     * replacing any earlier text and location maps, then records id, text and location under the
     * same key.
     */
    public void addObjProps(String id, String atext, CVector3f loc) {
        if (componentIds == null) {
            componentIds = new ArrayList<String>();
            annotationTexts = new HashMap<String, String>();
            locations = new HashMap<String, CVector3f>();
        }
        componentIds.add(id);
        annotationTexts.put(id, atext);
        locations.put(id, loc);
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public ArrayList<String> getComponentIds() {
        return (componentIds == null || componentIds.size() == 0) ? null : componentIds;
    }

    public void setLocations(HashMap<String, CVector3f> locs) {
        locations = locs;
    }

    /**
     * Each array must hold Float values at indices 0 to 2; for example {1f, 2f, 3f} becomes
     * CVector3f(1, 2, 3). Any other element type makes the cast throw.
     */
    public void setLocationsF(HashMap<String, Object[]> tmpLocs) {
        HashMap<String, CVector3f> locs = new HashMap<String, CVector3f>();
        for (String compId : tmpLocs.keySet())
            locs.put(compId, new CVector3f(
                    ((Float) tmpLocs.get(compId)[0]).floatValue(),
                    ((Float) tmpLocs.get(compId)[1]).floatValue(),
                    ((Float) tmpLocs.get(compId)[2]).floatValue()));
        locations = locs;
    }

    public void addLocation(String compid, CVector3f location) {
        if (locations == null)
            locations = new HashMap<String, CVector3f>();
        locations.put(compid, location);
        modified = true;
    }

    public HashMap<String, CVector3f> getLocations() {
        return (locations == null || locations.size() == 0) ? null : locations;
    }

    public CVector3f getLocationAt(int i) {
        // Same index-to-id lookup as getObjectAt, applied to the locations map.
        return (locations == null || locations.size() == 0 || componentIds == null || i < 0 || i >= componentIds.size()) ? null : locations.get(componentIds.get(i));
    }

    public float getLocationXAt(String compId) {
        // Returns 0 when no locations are stored; otherwise reads coordinate 0 of the location
        // stored for compId.
        return (locations == null || locations.size() == 0) ? 0 : locations.get(compId).getCoord()[0];
    }

    public float getLocationYAt(String compId) {
        return (locations == null || locations.size() == 0) ? 0 : locations.get(compId).getCoord()[1];
    }

    public float getLocationZAt(String compId) {
        return (locations == null || locations.size() == 0) ? 0 : locations.get(compId).getCoord()[2];
    }

    public void clearLoadedObjects() {
        if (loadedObjects != null)
            loadedObjects.clear();
        modified = true;
    }

    /**
     * Builds a new map holding only the loaded components, each mapped to its stored location, or
     * to null where none exists; with no loaded objects the map is empty rather than null.
     */
    public HashMap<String, CVector3f> getLoadedLocations() {
        HashMap<String, CVector3f> locs = new HashMap<String, CVector3f>();
        if (loadedObjects != null && !loadedObjects.isEmpty())
            for (CComponent obj : loadedObjects)
                locs.put(obj.getComponentId(), locations == null ? null : locations.get(obj.getComponentId()));
        return locs;
    }

    /**
     * Same restriction as getLoadedLocations, applied to caption texts.
     */
    public HashMap<String, String> getLoadedAnnotationTexts() {
        HashMap<String, String> texts = new HashMap<String, String>();
        if (loadedObjects != null && !loadedObjects.isEmpty())
            for (CComponent obj : loadedObjects)
                texts.put(obj.getComponentId(), annotationTexts == null ? null : annotationTexts.get(obj.getComponentId()));
        return texts;
    }

    public void setAlpha(float a) {
        alpha = a;
    }

    public float getAlpha() {
        return alpha;
    }
}
