/*
 * Holds one 2D shape as a list of curves, together with a layer, a color, plain properties,
 * relations, and the quantities collected from its curves. Its bounding box is filled either from
 * corners the caller supplies or by computeBoundingBox, which widens it with every curve point.
 * compareTo orders shapes by the size of their boxes, largest first. CLHDrawing reads the curves,
 * layer, quantities, id and box when a shape is added to it.
 */
package selveria.c3d.graphics.core.cad.lhm.drawing;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.lhm.common.CLHBoundingBox;
import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHRelation;
import selveria.c3d.graphics.core.common.CVector3f;

import com.selveria.c3d.core.geometry.CColor3f;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Esta clase forma parte intrínseca de un {@link CLHDrawing dibujo} y
 * representa un dibujo 2D.<br> Está compuesta por una serie de {@link CSGCurve curvas}.<br>
 * Todas esas
 * curvas forman un objeto 2D que puede estar en un layer <code>layer</code> y tener un
 * color <code>color</code>.
 * <p><b>Cálculo de la caja acotadora (BoundingBox)</b><br>
 * El método <code>computeBoundingBox()</code> comprueba cada punto de las curvas contra la
 * caja actual y, si está fuera, la amplía.</p>
 */
public class CLHShape2D implements Comparable<CLHShape2D> {

  /**
   * setCurves replaces this list and addCurves appends to it; both copy each curve's quantities
   * into quantities.
   */
  private ArrayList<CSGCurve> curves = new ArrayList<CSGCurve>();
  private String layer = null;
  /**
   * Stays -1 until set and is independent of the color field.
   */
  private int colorId = -1;
  private CColor3f color = null;
  /**
   * Grows through checkBounding and computeBoundingBox and is never reset by this class.
   */
  private CLHBoundingBox bounding = new CLHBoundingBox();
  /**
   * Every plain property goes into this single composite under the table name
   * "shape2d_properties".
   */
  private CLHCompositeProperty property = new CLHCompositeProperty("shape2d_properties");
  private ArrayList<CLHRelation> relations = new ArrayList<CLHRelation>();
  private ArrayList<CLHCompositeProperty> quantities = new ArrayList<CLHCompositeProperty>();
  /**
   * Is 0 with the no-argument constructor; CLHDrawing uses it to tag quantities and in
   * searchShape.
   */
  private int shape_id;

  public CLHShape2D() {
  }

  public CLHShape2D(int shape_id) {
    this.shape_id = shape_id;
  }

  public int getShape_id() {
    return shape_id;
  }

  public void setShape_id(int shape_id) {
    this.shape_id = shape_id;
  }

  public ArrayList<CSGCurve> getCurves() {
    return curves;
  }

  /**
   * Quantities of the new curves are added before the list is swapped, and quantities from earlier
   * curves are kept; the given list itself is stored.
   */
  public void setCurves(ArrayList<CSGCurve> curves) {
    for (CSGCurve curve : curves) {
      addQuantities(curve.getQuantities());
    }
    this.curves = curves;
  }

  public int getNumCurves() {
    if (curves != null) {
      return curves.size();
    }
    return 0;
  }

  public String getLayer() {
    return layer;
  }

  public void setLayer(String layer) {
    this.layer = layer;
  }

  public int getColorId() {
    return colorId;
  }

  public void setColorId(int colorId) {
    this.colorId = colorId;
  }

  public CColor3f getColor() {
    return color;
  }

  public void setColor(CColor3f color) {
    this.color = color;
  }

  public CLHBoundingBox getBoundingBox() {
    return bounding;
  }

  public void setBoundingBox(CLHBoundingBox bounding) {
    this.bounding = bounding;
  }

  public void setBoundingBox(float xmin, float ymin, float zmin, float xmax, float ymax, float zmax) {
    bounding.setLow(xmin, ymin, zmin);
    bounding.setHigh(xmax, ymax, zmax);
  }

  public void checkBounding(float x, float y, float z) {
    bounding.checkBounding(x, y, z);
  }

  public void addProperty(CLHProperty property) {
    this.property.addProperty(property);
  }

  /**
   * Returns null instead of an empty array when there are no properties.
   */
  public CLHProperty[] getPropertiesList() {
    ArrayList<CLHProperty> plist = this.property.getProperties();
    if (plist.size() == 0) {
      return null;
    }
    CLHProperty[] properties = new CLHProperty[plist.size()];
    plist.toArray(properties);
    return properties;
  }

  public void setProperties(ArrayList<CLHProperty> properties) {
    this.property.addProperty(properties);
  }

  public ArrayList<CLHRelation> getRelations() {
    return relations;
  }

  public void setRelations(ArrayList<CLHRelation> relations) {
    this.relations = relations;
  }

  /**
   * A null array leaves the current relations as they are; otherwise they become a new, modifiable
   * list.
   */
  public void setRelations(CLHRelation[] relations) {
    if (relations != null) {
      this.relations = new ArrayList<CLHRelation>(Arrays.asList(relations));
    }
  }

  public void addRelation(CLHRelation relation) {
    relations.add(relation);
  }

  /**
   * Returns null when empty; otherwise returns a new array.
   */
  public CLHRelation[] getRelationsList() {
    if (this.relations.size() == 0) {
      return null;
    }
    CLHRelation[] crelations = new CLHRelation[this.relations.size()];
    this.relations.toArray(crelations);
    return crelations;
  }

  /**
   * Passes scale and translation to each curve; the bounding box is not updated.
   */
  public void reposition(float scale, double[] trans) {
    for (CSGCurve curve : curves) {
      curve.reposition(scale, trans);
    }
  }
  
  /**
   * reposiciona la geometria de la forma 2D
   * @param travec vector de translacion
   * @param vrot vector de rotacion
   * @param scalex factor de escala
   */
  public void reposition(CVector3f travec, float[] vrot, float scalex) {
    for (CSGCurve curve : curves) {
      curve.reposition(travec, vrot, scalex);
    }
  }

  public boolean isEmpty() {
    return ((curves == null) || (curves.size() == 0));
  }

  /**
   * Removes only the curves; quantities, box, properties and relations remain.
   */
  public void clear() {
    curves.clear();
  }

  /**
   * Sorts in descending order of box distance: for distances 5 and 3, Float.compare(3, 5) is
   * negative, so the shape with distance 5 comes first.
   */
  public int compareTo(CLHShape2D shape) {
    /* ATENCION, la comparación se hace a la contra, la forma más grande
       está por delante de la más pequeña */
    float thisdist = getBoundingBox().computeDistance();
    float thatdist = shape.getBoundingBox().computeDistance();

    return Float.compare(thatdist, thisdist);
  }

  public ArrayList<CLHCompositeProperty> getQuantities() {
    return quantities;
  }

  /**
   * Appends the curve quantities and keeps any duplicates.
   */
  private void addQuantities(ArrayList<CLHCompositeProperty> curveQuantities) {
    quantities.addAll(curveQuantities);
  }

  /**
   * Turns each non-null curve into its point-based form and widens the box with every vertex;
   * curves with no point form add nothing. The same box instance is returned.
   */
  public CLHBoundingBox computeBoundingBox() {
    for (CSGCurve curve : curves) {
      if (curve != null) {
        CSGPointStringBasedCurve pbCurve = curve.generatePointBasedCurve();
        ArrayList<CSGVertex> points = null;
        if (pbCurve != null) {
          points = pbCurve.getPointString().getPointLists();
        }

        if (points != null) {
          for (CSGVertex vertex : points) {
            bounding.checkBounding(vertex.getCoord()[0], vertex.getCoord()[1], vertex.getCoord()[2]);
          }
        }
      }
    }
    return bounding;
  }

  /**
   * Appends to the existing curves, copying each curve's quantities first.
   */
  public void addCurves(ArrayList<CSGCurve> _curves) {
    for (CSGCurve curve : _curves) {
      addQuantities(curve.getQuantities());
      curves.add(curve);
    }
  }
}
