/*
 * Collects a drawing's 2D shapes in a map keyed by shape ID, together with a list of layer names,
 * a drawing-wide bounding box, and the lowest and highest box distance among added shapes.
 * addShape stores a shape and widens the box and distance range. placeShape builds the shape's
 * buffers first and stores it only if it yields line segments, leaving the box and range alone.
 * freeShapes leaves both collections null, so later adds, lookups or iterations need setShapes or
 * setLayers first.
 */
package selveria.c3d.graphics.core.drawing;

import com.selveria.c3d.core.geometry.CBoundingBox;

import java.util.ArrayList;
import java.util.HashMap;

public class CHyperDrawing {

    static final long serialVersionUID = 1l;

    private String drawingName = "";
    private CBoundingBox drawingBBox = new CBoundingBox();
    private float transparency = 0.75f;
    /**
     * These starting values make the first addShape set both bounds to that shape's distance; with
     * no shapes added, min stays above max.
     */
    private float maxDistance = -Float.MAX_VALUE;
    private float minDistance = Float.MAX_VALUE;
    private transient int drawingID = -1;
    private HashMap<Integer, CHyperShape2D> shapes;
    private ArrayList<String> layers;

    public CHyperDrawing() {
        shapes = new HashMap<>();
        layers = new ArrayList<>(3);
    }

    public CHyperDrawing(String fileName, int entNumber) {
        this.drawingName = fileName;
        // Load factor 1 lets the map fill its whole table before resizing; the capacity rounds up
        // to a power of two, so 100 expected entities give room for 128.
        shapes = new HashMap<>(entNumber, 1);
        layers = new ArrayList<>(3);
    }

    public void setDrawingName(String fName) {
        this.drawingName = fName;
    }

    public String getDrawingName() {
        return drawingName;
    }

    public int getDrawingID() {
        return drawingID;
    }

    public void setDrawingID(int c) {
        drawingID = c;
    }

    public CBoundingBox getDrawingBBox() {
        return drawingBBox;
    }

    public void setDrawingBBox(CBoundingBox drawingBBox) {
        this.drawingBBox = drawingBBox;
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
    }

    public float getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public CBoundingBox getBoundingBox(int key) {
        CHyperShape2D shape = shapes.get(key);
        if (shape != null) {
            return shape.getBoundingBox();
        }
        return null;
    }

    /**
     * Returns the live map, so shapes put into it directly skip the box and distance updates done
     * by addShape.
     */
    public HashMap<Integer, CHyperShape2D> getShapes() {
        return shapes;
    }

    public ArrayList<CHyperShape2D> getShapes2DList() {
        ArrayList<CHyperShape2D> shapeList = new ArrayList<>();
        shapeList.addAll(shapes.values());
        return shapeList;
    }

    public void setShapes(HashMap<Integer, CHyperShape2D> s) {
        this.shapes = s;
    }

    public CHyperShape2D getShape(int key) {
        return shapes.get(key);
    }

    /**
     * Bounds are only ever widened: adding distances 3 then 8 gives min 3 and max 8, and replacing
     * a shape under the same ID keeps the old shape's contribution.
     */
    public void addShape(CHyperShape2D shape) {
        shapes.put(shape.getShapeID(), shape);
        drawingBBox.checkBounding(shape.getBoundingBox());
        float distance = shape.getBoundingBox().getMaxDistance();
        if (distance > maxDistance) {
            maxDistance = distance;
        }
        if (distance < minDistance) {
            minDistance = distance;
        }
    }

    public int getNumShapes() {
        return shapes.size();
    }

    public ArrayList<String> getLayers() {
        return layers;
    }

    public void setLayers(ArrayList<String> layers) {
        this.layers = layers;
    }

    /**
     * Skips names already present by equals, scanning the whole list each time.
     */
    public void addLayer(String layer) {
        boolean contained = false;
        for (String name : layers) {
            if (name.equals(layer)) {
                contained = true;
            }
        }
        if (!contained) {
            layers.add(layer);
        }
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    /**
     * Unlike addShape, this neither widens the drawing box nor updates the distance range; a shape
     * whose curves produce no segments is dropped.
     */
    public void placeShape(CHyperShape2D shape, boolean type) {
        shape.computeBuffers(type);
        if (shape.getLineCount() == 0) {
            return;
        }
        shapes.put(shape.getShapeID(), shape);
    }

    public void updateElementVisibility(String layerName, boolean flag) {

        for (CHyperShape2D shape : shapes.values()) {
            shape.updateElementVisibility(layerName, flag);
        }

    }

    public void freeShapes() {
        if (shapes != null) {
            shapes.clear();
            shapes = null;
        }

        if (layers != null) {
            layers.clear();
            layers = null;
        }
    }

    /**
     * Each shape's computeBoundingBox only expands its current box, so shape extents never shrink
     * here, and every shape must have non-null curves or it throws; min and max distances are not
     * refreshed.
     */
    public void recomputeDrawingBoundingBox() {
        drawingBBox.reset();
        CBoundingBox bb = new CBoundingBox();
        for (CHyperShape2D shape : getShapes2DList()) {
            shape.computeBoundingBox();
            float[] min = shape.getBoundingBox().getLow();
            float[] max = shape.getBoundingBox().getHigh();
            bb.setLow(min);
            bb.setHigh(max);
            drawingBBox.checkBounding(bb);
        }
    }

}
