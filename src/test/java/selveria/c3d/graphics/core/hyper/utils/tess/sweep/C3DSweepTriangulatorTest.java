package selveria.c3d.graphics.core.hyper.utils.tess.sweep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.HMS.IMeshFaceType;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;

public class C3DSweepTriangulatorTest {

    // an L of 10 x 10 less its 5 x 5 upper right quarter, with a 2 x 2 hole, given in (u, v)
    private static final float[][] OUTLINE = {{0, 0}, {10, 0}, {10, 5}, {5, 5}, {5, 10}, {0, 10}};
    private static final float[][] HOLE = {{1, 1}, {3, 1}, {3, 3}, {1, 3}};

    // the plane z = x, so the polygon lies tilted in 3D
    private static ArrayList<CSGVertex> contour(float[][] uv) {
        ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>();
        for (float[] p : uv) vertices.add(new CSGVertex(p[0], p[1], p[0]));
        return vertices;
    }

    private static boolean inside(float u, float v) {
        boolean inL = u > 0 && v > 0 && u < 10 && v < 10 && (u < 5 || v < 5);
        boolean inHole = u > 1 && v > 1 && u < 3 && v < 3;
        return inL && !inHole;
    }

    @Test
    public void polygonWithHoleIsCoveredByItsTriangles() {
        CSGLoops loops = new CSGLoops(10, contour(OUTLINE));
        loops.addContourFromVertices(contour(HOLE));

        ArrayList<CHMTriangle> triangles = C3DTriangulation.create().generateLoop(loops);
        ArrayList<CSGVertex> given = new ArrayList<CSGVertex>();
        for (CSGContour contour : loops.getContours()) given.addAll(contour.getVertices());

        double area = 0;
        for (CHMTriangle triangle : triangles) {
            CHMVertex[] v = triangle.getVertices();
            // the vertex IDs number the contours' vertices in turn
            for (CHMVertex vertex : v) {
                assertEquals(given.get(vertex.getVertexID()).getX(), vertex.getX(), 0f);
                assertEquals(given.get(vertex.getVertexID()).getY(), vertex.getY(), 0f);
            }
            float[] a = v[0].getCoords(), b = v[1].getCoords(), c = v[2].getCoords();
            double[] ab = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, ac = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
            double nx = ab[1] * ac[2] - ab[2] * ac[1], ny = ab[2] * ac[0] - ab[0] * ac[2], nz = ab[0] * ac[1] - ab[1] * ac[0];
            area += Math.sqrt(nx * nx + ny * ny + nz * nz) / 2;
            assertTrue(inside((a[0] + b[0] + c[0]) / 3, (a[1] + b[1] + c[1]) / 3));
        }
        // 75 less the hole's 4, stretched by the tilt of the plane
        assertEquals(71 * Math.sqrt(2), area, 1e-3);
    }

    @Test
    public void crossingEdgesKeepToTheGivenVertices() {
        // a bow tie: its edges cross at (5, 5), where no vertex is given
        ArrayList<CSGVertex> bowTie = new ArrayList<CSGVertex>();
        bowTie.add(new CSGVertex(0, 0, 0));
        bowTie.add(new CSGVertex(10, 10, 0));
        bowTie.add(new CSGVertex(10, 0, 0));
        bowTie.add(new CSGVertex(0, 10, 0));

        C3DSweepTriangulator triangulator = new C3DSweepTriangulator(false);
        ArrayList<CHMTriangle> triangles = triangulator.generateFromVertices(bowTie);

        assertFalse(triangles.isEmpty());
        for (CHMTriangle triangle : triangles) {
            for (CHMVertex v : triangle.getVertices()) {
                CSGVertex given = bowTie.get(v.getVertexID());
                assertEquals(given.getX(), v.getX(), 0f);
                assertEquals(given.getY(), v.getY(), 0f);
            }
        }
    }

    @Test
    public void trianglesOfAPolygonStayApartFromALaterFace() {
        C3DSweepTriangulator triangulator = new C3DSweepTriangulator(false);
        ArrayList<CHMTriangle> triangles = triangulator.generateFromVertices(contour(new float[][]{{0, 0}, {10, 0}, {10, 10}, {0, 10}}));

        // then a triangle queued and triangulated on the same triangulator
        CHMVertex[] vertices = {new CHMVertex(0, 0, 0, 0), new CHMVertex(1, 1, 0, 0), new CHMVertex(2, 0, 1, 0)};
        CHMFace face = new CHMFace(0, IMeshFaceType.POLYGON, 3);
        for (int i = 0; i < 3; i++) face.addVertex(i);
        triangulator.addFace(null, face, vertices);
        triangulator.generate();

        assertEquals(2, triangles.size());
    }
}
