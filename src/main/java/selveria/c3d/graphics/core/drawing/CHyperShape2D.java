/*
 * Represents one 2D shape as a list of CSG curves, identified by an integer ID that is mirrored
 * into the component ID. computeBuffers turns the curves into a vertex float buffer and a
 * line-segment index buffer while counting vertices and segments. computeBoundingBox grows the box
 * from the same point strings. Changes to visibility, transparency, colour and selection are
 * pushed to the holder shell when one is set, and compareTo sorts shapes by descending box
 * distance.
 */
package selveria.c3d.graphics.core.drawing;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.drawing.shell.C3DSpatialDrawingShell;
import selveria.c3d.graphics.selection.core.base.CSelection;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.engine.base.I3DRenderingProperties;
import com.jogamp.opengl.util.GLArrayDataServer;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

public class CHyperShape2D extends CComponent implements Comparable<CHyperShape2D> {

    public static final String SHAPECLASSID = "Shape2d";

    static final float ALFA = 0.7f;
    static final long serialVersionUID = 1l;

    private CColor3f color;
    private CBoundingBox box = new CBoundingBox();
    private ArrayList<CSGCurve> curves = null;
    private FloatBuffer vertexBuffer = null;
    private Buffer lineBuffer = null;
    private String layer = "Default";
    private boolean visible = true;
    private boolean transparent = false;
    private int vertexCount = 0;
    private int lineCount = 0;
    private C3DSpatialDrawingShell holder = null;
    private GLArrayDataServer shapeBuffer = null;

    private long position = -1l;

    private boolean selected = false;
    private CSelection sHolder = null;
    /**
     * Stays 0 after the no-argument constructor, which sets no component ID here; setShapeID keeps
     * both in step.
     */
    private int shapeID;   

    public CHyperShape2D() {
        // default constructor
    }

    public CHyperShape2D(int id) {
        super(String.valueOf(id));
        shapeID = id;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }
    
    public void setShapeID(int shapeID) {
        componentId = String.valueOf(shapeID);
        this.shapeID = shapeID;
    }

    public int getShapeID() {
        return shapeID;
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public void setVertexBuffer(FloatBuffer vertexBuffer) {
        this.vertexBuffer = vertexBuffer;
    }

    public Buffer getLineBuffer() {
        return lineBuffer;
    }

    public void setLineBuffer(Buffer lineBuffer) {
        this.lineBuffer = lineBuffer;
    }

    public void setCurves(ArrayList<CSGCurve> curves) {
        this.curves = curves;
    }

    public void addCurve(CSGCurve curve) {
        if (this.curves == null) {
            curves = new ArrayList<>();
        }

        curves.add(curve);
    }

    public ArrayList<CSGCurve> getCurves() {
        return curves;
    }

    @Override
    public CBoundingBox getBoundingBox() {
        return box;
    }

    public void setBoundingBox(CBoundingBox bb) {
        this.box = bb;
    }

    /**
     * Both corners get z = 0, giving a flat box in the XY plane.
     */
    public void setBoundingBox(float minx, float miny, float maxx, float maxy) {
        this.box.setLow(minx, miny, 0.0f);
        this.box.setHigh(maxx, maxy, 0.0f);
    }

    /**
     * A null colour means the rendering default is returned.
     */
    public CColor3f getColor() {
        if (color != null) {
            return color;
        }
        return I3DRenderingProperties.DEFAULT_COLOR;
    }

    public void setColor(CColor3f c) {
        this.color = c;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean vis) {
        this.visible = vis;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    /**
     * With null curves it returns at once, keeping earlier buffers and counts. Otherwise the
     * counts restart at zero, and if no segment is found it returns with the old buffers still in
     * place. When type is true it uses 16-bit short indices, and when false it uses 32-bit int
     * indices.
     */
    public void computeBuffers(boolean type) {
        // Vertex & Indices Buffer
        if (curves == null) {
            return;
        }
        ArrayList<CSGVertex> vertices = new ArrayList<>();
        // Keep track of indices in order to create the index array.
        ArrayList<Integer> indices = new ArrayList<>();
        vertexCount = 0;
        lineCount = 0;
        // Offset of the current curve's first vertex in the combined vertex list, so each curve's
        // indices point into the shared buffer.
        int startIndex = 0;
        for (CSGCurve curve : curves) {

            CSGPointStringBasedCurve pBasedCurve = curve.generatePointBasedCurve();
            if (pBasedCurve == null) {
                continue;
            }
            CSGPointString pointString = pBasedCurve.getPointString();
            if (pointString == null) {
                continue;
            }
            ArrayList<CSGVertex> vList = pointString.getPointLists();

            if (vList == null || vList.size() == 0) {
                continue;
            }

            vertices.addAll(vList);
            vertexCount += vList.size();
            // Check for line segments
            for (int i = 0; i < vList.size() - 1; ++i) {
                // An open curve of 4 vertices at startIndex 0 gives pairs (0,1), (1,2) and (2,3),
                // which is 3 lines; the next curve then starts at 4.
                int index = startIndex + i;
                indices.add(index);
                indices.add(index + 1);
            }

            lineCount += vList.size() - 1;

            //Add the last one.
            if (curve.isClosed()) {
                // The closing segment joins the last vertex back to the first: for the 4-vertex
                // curve this adds (3,0), making 4 lines. A closed one-vertex curve adds a segment
                // from that vertex to itself.
                indices.add(vList.size() + startIndex - 1);
                indices.add(startIndex);
                ++lineCount;
            }
            startIndex += vList.size();

        }

        if (lineCount == 0) {
            return;
        }
        // Three floats per vertex, so each getCoord array must hold at most three values or put
        // overflows.
        this.vertexBuffer = FloatBuffer.allocate(vertices.size() * 3);
        for (CSGVertex vertex : vertices) {
            this.vertexBuffer.put(vertex.getCoord());
        }
        // Rewind so readers start from the first coordinate rather than the end position left by
        // the puts.
        vertexBuffer.rewind();

        if (type) {
            this.lineBuffer = ShortBuffer.allocate(indices.size() * 2);
            // shortValue keeps only the low 16 bits, so vertex indices above 32767 wrap to
            // negative values in short mode.
            for (Integer index : indices) {
                ((ShortBuffer) this.lineBuffer).put(index.shortValue());
            }
        } else {
            this.lineBuffer = IntBuffer.allocate(indices.size() * 2);
            for (Integer index : indices) {
                ((IntBuffer) this.lineBuffer).put(index.intValue());
            }
        }
        lineBuffer.rewind();
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public void setVertexCount(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    /**
     * After this, computeBuffers returns early and computeBoundingBox cannot be called, as it
     * iterates curves without a null check.
     */
    public void emptyCurves() {
        this.curves = null;
    }

    /**
     * Only shapes on the named layer change, and the holder shell is then flagged as edited.
     */
    public void updateElementVisibility(String layerName, boolean flag) {
        if (layer.equals(layerName)) {
            setVisible(flag);
            if (getHolder() != null) {
                getHolder().setEdited(true);
            }
        }
    }

    /**
     * Counts curves only; a shape with curves can still produce no vertices or segments in
     * computeBuffers.
     */
    public boolean isEmpty() {
        return this.curves == null || this.curves.size() == 0;
    }

    public C3DSpatialDrawingShell getHolder() {
        return holder;
    }

    public void setHolder(C3DSpatialDrawingShell holder) {
        this.holder = holder;
    }

    public GLArrayDataServer getShapeBuffer() {
        return shapeBuffer;
    }

    public void setShapeBuffer(GLArrayDataServer shapeBuffer) {
        this.shapeBuffer = shapeBuffer;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isSelected() {
        return selected;
    }

    public CSelection getSelectionHolder() {
        return sHolder;
    }

    /**
     * If the shape was selected under a holder and the new holder is null or of a different type,
     * the old holder is told to deselect the given component, or this shape when none is given; a
     * holder of the same type is not told. The holder is kept only while the shape is selected,
     * and then the shell is notified.
     */
    public void setSelected(boolean selected, CSelection sHolder, CComponent component) {
        if (isSelected()) {
            if (this.sHolder != null) {
                if (sHolder == null || this.sHolder.getType() != sHolder.getType()) {
                    if (component != null) {
                        this.sHolder.updateObjectSelection(component, false);
                    } else {
                        this.sHolder.updateObjectSelection(this, false);
                    }
                }
            }
        }
        this.selected = selected;
        this.sHolder = null;
        if (this.selected) {
            this.sHolder = sHolder;
        }

        if (getHolder() != null) {
            getHolder().setSelected(this, this.selected);
        }
    }

    @Override
    public void setProperty(String id, Object property) {
        // Unknown ids are ignored. A null property resets the value: a null colour falls back to
        // the default, transparent becomes false and visible becomes true. Colour edits call
        // setColorEdited, while the others call setEdited.
        if (id.equals("COLOR")) {
            if (property == null) {
                this.setColor(null);
            } else {
                this.setColor((CColor3f) property);
            }
            if (getHolder() != null) {
                getHolder().setColorEdited(true);
            }
        } else if (id.equals("TRANSPARENT")) {
            // Unboxes a Boolean; any other non-null type throws ClassCastException.
            boolean isTrans = property != null ? (boolean) property : false;
            setTransparent(isTrans);
            if (getHolder() != null) {
                getHolder().setEdited(true);
            }
        } else if (id.equals("VISIBLE")) {
            boolean isVisible = property != null ? (boolean) property : true;
            setVisible(isVisible);
            if (getHolder() != null) {
                getHolder().setEdited(true);
            }
        }
    }

    public int getNumCurves() {
        if (curves != null) {
            return curves.size();
        }
        return 0;
    }

    /**
     * Grows the existing box without resetting it, so it only ever widens. Null curve entries and
     * curves that yield no point-based form are skipped, but curves itself must not be null.
     */
    public CBoundingBox computeBoundingBox() {

        for (CSGCurve curve : curves) {
            if (curve == null) {
                continue;
            }
            CSGPointStringBasedCurve pBasedCurve = curve.generatePointBasedCurve();
            ArrayList<CSGVertex> vList = null;
            if (pBasedCurve != null) {
                vList = pBasedCurve.getPointString().getPointLists();
            }
            if (vList != null) {
                for (CSGVertex vertex : vList) {
                    this.box.checkBounding(vertex.getCoord()[0], vertex.getCoord()[1], vertex.getCoord()[2]);
                }
            }
        }
        return this.box;
    }

    @Override
    public int compareTo(CHyperShape2D o) {
        // The arguments to Float.compare are swapped, so larger distances sort first: with
        // distances 5 and 2, the shape at 5 comes before the shape at 2.
        float thisShapeDistance = this.getBoundingBox().computeDistance();
        float otherShapeDistance = o.getBoundingBox().computeDistance();

        return Float.compare(otherShapeDistance, thisShapeDistance);
    }

    @Override
    public String getClassId() {
        return SHAPECLASSID;
    }

}
