/*
 * Holds a loaded CAD model: its components, relations, instance relations, colors, layer names,
 * property tables and per-component quantities, plus a bounding box covering all components.
 * addComponent is the main entry point. It skips empty components, records each new layer name,
 * tags the component's quantities with its ID and copies them into one shared quantity list, and
 * grows the model box. Property tables are keyed by table name and are filled directly or from the
 * properties of added objects. The reposition methods pass scale, translation and rotation down to
 * every component, then rescale or unit-convert the shared quantity list so that it follows the
 * geometry.
 */
package selveria.c3d.graphics.core.cad.lhm;

import selveria.c3d.graphics.core.cad.IOMDataObject;
import selveria.c3d.graphics.core.cad.csg.common.ICSGPropertyHandler;
import selveria.c3d.graphics.core.cad.csg.quantifier.CCSGQuantityConverter;
import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;
import selveria.c3d.graphics.core.cad.data.C3DXObject;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeRelation;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;

import java.util.ArrayList;
import java.util.HashMap;

public class CLHModel extends IOMDataObject implements ICSGPropertyHandler {

    /**
     * Property name under which addComponent stores the owning component's ID, as a string, on
     * each of that component's quantities.
     */
    public static final String COMPONENTS_ID = "_component_id";

    public static final int OTHER_FILE = 0; // 0 Undefined file type
    public static final int C3DX_FILE = 1; // 1 C3DX file
    public static final int IDF_FILE = 2; // 2 IDF file
    public static final int XMPLANT_FILE = 3; // 3 plant file
    public static final int C3DX_V2_FILE = 4; // 4 C3DX file V2
    public static final int IFC_FILE = 5;
    public static final int DWG_FILE = 6;

    private String modelName;
    /**
     * Components in the order they were added; searchComponent assumes their IDs ascend in this
     * order.
     */
    private ArrayList<CLHComponent> components = new ArrayList<CLHComponent>(3);
    private ArrayList<CLHCompositeRelation> relations = new ArrayList<CLHCompositeRelation>();

    private ArrayList<C3DInstanceRelation> instanceRelation = new ArrayList<C3DInstanceRelation>();

    private ArrayList<CColor3f> colors = new ArrayList<CColor3f>();
    /**
     * Quantities gathered from all added components, each tagged with its component ID; the
     * reposition methods replace this list with the converted or scaled result.
     */
    private ArrayList<CLHCompositeProperty> componentQuantities = new ArrayList<CLHCompositeProperty>();

    // Origin of the model
    // Accepted values : Look an the Static Variables defined above
    private int modelOrigin = CLHModel.C3DX_FILE;

    // bounding box of all components
    private CBoundingBox box = new CBoundingBox();

    /**
     * Every object passed to addObject; the properties of each are also filed into the property
     * tables.
     */
    private ArrayList<C3DXObject> objects = new ArrayList<C3DXObject>();

    /**
     * Maps a table name to the properties filed under it, in insertion order; created in the
     * constructor and never replaced.
     */
    private HashMap<String, ArrayList<CLHCompositeProperty>> properties;

    /**
     * Distinct non-null layer names of added components, in first-seen order.
     */
    private ArrayList<String> layers;

    //
    // Creates a new Model Component
    //
    // model_origin:
    // to define the model origin, it will affect
    // some functionalities of the application, like the render methods,
    // the layer management, the quantification, etc.
    //
    public CLHModel(String name, int model_origin) {
        properties = new HashMap<String, ArrayList<CLHCompositeProperty>>();

        setModelName(name);

        setModelOrigin(model_origin);

        layers = new ArrayList<String>(3);
    }

    /**
     * Model with no name, so getModelName and toString return null until setModelName is called.
     */
    public CLHModel(int model_origin) {
        this(null, model_origin);
    }

    /**
     * Adds a layer to the layer list only if it is a new
     *
     * @param newlayer
     */
    private void addLayer(String newlayer) {
        // Components without a layer are not listed, and the linear scan keeps each name in the
        // list only once.
        if (newlayer == null) {
            return;
        }
        for (String layer : layers) {
            if (layer.equals(newlayer)) {
                return;
            }
        }
        layers.add(newlayer);
    }

    public void setModelName(String name) {
        this.modelName = name;
    }

    public ArrayList<CColor3f> getColors() {
        return colors;
    }

    /**
     * If the color's id is -1, it gets the current size of colors as its id, e.g. 2 when two
     * colors are stored; this method does not append it, because colors enter the list through
     * setProperty.
     */
    public int addColor(CColor3f c) {
        // Expected to be called only if the color is new up to now
        if (c.getId() == -1) {
            c.setId(colors.size());
        }
        return c.getColorId();
    }

    /**
     * Linear scan on getId that returns the first match, or null when no stored color has that id.
     */
    public CColor3f getColorById(int id) {
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).getId() == id) {
                return colors.get(i);
            }
        }
        return null;
    }

    public void addComponent(CLHComponent component) {
        // Empty components are dropped entirely, so no layer, quantities or bounds are recorded
        // for them.
        if (component.isEmpty()) {
            return;
        }

        components.add(component);

        addLayer(component.getLayer());
        ArrayList<CLHCompositeProperty> quantifierProperties = new ArrayList<CLHCompositeProperty>();
        ArrayList<CLHCompositeProperty> quantifierCompPropties = component.getQuantities();

        if (quantifierCompPropties.size() != 0) {
            // Tag every quantity with the owning component
            for (CLHCompositeProperty cp : quantifierCompPropties) {
                cp.addProperty(new CLHProperty(COMPONENTS_ID, "String", "" + component.getComponentID()));
                cp.addProperty(new CLHProperty("object", "String", "Component"));
            }
            componentQuantities.addAll(quantifierCompPropties);
        }

        // Compute bounding box with components bounding boxes
        float[] low = component.getBoundingBox().getLow();
        float[] high = component.getBoundingBox().getHigh();
        // Expanding by both opposite corners covers the component's whole axis-aligned box; the
        // model box only grows here, and recomputeModelBoundingBox rebuilds it from scratch.
        box.checkBounding(low[0], low[1], low[2]);
        box.checkBounding(high[0], high[1], high[2]);
    }

    /**
     * Searches a component given the component integer ID. Due to some times components are not numbered, this methods search relies in the realization that the components are ordered according
     * to their ID, number of components ID may be not ordered.
     *
     * @param componentID: The ID to search for.
     * @return The component if is present or null if doesn't.
     */
    public CLHComponent searchComponent(int componentID) {
        // The walk starts at index componentID, or at the last index if that is past the end, and
        // moves down; it relies on IDs ascending with index and no ID being smaller than its
        // index. With IDs [0,1,3,4], searching for 3 finds 4 at index 3 and then 3 at index 2.
        // Searching for 2 finds 3 at index 2, then 1 at index 1, which is below 2, so it returns
        // null. A negative ID returns null at once.
        int i;
        CLHComponent cmp;
        int size = components.size();

        for (i = componentID; i >= 0; i--) {
            if (i < size) {
                cmp = components.get(i);
                if (cmp.getComponentID() == componentID) {
                    return cmp;
                }
                else if (cmp.getComponentID() < componentID) {
                    return null;
                }
            }
        }

        return null;
    }

    // Recompute independently of the already existing value
    public void recomputeModelBoundingBox()
    {
        // The reset makes the result depend only on the current components; with no components the
        // box stays in its reset state.
        box.reset();

        // To reuse as an intermediary variable:
        // Done to avoid a new whenever a new component box is read:
        CBoundingBox bbox = new CBoundingBox();
        for (CLHComponent comp : components) {
            float[] low = comp.getBoundingBox().getLow();
            float[] high = comp.getBoundingBox().getHigh();
            // bbox is refilled for each component and handed to checkBounding, which merges it
            // into box.
            bbox.setLow(low);
            bbox.setHigh(high);
            box.checkBounding(bbox);
        }
    }

    public String getModelName() {
        return modelName;
    }

    public int getNumComponents() {
        return components.size();
    }

    public ArrayList<CLHComponent> getComponentList() {
        return components;
    }

    /**
     * Returns a new array holding the same components, so writing to its slots leaves the model's
     * list alone, unlike getComponentList, which returns the live list.
     */
    public CLHComponent[] getComponents() {
        CLHComponent[] components = new CLHComponent[this.components.size()];
        this.components.toArray(components);
        return components;
    }

    @Override
    public String toString() {
        return this.modelName;
    }

	/*----------------------------- PROPERTIES ---------------------------*/

    public HashMap<String, ArrayList<CLHCompositeProperty>> getProperties() {
        return properties;
    }

    public void addProperty(CLHCompositeProperty property) {
        // Several properties may share a table name, so they are
        // appended to the list stored for that table.
        String tableName = property.getTableName();
        // Properties without a table name are dropped without notice.
        if (tableName == null) {
            return;
        }
        // The first property of a table creates that table's list; two properties with table
        // "Walls" end up as one list of two under "Walls".
        if (properties.get(tableName) == null) {
            properties.put(tableName, new ArrayList<CLHCompositeProperty>());
        }
        properties.get(tableName).add(property);

    }

    public void addProperties(ArrayList<CLHCompositeProperty> properties) {
        addPropertiesToMap(properties);
    }

    public void removeProperty(CLHCompositeProperty property) {
        if (property == null) {
            return;
        }
        // Removes the first equal entry; a table emptied this way stays in the map, and
        // getCompositeProperty's isEmpty check covers it.
        ArrayList<CLHCompositeProperty> props = properties.get(property.getTableName());
        if (props != null) {
            props.remove(property);
        }
    }

	/*----------------------------- RELATIONS ---------------------------*/

    public void addRelation(CLHCompositeRelation relation) {
        relations.add(relation);
    }

    public void removeRelation(CLHCompositeRelation relation) {
        relations.remove(relation);
    }

    public ArrayList<CLHCompositeRelation> getRelations() {
        return relations;
    }

    public int getModelOrigin() {
        return modelOrigin;
    }

    public void setModelOrigin(int model_origin) {
        this.modelOrigin = model_origin;
    }

    public void setRelations(ArrayList<CLHCompositeRelation> relations) {
        // Stores the given list itself, so later addRelation and removeRelation calls act on the
        // caller's list.
        this.relations = relations;
    }

    /**
     * Returns the first property in the named table whose "id" property value equals idvalue,
     * ignoring case; each property in that table is expected to carry an "id" property. Returns
     * null for an unknown or empty table, or when nothing matches.
     */
    public CLHCompositeProperty getCompositeProperty(String tableName, String idvalue) {
        ArrayList<CLHCompositeProperty> props = properties.get(tableName);
        if (props == null || props.isEmpty()) {
            return null;
        }
        for (CLHCompositeProperty c : props) {
            CLHProperty idProperty = c.getPropertyByName("id");
            if (idProperty.getValue().equalsIgnoreCase(idvalue)) {
                return c;
            }
        }
        return null;
    }

    public void addObject(C3DXObject object) {
        // The object is kept even when it has no properties; its properties are filed by table
        // name through addProperty, so those without a table name are skipped.
        objects.add(object);
        ArrayList<CLHCompositeProperty> aobjProperties = object.getAllProperties();
        if (!aobjProperties.isEmpty()) {
            addPropertiesToMap(aobjProperties);
        }
    }

    private void addPropertiesToMap(ArrayList<CLHCompositeProperty> sortableProperties) {
        for (CLHCompositeProperty prop : sortableProperties) {
            addProperty(prop);
        }
    }

    public void addInstanceRelation(C3DInstanceRelation iRel) {
        this.instanceRelation.add(iRel);
    }

    public ArrayList<C3DInstanceRelation> getInstanceRelation(){
        return this.instanceRelation;
    }
    
    /**
     * Only the name "Color", in any case, with a CColor3f value has an effect: the color is
     * appended to colors as it is, keeping its id, and every other call is ignored.
     */
    @Override
    public void setProperty(String name, Object value) {
        if (name.equalsIgnoreCase("Color") && (value instanceof CColor3f)) {
            colors.add((CColor3f) value);
        }
    }

    // ==============================================================================================
    // topology translation
    // ==============================================================================================
    public void reposition(float scale, double[] translate, String fromUnit, String toUnit, boolean onlygeometry) {

        // With onlygeometry set, components are left alone and only the quantities are converted
        // from fromUnit to toUnit.
        if (onlygeometry) {
            try {
                componentQuantities = CCSGQuantityConverter.convertQuantities(fromUnit, toUnit, componentQuantities,
                        scale, onlygeometry);
            } catch (Exception e) {
                // conversion failures are ignored
            }
            return;
        }

        // Otherwise each component is rescaled and shifted first, then the quantities are
        // converted with the unit pair passed as toUnit, fromUnit.
        for (CLHComponent component : components) {
            component.reposition(scale, translate, onlygeometry);
        }

        // If the conversion throws, the assignment never runs, so componentQuantities keeps its
        // previous values.
        try {
            componentQuantities = CCSGQuantityConverter.convertQuantities(toUnit, fromUnit, componentQuantities, scale,
                    onlygeometry);
        } catch (Exception e) {
            // conversion failures are ignored
        }

    }

    public void reposition(CVector3f t, float[] r) {
        reposition(t, r, 1.0f);
    }

    public void reposition(CVector3f t, float[] r, float scale) {
        // t and r must be non-null; an all-zero translation or rotation becomes null so that
        // components skip that step.
        if (t.isZero()) {
            t = null;
        }

        if (r[0] == 0 && r[1] == 0 && r[2] == 0) {
            r = null;
        }

        // When there is nothing to apply, e.g. t (0,0,0), r (0,0,0) and scale 1, components and
        // quantities stay untouched.
        if (t == null && r == null && scale == 1.0f) {
            return;
        }

        for (CLHComponent comp : components) {
            comp.reposition(t, r, scale);
        }

        // Quantities follow only the scale; translation and rotation do not affect them.
        componentQuantities = CCSGQuantityConverter.scaleQuantities(componentQuantities, scale);
    }

    public ArrayList<String> getLayers() {
        return layers;
    }

    /**
     * Model boundingBox
     */
    public CBoundingBox getModelBBox() {
        // Returns the live box, which addComponent grows and recomputeModelBoundingBox rebuilds;
        // the reposition methods here do not touch it.
        return box;
    }

    public ArrayList<CLHCompositeProperty> getComponentQuantities() {
        return componentQuantities;
    }

}
