/*
 * Converts a vertex-and-face mesh into a polygon array. Each mesh vertex becomes one CSG vertex.
 * Each non-hole face becomes a contour inside its own loop set, which is added to the array. Hole
 * faces are then added as extra contours to the loop set of the face they belong to.
 */
package selveria.c3d.graphics.core.cad.lhm.utils;

import selveria.c3d.graphics.core.cad.csg.common.CSGContour;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.csg.curve.CSGLoops;
import selveria.c3d.graphics.core.cad.csg.surface.CSGPolygonArray;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;

import java.util.ArrayList;

public class CLHMConverter {
    public static CSGPolygonArray convertMeshToPolyArray(CLHMesh mesh) {
        ArrayList<CLHMVertex> verts = mesh.getVertices();
        CSGPolygonArray polyArray = new CSGPolygonArray();
        ArrayList<CSGVertex> csgVertex = new ArrayList<>();
        for (CLHMVertex vert : verts) {
            csgVertex.add(new CSGVertex(vert.getCoord()));
        }

        ArrayList<CSGLoops> loops = new ArrayList<>();
        ArrayList<CLHMFace> faces = mesh.getFaces();
        for (CLHMFace f : faces) {
            ArrayList<Integer> fverts = f.getMyVertices();

            if (!f.isHole()) {
                CSGContour cont = new CSGContour();
                for (Integer fvert : fverts) {
                    // Face entries are indexes into the mesh vertex list, so faces that share an
                    // index share the same CSGVertex object.
                    CSGVertex v = csgVertex.get(fvert);
                    cont.addVertex(v);
                }
                CSGLoops l = new CSGLoops(10);
                l.addContour(cont);
                // getHoleTo is looked up in this list, so it is read as the outer face's position
                // among non-hole faces only, not among all faces.
                loops.add(l);
                polyArray.addLoop(l);
            }
        }


        // This second pass runs after every outer loop exists, so a hole may refer to a face
        // listed after it.
        for (CLHMFace f : faces) {
            ArrayList<Integer> fverts = f.getMyVertices();

            if (f.isHole()) {
                CSGContour cont = new CSGContour();
                for (Integer fvert : fverts) {
                    cont.addVertex(csgVertex.get(fvert));
                }
                // An index outside the loops list throws IndexOutOfBoundsException.
                loops.get(f.getHoleTo()).addContour(cont);
            }
        }

        return polyArray;
    }
}
