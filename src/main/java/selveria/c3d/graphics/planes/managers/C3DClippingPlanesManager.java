/*
 * Keeps the named clipping planes of the open scenario, tracks which one is active and which one
 * is drawn, saves changes through the DAO context object and tells listeners after each change.
 * `init` must run first because it resolves the DAO, rendering engine and scenario manager.
 * `start` must run next because it sets the scene animator, creates the renderer and subscribes to
 * scenario events. A scenario closing clears everything and a scenario opening loads the stored
 * planes. While a plane is to be drawn, an inner handler is registered with the rendering engine,
 * and on each frame it passes `renderingPlane` to the ES renderer.
 */
package selveria.c3d.graphics.planes.managers;

import selveria.c3d.graphics.planes.base.CClippingPlaneManagerEvent;
import selveria.c3d.graphics.planes.base.CClippingPlanesException;
import selveria.c3d.graphics.planes.base.I3DClippingPlaneManagerListener;
import selveria.c3d.graphics.planes.base.I3DClippingPlanesDAOManager;
import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;
import selveria.c3d.graphics.planes.opengl.es.C3DClippingPlanesRendererES;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.ArrayList;
import java.util.TreeMap;

public class C3DClippingPlanesManager extends CAppObject implements I3DClippingPlanesManager {
    // Scene Specific Objects:
    private TreeMap<String, CClippingPlane> planes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // Loaded Planes List. Saved and New planes.
    /**
     * Separate from `renderingPlane`: a plane can be active without being drawn, and the reverse.
     */
    private CClippingPlane activePlane = null;                                                   // The Plane Currently Active
    private IContextObject clippingPlanesDAOManager = null;                     // Used to read the DAO
    private IContextObject renderingEngine = null;                              // Used to link to rendering engine to draw active plane
    private IContextObject scenarioManager;                                     // Used to reset the view on a new senario
    private CClippingPlane renderingPlane = null;                               // The Plane Drawn by the Rendering Engine.
    private I3DSceneAnimator animator;                                          // For refresh on change
    private ClippingPlanesRendererHandler handler = new ClippingPlanesRendererHandler();  // On rendering Engine Thread
    /**
     * Keeps the handler from being registered with the engine more than once;
     * `clearRenderingPlane` resets it so a later plane can register it again.
     */
    private boolean handlerAdded = false;                                       // Flag to permit re-added to rendering manager
    private C3DClippingPlanesRendererES renderer = null;                        // Draws the plane with OpenGL shaders
    private ArrayList<I3DClippingPlaneManagerListener> listeners = new ArrayList<>();   // Change notification listeners
    @Override
    public void init() throws Exception {

        // Each required context object is checked in turn, and the exception carries the name of
        // the first one missing.
        clippingPlanesDAOManager = getContextObject("CLIPPING_PLANES_DAO_MANAGER");
        if(clippingPlanesDAOManager==null){
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("CLIPPING_PLANES_DAO_MANAGER");
            throw ex;
        }

        renderingEngine = getContextObject("3D_RENDERING_ENGINE");

        if (renderingEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("3D_RENDERING_ENGINE");
            throw ex;
        }

        scenarioManager = getContextObject("SCENARIO_MANAGER");

        if (scenarioManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("SCENARIO_MANAGER");
            throw ex;
        }

    }

    @Override
    public void start() throws Exception {
        // The animator is only set here, so every method that calls `animator.refresh()` fails
        // with a null pointer if it runs before `start`.
        IContextObject sceneManagerCxt = getContextObject("3D_SCENE_MANAGER");
        if(sceneManagerCxt==null){
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("3D_SCENE_MANAGER");
            throw ex;
        }
        I3DSceneManager sceneManager = (I3DSceneManager) sceneManagerCxt.getObject();
        animator = sceneManager.getSceneAnimator();
        renderer = new C3DClippingPlanesRendererES(getContext());
        ((IScenarioManager) scenarioManager.getObject()).addScenarioListener(new IScenarioListener() {
            @Override
            public void scenarioUpdate(CScenarioEvent event) {
                // PRE_CLOSED empties the state before the old scenario goes away, and POST_OPENED
                // fills it from the new scenario's DAO.
                if (event.getType() == CScenarioEvent.PRE_CLOSED) {
                    reset();
                } else if (event.getType() == CScenarioEvent.POST_OPENED) {
                    loadPlanes();
                }
            }
        });
    }

    @Override
    public void addClippingManagerListener(I3DClippingPlaneManagerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeClippingManagerListener(I3DClippingPlaneManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each listener gets its own event object, in the order it registered.
     */
    private void fireEvent(int type, CClippingPlane plane) {
        for (I3DClippingPlaneManagerListener listener : listeners) {
            listener.clippingPlaneManagerEventFired(new CClippingPlaneManagerEvent(type, plane));
        }
    }

    @Override
    public ArrayList<CClippingPlane> getLoadedPlanes() {
        // Callers always get a new list, so changing it does not touch the map; values come in
        // case-insensitive name order.
        if (planes.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<CClippingPlane> list = new ArrayList<>();
        list.addAll(planes.values());
        return list;
    }

    private void loadPlanes() {
        try {
            // If planes are already loaded, it does nothing; only `reset` on PRE_CLOSED empties
            // the map so the next open can load again.
            if (!planes.isEmpty()) {
                return; // Called by event on scenario load, ok, but if planes loaded already then the unload will purge.
            }
            I3DClippingPlanesDAOManager clippingPlaneDAOManager = (I3DClippingPlanesDAOManager) clippingPlanesDAOManager.getObject();
            // A null list loads nothing, and any DAO exception is printed and swallowed so the
            // scenario event still completes.
            ArrayList<CClippingPlane> blpc = clippingPlaneDAOManager.loadPlanes();
            if (blpc != null) {
                for (CClippingPlane clippingPlane : blpc) {
                    placePlane(clippingPlane);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reset() {
        // The drawn plane is cleared first so the engine handler is removed before the map
        // empties, and the RESET event carries a null plane.
        clearRenderingPlane();
        setActive(null, false);
        planes.clear();
        animator.refresh();
        fireEvent(CClippingPlaneManagerEvent.PLANE_RESET, null);
    }

    private void placePlane(CClippingPlane plane) {
        if (plane == null) return;
        // A name that is already present replaces the stored plane, and PLANE_ADDED is still
        // fired.
        planes.put(plane.getName(), plane);
        fireEvent(CClippingPlaneManagerEvent.PLANE_ADDED, plane);
    }

    @Override
    public void updatePlane(String name, CClippingPlane plane) throws CClippingPlanesException {

        // The lookup ignores case; an unknown name throws before anything changes.
        CClippingPlane mplane = planes.get(name);
        if (mplane == null) {
            throw new CClippingPlanesException();
        }
        // Normal and center are copied into the stored instance instead of replacing it, so the
        // active or drawn plane that refers to it sees the change. The DAO and the event, however,
        // receive the caller's object.
        mplane.normal.set(plane.normal);
        mplane.setCenter(plane.getCenter());
        I3DClippingPlanesDAOManager clippingPlaneDAOManager = null;
        try {
            clippingPlaneDAOManager = (I3DClippingPlanesDAOManager) clippingPlanesDAOManager.getObject();
            // The in-memory copy has already changed, so if the DAO fails the map keeps the new
            // values and no event is fired.
            clippingPlaneDAOManager.updatePlane(plane);
        } catch (Exception e) {
            CClippingPlanesException ex = new CClippingPlanesException();
            ex.setPreviousException(e);
            throw ex;
        }
        fireEvent(CClippingPlaneManagerEvent.PLANE_UPDATED, plane);
    }

    @Override
    public void savePlane(CClippingPlane plane) throws CClippingPlanesException {
        // The map is updated before the DAO save, so a failed save leaves the plane loaded with no
        // PLANE_ADDED event.
        planes.put(plane.getName(), plane);
        I3DClippingPlanesDAOManager clippingPlaneDAOManager = null;
        try {
            clippingPlaneDAOManager = (I3DClippingPlanesDAOManager) clippingPlanesDAOManager.getObject();
            clippingPlaneDAOManager.savePlane(plane);
        } catch (Exception e) {
            CClippingPlanesException ex = new CClippingPlanesException();
            ex.setPreviousException(e);
            throw ex;
        }
        fireEvent(CClippingPlaneManagerEvent.PLANE_ADDED, plane);
    }

    @Override
    public void setRenderingPlane(CClippingPlane plane) {
        this.renderingPlane = plane;
        // A null plane leaves the handler registered, and `frameChanged` then draws nothing and
        // returns true.
        if (plane != null && !handlerAdded) {
            ((I3DRenderingEngine)renderingEngine.getObject()).addRenderingEngineHandler(handler, true);
            handlerAdded = true;
        }
        animator.refresh();
    }

    @Override
    public CClippingPlane getRenderedPlane() {
        return renderingPlane;
    }

    @Override
    public void clearRenderingPlane() {
        renderingPlane = null;
        // The handler is removed only if `setRenderingPlane` registered it.
        if (handlerAdded) {
            ((I3DRenderingEngine)renderingEngine.getObject()).removeRenderingEngineHandler(handler);
            handlerAdded = false;
        }
        animator.refresh();
    }

    @Override
    public void deletePlane(String name) throws CClippingPlanesException {
        CClippingPlane delRenderedPlane;
        CClippingPlane delActivePlane;
        // Removal ignores case, but the rendered and active checks below compare names with
        // case-sensitive `equals`.
        CClippingPlane rmPlane = planes.remove(name);
        I3DClippingPlanesDAOManager clippingPlaneDAOManager = null;
        if (rmPlane != null) {
            delRenderedPlane = getRenderedPlane();
            if (delRenderedPlane != null) {
                if (delRenderedPlane.getName().equals(name)) {
                    clearRenderingPlane();
                }
            }

            delActivePlane = getActive();
            if (delActivePlane != null) {
                if (delActivePlane.getName().equals(name)) {
                    setActive(null, false);
                }
            }
        }
        // The DAO delete runs even when no plane was loaded under that name, and the event then
        // carries a null plane.
        if (clippingPlanesDAOManager != null) {
            try {
                clippingPlaneDAOManager = (I3DClippingPlanesDAOManager) clippingPlanesDAOManager.getObject();
                clippingPlaneDAOManager.deletePlane(name);
            } catch (Exception e) {
                CClippingPlanesException ex = new CClippingPlanesException();
                ex.setPreviousException(e);
                throw ex;
            }
        }
        fireEvent(CClippingPlaneManagerEvent.PLANE_REMOVED, rmPlane);
    }

    @Override
    public CClippingPlane getActive() {
        return activePlane;
    }

    @Override
    public void setActive(CClippingPlane plane, boolean renderPlane) {
        // The old plane's flag is cleared first, so at most one plane managed here is flagged
        // active; passing null only clears it.
        if (activePlane != null) {
            activePlane.setActive(false);
        }
        activePlane = plane;
        if (activePlane != null) {
            activePlane.setActive(true);
        }
        // With `renderPlane` false, the drawn plane stays as it was even if it differs from the
        // new active one.
        if (renderPlane) {
            setRenderingPlane(plane);
        }
        animator.refresh();
    }

    @Override
    public CClippingPlane getPlane(String name) {
        return planes.get(name);
    }

    /**
     * Its callbacks run on the rendering engine thread and read `renderingPlane` and `renderer`
     * from the outer manager.
     */
    class ClippingPlanesRendererHandler implements I3DRenderingEngineHandler {

        @Override
        public boolean frameChanged(GLAutoDrawable drawable, C3DEngineState state, boolean afterSceneRendered) {

            // Returns the renderer's result, which is false when the shader program failed to
            // link, and true when there is nothing to draw.
            if(renderingPlane!=null)
                return renderer.renderPlane(drawable,renderingPlane);
            else
                return true;
        }

        @Override
        public void dispose(GLAutoDrawable drawable) {
            if(renderer!=null)
                renderer.dispose(drawable);
        }

        @Override
        public int getType() {
            // Registers the overlay in the engine's second pass.
            return PASS_TWO;
        }
    }

}
