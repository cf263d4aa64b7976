/*
 * A plain holder for a camera's position, up vector, view direction and field of view. The arrays
 * are stored by reference, so later changes to a passed array show up here, and the getters hand
 * back those same arrays.
 */
package selveria.c3d.graphics.core.camera;

public class CCameraPosition {

    private float[] viewPosition;
    private float[] viewUp;
    private float[] viewDirection;
    private float fov;

    public CCameraPosition(
            float[] viewPosition, float[] viewUp,
            float[] viewDirection, float fov) {
        // The constructor goes through the setters, so it stores the arrays by reference just as
        // they do.
        setVp(viewPosition);
        setVu(viewUp);
        setPr(viewDirection);
        setFov(fov);
    }

    public float[] getVp() {
        return viewPosition;
    }

    public void setVp(float[] viewPosition) {
        this.viewPosition = viewPosition;
    }

    public float[] getVu() {
        return viewUp;
    }

    public void setVu(float[] viewUp) {
        this.viewUp = viewUp;
    }

    public float[] getPr() {
        return viewDirection;
    }

    public void setPr(float[] viewDirection) {
        this.viewDirection = viewDirection;
    }

    public float getFov() {
        return fov;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }

}
