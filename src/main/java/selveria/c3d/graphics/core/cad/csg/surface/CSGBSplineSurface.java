/*
 * Represents a rational B-spline surface given by a grid of weighted control points, an order and
 * a knot vector per parameter direction, and optional trim loops, all supplied through setters or
 * setProperty before meshing. generateHyperObject shifts negative knot vectors to start at zero.
 * generate then temporarily weights the control points and samples the surface on an even grid
 * over the valid knot domain with calculateDeBoor, which reduces along t for each row and then
 * along s. It restores the points afterwards, and generateSurface splits the sample grid into two
 * triangles per cell. The transform methods move control point coordinates in place and forward
 * the same transform to every trim loop.
 */
package selveria.c3d.graphics.core.cad.csg.surface;

import selveria.c3d.graphics.core.cad.csg.CSGSurface;
import selveria.c3d.graphics.core.cad.csg.curve.CPTrimLoop;
import selveria.c3d.graphics.core.cad.lhm.CLHMesh;
import selveria.c3d.graphics.core.cad.lhm.CLHObject;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMFace;
import selveria.c3d.graphics.core.cad.lhm.LHMS.CLHMVertex;
import selveria.c3d.graphics.core.cad.lhm.LHMS.IMeshFaceType;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.common.CVector4d;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class CSGBSplineSurface extends CSGSurface {
    /**
     * Control grid indexed [s][t]: the first index runs along s with sOrder and sKnotVector, the
     * second along t with tOrder and tKnotVector. w is each point's weight, and x, y, z hold
     * unweighted values outside generate.
     */
    private CVector4d[][] controlPoints;
    /**
     * Orders are degree plus one: deBoor is called with order-1 as its degree, and an order of 2
     * makes the sample grid match the control grid.
     */
    private int sOrder, tOrder;
    /**
     * These counts, not the knot array lengths, drive the span search and the parameter domain, so
     * each must not exceed its knot array's length.
     */
    private int sknotCount, tknotCount;
    private Double[] tKnotVector, sKnotVector;
    private int resolution;

    /**
     * Trim loops collected from "curve" properties; the list is created on the first add, so null
     * means none were given. Every transform method moves them together with the control points.
     */
    private ArrayList<CPTrimLoop> trimLoops = null;

    public CSGBSplineSurface() {
    }

    public Double[] getsKnotVector() {
        return sKnotVector;
    }

    public Double[] gettKnotVector() {
        return tKnotVector;
    }

    public void setSKnotVector(Double[] sKnotVector) {
        this.sKnotVector = sKnotVector;
    }

    public void setTKnotVector(Double[] tKnotVector) {
        this.tKnotVector = tKnotVector;
    }

    public CVector4d[][] getControlPoints() {
        return controlPoints;
    }

    public int getsOrder() {
        return sOrder;
    }

    public void setSOrder(int sOrder) {
        this.sOrder = sOrder;
    }

    public int gettOrder() {
        return tOrder;
    }

    public void setTOrder(int tOrder) {
        this.tOrder = tOrder;
    }

    public int getSknotCount() {
        return sknotCount;
    }

    public void setSKnotCount(int sknotCount) {
        this.sknotCount = sknotCount;
    }

    public int getTknotCount() {
        return tknotCount;
    }

    public void setTKnotCount(int tknotCount) {
        this.tknotCount = tknotCount;
    }

    public void setControlPoints(CVector4d[][] controlPoints) {
        this.controlPoints = controlPoints;
    }

    public ArrayList<CPTrimLoop> getTrimLoops() {
        return trimLoops;
    }

    public int getResolution() {
        return resolution;
    }

    @Override
    public CLHObject generateHyperObject(int oid, int gid, boolean complete) {
        // Knots are shifted before sampling because minU/maxU and computeSpan read them. A uniform
        // shift leaves the sampled shape unchanged, since samples are taken between minU and maxU
        // of the shifted vectors.
        checkKnotsVectors();

        CLHMesh surface = generate(oid, gid);
        if (surface != null) {
            // The mesh keeps a link back to this surface, and the quantity helper receives both
            // the surface and its mesh.
            surface.setOriginalGeometry(this);
            surface.addQuantityProperty(quantHelper.getBSplineQuantities(this, surface));
        }
        return surface;
    }

    /**
     * Shifts knot vectors starting below zero so that they start at zero.
     */
    private void checkKnotsVectors() {
        // Each vector is shifted by its own first value, keeping the spacing; e.g. [-1,-1,0,1,1]
        // becomes [0,0,1,2,2]. The arrays are changed in place, so arrays handed in through
        // setters or setProperty change too.
        if (sKnotVector[0] < 0) {
            double startS = sKnotVector[0];
            for (int i = 0; i < sKnotVector.length; i++) {
                sKnotVector[i] -= startS;
            }
        }
        if (tKnotVector[0] < 0) {
            double startT = tKnotVector[0];
            for (int i = 0; i < tKnotVector.length; i++) {
                tKnotVector[i] -= startT;
            }
        }
    }

    @Override
    public void setHollow(boolean hollow) {
    }

    @Override
    public void setResolution(int res) {
        resolution = res;
    }

    @Override
    public void setProperty(String key, Object prop) {
        // Keys match case-insensitively. Unknown keys and values of the wrong type are ignored
        // without error, leaving the field as it was.
        if (key.equalsIgnoreCase("sknotCount")) {
            if (prop instanceof Integer) {
                sknotCount = (Integer) prop;
            }
        } else if (key.equalsIgnoreCase("tknotCount")) {
            if (prop instanceof Integer) {
                tknotCount = (Integer) prop;
            }
        } else if (key.equalsIgnoreCase("sOrder")) {
            if (prop instanceof Integer) {
                sOrder = (Integer) prop;
            }
        } else if (key.equalsIgnoreCase("tOrder")) {
            if (prop instanceof Integer) {
                tOrder = (Integer) prop;
            }
        } else if (key.equalsIgnoreCase("Control")) {
            if (prop instanceof CVector4d[][]) {
                controlPoints = (CVector4d[][]) prop;
            }
        } else if (key.equalsIgnoreCase("sknots")) {
            if (prop != null && prop instanceof Double[]) {
                sKnotVector = (Double[]) prop;
            }
        } else if (key.equalsIgnoreCase("tknots")) {
            if (prop != null && prop instanceof Double[]) {
                tKnotVector = (Double[]) prop;
            }
        } else if (key.equalsIgnoreCase("curve")) {
            // Each "curve" value appends another trim loop instead of replacing earlier ones.
            if (prop instanceof CPTrimLoop) {
                if (trimLoops == null) {
                    trimLoops = new ArrayList<>();
                }
                trimLoops.add((CPTrimLoop) prop);
            }
        }

    }

    /**
     * Samples the surface on a regular parameter grid and triangulates it. Control point
     * coordinates are multiplied by their weight in place while sampling and divided back
     * afterwards.
     */
    private CLHMesh generate(int oID, int gID) {

        // convert control points to homogeneous coordinates
        for (int i = 0; i < controlPoints.length; i++) {
            // Weighting puts each point into homogeneous form (x*w, y*w, z*w, w) so that de Boor
            // blends a rational surface; the division by val.w below turns each sample back into
            // Cartesian coordinates.
            for (int j = 0; j < controlPoints[i].length; j++) {
                controlPoints[i][j].x = controlPoints[i][j].x * controlPoints[i][j].w;
                controlPoints[i][j].y = controlPoints[i][j].y * controlPoints[i][j].w;
                controlPoints[i][j].z = controlPoints[i][j].z * controlPoints[i][j].w;
            }
        }
        // The sample count per direction is twice the control count, or equal to it for order 2,
        // where the surface is piecewise linear; e.g. 5 rows of order 4 give 10 samples along s,
        // while order 2 gives 5.
        int sDimension = controlPoints.length * 2;
        if (sOrder == 2) {
            sDimension = controlPoints.length;
        }
        int tDimension = controlPoints[0].length * 2;
        if (tOrder == 2) {
            tDimension = controlPoints[0].length;
        }
        int[] dimSize = new int[2];
        dimSize[0] = sDimension;
        dimSize[1] = tDimension;

        CLHMesh surfaceMesh = new CLHMesh(oID, gID);
        surfaceMesh.setCompressNormals(false);
        // Builds the sDimension by tDimension vertex grid that generateSurface later reads by
        // [s][t].
        CLHMVertex[][] vArray = (CLHMVertex[][]) Array.newInstance(CLHMVertex.class, dimSize);

        int vertexCount = 0;
        for (int x = 0; x != sDimension; x++) {
            // Even spacing makes x=0 land on minU and x=sDimension-1 on maxU exactly; e.g. a
            // domain of 0..2 with 10 samples steps by 2/9.
            double ss = ((maxU() - minU()) * ((double) x)) / (double) (sDimension - 1);
            ss += minU();
            for (int y = 0; y != tDimension; y++) {
                double tt = ((maxV() - minV()) * ((double) y)) / (double) (tDimension - 1);
                tt += minV();

                CVector4d val = calculateDeBoor(ss, tt);
                val.mul(1.0 / val.w);
                // Vertex ids are assigned row by row, so the vertex at [x][y] gets id
                // x*tDimension+y.
                vArray[x][y] = new CLHMVertex(vertexCount, oID, (float) val.x, (float) val.y, (float) val.z);
                surfaceMesh.addVertex(vArray[x][y]);
                vertexCount++;
            }
        }

        // convert control points back to cartesian coordinates
        for (int i = 0; i < controlPoints.length; i++) {
            // Dividing by w restores the unweighted coordinates that the transform methods work
            // on; it has to run after all sampling is done.
            for (int j = 0; j < controlPoints[i].length; j++) {
                controlPoints[i][j].x = controlPoints[i][j].x / controlPoints[i][j].w;
                controlPoints[i][j].y = controlPoints[i][j].y / controlPoints[i][j].w;
                controlPoints[i][j].z = controlPoints[i][j].z / controlPoints[i][j].w;
            }
        }

        return generateSurface(surfaceMesh, vArray, oID, gID);
    }

    /**
     * Evaluates the tensor-product surface at (uS,uT). Each s-row of control points is reduced
     * along t to one point using span K, and those row points are then reduced along s using span
     * J. The result is still homogeneous; the caller divides by w.
     */
    private CVector4d calculateDeBoor(double uS, double uT) {

        int J = computeSpan(uS, sKnotVector, sknotCount, sOrder);
        int K = computeSpan(uT, tKnotVector, tknotCount, tOrder);

        CVector4d[] v4d = new CVector4d[controlPoints.length];
        for (int j = 0; j < v4d.length; j++) {
            CVector4d dB = deBoor(tOrder - 1, tOrder - 1, K, uT, tKnotVector, controlPoints[j]);
            v4d[j] = new CVector4d(dB);
        }

        return deBoor(sOrder - 1, sOrder - 1, J, uS, sKnotVector, v4d);

    }

    /**
     * Recursive de Boor: level i blends the level i-1 results at J-1 and J with
     * f=(u-k[J])/(k[J+s+1-i]-k[J]), and level 0 returns a copy of qs[J]. Here s is the degree, and
     * a call with i=s makes 2^s level-0 lookups, e.g. 8 for a cubic of order 4.
     */
    private CVector4d deBoor(int i, int s, int J, double u, Double[] knotVector, CVector4d[] qs) {
        CVector4d result;

        if (i == 0) {
            // Indices into qs and into the knots are reduced modulo the array length, so a J at or
            // past the end wraps to the start.
            int index = J % qs.length;
            result = new CVector4d(qs[index]);
            return result;
        }

        int index1 = J % knotVector.length;

        int index2 = (J + s + 1 - i) % knotVector.length;
        double f = (u - knotVector[index1]) / (knotVector[index2] - knotVector[index1]);

        // The weights 1-f and f sum to one, so the result is an affine blend of the two
        // lower-level points; mul and add are chained on the left-hand result.
        result = deBoor(i - 1, s, J - 1, u, knotVector, qs).mul(1.0 - f).add(deBoor(i - 1, s, J, u, knotVector, qs).mul(f));

        return result;
    }

    /**
     * Returns the span l with knot[l] <= u < knot[l+1]. Example: knots [0,0,0,0,1,2,2,2,2] with
     * count 9 and order 4; u=1.5 first falls below knot[5]=2, giving 4.
     */
    private int computeSpan(double u, Double[] knotVector, int knotCount, int order) {
        // At or past the last knot there is no higher knot, so the last non-empty span
        // knotCount-order-1 is used; in the example above u=2 also gives 4, keeping maxU in the
        // same span as values just below it.
        if (u >= knotVector[knotCount - 1]) {
            return (knotCount - order - 1);
        }
        for (int l = 1; l < knotCount; l++) {
            if (u < knotVector[l]) {
                return (l - 1);
            }
        }
        // Reached only when the loop finds no knot above u.
        return -1;
    }

    /**
     * Splits each grid cell into two triangles that share the diagonal from [s][t] to [s+1][t+1],
     * numbering the faces consecutively. An m by n grid gives 2(m-1)(n-1) faces, e.g. 162 for a 10
     * by 10 grid.
     */
    private CLHMesh generateSurface(CLHMesh surfaceMesh, CLHMVertex[][] vertex, int oID, int gID) {

        int sVertexCount = vertex.length;
        int tVertexCount = vertex[0].length;

        ArrayList<CLHMFace> triangles = new ArrayList<>();

        int faceCount = 0;
        for (int s = 0; s < sVertexCount - 1; s++) {

            for (int t = 0; t < tVertexCount - 1; t++) {

                //upper triangle (face type 0)
                CLHMFace uT = new CLHMFace(faceCount++, oID, IMeshFaceType.TRIANGLE);
                // Both triangles go around the cell in the same rotational sense, [s][t] to
                // [s+1][t] to [s+1][t+1] and then [s+1][t+1] to [s][t+1] to [s][t], so they face
                // the same way.
                uT.addVertex(vertex[s][t].getVertexID());
                uT.addVertex(vertex[s + 1][t].getVertexID());
                uT.addVertex(vertex[s + 1][t + 1].getVertexID());
                triangles.add(uT);

                //lower triangle
                CLHMFace lT = new CLHMFace(faceCount++, oID, IMeshFaceType.TRIANGLE);
                lT.addVertex(vertex[s + 1][t + 1].getVertexID());
                lT.addVertex(vertex[s][t + 1].getVertexID());
                lT.addVertex(vertex[s][t].getVertexID());
                triangles.add(lT);
            }
        }

        surfaceMesh.setFaces(triangles);

        return surfaceMesh;
    }

    /**
     * The valid domain starts at knot order-1; for 9 knots of order 4 that is index 3, with maxU
     * at index 5.
     */
    private double minU() {
        return sKnotVector[sOrder - 1];
    }

    private double minV() {
        return tKnotVector[tOrder - 1];
    }

    private double maxU() {
        // The domain ends at knot index knotCount-order; for 10 knots of order 4, at index 6.
        return sKnotVector[sknotCount - sOrder];
    }

    private double maxV() {
        return tKnotVector[tknotCount - tOrder];
    }

    @Override
    public String getName() {
        return "NURBS";
    }

    @Override
    public void updateSpatialPosition(float[] rotation, float[] translation, double[] origin) {

        // Trim loops get the same transform so they stay aligned with the control points.
        if (trimLoops != null) {
            for (CPTrimLoop loop : trimLoops) {
                loop.updateSpatialPosition(rotation, translation, origin);
            }
        }

        if (controlPoints != null) {
            int cpLength = controlPoints.length;
            for (int points = 0; points < cpLength; points++) {
                CVector4d[] list = controlPoints[points];
                for (CVector4d cp : list) {
                    double[] newCoord = cp.getCoord();
                    // The steps run in this order: rotate, translate, then subtract the origin.
                    // Only x, y and z change, and each point keeps its weight w.
                    if (rotation != null) {
                        newCoord = CAlgebra.matrixVectorMult(rotation, newCoord);
                    }
                    if (translation != null) {
                        newCoord[0] += translation[0];
                        newCoord[1] += translation[1];
                        newCoord[2] += translation[2];
                    }
                    if (origin != null) {
                        newCoord[0] -= origin[0];
                        newCoord[1] -= origin[1];
                        newCoord[2] -= origin[2];
                    }
                    cp.set(newCoord[0], newCoord[1], newCoord[2], cp.w);
                }
            }
        }
    }

    @Override
    public void reposition(float scaleFactor, double[] origin) {

        if (trimLoops != null) {
            for (CPTrimLoop loop : trimLoops) {
                loop.reposition(scaleFactor, origin);
            }
        }

        if (controlPoints != null) {
            int cpLength = controlPoints.length;
            for (int points = 0; points < cpLength; points++) {
                CVector4d[] list = controlPoints[points];
                for (CVector4d cp : list) {
                    double[] newCoord = cp.getCoord();
                    // Scaling touches only x, y and z; the fourth component is written back from
                    // the fourth coordinate.
                    if (scaleFactor != 1) {
                        newCoord[0] *= scaleFactor;
                        newCoord[1] *= scaleFactor;
                        newCoord[2] *= scaleFactor;
                    }
                    if (origin != null) {
                        newCoord[0] -= origin[0];
                        newCoord[1] -= origin[1];
                        newCoord[2] -= origin[2];
                    }
                    cp.set(newCoord[0], newCoord[1], newCoord[2], newCoord[3]);
                }
            }
        }
    }

    @Override
    public void reposition(CVector3f origin, float[] rotation, float scaleFactor) {

        if (trimLoops != null) {
            for (CPTrimLoop loop : trimLoops) {
                loop.reposition(origin, rotation, scaleFactor);
            }
        }

        if (controlPoints != null) {
            // The matrices are built once, outside the loop, and then applied to every control
            // point.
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

            int cpLength = controlPoints.length;
            for (int points = 0; points < cpLength; points++) {
                CVector4d[] list = controlPoints[points];
                for (CVector4d cp : list) {

                    // Scale is applied before rotation. The origin is then added with 0 as the
                    // fourth component, so the add leaves w as it was.
                    if (scaleFactorMatrix != null) {
                        cp.mul(scaleFactorMatrix);
                    }
                    if (rotationMatrix != null) {
                        cp.mul(rotationMatrix);
                    }
                    if (origin != null) {
                        cp.add(origin.x, origin.y, origin.z, 0);
                    }
                }
            }
        }
    }

}
