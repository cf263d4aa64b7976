package selveria.c3d.graphics.core.camera.common.ddouble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import selveria.c3d.graphics.core.camera.common.ddouble.primative.CDQuaternion;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;

public class CDPerspectiveCameraTest {

    private static CDPerspectiveCamera camera(boolean ortho) {
        CDPerspectiveCamera camera = new CDPerspectiveCamera(35, 640, 480, new CVector3d(5, 0, 2));
        camera.setWidth(640);
        camera.setHeight(480);
        camera.near = 0.5;
        camera.far = 100;
        camera.position.set(2, 1, 10);
        // turned 30 degrees about y, as the compass hands the orientation in
        double half = Math.toRadians(30) / 2;
        camera.mobileCompasRotation(new CDQuaternion(0, (float) Math.sin(half), 0, (float) Math.cos(half)), 2);
        camera.setOrthoFlag(ortho);
        camera.update();
        return camera;
    }

    @Test
    public void projectThenUnprojectReturnsThePoint() {
        for (boolean ortho : new boolean[]{false, true}) {
            CDPerspectiveCamera camera = camera(ortho);
            CVector3d point = new CVector3d(5, 0, 2);
            CVector3d window = new CVector3d(point);
            camera.project(window);
            assertTrue(window.x > 0 && window.x < 640 && window.y > 0 && window.y < 480);
            assertTrue(window.z > 0 && window.z < 1);

            // project gives y from the bottom, unproject takes it from the top
            CVector3d back = new CVector3d(window.x, 480 - 1 - window.y, window.z);
            camera.unproject(back);
            assertEquals(5, back.x, 1e-6);
            assertEquals(0, back.y, 1e-6);
            assertEquals(2, back.z, 1e-6);

            // the float projection × view that the renderers are handed maps the point alike
            CMat4 pmv = new CMat4().set(camera.projection.val).mul(new CMat4().set(camera.view.val));
            CVector3f ndc = new CVector3f(5, 0, 2).prj(pmv);
            assertEquals(window.x, 640 * (ndc.x + 1) / 2, 1e-2);
            assertEquals(window.y, 480 * (ndc.y + 1) / 2, 1e-2);
        }
    }

    @Test
    public void aWholeImageTileAfterAFieldOfViewChangeProjectsAsUpdate() {
        CDPerspectiveCamera camera = camera(false);
        camera.fieldOfView = 60;
        camera.update(false, 0, 0, 640, 480, 640, 480);
        double[] tiled = camera.projection.val.clone();
        camera.update();
        for (int i = 0; i < 16; i++) {
            assertEquals(camera.projection.val[i], tiled[i], 1e-9);
        }
    }

    @Test
    public void compassQuaternionTurnsTheView() {
        CDPerspectiveCamera camera = camera(false);
        // 30 degrees about y turns the view from -z toward +x, and right along with it
        assertEquals(0.5, camera.direction.x, 1e-6);
        assertEquals(0, camera.direction.y, 1e-6);
        assertEquals(-Math.sqrt(3) / 2, camera.direction.z, 1e-6);
        assertEquals(Math.sqrt(3) / 2, ((CDCamera) camera).right.x, 1e-6);
        assertEquals(0.5, ((CDCamera) camera).right.z, 1e-6);
        assertEquals(1, camera.up.y, 1e-6);

        // a point straight ahead lands in the middle of the viewport
        CVector3d ahead = new CVector3d(camera.direction).mul(20).add(camera.position);
        camera.project(ahead);
        assertEquals(320, ahead.x, 1e-6);
        assertEquals(240, ahead.y, 1e-6);
    }
}
