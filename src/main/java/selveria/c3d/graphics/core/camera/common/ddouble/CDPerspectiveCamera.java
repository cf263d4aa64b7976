/*
 * Camera with perspective and orthographic projections, a stereo frustum shift and a
 * tiled-rendering update. update() builds a symmetric frustum from the vertical field of view and
 * the aspect ratio. In ortho mode it derives orthoSize once from the perspective view at the
 * center's depth and keeps it until a perspective update resets it. update(boolean) always builds
 * a field-of-view projection. The seven-argument update projects only a sub-rectangle of the full
 * frustum.
 */
package selveria.c3d.graphics.core.camera.common.ddouble;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CMat4d;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;

public class CDPerspectiveCamera extends CDCamera {

    private boolean isOrtho;

    public float hZoom;
    public float wZoom;
    /**
     * Vertical field of view in degrees; it is converted with π/180 before use.
     */
    public double fieldOfView = 35;

    public double left = -1;
    public double right = 1;
    public double buttom = -1;
    public double top = 1;

    /**
     * Static, so every instance shares the same eye separation.
     */
    public static float IOD = 0.65f;
    public double frustumShift = 0;

    public CMat4d modelView = new CMat4d();
    final CVector3d tmp = new CVector3d();
    /**
     * This must be set before an ortho update while orthoSize is -1, because that path copies
     * center.
     */
    CVector3d center = null;
    /**
     * -1 means the ortho half-height has not been derived yet.
     */
    public double orthoSize = -1;

    public CDPerspectiveCamera() {
    }

    public CDPerspectiveCamera(double fieldOfViewY,
            double viewportWidth, double viewportHeight,
            CVector3d center) {
        this.fieldOfView = fieldOfViewY;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.isOrtho = false;
        this.hZoom = 0.1f;
        this.wZoom = 0.1f;
        this.center = center;

        update();
    }

    public boolean getOrthoFlag() {
        return this.isOrtho;
    }

    public void setOrthoFlag(boolean newFlag) {
        this.isOrtho = newFlag;
    }

    /**
     * Enabling does nothing; only disabling clears the shift.
     */
    public void setStereoEnabled(boolean enable) {
        if (!enable) {
            frustumShift = 0;
        }
    }

    public void setStereoRight() {
        frustumShift = computeFrustumShift();
    }

    public void setStereoLeft() {
        frustumShift = -computeFrustumShift();
    }

    public void disableFrustumShift() {
        frustumShift = 0;
    }

    public double computeFrustumShift() {
        double eye = IOD;
        // Shift = IOD·near/(2·width). Example: near 1 and width 800 give 0.65/1600 ≈ 0.0004; a
        // width of 0 gives infinity.
        return eye * near / (width * 2);
    }

    @Override
    public void update() {
        // viewportHeight defaults to 0, so it must be set before update or aspect is infinite or
        // NaN.
        double aspect = viewportWidth / viewportHeight;
        // top = near·tan(fov/2). Example: fov 35 and near 1 give about 0.315, and an 800×600
        // viewport then gives right ≈ 0.420.
        top = (near * Math.tan(fieldOfView * (Math.PI / 180) / 2));
        right = top * aspect;
        buttom = -top;
        left = -right;

        if (isOrtho) {
            if (orthoSize == -1) {
                // derive the ortho size from the perspective view at the depth of the center
                projection.setToProjection(right, left, top, buttom, near, far);
                view.setToLookAt(this.position, tmp.set(position).add(direction), up);
                combined.set(projection);
                combined.mul(view);

                invProjectionView.set(combined);
                invProjectionView.inv();
                frustum.update(combined);
                // Projects center to find its window depth, then unprojects the window corners
                // (0,0) and (viewportWidth, viewportHeight) at that depth. A quarter of the world
                // distance between them becomes orthoSize.
                CVector3d temp = new CVector3d(center);
                this.project(temp);
                CVector3d vec3 = new CVector3d(0, 0, temp.z);
                CVector3d vec4 = new CVector3d(this.viewportWidth, this.viewportHeight, temp.z);
                this.unproject(vec3);
                this.unproject(vec4);
                orthoSize = vec4.sub(vec3).length() / 4.0;
            }

            // orthoSize is the half-height; the half-width is scaled by aspect.
            double x = orthoSize, y = orthoSize;

            x = x * aspect;

            right = x;
            left = -x;
            buttom = -y;
            top = y;

            projection.setToOrtho(left, right, buttom, top, near, far);
            view.setToLookAt(this.position, tmp.set(position).add(direction), up);
            combined.set(projection);
            combined.mul(view);

            invProjectionView.set(combined);
            invProjectionView.inv();
            frustum.update(combined);
        } else {
            // Clearing the cache makes the next switch to ortho derive the size again from the
            // current view.
            orthoSize = -1;
            projection.setToProjection(right, left, top, buttom, near, far);
            view.setToLookAt(this.position, tmp.set(position).add(direction), up);
            combined.set(projection);
            combined.mul(view);
            invProjectionView.set(combined);
            invProjectionView.inv();
            frustum.update(combined);
        }
    }

    /**
     * @param updateFrustum also re-calculate the inverse projection view matrix and the frustum.
     */
    @Override
    public void update(boolean updateFrustum) {
        double aspect = viewportWidth / viewportHeight;
        // near and far pass through Math.abs.
        projection.setToProjection(Math.abs(near), Math.abs(far), fieldOfView, aspect);
        view.setToLookAt(this.position, tmp.set(position).add(direction), up);
        combined.set(projection);
        combined.mul(view);
        // When this is false, invProjectionView and the frustum keep their earlier values, so
        // unproject and frustum tests use the older matrices.
        if (updateFrustum) {
            invProjectionView.set(combined);
            invProjectionView.inv();
            frustum.update(combined);
        }
    }

    @Override
    public void update(boolean ortho, int offsetX, int offsetY, float scaledW, float scaledH, float w, float h) {
        double aspect = viewportWidth / viewportHeight;

        if (isOrtho) {
            double x = orthoSize, y = orthoSize;
            x = x * aspect;

            right = x;
            left = -x;
            top = y;
            buttom = -y;

            double dx = (right - left);
            double dy = (top - buttom);
            // The offsets and scaled size pick a window sub-rectangle as a fraction of w and h.
            // Example: w 800, offsetX 400, scaledW 400 and dx 2 give offx 0 and a right edge of 1,
            // which is the right half.
            double offx = left + (offsetX * dx / w);
            double offy = buttom + (offsetY * dy / h);
            projection.setToOrtho(offx, offx + scaledW * dx / w, offy, offy + scaledH * dy / h,
                    near, far);

            if (ortho) {
                projection.scale(-1, 1, 1);
            }

            view.setToLookAt(this.position, tmp.set(position).add(direction), up);
            combined.set(projection);
            combined.mul(view);
            invProjectionView.set(combined);
            invProjectionView.inv();
            frustum.update(combined);

        } else {
            // This is the same half-height as in update(), so the tiles add up to the full
            // perspective frustum.
            double halfHeight = (near * Math.tan(fieldOfView * (Math.PI / 180) / 2));

            right = halfHeight * aspect;
            left = -right;
            top = halfHeight;
            buttom = -top;
            double dx = (right - left);
            double dy = (top - buttom);
            double offx = left + (offsetX * dx / w);
            double offy = buttom + (offsetY * dy / h);
            // The arguments are passed in right, left, top, bottom order, matching the call in
            // update().
            projection.setToProjection(offx + scaledW * dx / w, offx, offy + scaledH * dy / h, offy, near, far);

            if (ortho) {
                projection.scale(1, -1, 1);
            }

            view.setToLookAt(this.position, tmp.set(position).add(direction), up);
            combined.set(projection);
            combined.mul(view);
            invProjectionView.set(combined);
            invProjectionView.inv();
            frustum.update(combined);
        }

    }
}
