package selveria.c3d.graphics.core.scene.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.util.glsl.ShaderState;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.core.session.IContextLauncher;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.INavigationMode;
import com.selveria.c3d.graphics.core.scene.C3DRunnable;
import com.selveria.c3d.graphics.core.scene.I3DMobileSceneManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.selveria.c3d.launcher.C3dMobileLauncher;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

import jogamp.common.os.android.StaticContext;
import jogamp.newt.driver.android.WindowDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selveria.c3d.android.graphics.navigation.CMultiTouchNavigationMode;
import selveria.c3d.android.resources.CAndroidResourceManager;
import selveria.c3d.graphics.core.engine.C3DRenderingEngine;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.hyper.C3DHyperModel;
import selveria.c3d.graphics.core.hyper.CHyperMesh;
import selveria.c3d.graphics.core.hyper.CHyperMeshCache;
import selveria.c3d.graphics.core.hyper.HMS.CHMFace;
import selveria.c3d.graphics.core.hyper.HMS.CHMVertex;
import selveria.c3d.graphics.core.hyper.HMS.IMeshFaceType;
import selveria.c3d.graphics.core.hyper.common.C3DNormal;
import selveria.c3d.graphics.core.hyper.opengl.C3DElementBuffers;
import selveria.c3d.graphics.core.hyper.shell.C3DHyperModelsShell;
import selveria.c3d.graphics.core.hyper.shell.C3DSpatialShell;
import selveria.c3d.graphics.core.hyper.utils.CVertexNormalGenerator;
import selveria.c3d.graphics.core.hyper.utils.tess.C3DTriangulation;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;
import selveria.c3d.graphics.core.scene.C3DAbstractSceneManager;
import selveria.c3d.graphics.core.scene.C3DAnimator;
import selveria.c3d.graphics.core.volume.C3DVolumeFactory;
import selveria.c3d.graphics.core.volume.CComplexVolumeData;

/**
 * The scene of the application's context, shown in the scene manager's window (the host stand-in of stubs/): a
 * small model is drawn in a frame through the renderers, the camera's zoom-to-all frames it, and a drag on the
 * window's view turns the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class C3DMobileSceneManagerTest {

    private IContextManager context;
    private I3DMobileSceneManager sceneManager;
    private I3DHyperModelManager models;

    @Before
    public void setUp() throws Exception {
        // the framework, started as C3dMainActivity starts it
        Context app = RuntimeEnvironment.getApplication();
        StaticContext.init(app);
        C3dMobileLauncher launcher = new C3dMobileLauncher(new CAndroidResourceManager(app.getAssets()));
        launcher.init(new String[] { "-c3dconf:config/mobile/appconf-android.xml", "-c3dconfprop:configuration-mobile.properties" });
        context = ((IContextLauncher) launcher.getContextManager().getContextObject("CONTEXTLAUNCHER").getObject()).getLaunchedContext();
        sceneManager = (I3DMobileSceneManager) object("3D_SCENE_MANAGER");
        models = (I3DHyperModelManager) object("3D_HYPER_MODEL_MANAGER");

        // the window as the scene activity shows it, with its first frame
        GLWindow window = sceneManager.getGLWindow();
        window.setSize(640, 480);
        window.setVisible(true);
        sceneManager.getSceneAnimator().animate(1);

        // a model handed over as the native file reader hands one over; the next frame builds its buffers, the one
        // after draws them
        models.addModel(wallWithWindow());
        sceneManager.getSceneAnimator().animate(2);
        // the scene bound, updated as the rendering engine updates it at the end of a load
        ((I3DSceneBoundManager) object("3D_SCENE_BOUND_MANAGER")).updateSceneBound();
    }

    @After
    public void tearDown() {
        StaticContext.clear();
    }

    private Object object(String id) {
        return context.getContextObject(id).getObject();
    }

    /** A 10 x 10 wall in the plane z = 2 with a 4 x 4 window: 8 triangles. */
    private static C3DHyperModel wallWithWindow() {
        float[][] corners = { { 0, 0, 2 }, { 10, 0, 2 }, { 10, 10, 2 }, { 0, 10, 2 }, { 3, 3, 2 }, { 3, 7, 2 }, { 7, 7, 2 }, { 7, 3, 2 } };
        CHyperMesh wall = new CHyperMesh(0, 0, 1, corners.length);
        for (int i = 0; i < corners.length; i++) {
            wall.addVertex(new CHMVertex(i, corners[i][0], corners[i][1], corners[i][2]));
        }
        CHMFace face = new CHMFace(0, IMeshFaceType.POLYGON, 4);
        CHMFace window = new CHMFace(1, IMeshFaceType.POLYGON, 4);
        for (int i = 0; i < 4; i++) {
            face.addVertex(i);
            window.addVertex(4 + i);
        }
        face.addHole(window);
        wall.addFace(face);
        wall.setLayerID("Walls");
        wall.setFnormals(new C3DNormal[] { new C3DNormal(0, 0, 0, 0, 1) });
        C3DHyperComponent component = new C3DHyperComponent(7, 1);
        component.addElement(wall);
        component.setLayer("Walls");
        component.setBoundingBox(0, 0, 2, 10, 10, 2);
        C3DHyperModel model = new C3DHyperModel("Wall", 1);
        model.placeComponent(component, C3DTriangulation.create(), new CVertexNormalGenerator(), 0, 0);
        // the model's box, as the reader takes it from the file
        model.setModelBBox(new CBoundingBox(0, 0, 2, 10, 10, 2));
        return model;
    }

    /** Runs the check in the scene's GL thread between frames, as the scene's own GL commands run. */
    private void betweenFrames(final Runnable check) {
        final Throwable[] failure = new Throwable[1];
        sceneManager.getSceneAnimator().executeGLCommand(new C3DRunnable() {
            @Override
            public boolean run(GLAutoDrawable drawable) {
                try {
                    check.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                return true;
            }
        }, true);
        if (failure[0] instanceof AssertionError) {
            throw (AssertionError) failure[0];
        }
        assertNull(failure[0]);
    }

    @Test
    public void aFrameDrawsTheModelThroughTheShellRenderer() {
        betweenFrames(new Runnable() {
            @Override
            public void run() {
                C3DHyperModelsShell shells = models.getModelShells();
                assertTrue(shells.isFullyRendered());
                int faces = 0;
                for (C3DSpatialShell shell : shells.getShell().values()) {
                    faces += drawnFaces(shell);
                }
                assertEquals(8, faces);

                // the shell program's shaders declare every name that the renderer binds
                ShaderState state = models.getAttachedShaderObject();
                assertTrue(state.shaderProgram().linked());
                for (String attribute : new String[] { "_vertices", "_colors", "_normals" }) {
                    assertTrue(attribute, state.getCachedAttribLocation(attribute) >= 0);
                }
                for (String uniform : new String[] { "u_matrixProj", "u_matrixView", "u_normalMatrix", "u_cselection",
                        "u_globala", "u_flatmix", "u_plane0", "u_planeFactor" }) {
                    assertTrue(uniform, state.getCachedUniformLocation(uniform) >= 0);
                }
            }
        });
    }

    /**
     * A layer of as many components as a shell holds is split into shells, built one a frame: the frames report the
     * render complete (and the scene stops asking for frames) only once all of them are drawn, though the wall's
     * layer, drawn after it, is complete sooner.
     */
    @Test
    public void aSplitLayerIsReportedCompleteOnlyOnceAllItsShellsAreDrawn() {
        int count = C3DSpatialShell.MAX_COMPONENT_COUNT;
        models.addModel(triangles(count));
        int frames = 0;
        do {
            sceneManager.getSceneAnimator().animate(1);
        } while (!models.isFullyRendered() && ++frames < 20);
        assertEquals(8 + count, models.getTrianglesCount());
    }

    /** Triangles side by side in a layer "Default" (ahead of the wall's layer in the scene's shells), one a component. */
    private static C3DHyperModel triangles(int count) {
        C3DHyperModel model = new C3DHyperModel("Triangles", count);
        for (int i = 0; i < count; i++) {
            float x = 2 * (i % 100), y = 2 * (i / 100);
            CHyperMeshCache triangle = new CHyperMeshCache(0, 1);
            triangle.createVertexBuffer(3).put(new float[] { x, y, 0, x + 1, y, 0, x, y + 1, 0 }).rewind();
            triangle.createNormalBuffer(3).put(new float[] { 0, 0, 1, 0, 0, 1, 0, 0, 1 }).rewind();
            ((ShortBuffer) triangle.createMobileFaceBuffer(1)).put(new short[] { 0, 1, 2 }).rewind();
            C3DHyperComponent component = new C3DHyperComponent(100 + i, 1);
            component.addElement(triangle);
            component.setLayer("Default");
            component.setBoundingBox(x, y, 0, x + 1, y + 1, 0);
            model.placeComponent(component, null, null, 0, 0);
        }
        model.setModelBBox(new CBoundingBox(0, 0, 0, 200, 2 * (count / 100) + 1, 0));
        return model;
    }

    @Test
    public void aDragOnTheSceneTurnsTheCamera() {
        // the window's view in an activity, and the touch navigation on the window, as the scene activity sets them up
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowDriver driver = (WindowDriver) sceneManager.getGLWindow().getDelegatedWindow();
        driver.registerActivity(activity);
        INavigationMode navigation = new CMultiTouchNavigationMode();
        navigation.setContext(context);
        navigation.setEnabled(true);
        sceneManager.addGLKeyListener(navigation);
        sceneManager.addGLMouseListener(navigation);
        sceneManager.getSceneAnimator().setNavigation(navigation);
        final I3DCamera camera = (I3DCamera) object("3D_CAMERA");
        final float[] before = camera.getVD().clone();

        View view = driver.getAndroidView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 320, 240, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, 240, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400, 240, 0));
        sceneManager.getSceneAnimator().animate(1);

        betweenFrames(new Runnable() {
            @Override
            public void run() {
                assertFalse(Arrays.equals(before, camera.getVD()));
            }
        });
    }

    /** The faces in the GL buffers of a shell and of the shells it is divided into. */
    private static int drawnFaces(C3DSpatialShell shell) {
        if (shell.getChildren() != null) {
            int faces = 0;
            for (C3DSpatialShell child : shell.getChildren()) {
                faces += drawnFaces(child);
            }
            return faces;
        }
        C3DElementBuffers buffers = shell.getElementBuffers();
        assertTrue(buffers.getVerticesVBO().sealed() && buffers.getVerticesVBO().getVBOName() > 0);
        assertTrue(buffers.getNormalsVBO().getVBOName() > 0);
        return buffers.getFaceCount();
    }

    @Test
    public void zoomToAllFramesTheModelAgain() {
        final I3DCamera camera = (I3DCamera) object("3D_CAMERA");
        final CBoundingBox box = ((I3DSceneBoundManager) object("3D_SCENE_BOUND_MANAGER")).getVisibleBox(true);
        // a pan far to the side, then the scene's zoom-to-all as its menu item does it for a model; a frame follows
        camera.translateCamera(320, 240, 2000, 240, 0);
        sceneManager.getSceneAnimator().animate(1);
        betweenFrames(new Runnable() {
            @Override
            public void run() {
                assertTrue("the pan left the model in view", widestCorner(camera, box) > 1);
            }
        });
        camera.positionPerspective(box.getLow(), box.getHigh());
        sceneManager.getSceneAnimator().animate(1);

        betweenFrames(new Runnable() {
            @Override
            public void run() {
                float widest = widestCorner(camera, box);
                assertTrue("a corner is out of view: " + widest, widest <= 1);
                assertTrue("the model fills too little of the view: " + widest, widest > 0.3f);
            }
        });
    }

    @Test
    public void aWindowRebuiltAfterTheNativeWindowWasLostStopsTheOldAnimator() throws Exception {
        // the animator's thread, which waits between frames
        Field animator = C3DAbstractSceneManager.class.getDeclaredField("animator");
        animator.setAccessible(true);
        Thread old = ((C3DAnimator) animator.get(sceneManager)).getThread();

        // the native window lost, as when the scene's surface goes away; the next scene activity asks for the window
        sceneManager.getGLWindow().destroy();
        sceneManager.getGLWindow();

        old.join(5000);
        assertFalse("the old animator still runs", old.isAlive());
    }

    @Test
    public void aReinitialisedEngineLeavesOnlyItsNewSceneListenerOnTheWindow() throws Exception {
        Field listener = C3DRenderingEngine.class.getDeclaredField("sceneListener");
        listener.setAccessible(true);
        C3DRenderingEngine engine = (C3DRenderingEngine) object("3D_RENDERING_ENGINE");
        Object old = listener.get(engine);
        engine.reInitEngine();
        GLWindow window = sceneManager.getGLWindow();
        assertNull("the old listener still draws", window.removeGLEventListener((GLEventListener) old));
        assertTrue(window.removeGLEventListener((GLEventListener) listener.get(engine)) != null);
    }

    @Test
    public void aMovedComplexVolumeIsResetToItsData() {
        // a triangular room outline, extruded from 0 to 1, moved as a whole and then reset
        CVolume volume = new C3DVolumeFactory().createVolume(
                new CComplexVolumeData("Zone", "Room", "R1", 3, new Float[] { 0f, 4f, 0f }, new Float[] { 0f, 0f, 3f }));
        volume.updateAllFaces(new float[] { 10, 10, 1 });
        volume.resetFromData();
        assertArrayEquals(new float[] { 0, 0, 0 }, volume.getBoundingBox().getLow(), 0);
        assertArrayEquals(new float[] { 4, 3, 1 }, volume.getBoundingBox().getHigh(), 0);
    }

    /** The largest normalised device coordinate of the box's corners in the camera's current view. */
    private static float widestCorner(I3DCamera camera, CBoundingBox box) {
        float[] prj = matrix(camera.updateUniformPrjMatrix().getBuffer());
        float[] view = matrix(camera.updateUniformViewMatrix().getBuffer());
        float[] low = box.getLow(), high = box.getHigh();
        float widest = 0;
        for (int corner = 0; corner < 8; corner++) {
            float[] p = { (corner & 1) == 0 ? low[0] : high[0], (corner & 2) == 0 ? low[1] : high[1],
                    (corner & 4) == 0 ? low[2] : high[2], 1 };
            float[] clip = times(prj, times(view, p));
            if (clip[3] <= 0) {
                return Float.POSITIVE_INFINITY;
            }
            for (int axis = 0; axis < 3; axis++) {
                widest = Math.max(widest, Math.abs(clip[axis] / clip[3]));
            }
        }
        return widest;
    }

    private static float[] matrix(java.nio.Buffer buffer) {
        FloatBuffer b = (FloatBuffer) buffer;
        float[] m = new float[16];
        for (int i = 0; i < 16; i++) {
            m[i] = b.get(b.position() + i);
        }
        return m;
    }

    /** Column-major 4 x 4 matrix times a column vector. */
    private static float[] times(float[] m, float[] v) {
        float[] r = new float[4];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                r[row] += m[col * 4 + row] * v[col];
            }
        }
        return r;
    }
}
