/*
 * Holds one polygon outline in two parallel forms: a list of C3DGraphVertex wrappers and a
 * C3DOutline of their points. addVertex appends to both so positions match. The second constructor
 * wraps an existing outline and builds one graph vertex per outline vertex.
 */
package selveria.c3d.graphics.core.hyper.utils.tess.delaunay;

import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;

import java.util.ArrayList;

public class C3DGraphOutline {

    private final ArrayList<C3DGraphVertex> controlpoints;
    private final C3DOutline outline;

    public C3DGraphOutline() {
        controlpoints = new ArrayList<C3DGraphVertex>(3);
        outline = new C3DOutline();
    }

    public C3DGraphOutline(C3DOutline outline) {
        controlpoints = new ArrayList<C3DGraphVertex>(3);
        this.outline = outline;
        ArrayList<CHMVertex> vertices = this.outline.getVertices();
        for (int i = 0; i < vertices.size(); i++) {
            controlpoints.add(new C3DGraphVertex(vertices.get(i)));
        }
    }
    
    public C3DOutline getOutline() {
		return outline;
	}
    
    /**
     * Returns the live list; adding to it directly would leave the outline out of step.
     */
    public ArrayList<C3DGraphVertex> getGraphVertices() {
        return controlpoints;
    }
    
    public ArrayList<CHMVertex> getVertices() {
        return outline.getVertices();
    }

    public void addVertex(C3DGraphVertex vertex) {
        controlpoints.add(vertex);
        outline.addVertex(vertex.getPoint());
    }

   
}
