package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

/**
 * B-spline curve given by its order (degree + 1), knot count, knot vector and control points,
 * like CPTrimCurve but in model space. It is sampled into a polyline by de Boor's algorithm.
 */
public class CSGBSpline extends CSGCurve {
    private ArrayList<CVector3f> control;
    private int order;
    private int knotCount;
    private Double knotVector[];
    private int resolution;

    /**
     * The array and list are stored as given, not copied.
     */
    public CSGBSpline(int order, int knotCount, Double[] knotVector, ArrayList<CVector3f> control) {
        this.order = order;
        this.knotCount = knotCount;
        this.knotVector = knotVector;
        this.control = control;
    }

    public int getOrder() {
        return order;
    }

    public int getKnotCount() {
        return knotCount;
    }

    public Double[] getKnotVector() {
        return knotVector;
    }

    public ArrayList<CVector3f> getControlPoints() {
        return control;
    }

    /**
     * Samples the domain [knot[order-1], knot[n]] (n control points) at evenly spaced parameters:
     * resolution segments when set, else twice the control point count, or one per control point
     * for order 2 (linear), as CSGBSplineSurface does.
     */
    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve() {
        int n = control.size();
        if (n < order || knotVector.length < n + order) return null;
        int segments = resolution > 0 ? resolution : (order == 2 ? n - 1 : 2 * n);
        double u0 = knotVector[order - 1], u1 = knotVector[n];
        CSGPointString pointString = new CSGPointString();
        for (int i = 0; i <= segments; i++) {
            pointString.addPoint(new CSGVertex(deBoor(u0 + (u1 - u0) * i / segments)));
        }
        CSGPolyline polyline = new CSGPolyline();
        polyline.setPointString(pointString);
        return polyline;
    }

    /**
     * de Boor's algorithm on the span k with knot[k] <= u < knot[k+1], the last span taking u1.
     */
    private float[] deBoor(double u) {
        int p = order - 1;
        int k = p;
        while (k < control.size() - 1 && u >= knotVector[k + 1]) k++;
        float[][] d = new float[p + 1][];
        for (int j = 0; j <= p; j++) d[j] = control.get(j + k - p).getCoord();
        for (int r = 1; r <= p; r++) {
            for (int j = p; j >= r; j--) {
                int i = j + k - p;
                double den = knotVector[i + p + 1 - r] - knotVector[i];
                float a = den == 0 ? 0 : (float) ((u - knotVector[i]) / den);
                d[j] = CAlgebra.add(CAlgebra.mult(d[j - 1], 1 - a), CAlgebra.mult(d[j], a));
            }
        }
        return d[p];
    }

    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve(boolean dynamicBoundary) {
        return generatePointBasedCurve();
    }

    /**
     * Closed when the first and last control points coincide.
     */
    public boolean isClosed() {
        return control.size() > 1 && control.get(0).equal(control.get(control.size() - 1));
    }

    public void setClosed() {
    }

    public void setResolution(int res) {
        this.resolution = res;
    }

    public void setProperty(String key, Object value) {
    }

    /**
     * Each control point is rotated, then shifted by t, then has offset subtracted, in place.
     */
    public void updateSpatialPosition(float[] rotationMatrix, float t[], double[] offset) {
        for (CVector3f vec : control) {
            float cc[] = vec.getCoord();
            if (rotationMatrix != null) cc = CAlgebra.matrixVectorMult(rotationMatrix, cc);
            if (t != null) cc = CAlgebra.add(cc, t);
            if (offset != null) cc = CAlgebra.sub(cc, new float[]{(float) offset[0], (float) offset[1], (float) offset[2]});
            vec.set(cc);
        }
    }

    /**
     * Scales each control point about the origin, then subtracts offset, in place.
     */
    public void reposition(float scale, double[] offset) {
        for (CVector3f vec : control) {
            vec.mul(scale);
            if (offset != null) vec.sub((float) offset[0], (float) offset[1], (float) offset[2]);
        }
    }

    /**
     * Scale, then the X, Y, Z rotations combined, then the shift by normal.
     */
    public void reposition(CVector3f normal, float[] rotation, float scale) {
        CMat4 m44Rot = null;
        if (rotation != null) {
            CMat4 r0 = new CMat4().setToRotation(new CVector3f(1, 0, 0), rotation[0]);
            CMat4 r2 = new CMat4().setToRotation(new CVector3f(0, 1, 0), rotation[1]);
            CMat4 r3 = new CMat4().setToRotation(new CVector3f(0, 0, 1), rotation[2]);
            m44Rot = new CMat4().mul(r0).mul(r2).mul(r3);
        }
        for (CVector3f vec : control) {
            vec.mul(scale);
            if (m44Rot != null) vec.mul(m44Rot);
            if (normal != null) vec.add(normal);
        }
    }
}
