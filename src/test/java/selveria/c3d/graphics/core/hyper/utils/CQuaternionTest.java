package selveria.c3d.graphics.core.hyper.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;

public class CQuaternionTest {

    private static float[] rotate(CQuaternion q, float[] v) {
        return CAlgebra.matrixVectorMult(q.toMatrix(), v);
    }

    @Test
    public void fromToRotationTurnsOneDirectionIntoTheOther() {
        float[] from = {1, 2, 2};
        float[] to = {0, 0, 1};
        assertArrayEquals(new float[]{0, 0, 3}, rotate(new CQuaternion(from, to), from), 1e-5f);
        // opposite directions take half a turn
        assertArrayEquals(new float[]{0, 0, -3}, rotate(new CQuaternion(new float[]{0, 0, 3}, new float[]{0, 0, -1}), new float[]{0, 0, 3}), 1e-5f);
    }

    @Test
    public void quaternionAndMatrixAgreeOnDegreesAndTurn() {
        CVector3f axis = new CVector3f(1, 1, 0);
        CMat4 matrix = new CMat4().setToRotation(axis, 90);
        CQuaternion q = new CQuaternion().set(axis, 90);
        assertArrayEquals(matrix.val, q.toMatrix(), 1e-6f);

        CQuaternion back = new CQuaternion().setFromMatrix(matrix);
        assertArrayEquals(q.toMatrix(), back.toMatrix(), 1e-6f);
        // the angle comes back in radians ahead of the axis
        float[] angleAxis = back.toAxis();
        assertEquals(Math.PI / 2, angleAxis[0], 1e-5);
        assertArrayEquals(new float[]{(float) Math.sqrt(0.5), (float) Math.sqrt(0.5), 0}, new float[]{angleAxis[1], angleAxis[2], angleAxis[3]}, 1e-5f);
    }

    @Test
    public void sandwichProductRotatesLikeTheMatrix() {
        CQuaternion q = new CQuaternion().set(new CVector3f(0, 0, 1), 90);
        CQuaternion inverse = new CQuaternion(q.getX(), q.getY(), q.getZ(), q.getW()).inverse();
        CQuaternion v = new CQuaternion(q.getX(), q.getY(), q.getZ(), q.getW()).mult(new CQuaternion(1, 0, 0, 0)).mult(inverse);
        assertArrayEquals(rotate(q, new float[]{1, 0, 0}), new float[]{v.getX(), v.getY(), v.getZ()}, 1e-6f);
        assertArrayEquals(new float[]{0, 1, 0}, new float[]{v.getX(), v.getY(), v.getZ()}, 1e-6f);

        // add puts the given rotation after this one: 90 about z, then 90 about x
        CQuaternion turned = new CQuaternion().set(new CVector3f(0, 0, 1), 90).add(new CQuaternion().set(new CVector3f(1, 0, 0), 90));
        assertArrayEquals(new float[]{0, 0, 1}, rotate(turned, new float[]{1, 0, 0}), 1e-6f);
    }

    @Test
    public void changeOfBasisPutsTheTriangleOnXY() {
        float[] v1 = {1, 1, 1}, v2 = {3, 1, 3}, v3 = {1, 4, 1};
        CMat4 change = CAlgebra.createChangeOfBasisMatrix(v1, v2, v3, new float[]{0, 0, 1});
        assertArrayEquals(new float[]{0, 0, 0}, new CVector3f(v1).mul(change).getCoord(), 1e-5f);
        assertArrayEquals(new float[]{(float) Math.sqrt(8), 0, 0}, new CVector3f(v2).mul(change).getCoord(), 1e-5f);
        assertEquals(0, new CVector3f(v3).mul(change).z, 1e-5f);
        // seen from above, v1, v2, v3 turn counter-clockwise
        assertEquals(true, CAlgebra.checkCCWFromDirection(v1, v2, v3, new float[]{0, 0, 1}));
        assertEquals(false, CAlgebra.checkCCWFromDirection(v1, v3, v2, new float[]{0, 0, 1}));
        assertEquals(false, CAlgebra.checkCCWFromDirection(v1, v2, v3, new float[]{0, 0, -1}));
    }

    @Test
    public void boxInsideAllSixFrustumPlanesIsWhollyInside() {
        // the six planes bound the cube from -10 to 10 on each axis
        float[][] frustum = {{1, 0, 0, 10}, {-1, 0, 0, 10}, {0, 1, 0, 10}, {0, -1, 0, 10}, {0, 0, 1, 10}, {0, 0, -1, 10}};
        assertEquals(2, CAlgebra.boxInFrustum(frustum, new float[]{-1, -1, -1}, new float[]{1, 1, 1}));
    }
}
