/*
 * Mutable double-precision 3D vector whose arithmetic methods overwrite this instance and return
 * it, so calls chain and every step changes the receiver; cpy() is the way to keep the original.
 * Matrix methods read a 16-element val array as column-major, with indices 12 to 14 as translation
 * and 3, 7, 11, 15 as the w row. Static scratch vectors are shared by all instances: tmp(), tmp2()
 * and tmp3() copy this into them, and lerp and slerp write into them too, so a scratch result is
 * valid only until the next such call. Values can also be written to a FloatBuffer at float
 * precision.
 */
package selveria.c3d.graphics.core.camera.common.ddouble.primative;

import selveria.c3d.graphics.core.common.CMat4;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class CVector3d {

    public static final double PI = Math.PI;
    public static final double radiansToDegrees = 180.0 / PI;
    public static final double degreesToRadians = PI / 180.0;
    /**
     * Shared scratch slots; each tmp*() call overwrites the slot it returns, so a caller must
     * finish with one scratch result before the next call on the same slot.
     */
    private static CVector3d tmp = new CVector3d();
    private static CVector3d tmp2 = new CVector3d();
    private static CVector3d tmp3 = new CVector3d();
    /**
     * The axis constants are public, non-final and mutable; an in-place call such as add or set on
     * them changes them for all code, so call cpy() or tmp() on them first.
     */
    public static CVector3d X = new CVector3d(1, 0, 0);
    public static CVector3d Y = new CVector3d(0, 1, 0);
    public static CVector3d Z = new CVector3d(0, 0, 1);
    /**
     * Scratch used inside lerp and slerp so that the target vector is read without being modified.
     */
    private static CVector3d tmpPriv = new CVector3d();
    public double x, y, z;

    public CVector3d() {

    }

    public CVector3d(double x, double y, double z) {
        this.set(x, y, z);
    }

    public CVector3d(CVector3d vector3d) {
        this.set(vector3d);
    }

    /**
     * Reads only indices 0 to 2; an array shorter than three throws
     * ArrayIndexOutOfBoundsException, and extra elements are ignored.
     */
    public CVector3d(double[] coord) {
        this.set(coord[0], coord[1], coord[2]);
    }

    public CVector3d set(double x, double y, double z) {

        this.x = x;
        this.y = y;
        this.z = z;

        return this;
    }

    public CVector3d set(CVector3d vector3d) {
        return this.set(vector3d.x, vector3d.y, vector3d.z);
    }

    public CVector3d set(double[] coord) {
        return this.set(coord[0], coord[1], coord[2]);
    }

    public double[] getCoord() {
        return new double[]{x, y, z};
    }

    public CVector3d cpy() {
        return new CVector3d(this);
    }

    public CVector3d tmp() {
        return tmp.set(this);
    }

    private CVector3d tmpPriv() {
        return tmpPriv.set(this);
    }

    public CVector3d tmp2() {
        return tmp2.set(this);
    }

    public CVector3d tmp3() {
        return tmp3.set(this);
    }

    public CVector3d add(CVector3d vector3d) {

        return this.add(vector3d.x, vector3d.y, vector3d.z);
    }

    public CVector3d add(double x, double y, double z) {

        return this.set(this.x + x, this.y + y, this.z + z);
    }

    public CVector3d add(double value) {
        return this.set(this.x + value, this.y + value, this.z + value);
    }

    public CVector3d sub(CVector3d vector3d) {
        return this.sub(vector3d.x, vector3d.y, vector3d.z);
    }

    public CVector3d sub(double x, double y, double z) {

        return this.set(this.x - x, this.y - y, this.z - z);
    }

    public CVector3d sub(double value) {
        return this.set(this.x - value, this.y - value, this.z - value);
    }

    public CVector3d mul(double scalar) {
        return this.set(this.x * scalar, this.y * scalar, this.z * scalar);
    }

    /**
     * Treats this as a point with w = 1: a column-major multiply that adds translation from
     * val[12..14], with float entries widened to double; the w row is ignored, so there is no
     * perspective divide (prj does that for CMat4d).
     */
    public CVector3d mul(CMat4 matrix) {
        final float l_mat[] = matrix.val;
        double x = l_mat[0] * this.x + l_mat[4] * this.y + l_mat[8] * this.z + l_mat[12];
        double y = l_mat[1] * this.x + l_mat[5] * this.y + l_mat[9] * this.z + l_mat[13];
        double z = l_mat[2] * this.x + l_mat[6] * this.y + l_mat[10] * this.z + l_mat[14];
        return this.set(x, y, z);

    }

    /**
     * Multiplies by the reciprocal; a zero scalar gives infinities, and NaN for components that
     * are zero.
     */
    public CVector3d div(double scalar) {
        double inv = 1 / scalar;
        return this.set(this.x * inv, this.y * inv, this.z * inv);
    }

    public double length() {
        return Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }

    public double length2() {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public boolean equal(CVector3d vector3d) {
        return this.x == vector3d.x && this.y == vector3d.y && this.z == vector3d.z;
    }

    public double distance(CVector3d vector3d) {
        double a = vector3d.x - this.x;
        double b = vector3d.y - this.y;
        double c = vector3d.z - this.z;
        return Math.sqrt(a * a + b * b + c * c);
    }

    /**
     * A zero-length vector is returned unchanged rather than divided by zero; e.g. (3,0,4) has
     * length 5 and becomes (0.6,0,0.8).
     */
    public CVector3d normalize() {
        double len = this.length();
        if (len == 0) {
            return this;
        }
        return div(len);
    }

    public double dot(CVector3d vector3d) {
        return x * vector3d.x + y * vector3d.y + z * vector3d.z;
    }

    public CVector3d cross(CVector3d vector3d) {
        // All three new components are computed from the old x, y, z before set writes them, so
        // the in-place overwrite is correct; e.g. (1,0,0) cross (0,1,0) gives (0,0,1).
        return this.set(this.y * vector3d.z - this.z * vector3d.y,
                this.z * vector3d.x - this.x * vector3d.z,
                this.x * vector3d.y - this.y * vector3d.x);
    }

    public CVector3d cross(double x, double y, double z) {

        return this.set(this.y * z - this.z * y, this.z * x - this.x * z, this.x * y - this.y * x);
    }

    public CVector3d mul(CMat4d matrix) {
        final double l_mat[] = matrix.val;
        double x = l_mat[0] * this.x + l_mat[4] * this.y + l_mat[8] * this.z + l_mat[12];
        double y = l_mat[1] * this.x + l_mat[5] * this.y + l_mat[9] * this.z + l_mat[13];
        double z = l_mat[2] * this.x + l_mat[6] * this.y + l_mat[10] * this.z + l_mat[14];
        return this.set(x, y, z);
    }

    /**
     * Full 4x4 transform followed by division by w from the fourth row; if w is zero the
     * components become infinite or NaN.
     */
    public CVector3d prj(CMat4d matrix) {
        final double l_mat[] = matrix.val;
        double l_w = l_mat[3] * this.x + l_mat[7] * this.y + l_mat[11] * this.z + l_mat[15];
        double x = (l_mat[0] * this.x + l_mat[4] * this.y + l_mat[8] * this.z + l_mat[12]) / l_w;
        double y = (l_mat[1] * this.x + l_mat[5] * this.y + l_mat[9] * this.z + l_mat[13]) / l_w;
        double z = (l_mat[2] * this.x + l_mat[6] * this.y + l_mat[10] * this.z + l_mat[14]) / l_w;
        return this.set(x, y, z);
    }

    /**
     * Uses only the upper-left 3x3, so translation is skipped; suited to directions and normals.
     */
    public CVector3d rot(CMat4d matrix) {
        final double l_mat[] = matrix.val;
        double x = l_mat[0] * this.x + l_mat[4] * this.y + l_mat[8] * this.z;
        double y = l_mat[1] * this.x + l_mat[5] * this.y + l_mat[9] * this.z;
        double z = l_mat[2] * this.x + l_mat[6] * this.y + l_mat[10] * this.z;
        return this.set(x, y, z);
    }

    public boolean isUnit() {
        // Exact comparison, so a normalized vector whose length rounds to slightly off 1.0 reports
        // false.
        return this.length() == 1.0f;
    }

    public boolean isZero() {
        return this.x == 0.0f && this.y == 0.0f && this.z == 0.0f;
    }

    /**
     * Computes this*(1-alpha) + target*alpha in place, scaling a tmpPriv copy of the target so the
     * target itself stays unchanged; alpha 0 keeps this and alpha 1 gives the target's values.
     */
    public CVector3d lerp(CVector3d targetVector3d, double alpha) {
        CVector3d result = this.mul(1.0f - alpha);
        result.add(targetVector3d.tmpPriv().mul(alpha));
        return result;
    }

    /**
     * Takes the angle as acos of the dot product, which is the true angle only for unit vectors.
     * When dot is above 0.99995 or below -0.9995 it instead steps linearly toward the target
     * without renormalizing. Otherwise it rotates this toward the target; e.g. this (1,0,0),
     * target (0,1,0), factor 0.5: dot 0, theta π/4, orthogonal vector (0,1,0), result
     * (0.707,0.707,0).
     */
    public CVector3d slerp(CVector3d targetVector3d, double factor) {
        double dot = this.dot(targetVector3d);
        if (dot > 0.99995 || dot < -0.9995) {
            this.add(targetVector3d.tmpPriv().sub(this).mul(factor));
            return this;
        }

        if (dot > 1.0f) dot = 1.0f;
        if (dot < -1.0f) dot = -1.0f;

        double theta = Math.acos(dot) * factor;

        // Removes the component of the target along this, leaving a unit vector orthogonal to this
        // in their common plane; it goes through the shared tmp slot, so any vector obtained
        // earlier from tmp() is overwritten.
        CVector3d relative_vector = targetVector3d.tmp().sub(this.x * dot, this.y * dot, this.z * dot).normalize();
        return this.mul(Math.cos(theta)).add(relative_vector.mul(Math.sin(theta))).normalize();
    }

    @java.lang.Override
    public java.lang.String toString() {
        return this.x + "," + this.y + "," + this.z;
    }

    public double dot(double x, double y, double z) {
        return this.x * x + this.y * y + this.z * z;
    }

    /**
     * Squared distance skips the square root, enough for comparing distances.
     */
    public double distance2(CVector3d vector3d) {
        double a = vector3d.x - this.x;
        double b = vector3d.y - this.y;
        double c = vector3d.z - this.z;
        return a * a + b * b + c * c;
    }

    public double distance2(double x, double y, double z) {
        double a = x - this.x;
        double b = y - this.y;
        double c = z - this.z;
        return a * a + b * b + c * c;
    }

    public double distance(double x, double y, double z) {
        return Math.sqrt(this.distance2(x, y, z));
    }

    public CVector3d scale(double scalarX, double scalarY, double scalarZ) {
        this.x *= scalarX;
        this.y *= scalarY;
        this.z *= scalarZ;
        return this;
    }

    /**
     * Heading of the x,y projection in degrees, shifted into [0, 360); e.g. (0,-1,z) gives -90,
     * then 270. z is ignored.
     */
    public double angle() {
        double angle = Math.atan2(this.y, this.x) * radiansToDegrees;
        if (angle < 0f)
            return angle + 360f;
        return angle;
    }

    /**
     * Same heading without the shift, in the range (-180, 180].
     */
    public double sAngle() {
        return Math.atan2(this.y, this.x) * radiansToDegrees;
    }

    /**
     * Components are narrowed to float; the rewind leaves position 0 so the buffer can be read
     * straight away.
     */
    public FloatBuffer createFloatBuffer() {
        FloatBuffer buff = FloatBuffer.allocate(3);
        buff.put((float) x);
        buff.put((float) y);
        buff.put((float) z);
        ((Buffer) buff).rewind();
        return buff;
    }

    /**
     * Rewinds first so values land at indices 0 to 2 whatever the prior position; the buffer needs
     * room for three floats or put throws BufferOverflowException, and it is rewound again for
     * reading.
     */
    public void updateFloatBuffer(FloatBuffer buff) {
        ((Buffer) buff).rewind();
        buff.put((float) x);
        buff.put((float) y);
        buff.put((float) z);
        ((Buffer) buff).rewind();
    }

}
