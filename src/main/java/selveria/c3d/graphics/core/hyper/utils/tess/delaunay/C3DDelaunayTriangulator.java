/*
 * Turns each polygon face into a counter-clockwise C3DLoop and then cuts triangles off every loop
 * until it is reduced to a simplex. addFace queues loops, and generate consumes them into a shared
 * triangle list with increasing ids. reset discards both lists and restarts ids at zero.
 */
package selveria.c3d.graphics.core.hyper.utils.tess.delaunay;

import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMTriangle;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.HMS.IMeshFaceType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;

import java.util.ArrayList;

public class C3DDelaunayTriangulator implements I3DTriangulator {

    /**
     * Next id to assign; ids keep rising across generate calls until reset.
     */
    private int maxTriID = 0;

    private ArrayList<CHMTriangle> triangles;

    private ArrayList<C3DLoop> loops;
    
    public C3DDelaunayTriangulator() {
        reset();
    }

    @Override
	public void reset() {
        maxTriID = 0;
        triangles = new ArrayList<CHMTriangle>(3);
        this.loops = new ArrayList<C3DLoop>();
    }

    @Override
	public ArrayList<CHMTriangle> generateMesh(CHyperMesh mesh) {
    	ArrayList<CHMTriangle> list = new ArrayList<CHMTriangle>();
    	CHMFace []faces = mesh.getFaces();
    	CHMVertex []vertices = mesh.getVertices();
    	for (int i = 0; i < faces.length; i++) {
			addFace(mesh, faces[i], vertices);
		}
    	list.addAll(generate());
    	// Clears the queued loops so a later call starts empty; the triangles were already copied
    	// into list.
    	reset();
		return list;
	}

    @Override
	public void addFace(CHyperMesh mesh, CHMFace face, CHMVertex[] vertexs) {
        // Only polygon faces are queued; other face types yield no triangles.
        if (face.getFaceType() != IMeshFaceType.POLYGON) {
            return;
        }
        int []vertices = face.getVertices();
        C3DGraphOutline outline = new C3DGraphOutline();
        for (int i = 0; i < vertices.length; i++) {
        	outline.addVertex(new C3DGraphVertex(vertexs[vertices[i]]));
        }
        C3DLoop loop = new C3DLoop(outline, CAlgebra.Winding.CCW);
        loops.add(loop);
	}
    
    @Override
	public ArrayList<CHMTriangle> generate() {
        for(int i = 0; i < loops.size(); i++) {
            C3DLoop loop = loops.get(i);
            CHMTriangle cuttedTriangle;
            int numLoops = loop.computeLoopSize();
            int badCounter = 0;

            while(!loop.isSimplex()) {
                // Worked case with numLoops 5 and no success: badCounter values 0 to 5 give six
                // cut(true) attempts, and values 6 to 10 give five cut(false) attempts. The check
                // below then breaks after the eleventh failure.
                if (badCounter > numLoops) {
                    cuttedTriangle = loop.cut(false);
                } else {
                    cuttedTriangle = loop.cut(true);
                }

                badCounter++;
                if (cuttedTriangle != null) {
                    numLoops--;
                    cuttedTriangle.setId(maxTriID++);
                    triangles.add(cuttedTriangle);
                    // A successful cut shrinks the loop, so failures are counted afresh.
                    badCounter = 0;
                }

                if (badCounter > numLoops * 2) {
                    break;
                }
            }

            // One last cut takes the remaining triangle, or whatever is left after giving up; it
            // is added only if non-null.
            cuttedTriangle = loop.cut(true);
            if (cuttedTriangle != null) {
                cuttedTriangle.setId(maxTriID++);
                triangles.add(cuttedTriangle);
            }
        }

        return triangles;
    }

    @Override
	public ArrayList<C3DLoop> getLoops() {
        return loops;
    }

	@Override
	public ArrayList<CHMTriangle> generateLoop(CSGLoops loops) {
		return null;
	}

}
