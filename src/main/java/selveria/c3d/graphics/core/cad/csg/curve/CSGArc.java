/*
 * Describes a circular arc by radius, start and end angles in degrees, an orientation and a center
 * translation, and samples it into a chain of vertices. generatePointBasedCurve chooses one of two
 * samplers by the inverse flag. Each sampler lays points on a circle in the local XY plane,
 * rotates them, adds the translation, and returns a polygon for a full turn or a polyline
 * otherwise. Both samplers rewrite sAngle and eAngle to normalized values, and the sensed one also
 * overwrites resolution, so getters called afterwards see the changed values. The transform
 * methods change only radius, center and orientation.
 */
package selveria.c3d.graphics.core.cad.csg.curve;

import selveria.c3d.graphics.core.cad.csg.CSGCurve;
import selveria.c3d.graphics.core.cad.csg.CSGPointStringBasedCurve;
import selveria.c3d.graphics.core.cad.csg.common.CSGFloatArray;
import selveria.c3d.graphics.core.cad.csg.common.CSGLine;
import selveria.c3d.graphics.core.cad.csg.common.CSGPointString;
import selveria.c3d.graphics.core.cad.csg.common.CSGVertex;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;
import selveria.c3d.graphics.core.hyper.utils.CQuaternion;

import java.util.ArrayList;

/**
 * 3D representation of arc
 */

public class CSGArc extends CSGCurve {

    public static String RADIUS = "radius";
    public static String SANGLE = "sAngle";
    public static String EANGLE = "eAngle";
    public static String QUATERION = "Quaternion";
    public static String MATRIX3D = "matrix3d";
    public static String MATRIX4D = "matrix4d";
    public static String LOCATION = "Location";
    /**
     * Floor on segment count: a computed count of 3 or less is raised to 3.
     */
    private static int MIN_RESOLUTION = 3; //minimum number of segments for an arc

    private float radius;
    private float sAngle;
    private float eAngle;
    private CQuaternion quaternion;
    private float translationVector[];
    /**
     * Segments per full 360°; the sensed sampler replaces it with findEnhancedResolution's choice
     * first, while the inverse sampler uses whatever value is stored.
     */
    private int resolution = 12;
    private boolean inverse = false;
    /**
     * Rotation used only when quaternion is null; setProperty never fills it, so it is set only
     * through setMatrix.
     */
    private float matrix[] = null;

    public CSGArc() {
    }

    /**
     * Constructor for  CSGArc
     *
     * @param radius         -radius is the radius of arc
     * @param start_angle    -start_angle is starting angle in degree
     * @param end_angle      -end_angle is ending angle in degree
     * @param quaternion     -quaternion contain x,y,z &w component to rotates the arc
     * @param translationVec -[x,y,z]  vector for translation
     */

    public CSGArc(float radius, float start_angle, float end_angle, CQuaternion quaternion, float[] translationVec) {
        setRadius(radius);
        setSAngle(start_angle);
        setEAngle(end_angle);
        setQuaternion(quaternion);
        setTranslationVector(translationVec);
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setSAngle(float sAngle) {
        this.sAngle = sAngle;
    }

    public void setEAngle(float eAngle) {
        this.eAngle = eAngle;
    }

    public float getRadius() {
        return radius;
    }

    public float getSAngle() {
        return sAngle;
    }

    public float getEAngle() {
        return eAngle;
    }

    /**
     * Requires a span of exactly 360, whereas isClosed accepts any span of 360 or more, so a 720°
     * arc is closed there but not here.
     */
    public boolean checkIfClosed() {
        float delta = Math.abs(eAngle - sAngle);
        if (delta == 360) {
            return true;
        }
        return false;
    }

    public CQuaternion getQuaternion() {
        return quaternion;
    }

    public void setQuaternion(CQuaternion quaternion) {
        this.quaternion = quaternion;
    }

    public float[] getTranslationVector() {
        return translationVector;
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

    /**
     * Set the translation vector for arc
     *
     * @param translationVector -translationVector is [x,y,z]  vector for translation
     */

    public void setTranslationVector(float[] translationVector) {
        // Stores the caller's array itself; the t, offset and scale steps of the transform methods
        // then edit that same array in place.
        this.translationVector = translationVector;
    }

    /**
     * Example: sAngle 0 and eAngle 90 give resolution 18 and num = ceil(90 * 18 / 360) = 5, so 5
     * segments and 6 points from 0° to 90°; a 30° span gives num 2, which is raised to 3.
     */
    private CSGPointStringBasedCurve generateSensedCurve() {
        int nV = MIN_RESOLUTION;
        resolution = findEnhancedResolution();
        int num = (int) Math.ceil((Math.abs(eAngle - sAngle)) * resolution / 360f);
        if (num > MIN_RESOLUTION) {
            nV = num;
        }
        float start = eAngle;
        float end = sAngle;
        // Equal angles mean a zero span, and no curve is built, so callers can receive null.
        if (end == start) return null;
        // A nonzero whole multiple of 360, such as 720, is rewritten to 0..360 in the fields
        // themselves before sampling.
        if (Math.abs(end - start) % 360 == 0) {
            sAngle = 0;
            eAngle = 360;
        }
        start = sAngle;
        end = eAngle;
        boolean isFull = false;
        if (Math.abs(end - start) % 360 == 0) {
            isFull = true;
        }
        start = (float) Math.toRadians(sAngle);
        end = (float) Math.toRadians(eAngle);
        float rot[] = matrix;
        CSGPointString pointString = new CSGPointString();
        // Orientation precedence is the quaternion, then the matrix field, then the matrix of an
        // identity quaternion.
        if (quaternion != null) {
            rot = quaternion.toMatrix();
        } else if (matrix == null) {
            CQuaternion quat = new CQuaternion(0, 0, 0, 1);
            rot = quat.toMatrix();
        }
        float d = (end - start) / nV;
        // On a full turn the last sample would repeat the first at 360°, so the polygon gets nV
        // points; an open polyline gets nV + 1 so both ends are included.
        int n = isFull ? nV - 1 : nV;
        for (int i = 0; i <= n; i++) {
            float xf = radius * ((float) Math.cos(start));
            float yf1 = radius * ((float) Math.sin(start));

            // Snaps tiny sine and cosine results to exact zero, so points lying on the local axes
            // carry no rounding residue.
            if (yf1 < 1e-8f && yf1 > -1e-8f) yf1 = 0;
            if (xf < 1e-8f && xf > -1e-8f) xf = 0;
            float[] xyz = CAlgebra.matrixVectorMult(rot, new float[]{xf, yf1, 0});
            // translationVector must already be set, because it is read here without a null check.
            xyz[0] += translationVector[0];
            xyz[1] += translationVector[1];
            xyz[2] += translationVector[2];
            CSGVertex point = new CSGVertex(xyz[0], xyz[1], xyz[2]);
            pointString.addPoint(point);
            start += d;
        }

        if (isFull) {
            CSGPolygon polygon = new CSGPolygon();
            polygon.setPointString(pointString);
            return polygon;
        } else {
            CSGPolyline polyline = new CSGPolyline();
            polyline.setPointString(pointString);
            return polyline;
        }
    }

    /**
     * Unlike the sensed sampler, a zero span counts as a full turn here, since 0 % 360 is 0; equal
     * angles therefore give a full circle instead of null, built with the minimum 3 segments
     * because num was 0.
     */
    private CSGPointStringBasedCurve generateInverseCurve() {
        int nV = MIN_RESOLUTION;
        int num = (int) Math.ceil((Math.abs(eAngle - sAngle)) * resolution / 360);
        if (num > MIN_RESOLUTION) {
            nV = num;
        }
        boolean isFull = false;
        if (Math.abs(eAngle - sAngle) % 360 == 0) {
            isFull = true;
            sAngle = 0;
            eAngle = 360;
        }

        // On a full turn the angles become 360 to 0, so the points run clockwise. Otherwise eAngle
        // is raised by 360 until it is not below sAngle: for example, 300 to 30 becomes 300 to
        // 390, a 90° sweep.
        if (sAngle != 0 || eAngle != 360) {
            while (eAngle < sAngle) {
                eAngle += 360;
            }
        } else {
            sAngle = 360;
            eAngle = 0;
        }

        float start = (float) Math.toRadians(sAngle);
        float end = (float) Math.toRadians(eAngle);

        CSGPointString pointString = new CSGPointString();
        float rot[] = matrix;
        if (quaternion != null) {
            rot = quaternion.toMatrix();
        } else if (matrix == null) {
            CQuaternion quat = new CQuaternion(0, 0, 0, 1);
            rot = quat.toMatrix();
        }

        float d = (end - start) / nV;
        // Always makes nV + 1 points, so a full-turn polygon here ends with a point that coincides
        // with its first.
        for (int i = 0; i <= nV; i++) {
            float xf = radius * ((float) Math.cos(start));
            float yf1 = radius * ((float) Math.sin(start));

            if (yf1 < 1e-8f && yf1 > -1e-8f) yf1 = 0;
            if (xf < 1e-8f && xf > -1e-8f) xf = 0;
            float[] xyz = CAlgebra.matrixVectorMult(rot, new float[]{xf, yf1, 0});
            xyz[0] += translationVector[0];
            xyz[1] += translationVector[1];
            xyz[2] += translationVector[2];
            CSGVertex point = new CSGVertex(xyz[0], xyz[1], xyz[2]);
            pointString.addPoint(point);
            start += d;
        }
        if (isFull) {
            CSGPolygon polygon = new CSGPolygon();
            polygon.setPointString(pointString);
            return polygon;
        } else {
            CSGPolyline polyline = new CSGPolyline();
            polyline.setPointString(pointString);
            return polyline;
        }

    }

    /**
     * The result is null when the sensed sampler sees equal angles.
     */
    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve() {
        CSGPointStringBasedCurve loop;
        if (inverse == false) {
            loop = generateSensedCurve();
        } else {
            loop = generateInverseCurve();
        }
        return loop;
    }

    /**
     * enhances resolution for arc to create smooth draw
     */
    private int findEnhancedResolution() {
        int NR = resolution;
        double actualLength = radius * Math.toRadians(Math.abs(eAngle - sAngle));
        int[] candidates = {10, 12, 15, 18, 20, 24, 30, 36};

        for (int nr : candidates) {
            double sectorAngle = 360 / nr;
            double chordCount = Math.abs(((eAngle - sAngle) * nr / 360));
            double chordalAngle = Math.toRadians(sectorAngle);
            double lengthApp = chordCount * Math.sqrt(2 * radius * radius * (1 - Math.cos(chordalAngle)));
            double error = (actualLength - lengthApp) / actualLength;
            if (error <= 0.006f)
                return nr;
        }
        return NR;
    }

    /**
     * Simplifies a curve using the Douglas-Peucker algorithm.
     *
     * @return result  a result array representing the simplified curve.
     */
    private CSGPointString DouglasPeucker(CSGPointString curve, float epsilon) {
        CSGPointString result = new CSGPointString();
        ArrayList<CSGVertex> points = curve.getPointLists();
        int length = points.size();

        // Find the point with the maximum distance
        float dmax = 0;
        int index = 0;
        for (int i = 1; i < length - 1; i++) {

            CSGVertex linep1 = points.get(0);
            CSGVertex linep2 = points.get(points.size() - 1);
            CSGLine pline = new CSGLine(linep1, linep2);

            float d = getPerpendicularDistance(points.get(i), pline);

            if (d > dmax) {
                index = i;
                dmax = d;
            }
        }

        // If max distance is greater than epsilon, recursively simplify
        if (dmax > epsilon) {
            // Recursive call

            ArrayList<CSGVertex> list1 = new ArrayList<CSGVertex>();
            for (int i = 0; i <= index; i++) {
                list1.add(points.get(i));
            }
            ArrayList<CSGVertex> list2 = new ArrayList<CSGVertex>();
            for (int i = index; i < length; i++) {
                list2.add(points.get(i));
            }

            CSGPointString recResults1 = new CSGPointString(list1);
            CSGPointString recResults2 = new CSGPointString(list2);

            CSGPointString tmps1 = DouglasPeucker(recResults1, epsilon);
            CSGPointString tmps2 = DouglasPeucker(recResults2, epsilon);

            // Build the result list
            for (int i = 0; i < tmps1.getNumPoints() - 1; i++) {
                result.addPoint(tmps1.getPointLists().get(i));
            }
            for (int i = 0; i < tmps2.getNumPoints(); i++) {
                result.addPoint(tmps2.getPointLists().get(i));
            }
        } else {
            //Just return start and end points
            result.addPoint(points.get(0));
            result.addPoint(points.get(points.size() - 1));
        }
        return result;
    }

    private float getPerpendicularDistance(CSGVertex vertex, CSGLine line) {
        float mid[] = CAlgebra.mid(line.getPoint1().getCoord(), line.getPoint2().getCoord());
        return CAlgebra.computeLength(vertex.getCoord(), mid);
    }

    /**
     * Keys match the constants above case-insensitively and wrongly typed values are ignored.
     * matrix3d and matrix4d both replace the quaternion, and matrix4d also replaces the center
     * with the matrix's vector part, so the key that arrives last decides orientation and center.
     */
    public void setProperty(String key, Object value) {
        if (key.equalsIgnoreCase(QUATERION)) {
            if (value instanceof CQuaternion)
                setQuaternion((CQuaternion) value);
        } else if (key.equalsIgnoreCase(LOCATION)) {
            if (value instanceof CSGFloatArray) {
                float fv[] = ((CSGFloatArray) value).getValue();
                setTranslationVector(fv);
            }
        } else if (key.equalsIgnoreCase(RADIUS)) {
            if (value instanceof Float) {
                float f = ((Float) value).floatValue();
                setRadius(f);
            }
        } else if (key.equalsIgnoreCase(SANGLE)) {
            if (value instanceof Float) {
                float f = ((Float) value).floatValue();
                setSAngle(f);
            }
        } else if (key.equalsIgnoreCase(EANGLE)) {
            if (value instanceof Float) {
                float f = ((Float) value).floatValue();
                setEAngle(f);
            }
        } else if (key.equalsIgnoreCase(MATRIX3D)) {
            if (value instanceof CSGFloatArray) {
                float fv[] = ((CSGFloatArray) value).getValue();
                CQuaternion quaternion = new CQuaternion();
                quaternion.setFromMatrix(fv);
                setQuaternion(quaternion);
            }
        } else if (key.equalsIgnoreCase(MATRIX4D)) {
            if (value instanceof CSGFloatArray) {
                float fv[] = ((CSGFloatArray) value).getValue();
                float[] mat32 = CAlgebra.extractRotation(fv);
                float[] vec3 = CAlgebra.extractVector(fv);
                CQuaternion quaternion = new CQuaternion();
                quaternion.setFromMatrix(mat32);
                setQuaternion(quaternion);
                setTranslationVector(vec3);
            }
        }
    }

    public float[] getMatrix() {
        return matrix;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    /**
     * dynamicBoundary has no effect; both overloads sample the same way.
     */
    @Override
    public CSGPointStringBasedCurve generatePointBasedCurve(boolean dynamicBoundary) {

        return generatePointBasedCurve();
    }

    public boolean isClosed() {
        float delta = Math.abs(eAngle - sAngle);
        if (delta >= 360) {
            return true;
        }
        return false;
    }

    public void setClosed() {

    }

    public int getResolution() {
        return this.resolution;
    }

    /**
     * Rotating both the origin and the center and taking their difference keeps M·v − M·0, which
     * drops any constant term the multiplication applies, so only the linear part moves the
     * center. That path builds a new array, while the later t and offset steps edit the current
     * array in place.
     */
    @Override
    public void updateSpatialPosition(float[] rotationMatrix, float t[], double[] offset) {
        if (rotationMatrix != null) {
            if (quaternion != null) {
                CMat4 rot = new CMat4(rotationMatrix);
                CQuaternion quat = new CQuaternion();
                quat.setFromMatrix(rot);
                quaternion.add(quat);
            }
            float[] xyz0 = new float[]{0, 0, 0};
            xyz0 = CAlgebra.matrixVectorMult(rotationMatrix, xyz0);


            float[] xyz = CAlgebra.matrixVectorMult(rotationMatrix, translationVector);
            translationVector = new float[]{xyz[0] - xyz0[0], xyz[1] - xyz0[1], xyz[2] - xyz0[2]};
        }

        if (t != null) {
            translationVector[0] += t[0];
            translationVector[1] += t[1];
            translationVector[2] += t[2];
        }

        if (offset != null) {
            translationVector[0] = (float) (translationVector[0] - offset[0]);
            translationVector[1] = (float) (translationVector[1] - offset[1]);
            translationVector[2] = (float) (translationVector[2] - offset[2]);
        }


    }

    /**
     * Radius and center are both scaled about the origin, then offset is subtracted. Example:
     * scale 2, center (1,0,0) and offset (0.5,0,0) double the radius and move the center to
     * (1.5,0,0).
     */
    public void reposition(float scale, double[] offset) {
        radius *= scale;
        if (scale != 1) {
            translationVector[0] *= scale;
            translationVector[1] *= scale;
            translationVector[2] *= scale;
        }
        if (offset != null) {
            translationVector[0] = (float) (translationVector[0] - offset[0]);
            translationVector[1] = (float) (translationVector[1] - offset[1]);
            translationVector[2] = (float) (translationVector[2] - offset[2]);
        }

    }

    /**
     * The origin cb and the center ce get the same scale and the same rotation, built from X, Y
     * and Z axis matrices multiplied in that order. Only ce is shifted by normal, and ce − cb
     * becomes the new center. Example: scale 2, no rotation and normal (0,0,1) move center (1,0,0)
     * to (2,0,1).
     */
    public void reposition(CVector3f normal, float[] rotation, float scale) {

        CMat4 m44 = null, m44Rot = null;
        if (scale != 1) {
            radius *= scale;
            m44 = new CMat4().setToScaling(scale, scale, scale);

        }
        if (rotation != null) {
            CMat4 r0 = new CMat4().setToRotation(new CVector3f(1, 0, 0), rotation[0]);
            CMat4 r2 = new CMat4().setToRotation(new CVector3f(0, 1, 0), rotation[1]);
            CMat4 r3 = new CMat4().setToRotation(new CVector3f(0, 0, 1), rotation[2]);
            m44Rot = new CMat4().mul(r0).mul(r2).mul(r3);

        }

        CVector3f cb = new CVector3f(0, 0, 0);
        CVector3f ce = new CVector3f(translationVector);

        if (m44 != null) {
            cb.mul(m44);
            ce.mul(m44);
        }


        if (m44Rot != null) {
            if (quaternion != null) {
                CQuaternion quat2 = new CQuaternion();
                quat2.setFromMatrix(m44Rot);
                quaternion.add(quat2);
            }
            cb.mul(m44Rot);
            ce.mul(m44Rot);
        }

        if (normal != null) {
            ce.add(normal);
        }

        translationVector = new float[]{ce.x - cb.x, ce.y - cb.y, ce.z - cb.z};

    }
}
