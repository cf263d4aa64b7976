/*
 * Base for camera navigation modes. It fetches shared collaborators from a context manager by
 * fixed keys and leaves event handling to subclasses. setContext must run before resetNavigation
 * or any subclass handler, because the camera, animator, pick and undo fields start out null.
 */
package selveria.c3d.graphics.core.navigation.mode;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.INavigationMode;
import com.selveria.c3d.graphics.core.sampling.I3DSamplingManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;

public abstract class CAbstractNavigationMode implements INavigationMode {
	protected IContextObject							camera;
	protected I3DSamplingManager						samplingManager;
	protected I3DSceneAnimator							sceneAnimator;
	protected IContextObject							renderingEngine;
	protected IContextObject							componentPropertyManager;
	protected IContextObject							navigationManager;
	protected IContextObject							undoNavigationManager;
	protected IContextObject							granulator;
	protected IContextObject							pickManager;
	protected IContextObject							hyperDrawingManager;
	protected boolean									isContinuousMode	= false;
	/**
	 * When true, subclasses switch to drawing navigation, where pan and roll take the place of
	 * rotate and pan. Set through setDrawingNavigation.
	 */
	protected boolean									isDrawing2D	= false;
	protected int counter = 0;
	@Override
	public void				setContext(final IContextManager contextManager) {
		this.camera = contextManager.getContextObject("3D_CAMERA");
		// The animator comes from the scene manager's object. If there is no scene manager entry,
		// sceneAnimator keeps its previous value, which is null on the first call.
		final IContextObject sceneManagerCO = contextManager.getContextObject("3D_SCENE_MANAGER");
		if (sceneManagerCO != null) {
			this.sceneAnimator = ((I3DSceneManager) sceneManagerCO.getObject()).getSceneAnimator();
		}
		this.renderingEngine = contextManager.getContextObject("3D_RENDERING_ENGINE");
		this.componentPropertyManager = contextManager.getContextObject("COMPONENT_PROPERTY_MANAGER");
		this.navigationManager = contextManager.getContextObject("3D_NAVIGATION_MANAGER");
		this.undoNavigationManager = contextManager.getContextObject("UNDO_NAVIGATION_MANAGER");
		this.granulator = contextManager.getContextObject("GRANULATOR");
		this.pickManager = contextManager.getContextObject("PICK_MANAGER");
		this.hyperDrawingManager = contextManager.getContextObject("HYPER_DRAWING_MANAGER");
	}

	/**
	 * Requires that setContext has supplied a camera entry. Otherwise the camera field is null
	 * here.
	 */
	@Override
	public void resetNavigation() {
		((I3DCamera) camera.getObject()).resetTimers();
	}
	
	public void setDrawingNavigation(boolean value){
		this.isDrawing2D = value;
	}

	/**
	 * Does nothing at this level. Subclasses override it, call super, and then adjust the camera
	 * when the mode is enabled.
	 */
	@Override
	public void setEnabled(
			final boolean enable) {}
}
