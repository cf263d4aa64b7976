/*
 * Collects the 2D shapes of one drawing and keeps several aggregates up to date as shapes arrive:
 * the distinct layer names, a bounding box that spans all shapes, and the quantity records of
 * every shape tagged with its shape id. addShape2D is the entry point, and it filters out shapes
 * that have no curves before updating each aggregate. The reposition methods pass translations,
 * rotations and scales down to every shape, and one of them also converts the gathered quantities
 * between units. Property tables keyed by table name, colors, instance relations and a
 * source-format code are stored beside the shapes for callers to read back.
 */
package selveria.c3d.graphics.core.cad.lhm.drawing;

import selveria.c3d.graphics.core.cad.IOMDataObject;
import selveria.c3d.graphics.core.cad.csg.common.ICSGPropertyHandler;
import selveria.c3d.graphics.core.cad.csg.quantifier.CCSGQuantityConverter;
import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Representa un dibujo 2D completo con sus {@link CLHShape2D CLHShape2D}
 */
public class CLHDrawing extends IOMDataObject implements ICSGPropertyHandler {

  /**
   * Values for drawingOrigin that name the source file format; this class only stores and returns
   * them.
   */
  public static final int OTHER_FILE = 0;
  public static final int DWG_FILE = 1;
  public static final int DXF_FILE = 2;
  public static final int DWT_FILE = 3;
  public static final int DWS_FILE = 4;
  public static final int C3DX_FILE = 5;
  public static final int IDF_FILE = 6;
  public static final int XMPLANT_FILE = 7;
  public static final int C3DX_V2_FILE = 8;
  public static final int IFC_FILE = 9;
  /**
   * Holds the same key that addShape2D writes as a literal when it tags quantities.
   */
  public static final String SHAPE2D_ID = "_shape2d_id";
  private String drawingName;
  private ArrayList<CLHShape2D> shapes2D = new ArrayList<CLHShape2D>();
  /**
   * Distinct, non-null layer names in first-seen order, filled only through addLayer.
   */
  private ArrayList<String> layers;
  /**
   * Union of the boxes of the added shapes; addShape2D grows it and recomputeDrawingBoundingBox
   * rebuilds it.
   */
  private CBoundingBox box = new CBoundingBox();
  /**
   * Composite properties grouped by table name, each list in insertion order.
   */
  private HashMap<String, ArrayList<CLHCompositeProperty>> properties = new HashMap<String, ArrayList<CLHCompositeProperty>>();
  private ArrayList<C3DInstanceRelation> instanceRelation = new ArrayList<C3DInstanceRelation>();
  private ArrayList<CLHCompositeProperty> shapeQuantities = new ArrayList<CLHCompositeProperty>();
  private ArrayList<CColor3f> colors = new ArrayList<CColor3f>();
  /**
   * Expected to hold one of the *_FILE constants, as passed by the caller.
   */
  private int drawingOrigin;

  public CLHDrawing(int drawingOrigin) {
    this.drawingOrigin = drawingOrigin;
    setDrawingName(drawingName);
    layers = new ArrayList<String>();
  }

  /**
   * A linear scan keeps the list free of duplicates, so each add costs O(n) in the number of
   * layers; a null layer is ignored.
   */
  private void addLayer(String layer) {
    if (layer == null) {
      return;
    }
    for (String name : layers) {
      if (name.equals(layer)) {
        return;
      }
    }
    layers.add(layer);
  }

  public void setDrawingName(String name) {
    drawingName = name;
  }

  /**
   * Shapes with no curves are dropped silently, so they add no layer, quantities or bounds.
   */
  public void addShape2D(CLHShape2D shape) {
    if (shape.isEmpty()) {
      return;
    }
    if ((shape.getCurves() == null) || (shape.getCurves().size() == 0)) {
      return;
    }
    shapes2D.add(shape);

    addLayer(shape.getLayer());

    ArrayList<CLHCompositeProperty> quantities = new ArrayList<CLHCompositeProperty>();

    // The list now refers to the shape's own quantities list, so the tags below change objects
    // that the shape also holds.
    quantities = shape.getQuantities();
    if (quantities.size() != 0) {
      for (CLHCompositeProperty quantity : quantities) {
        // Each quantity gets the shape id as text, e.g. id 7 gives "7", plus an object type of
        // Shape2d, so that it can be traced back to its shape.
        quantity.addProperty(new CLHProperty("_shape2d_id", "String", "" + shape.getShape_id()));
        quantity.addProperty(new CLHProperty("object", "String", "Shape2d"));
      }
    }

    // Adding the same shape twice appends its quantities twice and tags them again.
    shapeQuantities.addAll(quantities);

    // The shape's stored box is used as it is and is not computed here, so it must already cover
    // the shape; its two corners widen the drawing box.
    float[] low = shape.getBoundingBox().getLow();
    float[] high = shape.getBoundingBox().getHigh();
    box.checkBounding(low[0], low[1], low[2]);
    box.checkBounding(high[0], high[1], high[2]);
  }

  /**
   * Discards the drawing box and rebuilds it from every shape, first extending each shape's box
   * with its current curve points, for example after reposition has moved the curves.
   */
  public void recomputeDrawingBoundingBox() {
    box.reset();
    // A single scratch box is reused, and its corners are overwritten for each shape.
    CBoundingBox shape2Dbox = new CBoundingBox();
    for (CLHShape2D shape2D : shapes2D) {
      shape2D.computeBoundingBox();
      float low[] = shape2D.getBoundingBox().getLow();
      float high[] = shape2D.getBoundingBox().getHigh();
      shape2Dbox.setLow(low);
      shape2Dbox.setHigh(high);
      box.checkBounding(shape2Dbox);
    }
  }

  public String getDrawingName() {
    return drawingName;
  }

  public int getNumShapes2D() {
    return shapes2D.size();
  }

  /**
   * Returns the live list, so changes made through it skip the filtering and box update in
   * addShape2D.
   */
  public ArrayList<CLHShape2D> getShapes2DList() {
    return shapes2D;
  }

  /**
   * A new array is built on each call, but the shapes in it are the stored objects.
   */
  public CLHShape2D[] getShapes() {
    CLHShape2D[] shapes = new CLHShape2D[shapes2D.size()];
    shapes2D.toArray(shapes);
    return shapes;
  }

  public String toString() {
    return drawingName;
  }

  public HashMap<String, ArrayList<CLHCompositeProperty>> getProperties() {
    return properties;
  }

  /**
   * A property with a null table name is ignored; the list for a key is created the first time
   * that key is used.
   */
  public void addProperty(CLHCompositeProperty property) {
    String key = property.getTableName();
    if (key == null) {
      return;
    }
    if (properties.get(key) == null) {
      properties.put(key, new ArrayList<CLHCompositeProperty>());
    }
    properties.get(key).add(property);
  }

  public void removeProperty(CLHCompositeProperty property) {
    ArrayList<CLHCompositeProperty> table = properties.get(property.getTableName());
    if (table != null) {
      table.remove(property);
    }
  }

  /**
   * Searches table index for the first property whose "id" value equals id, ignoring case; returns
   * null if the table is missing or empty or nothing matches. Every property in the table must
   * have an "id" property, because its value is read directly.
   */
  public CLHCompositeProperty getCompositeProperty(String index, String id) {
    ArrayList<CLHCompositeProperty> table = properties.get(index);
    if ((table == null) || table.isEmpty()) {
      return null;
    }

    for (CLHCompositeProperty property : table) {
      if (property.getPropertyByName("id").getValue().equalsIgnoreCase(id)) {
        return property;
      }
    }

    return null;
  }

  /**
   * With toCompute true, only the quantities are converted, from fromUnits to toUnits, and the
   * geometry is untouched. With toCompute false, every shape's curves are scaled and moved and the
   * quantities are converted the other way, from toUnits to fromUnits. If a conversion throws,
   * shapeQuantities keeps its previous list.
   */
  public void reposition(float scalx, double[] trans, String fromUnits, String toUnits, boolean toCompute) {
    if (toCompute) {
      try {
        shapeQuantities = CCSGQuantityConverter.convertQuantities(fromUnits, toUnits, shapeQuantities, scalx, toCompute);
      } catch (Exception exception) {
        // Las cantidades se mantienen sin convertir
      }
    } else {
      for (CLHShape2D shape2D : shapes2D) {
        shape2D.reposition(scalx, trans);
      }
      try {
        shapeQuantities = CCSGQuantityConverter.convertQuantities(toUnits, fromUnits, shapeQuantities, scalx, toCompute);
      } catch (Exception exception) {
        // Las cantidades se mantienen sin convertir
      }
    }
  }
  
  /**
   * Repositiona el dibujo.
   * Si el dibujo no tiene transformaciones, no hace nada.
   * @param travec
   * @param vrot
   */
  public void reposition(CVector3f travec, float[] vrot) {
    // A scale of 1 means that only translation and rotation apply.
    reposition(travec, vrot, 1);
  }
  
  /**
   * Repositiona el dibujo.
   * Si el dibujo no tiene transformaciones, no hace nada.
   * @param travec
   * @param vrot
   * @param scalx
   */
  public void reposition(CVector3f travec, float[] vrot, float scalx) {
    // Comprobamos las transformaciones. Primero las transformaciones que afectan al tamaño del drawing.
    if (travec.isZero()) {
      // travec must not be null on entry; a zero translation is passed to the shapes as null.
      travec = null;
    }

    // vrot needs at least three entries; an all-zero rotation is passed on as null.
    if (vrot[0] == 0 && vrot[1] == 0 && vrot[2] == 0) {
      vrot = null;
    }

    // Si no hay transformaciones que afectan al tamaño del drawing, su bounding box no cambia.
    if (travec == null && vrot == null && scalx == 1 ) {
      return;
    }
    
    // Reached only when at least one transform applies; the drawing box is not touched, so
    // recomputeDrawingBoundingBox must be called afterwards to refresh it.
    for (CLHShape2D shape2D : shapes2D) {
      shape2D.reposition(travec, vrot, scalx);
    }
  }

  public ArrayList<String> getLayers() {
    return layers;
  }

  public CBoundingBox getDrawingBBox() {
    return box;
  }

  /**
   * Only the name "Color", in any case, with a CColor3f value is recorded; it is appended even if
   * an equal color is already present.
   */
  public void setProperty(String name, Object value) {
    if (name.equalsIgnoreCase("Color")) {
      if (value instanceof CColor3f) {
        colors.add((CColor3f) value);
      }
    }
  }


  public void addInstanceRelation(C3DInstanceRelation relation) {
    instanceRelation.add(relation);
  }

  public ArrayList<C3DInstanceRelation> getInstanceRelation() {
    return instanceRelation;
  }

  public int getDrawingOrigin() {
    return drawingOrigin;
  }

  public void setDrawingOrigin(int drawingOrigin) {
    this.drawingOrigin = drawingOrigin;
  }

  /**
   * Starts at index shape_id, skips indices beyond the list end, and walks backwards, stopping at
   * an equal id or at the first smaller id. This relies on ids ascending through the list with
   * each id at least its index. Example with ids [0,2,5]: searching 5 skips i=5,4,3 and matches at
   * i=2; searching 3 sees 5 at i=2, then 2 at i=1, and returns null.
   */
  public CLHShape2D searchShape(int shape_id) {
    int i;
    int size = shapes2D.size();
    CLHShape2D current_shape;
    for (i = shape_id; i >= 0; i--) {
      if (i < size) {
        current_shape = shapes2D.get(i);
        if (current_shape.getShape_id() == shape_id) {
          return current_shape;
        } else if (current_shape.getShape_id() < shape_id) {
          return null;
        }
      }
    }
    return null;
  }

  public ArrayList<CLHCompositeProperty> getShapeQuantities() {
    return shapeQuantities;
  }

  public void addProperties(ArrayList<CLHCompositeProperty> properties) {
    addPropertiesToMap(properties);
  }

  private void addPropertiesToMap(ArrayList<CLHCompositeProperty> lhmCompositePropList) {
    for (CLHCompositeProperty property : lhmCompositePropList) {
      addProperty(property);
    }
  }

  /**
   * A color with id -1 gets the current count of colors as its id; the color is not appended here,
   * because setProperty does that.
   */
  public int addColor(CColor3f color) {
    if (color.getId() == -1) {
      color.setId(colors.size());
    }

    return color.getColorId();
  }

  /**
   * Linear search returning the first color with that id, or null.
   */
  public CColor3f getColorById(int id) {
    for (int k = 0; k < colors.size(); k++) {
      if (colors.get(k).getId() == id) {
        return colors.get(k);
      }
    }
    return null;
  }

  public ArrayList<CColor3f> getColors() {
    return colors;
  }
}
