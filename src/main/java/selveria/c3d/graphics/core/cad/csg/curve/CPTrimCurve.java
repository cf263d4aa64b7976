/*
 * Holds a trimming curve as an ordered list of control points plus an order, a knot count and a
 * knot array, filled either by the four-argument constructor or one key at a time through
 * setProperty. The three transform methods walk the control list and rewrite each point in place,
 * so the curve shape moves without new point objects being created. They need the control list to
 * exist before they are called.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import java.util.ArrayList;

public class CPTrimCurve extends CSGCurve {
    /**
     * Points keep the order they were added in; the list stays null until a "vertex" property
     * arrives or the constructor supplies one, and every transform method iterates it, so it must
     * be non-null by then.
     */
    private ArrayList<CVector3d> control = null;
    private int order = 4;
    private int knotCount = 4;
    /**
     * Kept by reference from the constructor or the "knots" key; knotCount is stored separately
     * and is never compared with this array's length.
     */
    private Double knotVector[];

    public CPTrimCurve() {

    }

    public CPTrimCurve(int order, int knotCount, Double[] knotVector, ArrayList<CVector3d> control) {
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

    public ArrayList<CVector3d> getControlPoints() {
        return control;
    }

    /**
     * Keys match case-insensitively and a value of the wrong type is dropped silently. Each
     * "vertex" call appends one point, so control order follows call order, while "knots", "order"
     * and "knotCount" replace the previous value.
     */
    public void setProperty(String key, Object value) {
        if (key.equalsIgnoreCase("vertex")) {
            if (value instanceof CVector3d) {
                if (control == null)
                    control = new ArrayList<CVector3d>();
                control.add((CVector3d) value);
            }

        } else if (key.equalsIgnoreCase("knots")) {
            if (value != null && value instanceof Double[])
                knotVector = (Double[]) value;
        } else if (key.equalsIgnoreCase("order")) {
            if (value instanceof Integer)
                order = ((Integer) value).intValue();

        } else if (key.equalsIgnoreCase("knotCount")) {
            if (value instanceof Integer)
                knotCount = ((Integer) value).intValue();
        }
    }

    /**
     * Applies the optional rotation, then adds the optional t, then subtracts the optional offset;
     * a null argument skips its step. Example: point (1,0,0), no rotation, t (0,2,0), offset
     * (1,1,0) ends at (0,1,0).
     */
    public void updateSpatialPosition(float[] rotationMatrix, float t[], double[] offset) {

        for (CVector3d vec : control) {
            double cc[] = vec.getCoord();
            if (rotationMatrix != null) {
                cc = CAlgebra.matrixVectorMult(rotationMatrix, cc);
            }

            if (t != null) {
                cc[0] += t[0];
                cc[1] += t[1];
                cc[2] += t[2];
            }

            if (offset != null) {
                cc[0] = (float) (cc[0] - offset[0]);
                cc[1] = (float) (cc[1] - offset[1]);
                cc[2] = (float) (cc[2] - offset[2]);
            }

            vec.set(cc);
        }

    }

    /**
     * Scales about the origin before subtracting offset, so scale 2 with offset (1,0,0) turns
     * (1,1,0) into (1,2,0); a scale of exactly 1 skips the multiply.
     */
    public void reposition(float scale, double[] offset) {
        for (CVector3d vec : control) {
            double cc[] = vec.getCoord();
            if (scale != 1) {
                cc[0] *= scale;
                cc[1] *= scale;
                cc[2] *= scale;
            }
            if (offset != null) {
                cc[0] = (float) (cc[0] - offset[0]);
                cc[1] = (float) (cc[1] - offset[1]);
                cc[2] = (float) (cc[2] - offset[2]);
            }
            vec.set(cc);
        }

    }

    /**
     * The per-axis angles build X, Y and Z rotation matrices multiplied in that order. Each point
     * is scaled, then rotated, then shifted by normal on a copy, and the copy's coordinates are
     * written back through set.
     */
    public void reposition(CVector3f normal, float[] rotation, float scale) {
        CMat4 m44 = null, m44Rot = null;
        if (scale != 1) {
            m44 = new CMat4().setToScaling(scale, scale, scale);
        }
        if (rotation != null) {
            CMat4 r0 = new CMat4().setToRotation(new CVector3f(1, 0, 0), rotation[0]);
            CMat4 r2 = new CMat4().setToRotation(new CVector3f(0, 1, 0), rotation[1]);
            CMat4 r3 = new CMat4().setToRotation(new CVector3f(0, 0, 1), rotation[2]);
            m44Rot = new CMat4().mul(r0).mul(r2).mul(r3);

        }
        for (CVector3d vec : control) {

            CVector3d cc = new CVector3d(vec.getCoord());
            if (m44 != null) {
                cc.mul(m44);
            }


            if (m44Rot != null) {
                cc.mul(m44Rot);
            }
            if (normal != null) {
                cc = cc.add(normal.x, normal.y, normal.z);
            }

            vec.set(cc.getCoord());
        }

    }

    public CSGPointStringBasedCurve generatePointBasedCurve() {
        return null;
    }

    public CSGPointStringBasedCurve generatePointBasedCurve(boolean dynamicBoundary) {
        return null;
    }


    public boolean isClosed() {
        return true;
    }

    public void setClosed() {

    }

    @Override
    public void setResolution(int res) {

    }

}
