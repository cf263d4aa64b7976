/*
 * Mutable single-precision 3D vector whose arithmetic methods change the receiver in place and
 * return it, so calls can be chained, as in v.cpy().sub(o).normalize(). Scratch vectors shared by
 * all instances are reached through tmp(), tmp2(), tmp3() and the private tmpPriv(), and give
 * copies without allocating. lerp and slerp also write into these scratch vectors. Matrix methods
 * read CMat4.val as a 16-float column-major array.
 */
package selveria.c3d.graphics.core.common;

import java.nio.FloatBuffer;

public class CVector3f {
    /**
     * Shared scratch instances: a later call to the same tmp method on any vector overwrites the
     * vector an earlier call returned, so hold such a result only briefly.
     */
    private static CVector3f tmp = new CVector3f();
    private static CVector3f tmp2 = new CVector3f();
    private static CVector3f tmp3 = new CVector3f();
    /**
     * These axis constants are mutable, so an in-place call such as X.cross(v) changes them for
     * every user; call cpy() first.
     */
    public static CVector3f X = new CVector3f(1f, 0f, 0f);
    public static CVector3f Y = new CVector3f(0f, 1f, 0f);
    public static CVector3f Z = new CVector3f(0f, 0f, 1f);
    private static CVector3f tmpPriv = new CVector3f();
    public float x;
    public float y;
    public float z;

    public CVector3f() {
    }

    public CVector3f(float x, float y, float z) {
        set(x, y, z);
    }

    public CVector3f(CVector3f p) {
        set(p);
    }

    public CVector3f(float[] p) {
        set(p[0], p[1], p[2]);
    }

    public CVector3f set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public CVector3f set(CVector3f p) {
        return set(p.x, p.y, p.z);
    }

    public CVector3f set(float[] p) {
        return set(p[0], p[1], p[2]);
    }

    public float[] getCoord(){
        return new float[] {this.x,this.y,this.z};
    }

    /**
     * Allocates a new vector, unlike tmp(), so the result is not shared or overwritten later.
     */
    public CVector3f cpy() {
        return new CVector3f(this);
    }

    public CVector3f tmp() {
        return tmp.set(this);
    }

    private CVector3f tmpPriv() {
        return tmpPriv.set(this);
    }

    public CVector3f tmp2() {
        return tmp2.set(this);
    }

    public CVector3f tmp3() {
        return tmp3.set(this);
    }

    public CVector3f add(CVector3f p) {
        return this.add(p.x, p.y, p.z);
    }

    public CVector3f add(float x, float y, float z) {
        return set(this.x + x, this.y + y, this.z + z);
    }

    public CVector3f add(float k) {
        return set(x + k, y + k, z + k);
    }

    public CVector3f sub(CVector3f p) {
        return this.sub(p.x, p.y, p.z);
    }

    public CVector3f sub(float x, float y, float z) {
        return set(this.x - x, this.y - y, this.z - z);
    }

    public CVector3f sub(float k) {
        return set(x - k, y - k, z - k);
    }

    public CVector3f mul(float k) {
        return set(k * x, k * y, k * z);
    }

    public CVector3f div(float k) {
        // Multiplies by the reciprocal; k = 0 gives infinite or NaN components rather than an
        // exception.
        k = 1f / k;
        return set(k * x, k * y, k * z);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public float length2() {
        return x * x + y * y + z * z;
    }

    public boolean equal(CVector3f p) {
        return x == p.x && y == p.y && z == p.z;
    }

    public float distance(CVector3f p) {
        float xx = p.x - x;
        float yy = p.y - y;
        float zz = p.z - z;
        return (float) Math.sqrt((xx * xx + yy * yy + zz * zz));
    }

    public CVector3f normalize() {
        float len = length();

        // A zero vector is returned unchanged instead of being divided by zero; (3,0,4) has length
        // 5 and becomes (0.6,0,0.8).
        if (len == 0f) return this;

        float k = 1f / len;
        return set(x * k, y * k, z * k);
    }

    public float dot(CVector3f p) {
        return x * p.x + y * p.y + z * p.z;
    }

    public CVector3f cross(CVector3f p) {
        // All three arguments are computed from the old components before set assigns them, so
        // X.cpy().cross(Y) gives (0,0,1).
        return this.set(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x);
    }

    public CVector3f cross(float x, float y, float z) {
        return this.set(this.y * z - this.z * y, this.z * x - this.x * z, this.x * y - this.y * x);
    }

    // mat.val is read in column-major order
    public CVector3f mul(CMat4 mat) {
        float[] val = mat.val;
        // Treats the vector as a point with w = 1, so the translation in val[12..14] is added; rot
        // leaves it out for directions.
        return this.set(x * val[0] + y * val[4] + z * val[8] + val[12]
                , x * val[1] + y * val[5] + z * val[9] + val[13]
                , x * val[2] + y * val[6] + z * val[10] + val[14]);
    }

    public CVector3f prj(CMat4 mat) {
        float[] l_mat = mat.val;
        // Perspective divide by the transformed w; a w of zero yields infinite or NaN components.
        float l_w = x * l_mat[3] + y * l_mat[7] + z * l_mat[11] + l_mat[15];
        return this.set((x * l_mat[0] + y * l_mat[4] + z * l_mat[8] + l_mat[12]) / l_w
                , (x * l_mat[1] + y * l_mat[5] + z * l_mat[9] + l_mat[13]) / l_w
                , (x * l_mat[2] + y * l_mat[6] + z * l_mat[10] + l_mat[14]) / l_w);
    }

    public CVector3f rot(CMat4 mat) {
        float[] val = mat.val;
        return this.set(x * val[0] + y * val[4] + z * val[8]
                , x * val[1] + y * val[5] + z * val[9]
                , x * val[2] + y * val[6] + z * val[10]);
    }

    public boolean isUnit() {
        // Exact float comparison, so a vector returned by normalize() may still fail this test
        // through rounding.
        return length() == 1f;
    }

    public boolean isZero() {
        return x == 0 && y == 0 && z == 0;
    }

    public CVector3f lerp(CVector3f target, float alpha) {
        // Scales this in place, then adds target * alpha built in the tmpPriv scratch vector;
        // (0,0,0) toward (2,4,0) with alpha 0.25 becomes (0.5,1,0).
        CVector3f r = this.mul(1.f - alpha);
        r.add(target.tmpPriv().mul(alpha));
        return r;
    }

    public CVector3f slerp(CVector3f target, float alpha) {
        final float dot = dot(target);
        // Near-parallel or near-opposite directions fall back to linear interpolation, where acos
        // and the normalized perpendicular would be unstable.
        if (dot > 0.99995 || dot < -0.9995) {
            add(target.tmpPriv().sub(this).mul(alpha));
            return this;
        }
        float clampDot = dot;
        // The clamp keeps Math.acos inside its domain when rounding pushes the dot product past
        // ±1.
        if (clampDot > 1.0f) clampDot = 1.0f;
        if (clampDot < -1.0f) clampDot = -1.0f;
        final float i = (float) Math.acos(clampDot) * alpha;
        // Uses the public tmp() scratch vector, so a caller's earlier tmp() result is overwritten
        // by this call.
        final CVector3f relative = target.tmp().sub(this.x * clampDot, this.y * clampDot, this.z * clampDot);
        relative.normalize();
        double k = i;
        // Rotates by the fraction i of the full angle along the perpendicular component, then
        // normalizes, so the result has unit length.
        return this.mul((float) Math.cos(k)).add(relative.mul((float) Math.sin(k))).normalize();
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }

    public float dot(float ox, float oy, float oz) {
        return this.x * ox + this.y * oy + this.z * oz;
    }

    public float distance2(CVector3f bb) {
        float xx = bb.x - x;
        float yy = bb.y - y;
        float zz = bb.z - z;
        return xx * xx + yy * yy + zz * zz;
    }

    public float distance2(float X, float Y, float Z) {
        float xx = X - x;
        float yy = Y - y;
        float zz = Z - z;
        return xx * xx + yy * yy + zz * zz;
    }

    public float distance(float X, float Y, float Z) {
        final float xx = X - x;
        final float yy = Y - y;
        final float zz = Z - z;
        return (float) Math.sqrt(xx * xx + yy * yy + zz * zz);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same bit patterns as equals, keeping hashCode consistent with it.
        result = prime * result + Float.floatToIntBits(x);
        result = prime * result + Float.floatToIntBits(y);
        result = prime * result + Float.floatToIntBits(z);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CVector3f other = (CVector3f) obj;
        // Bit comparison makes NaN equal to NaN and tells 0f from -0f, unlike equal(), which uses
        // ==.
        if (Float.floatToIntBits(x) != Float.floatToIntBits(other.x))
            return false;
        if (Float.floatToIntBits(y) != Float.floatToIntBits(other.y))
            return false;
        if (Float.floatToIntBits(z) != Float.floatToIntBits(other.z))
            return false;
        return true;
    }

    public CVector3f scale(float k, float i, float j) {
        this.x *= k;
        this.y *= i;
        this.z *= j;
        return this;
    }

    // angle in degrees, in the range [0, 360)
    public float angle() {
        float angle = (float) Math.atan2(y, x) * 57.295776f;
        // Adds 360 to negative results: (0,-1) gives -90, returned as 270.
        return (angle < 0) ? angle + 360 : angle;
    }

    public float sAngle() {
        // Signed version, in (-180, 180], from atan2 converted to degrees.
        return (float) Math.atan2(y, x) * 57.295776f;
    }

    public float sAngle2f(CVector3f p) {
        // Difference of the two atan2 angles in radians, not wrapped, so it can lie anywhere in
        // (-2π, 2π).
        return (float) (Math.atan2(p.y, p.x) - Math.atan2(y, x));
    }

    public FloatBuffer createFloatBuffer() {
        FloatBuffer fb = FloatBuffer.allocate(3);
        fb.put(x);
        fb.put(y);
        fb.put(z);
        // Rewinds so the buffer is ready to read from position 0.
        fb.rewind();
        return fb;
    }

    public void updateFloatBuffer(FloatBuffer fb){
        // Overwrites positions 0 to 2; the buffer needs a capacity of at least 3.
        fb.rewind();
        fb.put(x);
        fb.put(y);
        fb.put(z);
        fb.rewind();
    }
}
