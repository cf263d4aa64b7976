package selveria.c3d.graphics.core.camera.common.ddouble.primative;

/**
 * Double precision rotation quaternion (x, y, z, w), w the scalar part, for the camera.
 */
public class CDQuaternion {
    private double x;
    private double y;
    private double z;
    private double w;

    public CDQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /**
     * The shortest rotation that turns direction from into direction to; opposite directions give
     * half a turn about an axis perpendicular to from.
     */
    public CDQuaternion(double[] from, double[] to) {
        CVector3d a = new CVector3d(from).normalize();
        CVector3d b = new CVector3d(to).normalize();
        double d = a.dot(b);
        CVector3d c = new CVector3d(a).cross(b);
        w = 1 + d;
        if (d < -0.999999) {
            c = new CVector3d(1, 0, 0).cross(a);
            if (c.length2() < 1e-12) c = new CVector3d(0, 1, 0).cross(a);
            w = 0;
        }
        double len = Math.sqrt(c.length2() + w * w);
        x = c.x / len;
        y = c.y / len;
        z = c.z / len;
        w /= len;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getW() {
        return w;
    }

    /**
     * The rotation as a column-major 4x4 matrix.
     */
    public CMat4d toMatrix() {
        double xx = x * x, yy = y * y, zz = z * z, xy = x * y, xz = x * z, yz = y * z, wx = w * x, wy = w * y, wz = w * z;
        return new CMat4d().set(new double[]{
                1 - 2 * (yy + zz), 2 * (xy + wz), 2 * (xz - wy), 0,
                2 * (xy - wz), 1 - 2 * (xx + zz), 2 * (yz + wx), 0,
                2 * (xz + wy), 2 * (yz - wx), 1 - 2 * (xx + yy), 0,
                0, 0, 0, 1});
    }
}
