/*
 * Stores a boundary-representation surface as a list of vertices and a list of faces, where each
 * face is an ordered list of positions into the vertex list and may own hole faces. setProperty
 * builds it up step by step: "vertex" values append vertices and "Curve" values append faces.
 * generateHyperObject turns this into a CLHMesh, numbering vertices by list position, typing faces
 * by vertex count and emitting holes as extra faces with negative ids tied to their parent. The
 * transform methods rewrite vertex coordinates only; faces hold no coordinates, so they follow the
 * vertices.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

public class CSGBrepSurface extends CSGSurface {

    /**
     * A brep is defined by a set of vertices and a set of faces referencing to those vertices
     */
    private ArrayList<CSGVertex> vertices = new ArrayList<CSGVertex>();
    /**
     * Faces refer to vertices by their position in vertices, and generateHyperObject passes those
     * positions on as mesh vertex ids.
     */
    private ArrayList<CSGBrepFace> faces = new ArrayList<CSGBrepFace>();

    @Override
    public void setHollow(boolean hollow) {

    }

    @Override
    public void setResolution(int res) {

    }

    @Override
    public CLHObject generateHyperObject(int oid, int gid, boolean complete) {

        // Returns null instead of a mesh when either id is negative or a setter has replaced a
        // list with null.
        if (oid < 0 || gid < 0 || vertices == null || faces == null) {
            return null;
        }

        CLHMesh s = new CLHMesh(oid, gid);

        ArrayList<CLHMVertex> lhmVertices = new ArrayList<CLHMVertex>();
        ArrayList<CLHMFace> lhmFaces = new ArrayList<CLHMFace>();

        // Mesh vertex ids follow list position starting at 0, which is what the face index lists
        // refer to.
        int vert_id = 0;
        for (CSGVertex vert : vertices) {
            lhmVertices.add(new CLHMVertex(vert_id, oid, vert.getX(), vert.getY(), vert.getZ()));
            vert_id++;
        }

        int face_id = 0;
        // Hole ids start at -1 and drop by one across the whole surface, so they never clash with
        // the non-negative face ids; e.g. two holes on the first face and one on the second get
        // -1, -2 and -3.
        int hole_id = -1;
        for (CSGBrepFace face : faces) {

            // Faces with fewer than 3 indices are dropped and use no face id, so face ids count
            // only emitted faces; e.g. faces of sizes 3, 2 and 4 get ids 0 and 1.
            if (face.getVertexCount() < 3) {
                continue;
            }

            // face type: 0 = triangle, 5 = quad, 3 = polygon
            int hType;
            if (face.getVertexCount() == 3) {
                hType = IMeshFaceType.TRIANGLE;
            } else if (face.getVertexCount() == 4) {
                hType = IMeshFaceType.QUAD;
            } else {
                hType = IMeshFaceType.POLYGON;
            }

            //create the face
            CLHMFace lFace = new CLHMFace(face_id, oid, hType);
            // The index list goes to setMyVertices with no range check against the vertex count.
            lFace.setMyVertices(face.getIndices());
            lhmFaces.add(lFace);
            face_id++;

            int holeCount = 0;
            if (face.getHoles() != null) {
                holeCount = face.getHoles().size();
            }

            // Holes are not filtered by size as outer faces are. Each hole is typed by its own
            // vertex count and linked to its parent through the parent's face id.
            for (int p = 0; p < holeCount; p++) {
                CSGBrepFace hole = face.holes.get(p);
                //create the hole face
                int hole_hType;
                if (hole.getVertexCount() == 3) {
                    hole_hType = IMeshFaceType.TRIANGLE;
                } else if (hole.getVertexCount() == 4) {
                    hole_hType = IMeshFaceType.QUAD;
                } else {
                    hole_hType = IMeshFaceType.POLYGON;
                }

                CLHMFace hFace = new CLHMFace(hole_id, oid, hole_hType);
                hFace.setHole(true);
                hFace.setHoleTo(lFace.getFaceID());
                hFace.setMyVertices(hole.faceIndices);

                lhmFaces.add(hFace);
                hole_id--;
            }
        }

        //need to copy the vertices and faces into the hyper object implementation
        s.setVertices(lhmVertices);
        s.setFaces(lhmFaces);
        s.setOriginalGeometry(this);
        // Quantities are derived after vertices and faces have been set on the mesh that is passed
        // to the helper.
        s.addQuantityProperty(quantHelper.getBrepSurfaceQuantities(this, s));

        return s;
    }


    public ArrayList<CSGVertex> getVertices() {
        return vertices;
    }

    public ArrayList<CSGBrepFace> getFaces() {
        return faces;
    }

    public void setVertices(ArrayList<CSGVertex> vertices) {
        this.vertices = vertices;
    }

    public void setFaces(ArrayList<CSGBrepFace> faces) {
        this.faces = faces;
    }

    @Override
    public void setProperty(String key, Object prop) {

        // Null keys are ignored. "vertex" appends one CSGVertex built from the float array, and
        // "Curve" appends a whole face; other types and keys are dropped. The order of appending
        // sets the vertex positions that face indices refer to.
        if (key != null && key.equalsIgnoreCase("vertex")) {
            if (prop != null && prop instanceof CSGFloatArray) {
                CSGFloatArray cv = (CSGFloatArray) prop;
                CSGVertex newVert = new CSGVertex(cv.getValue());
                vertices.add(newVert);
            }
        } else if (key != null && key.equalsIgnoreCase("Curve")) {
            if (prop instanceof CSGBrepFace) {
                faces.add((CSGBrepFace) prop);
            }
        }

    }

    /**
     * Transforms the surface this is invoked on with the given rotation matrix and translation vector
     *
     * @param rot - rotation matrix
     * @param T   - translation vector
     * @param O   - the translation origin
     */
    @Override
    public void updateSpatialPosition(float[] rot, float[] T, double[] O) {

        // For each vertex the steps run in this order: rotate, translate, then subtract the
        // origin.
        for (CSGVertex cv : vertices) {
            float[] newCoord = cv.getCoord();
            if (rot != null) {
                newCoord = CAlgebra.matrixVectorMult(rot, newCoord);
            }
            if (T != null) {
                newCoord[0] += T[0];
                newCoord[1] += T[1];
                newCoord[2] += T[2];
            }
            if (O != null) {
                newCoord[0] -= O[0];
                newCoord[1] -= O[1];
                newCoord[2] -= O[2];
            }
            cv.setCoord(newCoord);
        }
    }

    @Override
    public void reposition(float s, double[] O) {

        // Null vertices are skipped, and the origin is subtracted only when it has exactly three
        // components; e.g. with s=2 and O=(1,0,0), vertex (1,1,1) becomes (2,2,2) and then
        // (1,2,2).
        for (CSGVertex vert : vertices) {
            if (vert == null) {
                continue;
            }
            float x = vert.getX();
            float y = vert.getY();
            float z = vert.getZ();
            if (s != 1.0) {
                x *= s;
                y *= s;
                z *= s;
            }
            if (O != null && O.length == 3) {
                x -= O[0];
                y -= O[1];
                z -= O[2];
            }
            vert.setX(x);
            vert.setY(y);
            vert.setZ(z);
        }

    }

    @Override
    public void reposition(CVector3f origin, float[] rotation, float scaleFactor) {

        // Both matrices stay null without scaling or rotation; the loop below runs only when
        // scale, rotation or origin applies.
        CMat4 scaleFactorMatrix = null;
        CMat4 rotationMatrix = null;
        if (scaleFactor != 1.0f) {
            scaleFactorMatrix = new CMat4().setToScaling(scaleFactor, scaleFactor, scaleFactor);
        }

        if (rotation != null) {
            CMat4 rotationX = new CMat4().setToRotation(new CVector3f(1.0f, 0.0f, 0.0f), rotation[0]);
            CMat4 rotationY = new CMat4().setToRotation(new CVector3f(0.0f, 1.0f, 0.0f), rotation[1]);
            CMat4 rotationZ = new CMat4().setToRotation(new CVector3f(0.0f, 0.0f, 1.0f), rotation[2]);

            // The rotation is composed from per-axis rotations by rotation[0], rotation[1] and
            // rotation[2] about x, y and z.
            rotationMatrix = new CMat4().mul(rotationX).mul(rotationY).mul(rotationZ);
        }

        if (rotationMatrix != null || origin != null || scaleFactorMatrix != null) {
            for (CSGVertex vert : vertices) {

                // Each vertex passes through a CVector3f, where it is scaled, then rotated, then
                // shifted by adding the origin, before being written back.
                CVector3f v = new CVector3f(vert.getCoord());

                if (scaleFactorMatrix != null) {
                    v.mul(scaleFactorMatrix);
                }
                if (rotationMatrix != null) {
                    v.mul(rotationMatrix);
                }
                if (origin != null) {
                    v.add(origin);
                }

                vert.setCoord(v.getCoord());
            }
        }
    }

    @Override
    public String getName() {
        return "BREP";
    }

    /**
     * Polygon of vertex indices into the owning surface's vertex list, with optional hole
     * polygons. The positions live in the surface, so the transform overrides here do nothing;
     * isClosed always reports true, and point-curve generation returns null.
     */
    public static class CSGBrepFace extends CSGCurve {

        private ArrayList<Integer> faceIndices = new ArrayList<Integer>();

        private ArrayList<CSGBrepFace> holes;

        private boolean isHole;

        public CSGBrepFace(boolean isHole) {
            this.isHole = isHole;
        }

        public void setFaceIndices(ArrayList<Integer> indices) {
            faceIndices = indices;
        }

        /**
         * The list is stored as given; unlike addBrepHole, its entries are not marked as holes.
         */
        public void setHoles(ArrayList<CSGBrepFace> hs) {
            holes = hs;
        }

        /**
         * Ignored when setFaceIndices has set the list to null.
         */
        public void addVertexIndex(int index) {
            if (faceIndices != null) {
                faceIndices.add(index);
            }
        }

        public int getVertexCount() {
            return faceIndices.size();
        }

        public ArrayList<Integer> getIndices() {
            return faceIndices;
        }

        public ArrayList<CSGBrepFace> getHoles() {
            return holes;
        }

        /**
         * A hole cannot own holes: the call returns without adding when this face is a hole.
         * Otherwise it marks h as a hole and creates the list on first use, so holes nest only one
         * level deep.
         */
        public void addBrepHole(CSGBrepFace h) {
            if (isHole) {
                return;
            }

            if (holes == null) {
                holes = new ArrayList<CSGBrepFace>();
            }
            h.isHole = true;
            holes.add(h);
        }

        @Override
        public void setProperty(String key, Object prop) {
            // Each Integer under "index" appends one vertex index, so the polygon's vertex order
            // follows the order in which the properties are set.
            if (key.equalsIgnoreCase("index")) {
                if (prop instanceof Integer) {
                    addVertexIndex(((Integer) prop).intValue());
                }
            }
        }


        @Override
        public boolean isClosed() {
            //need to be a closed polygon element
            return true;
        }

        @Override
        public CSGPointStringBasedCurve generatePointBasedCurve() {
            return null;
        }

        @Override
        public CSGPointStringBasedCurve generatePointBasedCurve(boolean ignoreConstraints) {
            return null;
        }

        @Override
        public void updateSpatialPosition(float[] rot, float[] T, double[] O) {
            return;
        }

        @Override
        public void reposition(float s, double[] O) {
            return;
        }

        @Override
        public void reposition(CVector3f origin, float[] rotation, float scaleFactor) {
            return;
        }

        @Override
        public void setResolution(int resolution) {
            return;
        }

        @Override
        public void setClosed() {
            return;
        }
    }

}
