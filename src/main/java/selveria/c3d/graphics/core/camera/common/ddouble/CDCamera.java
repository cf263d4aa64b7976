/*
 * Base camera that keeps its orientation vectors, matrices and frustum in double precision.
 * Subclasses fill projection, view, combined and invProjectionView in update. lookAt, rotate,
 * normalizeUp and the compass methods change direction, up and right in place, and translate moves
 * position. project and unproject read combined and invProjectionView, so they only match the
 * current pose after update has run. The scratch matrices and vectors are reused on every call.
 */
package selveria.c3d.graphics.core.camera.common.ddouble;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CDQuaternion;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CMat4d;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CFrustum;

public abstract class CDCamera {

    /** the position of the camera **/
    public final CVector3d position = new CVector3d();
    /** the unit length direction vector of the camera **/
    public final CVector3d direction = new CVector3d(0, 0, -1);
    /** the unit length up vector of the camera **/
    public final CVector3d up = new CVector3d(0, 1, 0);
    /** the computed right vector of the camera **/
    public final CVector3d right = new CVector3d();
    /** the projection matrix **/
    public final CMat4d projection = new CMat4d();
    /** the view matrix **/
    public final CMat4d view = new CMat4d();
    /** the projection view matrix **/
    public final CMat4d combined = new CMat4d();
    /**
     * Inverse of combined, used by unproject; it is only refreshed by update.
     */
    public final CMat4d invProjectionView = new CMat4d();
    /** distance of the near clipping plane **/
    public double near = 1;

    /** distance of the far clipping plane **/
    public double far = 5000;

    /** the viewport width **/
    public double viewportWidth = 0;

    /** the viewport height **/
    public double viewportHeight = 0;
    /**
     * Pixel size used by the no-argument project and unproject and by the y flip; setWidth and
     * setHeight also copy it into the viewport fields.
     */
    public int width = 1;
    public int height = 1;

    public final CFrustum frustum = new CFrustum();

    /**
     * Points direction from position toward the target without touching up, so call normalizeUp
     * afterwards to keep the axes perpendicular.
     */
    public void lookAt(double x, double y, double z) {
        direction.set(x, y, z).sub(position).normalize();
    }

    /**
     * right = direction × up, then up = right × direction, so the three become mutually
     * perpendicular; up must come second because it uses the new right. Example: direction
     * (0,0,-1) and up (0,1,0) give right (1,0,0) and up (0,1,0).
     */
    public void normalizeUp() {
        right.set(direction).cross(up).normalize();
        up.set(right).cross(direction).normalize();
    }

    /**
     * i is the angle passed to setToRotation, which the compass methods feed in degrees; right is
     * not updated here.
     */
    public void rotate(double i, double x, double y, double z) {
        tmpMat.setToRotation(tmpVec.set(x, y, z), i);
        direction.mul(tmpMat).normalize();
        up.mul(tmpMat).normalize();
    }

    public void mobileCompasRotation(CDQuaternion cDQpos, int axisVis) {
        tmpMat2.idt();
        // The rotation angle is 2·acos(w), converted from radians to degrees, about the vector
        // part (x,y,z). Example: w = 0.7071 gives acos = π/4, so 90 degrees.
        tmpMat.setToRotation(tmpVec.set(cDQpos.getX(), cDQpos.getY(), cDQpos.getZ()), (float) (Math.acos(cDQpos.getW()) * 2 * 180 / Math.PI));
        tmpMat.mul(tmpMat2);
        double[] m = tmpMat.val;
        // axisVis 1 reads elements 0,4,8 as up and 1,5,9 as right, and 2 swaps them. In both cases
        // direction is the negated 2,6,10. Any other value leaves all three vectors unchanged.
        if (axisVis == 1) {
            up.set(m[0], m[4], m[8]);
            right.set(m[1], m[5], m[9]);
            direction.set(-m[2], -m[6], -m[10]);
        } else if (axisVis == 2) {
            right.set(m[0], m[4], m[8]);
            up.set(m[1], m[5], m[9]);
            direction.set(-m[2], -m[6], -m[10]);
        }
    }

    /**
     * The axes from the previous sample; they start as zero vectors until a call stores one.
     */
    private CVector3d prevDir = new CVector3d();
    private CVector3d prevUp = new CVector3d();
    private CVector3d currDir = new CVector3d();
    private CVector3d currUp = new CVector3d();
    public CDQuaternion qUp;
    public CDQuaternion qDir;
    private final CMat4d tmpMat = new CMat4d();
    private final CMat4d tmpMat2 = new CMat4d();
    private final CVector3d tmpVec = new CVector3d();

    /**
     * Unless setUpDir is true, rotates up and direction by the rotation that carries the previous
     * sample's axes to the current ones, so the camera follows the change rather than snapping to
     * it. A call with setUpDir true only records the sample, which seeds prevDir and prevUp.
     */
    public void mobilePositionCompasRotation(CDQuaternion cDQpos, int axisVis, boolean setUpDir) {
        tmpMat2.idt();
        tmpMat.setToRotation(tmpVec.set(cDQpos.getX(), cDQpos.getY(), cDQpos.getZ()), (float) (Math.acos(cDQpos.getW()) * 2 * 180 / Math.PI));
        tmpMat.mul(tmpMat2);
        double[] m = tmpMat.val;
        if (axisVis == 1) {
            currUp.set(m[0], m[4], m[8]);
            currDir.set(m[2], m[6], m[10]);
        } else if (axisVis == 2) {
            currUp.set(m[1], m[5], m[9]);
            currDir.set(m[2], m[6], m[10]);
        }
        currUp.normalize();
        currDir.normalize();
        if (!setUpDir) {
            qUp = new CDQuaternion(prevUp.getCoord(), currUp.getCoord());
            qDir = new CDQuaternion(prevDir.getCoord(), currDir.getCoord());

            // tmpMat2 is reused as scratch here and is overwritten by each quaternion matrix.
            up.mul(tmpMat2.set(qUp.toMatrix())).normalize();
            direction.mul(tmpMat2.set(qDir.toMatrix())).normalize();
            // up and direction are turned by separate quaternions, so they are re-orthogonalized
            // afterwards.
            this.normalizeUp();
        }
        // The sample is stored last, so the next call measures its change from this one.
        prevDir.set(currDir);
        prevUp.set(currUp);
    }

    public void translate(double x, double y, double z) {
        position.add(x, y, z);
    }

    public abstract void update();

    public abstract void update(boolean updateFrustum);

    public abstract void update(boolean ortho, int offsetX, int offsetY, float viewportW, float viewportH, float w,
            float h);

    public void unproject(CVector3d vec, double viewportX, double viewportY, double viewportWidth,
            double viewportHeight) {
        double x = vec.x, y = vec.y;
        // Flips y from a top-down window origin to bottom-up, using the full camera height rather
        // than the viewportHeight argument. Example: with height 600, y 0 becomes 599.
        y = getHeight() - y - 1;
        y -= viewportY;
        // Maps the window position to the -1..1 range. Example: x 400 in an 800-wide viewport at 0
        // gives 0.
        vec.x = (2 * (x - viewportX)) / viewportWidth - 1;
        vec.y = (2 * y) / viewportHeight - 1;
        // Depth 0..1 becomes -1..1 before the inverse matrix is applied.
        vec.z = 2 * vec.z - 1;
        vec.prj(this.invProjectionView);
    }

    public void unproject(CVector3d vec) {
        unproject(vec, 0, 0, getWidth(), getHeight());
    }

    public void project(CVector3d vec) {
        project(vec, 0, 0, getWidth(), getHeight());
    }

    public void project(CVector3d vec, double viewportX, double viewportY, double viewportWidth,
            double viewportHeight) {
        // This reverses unproject except for the y flip, so the resulting y counts upward from the
        // bottom.
        vec.prj(this.combined);
        vec.x = viewportWidth * (vec.x + 1) / 2 + viewportX;
        vec.y = viewportHeight * (vec.y + 1) / 2 + viewportY;
        vec.z = (vec.z + 1) / 2;
    }

    public void setWidth(int width) {
        this.width = width;
        this.viewportWidth = width;
    }

    public void setHeight(int height) {
        this.height = height;
        this.viewportHeight = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
