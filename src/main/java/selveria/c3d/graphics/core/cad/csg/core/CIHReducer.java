/*
 * Builds a truncated-cone (reducer) mesh whose base and top rings sit at two given centers with
 * their own radii. generateBaseReducer first lays out both rings flat in a local frame at z = 0,
 * with base vertices at even indices and top vertices at odd ones, plus side quads and optional
 * cap polygons. generateHyperObject then rotates every vertex by a quaternion that turns +z onto
 * the base-to-top direction and shifts even vertices to baseCenter and odd ones to topCenter,
 * which is where the height comes from. The quaternion is cached in a field and is built on first
 * use when no caller has supplied one.
 */
package selveria.c3d.graphics.core.cad.csg.core;

import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.cad.lhm.common.CLHAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHMedialAxis;
import selveria.c3d.graphics.core.cad.lhm.common.CLHNormal;
import selveria.c3d.graphics.core.hyper.common.ISamplingType;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;

public class CIHReducer extends CIHObject implements ILHGenerator {

    private boolean hasLowerFace = true;
    private boolean hasTopFace = true;
    /**
     * Number of side segments around each ring; the angular step is 2π divided by this value.
     */
    private int resolution = 10;
    /**
     * Cached rotation taking local +z onto the base-to-top direction; filled lazily by
     * generateHyperObject or eagerly by computeQuaternion.
     */
    private CQuaternion quaternion;
    /**
     * Optional separate rotation for the top ring; while null, the top ring uses the same rotation
     * as the base.
     */
    private CQuaternion quaternionTop = null;
    private float[] topCenter;
    private float[] baseCenter;
    private float baseRadius;
    private float topRadius;

    public CIHReducer() {
    }

    /**
     * Leaves both caps enabled, since the flags default to true.
     */
    public CIHReducer(float[] topCenter, float[] baseCenter, float baseRadius, float topRadius) {
        this.topCenter = topCenter;
        this.baseCenter = baseCenter;
        this.baseRadius = baseRadius;
        this.topRadius = topRadius;
    }

    public CIHReducer(float[] topCenter, float[] baseCenter, float baseRadius, float topRadius, boolean hasLowerFace, boolean hasTopFace) {
        this.topCenter = topCenter;
        this.baseCenter = baseCenter;
        this.baseRadius = baseRadius;
        this.topRadius = topRadius;
        this.hasLowerFace = hasLowerFace;
        this.hasTopFace = hasTopFace;
    }

    public float[] getBaseCenter() {
        return baseCenter;
    }

    public void setBaseCenter(float[] baseCenter) {
        this.baseCenter = baseCenter;
    }

    public float getBaseRadius() {
        return baseRadius;
    }

    public void setBaseRadius(float baseRadius) {
        this.baseRadius = baseRadius;
    }

    public boolean isHasLowerFace() {
        return hasLowerFace;
    }

    public void setHasLowerFace(boolean hasLowerFace) {
        this.hasLowerFace = hasLowerFace;
    }

    public boolean isHasTopFace() {
        return hasTopFace;
    }

    public void setHasTopFace(boolean hasTopFace) {
        this.hasTopFace = hasTopFace;
    }

    public float[] getTopCenter() {
        return topCenter;
    }

    public void setTopCenter(float[] topCenter) {
        this.topCenter = topCenter;
    }

    public float getTopRadius() {
        return topRadius;
    }

    public void setTopRadius(float topRadius) {
        this.topRadius = topRadius;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    @Override
    public CLHObject generateHyperObject(int objectID, int meshID, boolean generateMA) {
        // Ring vertices come back flat at z = 0 and centered on the origin; the steps below place
        // them in world space.
        CLHMesh mesh = this.generateBaseReducer(objectID, meshID);

        ArrayList<CLHMVertex> meshVertices = mesh.getVertices();

        // Computed only when no quaternion is stored yet, so one set earlier through setQuaternion
        // or computeQuaternion is reused even if the centers changed since.
        if (quaternion == null) {
            float[] modelDir = new float[3], modelNorm;
            // Axis direction from base to top; both center arrays must be set before this point.
            modelDir[0] = topCenter[0] - baseCenter[0];
            modelDir[1] = topCenter[1] - baseCenter[1];
            modelDir[2] = topCenter[2] - baseCenter[2];

            float[] initDir = {0, 0, 1};//Unit Vector
            modelNorm = CAlgebra.normalize(modelDir);
            float[] cross = CAlgebra.normalize(CAlgebra.cross(initDir, modelNorm));
            // theta is the angle between +z and the axis. For example, an axis of (1,0,0) gives
            // cross (0,1,0) and theta π/2, so q ≈ (0, 0.707, 0, 0.707), a quarter turn about y
            // that sends +z to +x.
            double theta = Math.acos(CAlgebra.dot(initDir, modelNorm));
            float x = 1, y = 0, z = 0, w = 0;

            if (theta > Math.PI) {
                theta = theta - Math.PI;
            }

            // For an axis parallel or opposite to +z the cross product is zero and gives no
            // rotation axis, so fixed quaternions are used: identity (0,0,0,1) for theta 0, and
            // (1,0,0,0), a half turn about x, for theta π.
            if (theta == Math.PI || theta == 2 * Math.PI || theta == 0.0) {
                if (theta == 2 * Math.PI || theta == 0.0) {
                    x = 0;
                    w = 1;
                } else {
                    w = 0;
                }
            } else {
                x = (float) (Math.sin(theta / 2) * cross[0]);
                y = (float) (Math.sin(theta / 2) * cross[1]);
                z = (float) (Math.sin(theta / 2) * cross[2]);
                w = (float) Math.cos(theta / 2);
            }
            quaternion = new CQuaternion(x, y, z, w);
        }
        // Renormalized on every call, including a quaternion supplied from outside, before it is
        // converted to a matrix.
        quaternion.normalize();
        float[] matrix = quaternion.toMatrix();

        float[] matrixTop = null;
        if (quaternionTop != null) {
            matrixTop = quaternionTop.toMatrix();
        }
        float[] point;
        ArrayList<CLHMVertex> verts = new ArrayList<CLHMVertex>();
        CLHMVertex v;
        // Walks the vertices in base/top pairs. Each vertex object is updated in place and also
        // collected into verts, which replaces the mesh's vertex list.
        for (int j = 0; j < meshVertices.size() - 1; j += 2) {
            v = meshVertices.get(j);
            point = new float[3];
            point[0] = v.getX();
            point[1] = v.getY();
            point[2] = v.getZ();
            point = CAlgebra.matrixVectorMult(matrix, point);

            // Rotated base-ring points are offset by baseCenter, placing the ring around the base
            // end of the axis.
            v.setX(point[0] + baseCenter[0]);
            v.setY(point[1] + baseCenter[1]);
            v.setZ(point[2] + baseCenter[2]);
            verts.add(v);

            v = meshVertices.get(j + 1);
            point = new float[3];
            point[0] = v.getX();
            point[1] = v.getY();
            point[2] = v.getZ();
            CAlgebra.matrixVectorMult(matrix, point);
            if (matrixTop != null) {
                point = CAlgebra.matrixVectorMult(matrixTop, point);
            } else {
                point = CAlgebra.matrixVectorMult(matrix, point);
            }
            // Top-ring points are offset by topCenter, so the distance between the centers sets
            // the reducer's height.
            v.setX(point[0] + topCenter[0]);
            v.setY(point[1] + topCenter[1]);
            v.setZ(point[2] + topCenter[2]);
            verts.add(v);
        }

        mesh.setVertices(verts);

        // The medial axis needs the world-space centers, not the mesh, so it is added after
        // placement.
        if (generateMA) {
            generateMedialAxis(mesh);
        }

        mesh.setNeedInversion(true);
        mesh.setSamplingType(ISamplingType.MEDIAL_AXIS_SAMPLING);
        return mesh;
    }

    /**
     * Same calculation as the lazy branch in generateHyperObject, but it always overwrites the
     * stored quaternion from the current centers.
     */
    public void computeQuaternion() {
        float[] modelDir = new float[3], modelNorm;
        modelDir[0] = topCenter[0] - baseCenter[0];
        modelDir[1] = topCenter[1] - baseCenter[1];
        modelDir[2] = topCenter[2] - baseCenter[2];

        float[] initDir = {0, 0, 1};//Unit Vector
        modelNorm = CAlgebra.normalize(modelDir);
        float[] cross = CAlgebra.normalize(CAlgebra.cross(initDir, modelNorm));
        double theta = Math.acos(CAlgebra.dot(initDir, modelNorm));
        float x = 1, y = 0, z = 0, w = 0;

        if (theta > Math.PI) {
            theta = theta - Math.PI;
        }

        if (theta == Math.PI || theta == 2 * Math.PI || theta == 0.0) {
            if (theta == 2 * Math.PI || theta == 0.0) {
                x = 0;
                w = 1;
            } else {
                w = 0;
            }
        } else {
            x = (float) (Math.sin(theta / 2) * cross[0]);
            y = (float) (Math.sin(theta / 2) * cross[1]);
            z = (float) (Math.sin(theta / 2) * cross[2]);
            w = (float) Math.cos(theta / 2);
        }
        quaternion = new CQuaternion(x, y, z, w);
    }

    /**
     * Generates the reducer mesh
     *
     * @param objectID Parent object ID
     * @return A reducer mesh
     */
    private CLHMesh generateBaseReducer(int objectID, int meshID) {
        CLHMesh mesh = new CLHMesh(objectID, meshID);

        int index;
        // With the default resolution of 10, delta is 2π/10 ≈ 0.628 rad (36°), giving 20 ring
        // vertices.
        float delta = (float) ((Math.PI * 2) / resolution);
        float x1, y1, x2, y2, a;
        CLHMVertex v;
        CLHMFace f;
        CLHNormal n;

        ArrayList<CLHMVertex> vertices = new ArrayList<CLHMVertex>();
        ArrayList<CLHMFace> faces = new ArrayList<CLHMFace>();

        index = 0;
        a = 0;
        // The loop counter only counts steps; the angle a grows from 0 by delta each pass,
        // emitting a base vertex then a top vertex at the same angle.
        for (int i = resolution - 1; i >= 0; i--) {

            x1 = (float) (baseRadius * Math.cos(a));
            y1 = (float) (baseRadius * Math.sin(a));
            // Snaps near-zero coordinates to exactly 0. For example, at a = π/2 the cosine leaves
            // about -4e-8 times the radius, and that becomes 0.
            y1 = (y1 < 0.00001f && y1 > -0.00001f) ? 0 : y1;
            x1 = (x1 < 0.00001f && x1 > -0.00001f) ? 0 : x1;

            x2 = (float) (topRadius * Math.cos(a));
            y2 = (float) (topRadius * Math.sin(a));
            y2 = (y2 < 0.00001f && y2 > -0.00001f) ? 0 : y2;
            x2 = (x2 < 0.00001f && x2 > -0.00001f) ? 0 : x2;

            v = new CLHMVertex(index++, objectID, x1, y1, 0);
            vertices.add(v);

            v = new CLHMVertex(index++, objectID, x2, y2, 0);
            vertices.add(v);

            a += delta;
        }

        int t1 = 0;

        int faceIndex = 0;
        // Face i joins base 2i, top 2i+1, top 2i+3 and base 2i+2. The modulo wraps the last quad
        // back to the start: with resolution 10, face 9 uses 18, 19, 1, 0.
        for (int i = 0; i < resolution; i++) {
            f = new CLHMFace(faceIndex, objectID, IMeshFaceType.QUAD);
            f.addVertex(t1 % (resolution * 2));
            f.addVertex((t1 + 1) % (resolution * 2));
            f.addVertex((t1 + 3) % (resolution * 2));
            f.addVertex((t1 + 2) % (resolution * 2));
            // Side normal: (0,0,-1) when the top radius is larger, (0,0,1) when the base is
            // larger. For equal radii it is the unnormalized sum of the two base-ring coordinates,
            // which points radially outward between them.
            float normal[] = {0, 0, -1};
            if (baseRadius > topRadius) {
                normal[0] = 0;
                normal[1] = 0;
                normal[2] = 1;
            } else if (baseRadius == topRadius) {
                normal = CAlgebra.add(vertices.get(t1).getCoord(), vertices.get((t1 + 2) % (resolution * 2)).getCoord());
            }
            n = new CLHNormal(faceIndex, normal[0], normal[1], normal[2]);
            f.setNormal(n);
            faceIndex++;
            faces.add(f);
            t1 += 2;
        }

        if (hasLowerFace) {
            f = new CLHMFace(faceIndex++, objectID, IMeshFaceType.POLYGON);
            n = new CLHNormal(faceIndex, 0, 0, -1);

            // After the vertex loop, index equals 2 × resolution, so this visits the base vertices
            // in reverse (18, 16, …, 0 for resolution 10), the opposite winding to the top cap.
            for (int k = (index - 2); k >= 0; k -= 2) {
                f.addVertex(k);
            }
            f.setNormal(n);
            faces.add(f);
        }

        if (hasTopFace) {
            f = new CLHMFace(faceIndex, objectID, IMeshFaceType.POLYGON);
            n = new CLHNormal(faceIndex + 1, 0, 0, 1);
            // Top cap takes the odd-index top vertices in ascending order (1, 3, …, 19 for
            // resolution 10).
            for (int k = 1; k < index; k += 2) {
                f.addVertex(k);
            }
            f.setNormal(n);
            faces.add(f);
        }
        mesh.setMeshID(objectID);
        mesh.setFaces(faces);
        mesh.setVertices(vertices);

        mesh.setNormalsPresent(true);
        return mesh;
    }

    /**
     * Generates a medial axis for the reducer
     *
     * @param solidReuse Parent object
     */
    private void generateMedialAxis(CLHObject solidReuse) {
        // One straight axis from the base center to the top center, with its length computed by
        // CLHAxis from those two endpoints.
        CLHMedialAxis ma = new CLHMedialAxis(solidReuse.getObjectID(), solidReuse.getObjectID());
        CLHAxis a = new CLHAxis(0);

        a.setVert1(baseCenter[0], baseCenter[1], baseCenter[2]);
        a.setVert2(topCenter[0], topCenter[1], topCenter[2]);
        a.computeDistance();

        ma.addAxis(a);
        solidReuse.setMedialAxis(ma);
    }

    public CQuaternion getQuaternion() {
        return quaternion;
    }

    public void setQuaternion(CQuaternion quaternion) {
        this.quaternion = quaternion;
    }

    public CQuaternion getQuaternionTop() {
        return quaternionTop;
    }

    public void setQuaternionTop(CQuaternion quaternionTop) {
        this.quaternionTop = quaternionTop;
    }
}
