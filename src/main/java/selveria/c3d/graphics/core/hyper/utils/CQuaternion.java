package selveria.c3d.graphics.core.hyper.utils;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;

/**
 * Rotation quaternion (x, y, z, w), w the scalar part; (0, 0, 0, 1) is no rotation. The methods
 * change this instance and return it. Matrices are column-major as CMat4 holds them.
 */
public class CQuaternion {
    private float x;
    private float y;
    private float z;
    private float w = 1f;

    public CQuaternion() {
    }

    public CQuaternion(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    /**
     * The shortest rotation that turns direction from into direction to.
     */
    public CQuaternion(float[] from, float[] to) {
        set(from, to);
    }

    public CQuaternion set(float[] from, float[] to) {
        CVector3f a = new CVector3f(from).normalize();
        CVector3f b = new CVector3f(to).normalize();
        float d = a.dot(b);
        if (d < -0.999999f) {
            // Opposite directions: half a turn about any axis perpendicular to from.
            CVector3f axis = new CVector3f(1, 0, 0).cross(a);
            if (axis.length2() < 1e-12f) axis = new CVector3f(0, 1, 0).cross(a);
            axis.normalize();
            return set(axis.x, axis.y, axis.z, 0f);
        }
        CVector3f c = a.cpy().cross(b);
        return set(c.x, c.y, c.z, 1f + d).normalize();
    }

    private CQuaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    /**
     * Rotation of angle degrees about axis.
     */
    public CQuaternion set(CVector3f axis, float angle) {
        float len = axis.length();
        double half = Math.toRadians(angle) / 2;
        float s = len == 0f ? 0f : (float) Math.sin(half) / len;
        x = axis.x * s;
        y = axis.y * s;
        z = axis.z * s;
        w = (float) Math.cos(half);
        return this;
    }

    /**
     * Angle in radians at index 0, then the unit axis.
     */
    public float[] toAxis() {
        float cw = Math.max(-1f, Math.min(1f, w));
        float s = (float) Math.sqrt(1 - cw * cw);
        float angle = (float) (2 * Math.acos(cw));
        if (s < 1e-6f) return new float[]{angle, 1f, 0f, 0f};
        return new float[]{angle, x / s, y / s, z / s};
    }

    /**
     * Hamilton product this = this × q: applied to a point, q acts first.
     */
    public CQuaternion mult(CQuaternion q) {
        float nx = w * q.x + x * q.w + y * q.z - z * q.y;
        float ny = w * q.y - x * q.z + y * q.w + z * q.x;
        float nz = w * q.z + x * q.y - y * q.x + z * q.w;
        return set(nx, ny, nz, w * q.w - x * q.x - y * q.y - z * q.z);
    }

    /**
     * Adds the rotation q after this one: this = q × this.
     */
    public CQuaternion add(CQuaternion q) {
        CQuaternion r = new CQuaternion(q.x, q.y, q.z, q.w).mult(this);
        return set(r.x, r.y, r.z, r.w);
    }

    public CQuaternion inverse() {
        float n = x * x + y * y + z * z + w * w;
        if (n == 0f) return this;
        x = -x / n;
        y = -y / n;
        z = -z / n;
        w = w / n;
        return this;
    }

    public CQuaternion normalize() {
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (len == 0f) return this;
        x /= len;
        y /= len;
        z /= len;
        w /= len;
        return this;
    }

    public boolean isNaN() {
        return Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z) || Float.isNaN(w);
    }

    /**
     * The rotation as a column-major 4x4 matrix.
     */
    public float[] toMatrix() {
        float xx = x * x, yy = y * y, zz = z * z, xy = x * y, xz = x * z, yz = y * z, wx = w * x, wy = w * y, wz = w * z;
        return new float[]{
                1 - 2 * (yy + zz), 2 * (xy + wz), 2 * (xz - wy), 0,
                2 * (xy - wz), 1 - 2 * (xx + zz), 2 * (yz + wx), 0,
                2 * (xz + wy), 2 * (yz - wx), 1 - 2 * (xx + yy), 0,
                0, 0, 0, 1};
    }

    public CQuaternion setFromMatrix(CMat4 mat) {
        return setFromMatrix(mat.val);
    }

    /**
     * From the rotation part of a column-major matrix: 9 values (3x3) or more (columns of 4).
     */
    public CQuaternion setFromMatrix(float[] m) {
        int n = m.length == 9 ? 3 : 4;
        float m00 = m[0], m10 = m[1], m20 = m[2];
        float m01 = m[n], m11 = m[n + 1], m21 = m[n + 2];
        float m02 = m[2 * n], m12 = m[2 * n + 1], m22 = m[2 * n + 2];
        float t = m00 + m11 + m22;
        if (t > 0) {
            float s = (float) Math.sqrt(t + 1) * 2;
            w = s / 4;
            x = (m21 - m12) / s;
            y = (m02 - m20) / s;
            z = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1 + m00 - m11 - m22) * 2;
            w = (m21 - m12) / s;
            x = s / 4;
            y = (m01 + m10) / s;
            z = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1 + m11 - m00 - m22) * 2;
            w = (m02 - m20) / s;
            x = (m01 + m10) / s;
            y = s / 4;
            z = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1 + m22 - m00 - m11) * 2;
            w = (m10 - m01) / s;
            x = (m02 + m20) / s;
            y = (m12 + m21) / s;
            z = s / 4;
        }
        return this;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getZ() {
        return z;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }
}
