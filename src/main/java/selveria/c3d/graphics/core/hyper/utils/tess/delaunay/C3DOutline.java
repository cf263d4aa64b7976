/*
 * Collects an outline's vertices in insertion order, in a list that getVertices hands out live, so
 * callers see and can change later additions.
 */
package selveria.c3d.graphics.core.hyper.utils.tess.delaunay;

import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;

import java.util.ArrayList;

/**
 * The vertices of a closed outline, in order.
 */
public class C3DOutline {

    private final ArrayList<CHMVertex> vertices = new ArrayList<CHMVertex>(3);

    public ArrayList<CHMVertex> getVertices() {
        return vertices;
    }

    public void addVertex(CHMVertex vertex) {
        vertices.add(vertex);
    }
}
