/*
 * Acts as the 3D rendering engine object of the application context. init looks up its required
 * collaborators by context name and throws CObjectMissingException naming the first one that is
 * absent. postInit then builds the GL scene listener through reInitEngine, and most public methods
 * forward to that listener, so they need postInit to have run first. reInitEngine can be called
 * again to swap in a fresh listener: it carries over the two handler lists and registers the load
 * listeners only once. start ties the GRAPHICS_BACKGROUND property to the listener's background
 * colour.
 */
package selveria.c3d.graphics.core.engine;

import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.engine.base.I3DRenderingEngineListener;
import selveria.c3d.graphics.core.engine.opengl.C3DSceneBaseListener;
import selveria.c3d.graphics.core.engine.opengl.C3DSceneListenerFactory;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.IPropertyListener;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import java.util.ArrayList;

public class C3DRenderingEngine extends CAppObject implements I3DRenderingEngine {
  /**
   * Unlike the other three managers, this one is not null-checked in init, and reInitEngine
   * dereferences it directly.
   */
  private IContextObject cameraManager;
  private IContextObject sceneManager;
  private IContextObject loadManager;
  private IContextObject drawingLoadManager;
  /**
   * Replaced on every reInitEngine call; the anonymous load listeners read this field when an
   * event fires, so they always reach the current listener rather than the one present when they
   * were registered.
   */
  private C3DSceneBaseListener sceneListener = null;
  /**
   * Keeps repeated reInitEngine calls from registering a second pair of load listeners on the load
   * managers.
   */
  private boolean loadListenersAdded = false;

  @Override
public void preInit(IContextManager contextManager) throws Exception {
    super.preInit(contextManager);
  }

  @Override
public void init() throws Exception {
    super.init();

    // Each required collaborator is fetched by name, and a null result aborts init with that name
    // set on the exception.
    sceneManager = getContextObject("3D_SCENE_MANAGER");
    if (sceneManager == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("3D_SCENE_MANAGER");
      throw exception;
    }
    loadManager = getContextObject("LOAD_MANAGER");
    if (loadManager == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("LOAD_MANAGER");
      throw exception;
    }
    drawingLoadManager = getContextObject("DRAWING_LOAD_MANAGER");
    if (drawingLoadManager == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("DRAWING_LOAD_MANAGER");
      throw exception;
    }
    cameraManager = getContextObject("3D_CAMERA");
  }

  @Override
public void postInit() throws Exception {
    // Builds the first scene listener, which relies on the managers that init stored.
    reInitEngine();
  }

  @Override
public void reInitEngine() throws Exception {
    // The ES2 capability of the scene decides which listener implementation the factory returns.
    boolean oglES2Capable = ((I3DSceneManager)sceneManager.getObject()).isOglES2Capable();
    ArrayList<I3DRenderingEngineHandler> tmpPHandlers = null;
    ArrayList<I3DRenderingEngineHandler> tmpHandlers = null;
    // On a re-init the old handler lists are kept, and the old listener is detached from the scene
    // manager before the new one is created, so the drawable never drives both listeners.
    if (sceneListener != null) {
      tmpHandlers = sceneListener.handlers;
      tmpPHandlers = sceneListener.pHandlers;
      ((I3DSceneManager)sceneManager.getObject()).removeGLEventListener((GLEventListener)sceneListener);
    }
    sceneListener = C3DSceneListenerFactory.createSceneListener(oglES2Capable);
    // Kept handlers get dispose(null) and are then moved into the new listener in their original
    // order, so they must accept a null drawable. aHandlers, listeners, the grid flag and the
    // engine state are not copied and start from the factory's values.
    if (tmpHandlers != null) {
      for (int i=0;i<tmpHandlers.size();i++) {
        tmpHandlers.get(i).dispose(null);
      }
      sceneListener.handlers = tmpHandlers;
    }
    if (tmpPHandlers != null) {
      for (int i=0;i<tmpPHandlers.size();i++) {
        tmpPHandlers.get(i).dispose(null);
      }
      sceneListener.pHandlers = tmpPHandlers;
    }
    ((I3DCamera)cameraManager.getObject()).disposeGLData();    
    ((I3DSceneManager)sceneManager.getObject()).addGLEventListener((GLEventListener)sceneListener);
    // Both load managers receive the same priority listener. After a load the scene bound is
    // recomputed. After an unload it is recomputed too, and the camera is placed in a top view of
    // the resulting box.
    if (!loadListenersAdded) {
    ((ILoadManager)loadManager.getObject()).addLoadManagerPriorityListener(new ILoadManagerListener() {
      @Override
	public void loadEventFired(CLoadManagerEvent event) {
        if (event.getType() == CLoadManagerEvent.POST_LOAD) {
          sceneListener.sceneBoundManager.updateSceneBound();
        } else if (event.getType() == CLoadManagerEvent.POST_UNLOAD) {
          sceneListener.sceneBoundManager.updateSceneBound();
          CBoundingBox b = sceneListener.sceneBoundManager.getBox();
          // The camera moves only when no objects remain and the box's max distance is finite, so
          // an unbounded empty box leaves the camera where it is.
          if ((sceneListener.sceneBoundManager.getObjectCount() == 0) && (!Float.isInfinite(b.getMaxDistance()))) {
            ((I3DCamera)cameraManager.getObject()).positionTop(b.getLow(), b.getHigh());
          }
        }
      }
    });
    ((IDrawingLoadManager)drawingLoadManager.getObject()).addLoadManagerPriorityListener(new ILoadManagerListener() {
      // Same handling as for the general load manager, so drawing loads and unloads also keep the
      // scene bound and camera current.
      @Override
	public void loadEventFired(CLoadManagerEvent event) {
        if (event.getType() == CLoadManagerEvent.POST_LOAD) {
          sceneListener.sceneBoundManager.updateSceneBound();
        } else if (event.getType() == CLoadManagerEvent.POST_UNLOAD) {
          sceneListener.sceneBoundManager.updateSceneBound();
          CBoundingBox b = sceneListener.sceneBoundManager.getBox();
          if ((sceneListener.sceneBoundManager.getObjectCount() == 0) && (!Float.isInfinite(b.getMaxDistance()))) {
            ((I3DCamera)cameraManager.getObject()).positionTop(b.getLow(), b.getHigh());
          }
        }
      }
    });
    loadListenersAdded = true;
    }
    // Collaborators are injected after the listener is attached to the scene manager. The hyper
    // model, hyper drawing, scene bound, camera and exception managers are required.
    sceneListener.sceneAnimator = ((I3DSceneManager)sceneManager.getObject()).getSceneAnimator();        
    sceneListener.hyperModelManager = ((I3DHyperModelManager)getContextObject("3D_HYPER_MODEL_MANAGER").getObject());
    if (sceneListener.hyperModelManager == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("3D_HYPER_MODEL_MANAGER");
      throw exception;
    }
    sceneListener.hyperDrawingManager = ((I3DHyperDrawingManager)getContextObject("HYPER_DRAWING_MANAGER").getObject());
    if (sceneListener.hyperDrawingManager == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("HYPER_DRAWING_MANAGER");
      throw exception;
    }
    sceneListener.sceneBoundManager = ((I3DSceneBoundManager)getContextObject("3D_SCENE_BOUND_MANAGER").getObject());
    if (sceneListener.sceneBoundManager == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("3D_SCENE_BOUND_MANAGER");
      throw exception;
    }
    sceneListener.camera = getContextObject("3D_CAMERA");
    if (sceneListener.camera == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("3D_CAMERA");
      throw exception;
    }
    sceneListener.exceptionManager = getContextObject("EXCEPTION_MANAGER");
    if (sceneListener.exceptionManager == null) {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("EXCEPTION_MANAGER");
      throw exception;
    }    
    // These four are optional and are stored even when they are null.
    sceneListener.resourceManager = getContextObject("RESOURCE_MANAGER");
    sceneListener.hyperMapManager = getContextObject("3D_HYPER_MAP_MANAGER");
    sceneListener.lightManager = getContextObject("3D_LIGHTING_MANAGER");
    sceneListener.animationManager = getContextObject("3D_ANIMATION_MANAGER");    
    // With a null box the view depth stays as it is, but the listener is still flagged to
    // recompute clipping and redraw.
    resetClippingPlanes(null);
  }

  @Override
public boolean isGridEnabled()
  {
    // The flag lives on the listener, so a later reInitEngine resets it to the new listener's
    // default.
    return sceneListener.enableGrid;
  }

  @Override
public void setGridEnabled(boolean gridEnabled)
  {
    sceneListener.enableGrid = gridEnabled;
  }

  @Override
public boolean getFlatMix()
  {
    // Only an exact 1.0 counts as enabled; setFlatMix writes only 0 or 1.
    return getEngineState().flatmix == 1.0F;
  }

  @Override
public void setFlatMix(boolean flatMix) {
    // After the value is stored, the scene animator is asked to refresh so the new mix shows up.
    if (flatMix) {
      getEngineState().flatmix = 1.0F;
    } else {
      getEngineState().flatmix = 0.0F;
    }
    ((I3DSceneManager)sceneManager.getObject()).getSceneAnimator().refresh();
  }
  @Override
public void addListener(I3DRenderingEngineListener listener) {
    // Listeners are registered on the current scene listener only and are not carried over by
    // reInitEngine.
    sceneListener.addListener(listener);
  }
  @Override
public void removeListener(I3DRenderingEngineListener listener) {
    sceneListener.removeListener(listener);
  }

  @Override
public void start() throws Exception {
    super.start();
    // Without a property manager, no background is applied here and the listener keeps its own
    // initial colour.
    IContextObject propertyManagerObject = getContextObject("PROPERTY_MANAGER");
    if (propertyManagerObject != null) {
      ((IPropertyManager)propertyManagerObject.getObject()).addPropertyChangeListener(new IPropertyListener() {
        @Override
		public void propertyChange(CPropertyEvent event) {
          // The new value is cast to Integer and applied as a colour id on whichever listener is
          // current.
          if (event.getPropertyName().equals("GRAPHICS_BACKGROUND")) {
            Integer backgroundColor = (Integer)event.getNewValue();
            sceneListener.updateBackgroundColor(backgroundColor.intValue());
          }
        }
      });
      // A stored colour is applied right away. Otherwise opaque black is applied and written back,
      // so the property is set from then on.
      if (((IPropertyManager)propertyManagerObject.getObject()).getProperty("GRAPHICS_BACKGROUND") != null)
      {
        Integer backgroundColor = (Integer)((IPropertyManager)propertyManagerObject.getObject()).getProperty("GRAPHICS_BACKGROUND");
        sceneListener.updateBackgroundColor(backgroundColor.intValue());
      }
      else
      {
        int colorId = new CColor3f(0.0F, 0.0F, 0.0F, 1.0F).getColorId();
        sceneListener.updateBackgroundColor(colorId);
        ((IPropertyManager)propertyManagerObject.getObject()).setProperty("GRAPHICS_BACKGROUND", Integer.valueOf(colorId));
      }
    }
  }
  @Override
public void updateBackgroundColor(int colorId)
  {
    sceneListener.updateBackgroundColor(colorId);
  }

  @Override
public void setAnimationMode(boolean animationMode)
  {
    sceneListener.setAnimationMode(animationMode);
  }
  @Override
public void addRenderingEngineHandler(I3DRenderingEngineHandler handler) {
    // PASS_ONE handlers go to pHandlers and every other type goes to handlers. They are appended,
    // so they take part after the handlers already in that list.
    if (handler.getType() == I3DRenderingEngineHandler.PASS_ONE) {
      sceneListener.pHandlers.add(handler);
    } else {
      sceneListener.handlers.add(handler);
    }
  }

  @Override
public void addRenderingEngineHandler(I3DRenderingEngineHandler handler, int index)
  {
    // The index applies within the list chosen by type, not across both lists. An index outside
    // that list's 0..size range makes ArrayList throw IndexOutOfBoundsException.
    if (handler.getType() == I3DRenderingEngineHandler.PASS_ONE) {
      sceneListener.pHandlers.add(index, handler);
    } else {
      sceneListener.handlers.add(index, handler);
    }
  }
  @Override
public void addRenderingEngineHandler(I3DRenderingEngineHandler handler, boolean addToAHandlers)
  {
    // aHandlers is an extra membership: the handler is still routed to pHandlers or handlers by
    // its type.
    if (addToAHandlers) {
      sceneListener.aHandlers.add(handler);
    }
    addRenderingEngineHandler(handler);
  }
  @Override
public void removeRenderingEngineHandler(I3DRenderingEngineHandler handler) {
    // Removal mirrors the routing by type and also drops the handler from aHandlers.
    // ArrayList.remove takes out only the first equal entry, so a handler that was added twice
    // stays listed once.
    if (handler.getType() == I3DRenderingEngineHandler.PASS_ONE) {
      sceneListener.pHandlers.remove(handler);
    } else {
      sceneListener.handlers.remove(handler);
    }
    if (!sceneListener.aHandlers.isEmpty()) {
      sceneListener.aHandlers.remove(handler);
    }
  }
  @Override
public float getFPS()
  {
    return sceneListener.fps;
  }
  @Override
public void resetClippingPlanes(CBoundingBox box) {
    // Example: low (0,0,0) and high (3,4,12) give a diagonal of 13, so the view depth becomes near
    // 1, far 52. A box with a NaN value skips this step.
    if ((box != null) && (!box.isNAN())) {
      float[] low = box.getLow();
      float[] high = box.getHigh();
      float dx = high[0] - low[0];
      float dy = high[1] - low[1];
      float dz = high[2] - low[2];
      // far plane at four times the box diagonal
      float farDepth = (float)Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F;
      ((I3DCamera)sceneListener.camera.getObject()).setViewDepth(1.0F, farDepth);
    }
    sceneListener.clipChanged = true;
    sceneListener.visualChange = true;
  }

  @Override
public float[] getBackgroundColor()
  {
    // Returns the state's own array reference, so changes made by the caller reach the live state.
    return sceneListener.state.backColor;
  }

  @Override
public GLAutoDrawable getGLDrawable()
  {
    return sceneListener.gldrawable;
  }

  @Override
public C3DEngineState getEngineState()
  {
    return sceneListener.state;
  }

  @Override
public int getMaxTextureSize()
  {
    return sceneListener.maxTextureSize;
  }
}
