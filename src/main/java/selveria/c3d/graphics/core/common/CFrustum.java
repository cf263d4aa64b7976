/*
 * Holds six planes extracted from a combined projection-view matrix and tests points, spheres and
 * axis-aligned boxes against them for culling. update must run after each matrix change and before
 * the tests; it overwrites the plane objects created in the constructor in place, so the public
 * planes array keeps the same elements. Each plane is the matrix's fourth row plus or minus one of
 * its first three rows, and each test treats the back side of any plane as outside.
 */
package selveria.c3d.graphics.core.common;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CMat4d;

import com.selveria.c3d.core.geometry.CBoundingBox;

/**
 * Frustum culling.
 *
 */
public class CFrustum {
    public final CPlane[] planes;


    public CFrustum() {
        // update writes all six entries, in a fixed order the tests rely on.
        this.planes = new CPlane[6];
        for (int i = 0; i < 6; i++) {

            this.planes[i] = new CPlane(new CVector3f(), 0);
        }
    }

    /**
     * Update based on Mat4
     */
    public void update(CMat4 mat) {

        // val is read column-major: 3, 7, 11, 15 form the fourth row and 2, 6, 10, 14 the third,
        // so plane 0 is row4+row3 and plane 1 row4-row3 (the z bounds); planes 2 and 3 use row 1
        // (x) and planes 4 and 5 use row 2 (y).
        float a = mat.val[3] + mat.val[2];
        float b = mat.val[7] + mat.val[6];
        float c = mat.val[11] + mat.val[10];
        float d = mat.val[15] + mat.val[14];

        planes[0].set(a, b, c, d);

        a = mat.val[3] - mat.val[2];
        b = mat.val[7] - mat.val[6];
        c = mat.val[11] - mat.val[10];
        d = mat.val[15] - mat.val[14];
        planes[1].set(a, b, c, d);


        a = mat.val[3] + mat.val[0];
        b = mat.val[7] + mat.val[4];
        c = mat.val[11] + mat.val[8];
        d = mat.val[15] + mat.val[12];

        planes[2].set(a, b, c, d);

        a = mat.val[3] - mat.val[0];
        b = mat.val[7] - mat.val[4];
        c = mat.val[11] - mat.val[8];
        d = mat.val[15] - mat.val[12];
        planes[3].set(a, b, c, d);


        a = mat.val[3] - mat.val[1];
        b = mat.val[7] - mat.val[5];
        c = mat.val[11] - mat.val[9];
        d = mat.val[15] - mat.val[13];
        planes[4].set(a, b, c, d);

        a = mat.val[3] + mat.val[1];
        b = mat.val[7] + mat.val[5];
        c = mat.val[11] + mat.val[9];
        d = mat.val[15] + mat.val[13];
        planes[5].set(a, b, c, d);


    }

    public void update(CMat4d matrix) {

        // Same extraction for a double matrix; coefficients are computed in double and narrowed to
        // float only when stored.
        double val[] = matrix.val;
        double a, b, c, d;

        a = val[3] + val[2];
        b = val[7] + val[6];
        c = val[11] + val[10];
        d = val[15] + val[14];

        planes[0].set((float) a, (float) b, (float) c, (float) d);

        a = val[3] - val[2];
        b = val[7] - val[6];
        c = val[11] - val[10];
        d = val[15] - val[14];
        planes[1].set((float) a, (float) b, (float) c, (float) d);


        a = val[3] + val[0];
        b = val[7] + val[4];
        c = val[11] + val[8];
        d = val[15] + val[12];

        planes[2].set((float) a, (float) b, (float) c, (float) d);

        a = val[3] - val[0];
        b = val[7] - val[4];
        c = val[11] - val[8];
        d = val[15] - val[12];
        planes[3].set((float) a, (float) b, (float) c, (float) d);


        a = val[3] - val[1];
        b = val[7] - val[5];
        c = val[11] - val[9];
        d = val[15] - val[13];
        planes[4].set((float) a, (float) b, (float) c, (float) d);

        a = val[3] + val[1];
        b = val[7] + val[5];
        c = val[11] + val[9];
        d = val[15] + val[13];
        planes[5].set((float) a, (float) b, (float) c, (float) d);


    }

    /**
     * Returns true if the specified point is in the frustum. A point is in the
     * frustum if it is not on the back side of any plane.
     *
     */
    public boolean pointInFrustum(final CVector3f point) {


        // Returns at the first plane that reports Back.
        for (int i = 0; i < planes.length; i++) {
            if (planes[i].testPoint(point) == CPlane.PlaneSide.Back)
                return false;
        }
        return true;
    }

    /**
     * Returns true if the specified sphere is in the frustum. A sphere is in the
     * frustum if its center's distance to no plane is below the negative radius.
     *
     */
    public boolean sphereInFrustum(final CVector3f center, final float radius) {

        for (int i = 0; i < planes.length; i++) {
            // Rejects only when the center lies farther than radius behind a plane, so a sphere
            // straddling a plane still counts as inside.
            if (planes[i].distance(center) < -radius)
                return false;
        }
        return true;
    }

    public boolean sphereInFrustumWithoutNearFar(final CVector3f center, final float radius) {

        // Planes 0 and 1 are skipped.
        for (int i = 2; i < planes.length; i++) {
            // Starting at index 2 skips the two z-bound planes, so only the x and y sides can
            // reject a sphere.
            if (planes[i].distance(center) < -radius)
                return false;

        }

        return true;
    }


    public boolean boundsInFrustum(CBoundingBox boundingBox) {
        // A box is rejected only when eight corners lie behind one single plane, so a box outside
        // the frustum whose corners are split across different planes is still reported inside.
        CVector3f[] corn = boundingBox.getCorners();
        // Count the box corners behind each plane.

        int l_v = corn.length;
        for (int f = 0; f < planes.length; f++) {
            int out = 0;

            for (int c = 0; c < l_v; c++) {
                if ((planes[f].testPoint(corn[c]) == CPlane.PlaneSide.Back)) {
                    out++;
                }

            }

            if (out == 8) {
                return false;
            }

        }


        return true;
    }

}
