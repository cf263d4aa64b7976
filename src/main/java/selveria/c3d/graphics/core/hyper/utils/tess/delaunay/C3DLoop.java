package selveria.c3d.graphics.core.hyper.utils.tess.delaunay;

import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

/**
 * A closed outline that is triangulated by cutting off one ear at a time. The ears are judged in
 * the outline's own plane, taken from its Newell normal, so the outline may lie anywhere in 3D.
 */
public class C3DLoop {

    private final ArrayList<CHMVertex> vertices;
    private final CAlgebra.Winding winding;
    private final float[] normal = new float[3];
    // the vertex whose ear the next cut tries
    private int cursor = 0;

    /**
     * With CW the triangles are given in the reverse order of the outline.
     */
    public C3DLoop(C3DGraphOutline outline, CAlgebra.Winding winding) {
        this.vertices = new ArrayList<CHMVertex>(outline.getVertices());
        this.winding = winding;
        for (int i = 0; i < vertices.size(); i++) {
            float[] a = vertices.get(i).getCoords();
            float[] b = vertices.get((i + 1) % vertices.size()).getCoords();
            normal[0] += (a[1] - b[1]) * (a[2] + b[2]);
            normal[1] += (a[2] - b[2]) * (a[0] + b[0]);
            normal[2] += (a[0] - b[0]) * (a[1] + b[1]);
        }
    }

    public int computeLoopSize() {
        return vertices.size();
    }

    /**
     * True once no more than a triangle is left.
     */
    public boolean isSimplex() {
        return vertices.size() <= 3;
    }

    /**
     * Tries to cut the ear at the cursor. A valid ear turns the outline's way and holds no other
     * vertex; with check false a turning ear is cut without the containment test. On failure the
     * cursor moves on and null is returned. The last triangle is always cut.
     */
    public CHMTriangle cut(boolean check) {
        int n = vertices.size();
        if (n < 3) return null;
        cursor %= n;
        int ip = (cursor + n - 1) % n, in = (cursor + 1) % n;
        float[] p = vertices.get(ip).getCoords(), c = vertices.get(cursor).getCoords(), q = vertices.get(in).getCoords();
        if (n > 3) {
            boolean ear = turn(p, c, q) > 0;
            for (int i = 0; ear && check && i < n; i++) {
                if (i != ip && i != cursor && i != in && inside(vertices.get(i).getCoords(), p, c, q)) ear = false;
            }
            if (!ear) {
                cursor++;
                return null;
            }
        }
        CHMTriangle triangle = winding == CAlgebra.Winding.CW
                ? new CHMTriangle(vertices.get(in), vertices.get(cursor), vertices.get(ip))
                : new CHMTriangle(vertices.get(ip), vertices.get(cursor), vertices.get(in));
        vertices.remove(cursor);
        return triangle;
    }

    // (b - a) x (c - a) along the outline's normal: positive where a, b, c turn the outline's way
    private float turn(float[] a, float[] b, float[] c) {
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        return (uy * vz - uz * vy) * normal[0] + (uz * vx - ux * vz) * normal[1] + (ux * vy - uy * vx) * normal[2];
    }

    private boolean inside(float[] x, float[] a, float[] b, float[] c) {
        return turn(a, b, x) >= 0 && turn(b, c, x) >= 0 && turn(c, a, x) >= 0;
    }
}
