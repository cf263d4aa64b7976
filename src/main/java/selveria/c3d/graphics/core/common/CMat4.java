/*
 * Builds and combines 4x4 float transforms in place, in a column-major array. The set-to methods
 * first reset to identity and then fill entries, while translate and scale post-multiply by a
 * fresh matrix built the same way. mul, tra and inv compute into the scratch array tmp and then
 * copy or divide back into val. The buffer methods copy val out for upload. Every call overwrites
 * val, so keep a cpy when the old value is still needed.
 */
package selveria.c3d.graphics.core.common;

import java.nio.FloatBuffer;

/**
 * 4x4 float matrix, column-major as OpenGL reads it: val[col * 4 + row], translation in
 * val[12..14]. Like CVector3f, the arithmetic methods overwrite this instance and return it.
 */
public class CMat4 {
    /**
     * getValues hands out this very array, so writes through it change this matrix.
     */
    public final float[] val = new float[16];
    /**
     * Scratch for mul, tra and inv, so the sums read val unchanged while the result is built; this
     * also lets mul take this matrix as its own argument.
     */
    private final float[] tmp = new float[16];

    public CMat4() {
        idt();
    }

    public CMat4(float[] values) {
        set(values);
    }

    /**
     * Copies the first 16 values; a shorter array makes System.arraycopy throw.
     */
    public CMat4 set(float[] values) {
        System.arraycopy(values, 0, val, 0, 16);
        return this;
    }

    /**
     * Each double is narrowed to float, so any precision beyond float's is lost.
     */
    public CMat4 set(double[] values) {
        for (int i = 0; i < 16; i++) val[i] = (float) values[i];
        return this;
    }

    public float[] getValues() {
        return val;
    }

    public CMat4 cpy() {
        return new CMat4(val);
    }

    public CMat4 idt() {
        // i % 5 == 0 holds for 0, 5, 10 and 15, which are the diagonal entries.
        for (int i = 0; i < 16; i++) val[i] = (i % 5 == 0) ? 1f : 0f;
        return this;
    }

    /**
     * this = this × m, so m is applied to a vector first.
     */
    public CMat4 mul(CMat4 m) {
        // Entry (r, c) is row r of this (a[r], a[4+r], a[8+r], a[12+r]) dotted with column c of m
        // (b[c*4] to b[c*4+3]); when this is the identity, the result equals m.
        float[] a = val, b = m.val;
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                tmp[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
        return set(tmp);
    }

    public CMat4 tra() {
        // Row r, column c of the result is read from row c, column r of val.
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++)
                tmp[c * 4 + r] = val[r * 4 + c];
        return set(tmp);
    }

    /**
     * Inverts in place by cofactors. A singular matrix is left unchanged.
     */
    public CMat4 inv() {
        // tmp gets the adjugate; det then expands along the first column as m[0..3] times inv[0],
        // inv[4], inv[8] and inv[12].
        float[] m = val, inv = tmp;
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
        float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
        // Only an exact zero counts as singular; this is returned in both cases, so the return
        // value does not show which path was taken.
        if (det == 0f) return this;
        for (int i = 0; i < 16; i++) m[i] = inv[i] / det;
        return this;
    }

    public CMat4 setToTranslation(float x, float y, float z) {
        idt();
        val[12] = x;
        val[13] = y;
        val[14] = z;
        return this;
    }

    public CMat4 setToScaling(float x, float y, float z) {
        idt();
        val[0] = x;
        val[5] = y;
        val[10] = z;
        return this;
    }

    /**
     * Rotation of angle degrees, counter-clockwise about the axis (x, y, z), which need not be unit
     * length. A zero axis gives the identity.
     */
    public CMat4 setToRotation(float x, float y, float z, float angle) {
        idt();
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0f) return this;
        x /= len;
        y /= len;
        z /= len;
        // Example: axis (0, 0, 1) at 90 degrees gives c = 0, s = 1 and t = 1, so val[1] = 1 and
        // val[4] = -1, which takes (1, 0, 0) to (0, 1, 0).
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1f - c;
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

    public CMat4 setToRotation(CVector3f axis, float angle) {
        return setToRotation(axis.x, axis.y, axis.z, angle);
    }

    /**
     * Columns x, y, z and origin: maps local coordinates in that frame to world coordinates.
     */
    public CMat4 setColumns(float[] x, float[] y, float[] z, float[] origin) {
        // Resetting first keeps row 3 at (0, 0, 0, 1); only three values are read from each array.
        idt();
        System.arraycopy(x, 0, val, 0, 3);
        System.arraycopy(y, 0, val, 4, 3);
        System.arraycopy(z, 0, val, 8, 3);
        System.arraycopy(origin, 0, val, 12, 3);
        return this;
    }

    public CMat4 setToChangeofFrames(float[] i, float[] j, float[] k, float[] origin) {
        return setColumns(i, j, k, origin);
    }

    public CMat4 translate(float x, float y, float z) {
        // Post-multiplying applies the shift before the existing transform: after scale(2, 2, 2),
        // translate(1, 0, 0) moves points by 2 in world units.
        return mul(new CMat4().setToTranslation(x, y, z));
    }

    public CMat4 scale(float x, float y, float z) {
        return mul(new CMat4().setToScaling(x, y, z));
    }

    public FloatBuffer createFloatBuffer() {
        FloatBuffer fb = FloatBuffer.allocate(16);
        updateFloatBuffer(fb);
        return fb;
    }

    public void updateFloatBuffer(FloatBuffer fb) {
        // Rewinding before and after leaves the buffer at position 0, ready to read; the buffer
        // needs room for 16 floats.
        fb.rewind();
        fb.put(val);
        fb.rewind();
    }

    /**
     * The upper-left 3x3, column-major, as a normal matrix uniform reads it.
     */
    public FloatBuffer createFloatBuffer3x3() {
        FloatBuffer fb = FloatBuffer.allocate(9);
        // Each put copies rows 0 to 2 of column c and skips row 3, nine floats in all.
        for (int c = 0; c < 3; c++)
            fb.put(val, c * 4, 3);
        fb.rewind();
        return fb;
    }
}
