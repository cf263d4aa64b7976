/*
 * Mutable double-precision homogeneous vector, where most geometric queries (length, dot,
 * distance, equal) first divide x, y and z by w. The arithmetic methods change the receiver in
 * place and return it, and add, sub, mul, div and the scalar forms also act on w. Static scratch
 * vectors shared by all instances come from tmp(), tmp2() and tmp3(), with the same overwrite rule
 * as CVector3f. A w of zero makes the divided results infinite or NaN.
 */
package selveria.c3d.graphics.core.common;

public class CVector4d {
    private static CVector4d tmp = new CVector4d();
    private static CVector4d tmp2 = new CVector4d();
    private static CVector4d tmp3 = new CVector4d();
    private static CVector4d tmpPriv = new CVector4d();
    /**
     * Mutable shared constants with w = 1; copy with cpy() before any in-place call.
     */
    public static CVector4d X = new CVector4d(1f, 0f, 0f,1f);
    public static CVector4d Y = new CVector4d(0f, 1f, 0f,1f);
    public static CVector4d Z = new CVector4d(0f, 0f, 1f,1f);
    public double w;
    public double x;
    public double y;
    public double z;

    public CVector4d() {
    }

    public CVector4d(double x, double y, double z, double w) {
        set(x, y, z, w);
    }

    public CVector4d(CVector4d p) {
        set(p);
    }

    /**
     * Reads p[0] to p[3] in that order, so p supplies w last, and needs at least four elements.
     */
    public CVector4d(double[] p) {
        set(p[0], p[1], p[2],p[3]);
    }

    public CVector4d set(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public CVector4d set(CVector4d p) {
        return set(p.x, p.y, p.z, p.w);
    }

    public CVector4d set(float[] p) {
        return set(p[0], p[1], p[2], p[3]);
    }

    public double[] getCoord(){
        return new double[] {this.x,this.y,this.z,this.w};
    }

    public CVector4d cpy() {
        return new CVector4d(this);
    }

    public CVector4d tmp() {
        return tmp.set(this);
    }

    private CVector4d tmpPriv() {
        return tmpPriv.set(this);
    }

    public CVector4d tmp2() {
        return tmp2.set(this);
    }

    public CVector4d tmp3() {
        return tmp3.set(this);
    }

    public CVector4d add(CVector4d p) {
        return this.add(p.x, p.y, p.z, p.w);
    }

    public CVector4d add(double x, double y, double z, double w) {
        return set(this.x + x, this.y + y, this.z + z, this.w + w);
    }

    public CVector4d add(double k) {
        // The scalar is added to w too, so the point that x/w, y/w, z/w describes shifts by more
        // than just k.
        return set(x + k, y + k, z + k, w + k);
    }

    public CVector4d sub(CVector4d p) {
        return this.sub(p.x, p.y, p.z ,p.w);
    }

    public CVector4d sub(double x, double y, double z, double w) {
        return set(this.x - x, this.y - y, this.z - z, this.w - w);
    }

    public CVector4d sub(double k) {
        return set(x - k, y - k, z - k, w - k);
    }

    public CVector4d mul(double k) {
        return set(k * x, k * y, k * z, k * w);
    }

    public CVector4d div(double k) {
        k = 1f / k;
        return set(k * x, k * y, k * z, k * w);
    }

    // length of the dehomogenized (x/w, y/w, z/w) vector
    public double length() {
        return Math.sqrt(this.length2());
    }

    public double length2() {
        // Divides by w squared: (6,0,8,2) gives 100/4 = 25, so length() is 5.
        return (x * x + y * y + z * z)/(w*w);
    }

    public boolean equal(CVector4d p) {
        // Compares divided coordinates, so (1,0,0,1) and (2,0,0,2) count as equal, while equals()
        // tells them apart.
        return x/w == p.x/p.w && y/w == p.y/p.w && z/w == p.z/p.w;
    }

    public double distance(CVector4d p) {
        double xx = p.x/p.w - x/w;
        double yy = p.y/p.w - y/w;
        double zz = p.z/p.w - z/w;
        // The result passes through a float cast, so it keeps only single precision.
        return (float) Math.sqrt((xx * xx + yy * yy + zz * zz));
    }

    public CVector4d normalize() {
        double len = length();

        if (len == 0f) return this;

        double k = 1f / len;
        // Scales x, y and z but keeps w, which makes the divided length 1: (6,0,8,2) with length 5
        // becomes (1.2,0,1.6,2).
        return set(x * k, y * k, z * k, w);
    }

    public double dot(CVector4d p) {
        return x/w * p.x/p.w + y/w * p.y/p.w + z/w * p.z/p.w;
    }

    // dehomogenizes both this vector and p in place before crossing
    public CVector4d cross(CVector4d p) {
        this.x = x/w;
        this.y = y/w;
        this.z = z/w;
        p.x = p.x/p.w;
        p.y = p.y/p.w;
        p.z = p.z/p.w;
        p.w = 1d;
        // The result always has w = 1.
        return this.set(y * p.z - z * p.y, z * p.x - x * p.z, x * p.y - y * p.x, 1d);
    }

    public CVector4d cross(double x, double y, double z, double w) {
        // Only the local copies of the arguments are divided; the receiver's own components are
        // then divided in place.
        x = x/w;
        y = y/w;
        z = z/w;
        this.x = this.x/this.w;
        this.y = this.y/this.w;
        this.z = this.z/this.w;
        return this.set(this.y * z - this.z * y, this.z * x - this.x * z, this.x * y - this.y * x, 1d);
    }

    // mat.val is read in column-major order
    public CVector4d mul(CMat4 mat) {
        float[] val = mat.val;
        // Full 4x4 product including w, so the result stays homogeneous and is not divided.
        return this.set(x * val[0]   + y * val[4] + z * val[8] + w * val[12]
                , x * val[1]   + y * val[5] + z * val[9] + w * val[13]
                , x * val[2]   + y * val[6] + z * val[10] + w * val[14]
                , x * val[3]   + y * val[7] + z * val[11] + w * val[15]);
    }

    public CVector4d prj(CMat4 mat) {
        float[] l_mat = mat.val;
        double l_w = x * l_mat[3] + y * l_mat[7] + z * l_mat[11] + w * l_mat[15];
        // Divides all four products by the transformed w, so the resulting w is 1 unless l_w is
        // zero.
        return this.set((x * l_mat[0] + y * l_mat[4] + z * l_mat[8] + w * l_mat[12]) / l_w
                , (x * l_mat[1] + y * l_mat[5] + z * l_mat[9] + w * l_mat[13]) / l_w
                , (x * l_mat[2] + y * l_mat[6] + z * l_mat[10] + w * l_mat[14]) / l_w
                , (x * l_mat[3] + y * l_mat[7] + z * l_mat[11] + w * l_mat[15]) / l_w);
    }

    public boolean isUnit() {
        return length() == 1f;
    }

    public boolean isZero() {
        // Ignores w, so a vector with zero x, y and z counts as zero whatever its w.
        return x == 0 && y == 0 && z == 0;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z + "," + w;
    }

    public double dot(double ox, double oy, double oz, double ow) {
        // Divides each argument by ow in the same way the receiver's components are divided by w.
        return (x/w) * ox/ow + (y/w) * oy/ow + (z/w) * oz/ow ;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CVector4d other = (CVector4d) obj;
        if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
            return false;
        if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
            return false;
        if (Double.doubleToLongBits(z) != Double.doubleToLongBits(other.z))
            return false;
        if (Double.doubleToLongBits(w) != Double.doubleToLongBits(other.w))
            return false;
        return true;
    }

    public CVector4d scale(double k, double i, double j) {
        // w is left unchanged, so these factors scale the divided coordinates directly.
        this.x *= k;
        this.y *= i;
        this.z *= j;
        return this;
    }
}
