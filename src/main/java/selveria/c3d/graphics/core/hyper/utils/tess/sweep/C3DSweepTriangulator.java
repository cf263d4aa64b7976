package selveria.c3d.graphics.core.hyper.utils.tess.sweep;

import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;
import com.jogamp.opengl.glu.GLUtessellatorCallbackAdapter;
import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.HMS.C3DTesselatorCallback;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.HMS.IMeshFaceType;
import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;
import selveria.c3d.graphics.core.hyper.utils.tess.delaunay.C3DLoop;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Triangulates polygons with holes by the sweep line algorithm of the GLU tessellator, odd winding
 * rule: a hole is any contour inside the boundary, whatever its orientation. The triangles'
 * vertices are the given ones, so their vertex IDs index the input; a crossing of two edges is
 * replaced by the nearest input vertex.
 */
public class C3DSweepTriangulator extends GLUtessellatorCallbackAdapter implements I3DTriangulator {

    private final GLUtessellator tess = GLU.gluNewTess();
    private final HashMap<Integer, C3DTesselatorCallback> callbacks = new HashMap<Integer, C3DTesselatorCallback>();
    private ArrayList<CHMVertex[][]> faces;
    private ArrayList<CHMTriangle> triangles;
    private final ArrayList<CHMVertex> primitive = new ArrayList<CHMVertex>(3);
    private int maxTriID;

    public C3DSweepTriangulator() {
        this(false);
    }

    /**
     * @param avoidDegenerateTriangles passed to the tessellator's property of that name
     */
    public C3DSweepTriangulator(boolean avoidDegenerateTriangles) {
        GLU.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, this);
        GLU.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, this);
        GLU.gluTessCallback(tess, GLU.GLU_TESS_END, this);
        GLU.gluTessCallback(tess, GLU.GLU_TESS_ERROR, this);
        GLU.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, this);
        // An edge flag callback makes the tessellator give separate triangles only.
        GLU.gluTessCallback(tess, GLU.GLU_TESS_EDGE_FLAG, this);
        GLU.gluTessProperty(tess, GLU.GLU_TESS_AVOID_DEGENERATE_TRIANGLES, avoidDegenerateTriangles ? 1 : 0);
        reset();
    }

    /**
     * The callback also gets the tessellator's output of that type (TESS_BEGIN, TESS_VERTEX,
     * TESS_END or TESS_ERROR).
     */
    public void addCallback(int which, C3DTesselatorCallback callback) {
        callbacks.put(which, callback);
    }

    @Override
    public void reset() {
        maxTriID = 0;
        faces = new ArrayList<CHMVertex[][]>();
        triangles = new ArrayList<CHMTriangle>();
    }

    @Override
    public ArrayList<CHMTriangle> generateMesh(CHyperMesh mesh) {
        CHMVertex[] vertices = mesh.getVertices();
        for (CHMFace face : mesh.getFaces()) {
            addFace(mesh, face, vertices);
        }
        ArrayList<CHMTriangle> list = generate();
        reset();
        return list;
    }

    /**
     * Queues the face and its holes; a line strip has no area and gives no triangles.
     */
    @Override
    public void addFace(CHyperMesh mesh, CHMFace face, CHMVertex[] vertices) {
        if (face.getFaceType() == IMeshFaceType.LINE_STRIP) {
            return;
        }
        ArrayList<CHMFace> holes = face.getHoles();
        int numHoles = holes == null ? 0 : holes.size();
        CHMVertex[][] contours = new CHMVertex[1 + numHoles][];
        for (int c = 0; c < contours.length; c++) {
            int[] ids = (c == 0 ? face : holes.get(c - 1)).getVertices();
            contours[c] = new CHMVertex[ids.length];
            for (int i = 0; i < ids.length; i++) {
                contours[c][i] = vertices[ids[i]];
            }
        }
        faces.add(contours);
    }

    @Override
    public ArrayList<CHMTriangle> generate() {
        for (CHMVertex[][] contours : faces) {
            tessellate(contours);
        }
        faces.clear();
        return triangles;
    }

    /**
     * Faces queued by addFace are tessellated whole, not as loops.
     */
    @Override
    public ArrayList<C3DLoop> getLoops() {
        return new ArrayList<C3DLoop>();
    }

    /**
     * Triangulates the loops' contours together, the vertices numbered in contour order from 0.
     */
    @Override
    public ArrayList<CHMTriangle> generateLoop(CSGLoops loops) {
        ArrayList<CSGContour> list = loops.getContours();
        CHMVertex[][] contours = new CHMVertex[list.size()][];
        int id = 0;
        for (int c = 0; c < contours.length; c++) {
            contours[c] = toVertices(list.get(c).getVertices(), id);
            id += contours[c].length;
        }
        reset();
        tessellate(contours);
        ArrayList<CHMTriangle> result = triangles;
        reset();
        return result;
    }

    /**
     * Triangulates one polygon; vertex IDs are the positions in the list.
     */
    public ArrayList<CHMTriangle> generateFromVertices(ArrayList<CSGVertex> vertices) {
        reset();
        tessellate(new CHMVertex[][]{toVertices(vertices, 0)});
        ArrayList<CHMTriangle> result = triangles;
        reset();
        return result;
    }

    private CHMVertex[] toVertices(ArrayList<CSGVertex> list, int firstId) {
        CHMVertex[] vertices = new CHMVertex[list.size()];
        for (int i = 0; i < vertices.length; i++) {
            CSGVertex v = list.get(i);
            vertices[i] = new CHMVertex(firstId + i, v.getX(), v.getY(), v.getZ());
        }
        return vertices;
    }

    private void tessellate(CHMVertex[][] contours) {
        GLU.gluTessBeginPolygon(tess, null);
        for (CHMVertex[] contour : contours) {
            GLU.gluTessBeginContour(tess);
            for (CHMVertex v : contour) {
                GLU.gluTessVertex(tess, new double[]{v.getX(), v.getY(), v.getZ()}, 0, v);
            }
            GLU.gluTessEndContour(tess);
        }
        GLU.gluTessEndPolygon(tess);
    }

    @Override
    public void begin(int type) {
        primitive.clear();
        C3DTesselatorCallback callback = callbacks.get(TESS_BEGIN);
        if (callback != null) callback.begin(type);
    }

    @Override
    public void vertex(Object data) {
        primitive.add((CHMVertex) data);
        if (primitive.size() == 3) {
            CHMTriangle triangle = new CHMTriangle(primitive.get(0), primitive.get(1), primitive.get(2));
            triangle.setId(maxTriID++);
            triangles.add(triangle);
            primitive.clear();
        }
        C3DTesselatorCallback callback = callbacks.get(TESS_VERTEX);
        if (callback != null) callback.vertex((CHMVertex) data);
    }

    @Override
    public void end() {
        C3DTesselatorCallback callback = callbacks.get(TESS_END);
        if (callback != null) callback.end();
    }

    @Override
    public void error(int errnum) {
        C3DTesselatorCallback callback = callbacks.get(TESS_ERROR);
        if (callback != null) callback.error(errnum);
    }

    @Override
    public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
        int nearest = 0;
        for (int i = 1; i < weight.length; i++) {
            if (data[i] != null && weight[i] > weight[nearest]) nearest = i;
        }
        outData[0] = data[nearest];
    }
}
