package selveria.c3d.graphics.core.hyper.utils.tess.delaunay;

import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;

/**
 * A vertex of a loop's outline graph.
 */
public class C3DGraphVertex {

    private final CHMVertex point;

    public C3DGraphVertex(CHMVertex point) {
        this.point = point;
    }

    public CHMVertex getPoint() {
        return point;
    }
}
