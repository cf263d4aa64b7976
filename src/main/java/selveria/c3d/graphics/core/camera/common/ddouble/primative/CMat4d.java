package selveria.c3d.graphics.core.camera.common.ddouble.primative;

import java.nio.FloatBuffer;

/**
 * Double precision 4x4 matrix for the camera, column-major like CMat4: val[col * 4 + row]. The
 * arithmetic methods overwrite this instance and return it; angles are in degrees.
 */
public class CMat4d {
    public final double[] val = new double[16];
    private final double[] tmp = new double[16];

    public CMat4d() {
        idt();
    }

    public CMat4d set(CMat4d m) {
        return set(m.val);
    }

    public CMat4d set(double[] values) {
        System.arraycopy(values, 0, val, 0, 16);
        return this;
    }

    public CMat4d idt() {
        for (int i = 0; i < 16; i++) val[i] = (i % 5 == 0) ? 1 : 0;
        return this;
    }

    /**
     * this = this × m, so m is applied to a vector first.
     */
    public CMat4d mul(CMat4d m) {
        double[] a = val, b = m.val;
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                tmp[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
        return set(tmp);
    }

    public CMat4d tra() {
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                tmp[c * 4 + r] = val[r * 4 + c];
        return set(tmp);
    }

    /**
     * Inverts in place by cofactors. A singular matrix is left unchanged.
     */
    public CMat4d inv() {
        double[] m = val, inv = tmp;
        inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
        inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
        inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
        inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
        inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
        inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
        inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
        inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
        inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
        inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
        inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
        inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
        inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
        inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
        inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
        inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
        double det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        if (det == 0) return this;
        for (int i = 0; i < 16; i++) m[i] = inv[i] / det;
        return this;
    }

    /**
     * this = this × scaling(x, y, z).
     */
    public CMat4d scale(double x, double y, double z) {
        for (int r = 0; r < 4; r++) {
            val[r] *= x;
            val[4 + r] *= y;
            val[8 + r] *= z;
        }
        return this;
    }

    /**
     * Rotation of angle degrees, counter-clockwise about axis, which need not be unit length. A
     * zero axis gives the identity.
     */
    public CMat4d setToRotation(CVector3d axis, double angle) {
        idt();
        double len = axis.length();
        if (len == 0) return this;
        double x = axis.x / len, y = axis.y / len, z = axis.z / len;
        double rad = Math.toRadians(angle);
        double c = Math.cos(rad), s = Math.sin(rad), t = 1 - c;
        val[0] = t * x * x + c;
        val[1] = t * x * y + s * z;
        val[2] = t * x * z - s * y;
        val[4] = t * x * y - s * z;
        val[5] = t * y * y + c;
        val[6] = t * y * z + s * x;
        val[8] = t * x * z + s * y;
        val[9] = t * y * z - s * x;
        val[10] = t * z * z + c;
        return this;
    }

    /**
     * View matrix of an eye at position looking at target: the camera's right, up and backward
     * axes become x, y and z, and position goes to the origin.
     */
    public CMat4d setToLookAt(CVector3d position, CVector3d target, CVector3d up) {
        CVector3d f = new CVector3d(target).sub(position).normalize();
        CVector3d s = new CVector3d(f).cross(up).normalize();
        CVector3d u = new CVector3d(s).cross(f).normalize();
        idt();
        val[0] = s.x;
        val[4] = s.y;
        val[8] = s.z;
        val[1] = u.x;
        val[5] = u.y;
        val[9] = u.z;
        val[2] = -f.x;
        val[6] = -f.y;
        val[10] = -f.z;
        val[12] = -s.dot(position);
        val[13] = -u.dot(position);
        val[14] = f.dot(position);
        return this;
    }

    /**
     * Perspective frustum as glFrustum builds it, with the bounds of the near plane given in the
     * order the camera passes them: right, left, top, bottom.
     */
    public CMat4d setToProjection(double right, double left, double top, double bottom, double near, double far) {
        idt();
        val[0] = 2 * near / (right - left);
        val[5] = 2 * near / (top - bottom);
        val[8] = (right + left) / (right - left);
        val[9] = (top + bottom) / (top - bottom);
        val[10] = -(far + near) / (far - near);
        val[11] = -1;
        val[14] = -2 * far * near / (far - near);
        val[15] = 0;
        return this;
    }

    /**
     * Symmetric perspective from the vertical field of view in degrees and width / height.
     */
    public CMat4d setToProjection(double near, double far, double fovy, double aspectRatio) {
        double top = near * Math.tan(Math.toRadians(fovy) / 2);
        return setToProjection(top * aspectRatio, -top * aspectRatio, top, -top, near, far);
    }

    public CMat4d setToOrtho(double left, double right, double bottom, double top, double near, double far) {
        idt();
        val[0] = 2 / (right - left);
        val[5] = 2 / (top - bottom);
        val[10] = -2 / (far - near);
        val[12] = -(right + left) / (right - left);
        val[13] = -(top + bottom) / (top - bottom);
        val[14] = -(far + near) / (far - near);
        return this;
    }

    public FloatBuffer createFloatBuffer() {
        FloatBuffer fb = FloatBuffer.allocate(16);
        updateFloatBuffer(fb);
        return fb;
    }

    public void updateFloatBuffer(FloatBuffer fb) {
        fb.rewind();
        for (int i = 0; i < 16; i++) fb.put((float) val[i]);
        fb.rewind();
    }

    /**
     * The upper-left 3x3, column-major, as a normal matrix uniform reads it.
     */
    public FloatBuffer createFloatBuffer3x3() {
        FloatBuffer fb = FloatBuffer.allocate(9);
        updateFloatBuffer3x3(fb);
        return fb;
    }

    public void updateFloatBuffer3x3(FloatBuffer fb) {
        fb.rewind();
        for (int c = 0; c < 3; c++)
            for (int r = 0; r < 3; r++)
                fb.put((float) val[c * 4 + r]);
        fb.rewind();
    }
}
