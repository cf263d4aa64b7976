/*
 * Samples an elliptic arc into points and moves it in space. The arc is held as two radii, start
 * and end angles in degrees, an orientation (the quaternion, or matrix when the quaternion is
 * null) and a centre. generatePointBasedCurve reads these fields, orients each local point and
 * adds the centre. setProperty, updateSpatialPosition and both reposition methods change the same
 * fields in place, so a curve generated earlier does not follow later changes.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

/**
 * 3D representation of an elliptic arc: radius1 along the local x axis, radius2 along the local
 * y axis, angles in degrees, placed like CSGArc by a rotation and a translation vector.
 */
public class CSGEllipse extends CSGCurve {

    public static String RADIUS1 = "radius1";
    public static String RADIUS2 = "radius2";
    /**
     * Lower bound on segments, so even a small arc is cut into at least three: 10 degrees at
     * resolution 12 gives ceil(0.33) = 1, which is raised to 3.
     */
    private static int MIN_RESOLUTION = 3; //minimum number of segments

    private float radius1;
    private float radius2;
    private float sAngle;
    private float eAngle;
    private CQuaternion quaternion;
    private float translationVector[];
    /**
     * Segments per full turn, scaled by the swept angle when sampling; 90 degrees at 12 gives 3
     * segments.
     */
    private int resolution = 12;
    private boolean inverse = false;
    private float matrix[] = null;

    public CSGEllipse(float radius1, float radius2, float start_angle, float end_angle, CQuaternion quaternion, float[] translationVec) {
        this.radius1 = radius1;
        this.radius2 = radius2;
        this.sAngle = start_angle;
        this.eAngle = end_angle;
        this.quaternion = quaternion;
        this.translationVector = translationVec;
    }

    public float getRadius1() {
        return radius1;
    }

    public float getRadius2() {
        return radius2;
    }

    public float getSAngle() {
        return sAngle;
    }

    public void setSAngle(float sAngle) {
        this.sAngle = sAngle;
    }

    public float getEAngle() {
        return eAngle;
    }

    public void setEAngle(float eAngle) {
        this.eAngle = eAngle;
    }

    public CQuaternion getQuaternion() {
        return quaternion;
    }

    public float[] getTranslationVector() {
        return translationVector;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int res) {
        this.resolution = res;
    }

    public boolean isInverse() {
        return inverse;
    }

    public void setInverse(boolean inverse) {
        this.inverse = inverse;
    }

    public float[] getMatrix() {
        return matrix;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    /**
     * Any span of 360 degrees or more counts as closed.
     */
    public boolean isClosed() {
        // Unlike the full-turn test in generatePointBasedCurve, which needs an exact multiple of
        // 360, a span such as 0 to 450 counts as closed here.
        return Math.abs(eAngle - sAngle) >= 360;
    }

    public void setClosed() {
    }

    /**
     * Samples the ellipse from sAngle to eAngle; when inverse, the end is raised by 360 until it is
     * not below the start, so the sweep runs counterclockwise. A full turn gives a polygon without
     * the repeated last point, anything else a polyline.
     */
    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve() {
        float start = sAngle;
        float end = eAngle;
        // Equal angles give no curve at all, not a single point.
        if (start == end) return null;
        boolean isFull = Math.abs(end - start) % 360 == 0;
        // For example, start 300 and end 60 with inverse set makes end 420, a 120-degree sweep;
        // without inverse the step is negative and the arc runs back from 300 to 60, 240 degrees.
        if (inverse && !isFull) {
            while (end < start) {
                end += 360;
            }
        }
        // For example, 120 degrees at resolution 12 gives ceil(4.0) = 4 segments and so 5 points.
        int nV = Math.max(MIN_RESOLUTION, (int) Math.ceil(Math.abs(end - start) * resolution / 360f));
        // The quaternion takes precedence over matrix; with neither, the points stay in the local
        // xy plane.
        float rot[] = quaternion != null ? quaternion.toMatrix() : matrix;
        double a = Math.toRadians(start);
        double d = (Math.toRadians(end) - a) / nV;
        CSGPointString pointString = new CSGPointString();
        // For a full turn the last sample would repeat the first, so it is dropped: 360 degrees at
        // resolution 12 gives 12 points instead of 13.
        int n = isFull ? nV - 1 : nV;
        for (int i = 0; i <= n; i++, a += d) {
            float[] xyz = new float[]{radius1 * (float) Math.cos(a), radius2 * (float) Math.sin(a), 0};
            if (rot != null) xyz = CAlgebra.matrixVectorMult(rot, xyz);
            // The centre is added after the rotation, so it is not turned by it.
            pointString.addPoint(new CSGVertex(CAlgebra.add(xyz, translationVector)));
        }
        CSGPointStringBasedCurve curve = isFull ? new CSGPolygon() : new CSGPolyline();
        curve.setPointString(pointString);
        return curve;
    }

    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve(boolean dynamicBoundary) {
        return generatePointBasedCurve();
    }

    /**
     * Keys match ignoring case, as for CSGArc.
     */
    public void setProperty(String key, Object value) {
        // An unknown key, or a value of the wrong type for its key, is ignored without error.
        if (key.equalsIgnoreCase(CSGArc.QUATERION)) {
            if (value instanceof CQuaternion) quaternion = (CQuaternion) value;
        } else if (key.equalsIgnoreCase(CSGArc.LOCATION)) {
            if (value instanceof CSGFloatArray) translationVector = ((CSGFloatArray) value).getValue();
        } else if (value instanceof Float) {
            float f = ((Float) value).floatValue();
            if (key.equalsIgnoreCase(RADIUS1)) radius1 = f;
            else if (key.equalsIgnoreCase(RADIUS2)) radius2 = f;
            else if (key.equalsIgnoreCase(CSGArc.SANGLE)) sAngle = f;
            else if (key.equalsIgnoreCase(CSGArc.EANGLE)) eAngle = f;
        }
    }

    /**
     * As CSGArc: the rotation turns the orientation and the centre about the origin, then t is
     * added and offset subtracted.
     */
    @Override
    public void updateSpatialPosition(float[] rotationMatrix, float t[], double[] offset) {
        if (rotationMatrix != null) {
            if (quaternion != null) {
                CQuaternion quat = new CQuaternion();
                quat.setFromMatrix(new CMat4(rotationMatrix));
                // When quaternion is null, only the centre is moved and matrix is left unchanged.
                quaternion.add(quat);
            }
            // Whatever the matrix maps the origin to is subtracted, so any translation part it
            // carries is removed and only its rotation moves the centre.
            float[] xyz0 = CAlgebra.matrixVectorMult(rotationMatrix, new float[]{0, 0, 0});
            translationVector = CAlgebra.sub(CAlgebra.matrixVectorMult(rotationMatrix, translationVector), xyz0);
        }
        // The order is rotate, then add t, then subtract offset: a centre at (1,0,0) under a
        // rotation taking x to y, with t (0,0,5) and offset (0,1,0), becomes (0,1,0), then
        // (0,1,5), then (0,0,5).
        if (t != null) {
            translationVector = CAlgebra.add(translationVector, t);
        }
        if (offset != null) {
            translationVector = CAlgebra.sub(translationVector, new float[]{(float) offset[0], (float) offset[1], (float) offset[2]});
        }
    }

    /**
     * Both radii and the centre are scaled about the origin, then offset is subtracted.
     */
    public void reposition(float scale, double[] offset) {
        // The angles are unchanged: radii 2 and 1 with centre (4,0,0) at scale 0.5 become 1 and
        // 0.5 with centre (2,0,0) before the offset is applied.
        radius1 *= scale;
        radius2 *= scale;
        translationVector = CAlgebra.mult(translationVector, scale);
        if (offset != null) {
            translationVector = CAlgebra.sub(translationVector, new float[]{(float) offset[0], (float) offset[1], (float) offset[2]});
        }
    }

    /**
     * As CSGArc: scale, then the rotation Rx·Ry·Rz, then the shift by normal.
     */
    public void reposition(CVector3f normal, float[] rotation, float scale) {
        CVector3f ce = new CVector3f(translationVector);
        if (scale != 1) {
            radius1 *= scale;
            radius2 *= scale;
            ce.mul(new CMat4().setToScaling(scale, scale, scale));
        }
        if (rotation != null) {
            CMat4 r0 = new CMat4().setToRotation(new CVector3f(1, 0, 0), rotation[0]);
            CMat4 r2 = new CMat4().setToRotation(new CVector3f(0, 1, 0), rotation[1]);
            CMat4 r3 = new CMat4().setToRotation(new CVector3f(0, 0, 1), rotation[2]);
            CMat4 m44Rot = new CMat4().mul(r0).mul(r2).mul(r3);
            if (quaternion != null) {
                CQuaternion quat2 = new CQuaternion();
                quat2.setFromMatrix(m44Rot);
                quaternion.add(quat2);
            }
            ce.mul(m44Rot);
        }
        if (normal != null) {
            ce.add(normal);
        }
        // Stored last, so the held centre is untouched until here; normal is added after the
        // rotation and is not itself rotated.
        translationVector = ce.getCoord();
    }
}
