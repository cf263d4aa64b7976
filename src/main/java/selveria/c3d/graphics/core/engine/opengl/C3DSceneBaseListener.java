/*
 * Holds the state a scene listener shares with the rest of the engine: frame size, context
 * objects, managers, handler lists, change flags and an engine state. Registered engine listeners
 * are kept privately and notified through fireInitEvent. updateBackgroundColor writes the new
 * color into state and raises the change flags for the rendering code to read.
 */
package selveria.c3d.graphics.core.engine.opengl;

import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.engine.base.I3DRenderingEngineListener;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.jogamp.opengl.GLAutoDrawable;

import java.util.ArrayList;

/**
 * Base class for scene listeners.
 */
public abstract class C3DSceneBaseListener {

	// frame size
	public int Width, Height;
	public int grassTexture;
	public String groundFile, skyFile;
	public GLAutoDrawable gldrawable;

	// shared objects
	public IContextObject camera;
	public IContextObject resourceManager;
	public IContextObject animationManager;
	public IContextObject exceptionManager;
	public IContextObject hyperMapManager;
	public IContextObject lightManager;

	public I3DSceneAnimator sceneAnimator =	null;


	public I3DHyperDrawingManager hyperDrawingManager;
	public I3DSceneBoundManager sceneBoundManager;
	public I3DHyperModelManager hyperModelManager;
	/**
	 * Reachable only through addListener, removeListener and fireInitEvent; duplicates are kept,
	 * and a remove drops only the first match.
	 */
	private ArrayList<I3DRenderingEngineListener> listeners = new ArrayList<I3DRenderingEngineListener>();

	// rendering handlers
	public ArrayList<I3DRenderingEngineHandler> handlers = new ArrayList<I3DRenderingEngineHandler>();
	public ArrayList<I3DRenderingEngineHandler> pHandlers = new ArrayList<I3DRenderingEngineHandler>();
	public ArrayList<I3DRenderingEngineHandler> aHandlers = new ArrayList<I3DRenderingEngineHandler>();

	public boolean clipChanged = false;
	public float fps = 12.0f;
	public boolean backgroundChanged = false;
	public boolean lightingModeChanged = false;
	public boolean visualChange = false;
	public boolean groundEnable = false;
	public String lightingMode = null;
	public C3DEngineState state = new C3DEngineState();
	public int maxTextureSize = 0;
	public boolean enableGrid = true;

	public void addListener(I3DRenderingEngineListener listener) {
		listeners.add(listener);
	}

	public void removeListener(I3DRenderingEngineListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Reports to every registered listener in insertion order; the flag passed is always true.
	 */
	protected void fireInitEvent() {
		for (I3DRenderingEngineListener listener : listeners) {
			listener.sceneInitialized(true);
		}
	}

	/**
	 * Updates background color for viewer on fly..
	 */
	public void updateBackgroundColor(int color) {
		// The packed int becomes a CColor3f so state receives its component form; sceneAnimator
		// must be set before this call, since it is dereferenced without a check.
		CColor3f c = new CColor3f(color);
		state.backColor = c.getColor();
		visualChange = true;
		backgroundChanged = true;
		sceneAnimator.refresh();
	}
	
	public void setAnimationMode(boolean animation) {
		
	}

}
