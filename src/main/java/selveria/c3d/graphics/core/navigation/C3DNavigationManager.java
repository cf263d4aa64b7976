/*
 * Loads the navigation modes listed in the configuration and keeps exactly one of them wired to
 * the 3D scene as the active input handler. preInit builds the mode table from the "mousegroup"
 * section and picks a default key. After that, each lifecycle call (preInit, init, postInit,
 * start) is forwarded to the modes that are also IAppObjects. start activates the default mode and
 * subscribes to project and drawing-load events, which toggle drawing navigation on the active
 * mode. Switching modes goes through setActive, which moves the scene's mouse and key listeners
 * and the animator's navigation to the new mode and notifies registered listeners.
 */
package selveria.c3d.graphics.core.navigation;

import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.navigation.mode.CAbstractNavigationMode;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.mouse.CMouseManagerEvent;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.resource.IResourceManager;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.graphics.core.navigation.CNavigationManagerEvent;
import com.selveria.c3d.graphics.core.navigation.I3DNavigationManager;
import com.selveria.c3d.graphics.core.navigation.INavigationManagerListener;
import com.selveria.c3d.graphics.core.navigation.INavigationMode;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class C3DNavigationManager extends CAppObject implements I3DNavigationManager {

	/**
	 * Keyed by the id exactly as written in the configuration, not upper-cased like the keys of
	 * navigationModesList.
	 */
	private HashMap<String, String> iconsStringList = new HashMap<String, String>();

	/**
	 * Id of the configured mouse group; mouseManagerChanged compares it case-insensitively with
	 * the event's group name.
	 */
	private String group;
	private String activeModeKey;
	private String defaultModeKey;

	private MouseManagerComponent mouseManagerComponent;

	private IContextObject sceneManager;
	private I3DSceneAnimator sceneAnimator;
	private IContextObject camera;
	private IContextObject projectManager;
	private IContextObject hyperDrawingManager;
	private IContextObject drawingLoadManager;
	private IContextObject log;

	private INavigationMode activeMode;

	private HashMap<String, INavigationMode> navigationModesList = new HashMap<String, INavigationMode>(10);
	/**
	 * Modes that also implement IAppObject; they receive each lifecycle call in configuration
	 * order.
	 */
	private ArrayList<INavigationMode> toBeInitialized = new ArrayList<INavigationMode>(10);

	private ArrayList<INavigationManagerListener> listeners = new ArrayList<INavigationManagerListener>();

	public C3DNavigationManager() {
	}

	/**
	 * A missing resource manager aborts startup, because it is needed to instantiate the
	 * configured mode classes.
	 */
	public void preInit(IContextManager context) throws Exception {
		super.preInit(context);

		IContextObject resourceManager = this.getContextObject("RESOURCE_MANAGER");
		if (resourceManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Resource Manager");
			throw ex;
		}

		log = this.getContextObject("LOG");

		CReaderObject configData = this.getCurrentReaderObject();
		if (configData != null) {
			CReaderObject mouseGroup = configData.getElementByPath("mousegroup");
			if (mouseGroup != null) {
				group = mouseGroup.getAttribute("id");
				Iterator<CReaderObject> modes = mouseGroup.getElementsByPath("navigationmode");
				// The first parsed entry becomes the default; a later entry with default="true"
				// overrides it, so the last such entry wins.
				boolean first = true;
				while (modes.hasNext()) {
					CReaderObject mode = modes.next();
					if (mode != null) {
						String id = mode.getAttribute("id");
						String classname = mode.getAttribute("classname");
						String isDefaultStr = mode.getAttribute("default");
						String icon = mode.getAttribute("image");
						try {
							// The mode is instantiated by class name through the resource manager;
							// any failure here is logged at DEBUG level and that entry is skipped.
							INavigationMode navigationMode = (INavigationMode) ((IResourceManager) resourceManager.getObject()).loadClass(classname);
							if (navigationMode != null) {
								navigationMode.setContext(context);
								// Ids are stored upper case, matching lookups, which upper-case
								// the key.
								navigationModesList.put(id.toUpperCase(), navigationMode);
								if (first || (isDefaultStr != null && isDefaultStr.equalsIgnoreCase("true"))) {
									defaultModeKey = id;
								}
								if (navigationMode instanceof IAppObject)
									toBeInitialized.add(navigationMode);
								if (icon != null)
									iconsStringList.put(id, icon);
							}

						} catch (Exception ex) {
							if (log != null)
								((ILog) log.getObject()).printLog("Navigation Mode (%1) can't be loaded", new String[] { classname }, ILog.DEBUG);
						}
						// Cleared after every non-null entry, even when its class failed to load,
						// so a failed first entry leaves the default to a later explicit
						// default="true".
						first = false;
					}

				}
			}
		}

		// Modes are pre-initialised only after all entries are parsed, so each one gets preInit
		// exactly once.
		int max = toBeInitialized.size();
		for (int i = 0; i < max; i++) {
			((IAppObject) toBeInitialized.get(i)).preInit(context);
		}
	}

	/**
	 * @see com.selveria.c3d.core.context.IAppObject#init()
	 */
	public void init() throws Exception {
		// 3D Scene Manager
		sceneManager = getContextObject("3D_SCENE_MANAGER");
		if (sceneManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("3D Scene Manager");
			throw ex;
		}
		sceneAnimator = ((I3DSceneManager) sceneManager.getObject()).getSceneAnimator();

		// 3D Camera
		camera = this.getContextObject("3D_CAMERA");
		if (camera == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("3D Camera");
			throw ex;
		}

		// Project Manager
		projectManager = this.getContextObject("PROJECT_MANAGER");
		if (projectManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Project Manager");
			throw ex;
		}

		// Must exist before start, because setActive calls into it on every activation and
		// deactivation.
		mouseManagerComponent = new MouseManagerComponent();

		// Modes are initialised before the hyper drawing and drawing load managers are checked, so
		// a missing one throws only after the modes have run init.
		int max = toBeInitialized.size();
		for (int i = 0; i < max; i++) {
			((IAppObject) toBeInitialized.get(i)).init();
		}

		// Hyper Drawing Manager
		hyperDrawingManager = this.getContextObject("HYPER_DRAWING_MANAGER");
		if (hyperDrawingManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Hyper Drawing Manager");
			throw ex;
		}

		drawingLoadManager = this.getContextObject("DRAWING_LOAD_MANAGER");
		if (drawingLoadManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Drawing Load Manager");
			throw ex;
		}

	}

	public void postInit() throws Exception {
		super.postInit();
		int max = toBeInitialized.size();
		for (int i = 0; i < max; i++) {
			((IAppObject) toBeInitialized.get(i)).postInit();
		}

	}

	/**
	 * @see com.selveria.c3d.core.context.IAppObject#start()
	 */
	public void start() throws Exception {
		// Modes are started first, then the default mode is activated, so that a mode is started
		// before it receives input.
		super.start();
		int max = toBeInitialized.size();
		for (int i = 0; i < max; i++) {
			((IAppObject) toBeInitialized.get(i)).start();
		}

		// set default Mode
		setActiveNavigationMode(defaultModeKey);

		// Both listeners cast activeMode to CAbstractNavigationMode and assume a default mode was
		// activated above.
		if (projectManager != null) {
			((IProjectManager) projectManager.getObject()).addProjectManagerListener(new IProjectManagerListener() {
				public void projectEventFired(CProjectManagerEvent evt) {
					if (evt.getType() == CProjectManagerEvent.PROJECT_CLOSED) {
						((CAbstractNavigationMode) activeMode).setDrawingNavigation(false);
					}
				}
			});
		}
		((IDrawingLoadManager) drawingLoadManager.getObject()).addLoadManagerListener(new ILoadManagerListener() {
			public void loadEventFired(CLoadManagerEvent evt) {
				if (evt.getType() == CLoadManagerEvent.POST_LOAD) {
					// After a load, drawing navigation is switched on only if at least one drawing
					// is present; after an unload it follows whether any drawings remain.
					if (((I3DHyperDrawingManager) hyperDrawingManager.getObject()).getDrawingCount() > 0)
						((CAbstractNavigationMode) activeMode).setDrawingNavigation(true);
				} else if (evt.getType() == CLoadManagerEvent.POST_UNLOAD) {
					if (((I3DHyperDrawingManager) hyperDrawingManager.getObject()).getDrawingCount() == 0)
						((CAbstractNavigationMode) activeMode).setDrawingNavigation(false);
					else ((CAbstractNavigationMode) activeMode).setDrawingNavigation(true);
				}
			}
		});
	}

	/**
	 * A null key falls back to the default key; a key with no registered mode is ignored and
	 * leaves the current mode untouched.
	 */
	public void setActiveNavigationMode(String key) {
		if (key == null) {
			if (defaultModeKey != null)
				setActiveNavigationMode(defaultModeKey);
			return;
		}
		INavigationMode navigationMode = navigationModesList.get(key.toUpperCase());
		if (navigationMode != null) {

			// The old mode is deactivated before the new one is activated, so its GL listeners are
			// removed while activeMode still refers to it.
			if (activeModeKey != null) {
				setActive(activeModeKey, false);
			}
			setActive(key, true);
			navigationMode.resetNavigation();
		}
	}

	public String getActiveNavigationMode() {
		return this.activeModeKey;
	}

	/**
	 * Looks the mode up by its upper-cased key, updates activeMode and activeModeKey, then
	 * attaches or detaches the component and fires an ACTIVATED or DESACTIVATED event carrying the
	 * key as given.
	 */
	private void setActive(String key, boolean active) {
		if (key == null)
			return;
		INavigationMode navigationMode = navigationModesList.get(key.toUpperCase());

		if (navigationMode != null) {
			navigationMode.setEnabled(active);
			this.activeMode = navigationMode;
			activeModeKey = key;
		}
		if (active)
			mouseManagerComponent.activateComponent();
		else mouseManagerComponent.desactivateComponent();
		fireEvent(active ? CNavigationManagerEvent.ACTIVATED : CNavigationManagerEvent.DESACTIVATED, key);
		// The scene animator is refreshed after a deactivation.
		if (!active)
			sceneAnimator.refresh();

	}

	/**
	 * @see com.selveria.c3d.graphics.core.navigation.I3DNavigationManager#addNavigationManagerListener(com.selveria.c3d.graphics.core.navigation.INavigationManagerListener)
	 */
	public void addNavigationManagerListener(INavigationManagerListener listener) {
		listeners.add(listener);
	}

	public void removeNavigationManagerListener(INavigationManagerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listeners are called in registration order, one event object shared by all.
	 */
	private void fireEvent(int type, String navigationKey) {
		CNavigationManagerEvent evt = new CNavigationManagerEvent(type, navigationKey);
		int size = listeners.size();
		for (int i = 0; i < size; i++) {
			listeners.get(i).navigationModeChanged(evt);
		}
	}

	/**
	 * @see com.selveria.c3d.graphics.core.navigation.I3DNavigationManager#isNavigating()
	 */
	public boolean isNavigating() {
		// Reports false when no mode has been activated yet; otherwise it asks the active mode
		// whether it is still navigating.
		return activeMode != null ? activeMode.continueNavigation() : false;
	}

	/**
	 * Attaches the current activeMode to the scene manager and animator, and detaches it again.
	 */
	class MouseManagerComponent {

		boolean isActive;
		String oldActiveModeKey;

		private MouseManagerComponent() {
		}

		public void activateComponent() {
			if (isActive)
				return;
			// The isActive guard keeps repeated calls from adding or removing the same listeners
			// twice.
			isActive = !isActive;
			((I3DSceneManager) sceneManager.getObject()).addGLMouseListener(activeMode);
			((I3DSceneManager) sceneManager.getObject()).addGLKeyListener(activeMode);
			sceneAnimator.setNavigation(activeMode);
		}

		public void desactivateComponent() {
			if (!isActive)
				return;
			isActive = !isActive;
			((I3DSceneManager) sceneManager.getObject()).removeGLMouseListener(activeMode);
			((I3DSceneManager) sceneManager.getObject()).removeGLKeyListener(activeMode);
			sceneAnimator.setNavigation(null);
		}

		/**
		 * When a mouse component of this manager's group is removed and it is not this component,
		 * the mode in oldActiveModeKey is re-activated; setActive does nothing for a null key.
		 */
		public void mouseManagerChanged(CMouseManagerEvent event) {
			if (event.getEventType() == CMouseManagerEvent.MOUSE_COMPONENT_REMOVED) {
				if (group != null && group.equalsIgnoreCase(event.getGroupName())) {
					if (!this.equals(event.getOldMouseManagerComponent()))
						setActive(oldActiveModeKey, true);
				}
			}
		}

	}

}
