/*
 * Keeps a bounded history of camera positions so the user can undo and redo camera moves. A list
 * holds the positions and an index points at the current one. New positions discard any redo tail
 * and drop the oldest entries, and undo and redo move the index and apply the stored position to
 * the camera. Every method returns at once while undoCounter is 0, which is how setEnabled(false)
 * turns the feature off. Project close, switches between model and drawing loads, and changes to
 * the UNDO_COUNTER property clear the history. Listeners receive ENABLED and DISABLED events
 * whenever undo or redo availability changes.
 */
package selveria.c3d.graphics.core.navigation;

import selveria.c3d.graphics.core.camera.CCameraPosition;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.IPropertyListener;
import com.selveria.c3d.core.project.property.IPropertyManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.C3DUndoNavigationManagerEvent;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationListener;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager;

import java.util.ArrayList;
import java.util.Iterator;

public class C3DUndoNavigationManager extends CAppObject implements I3DUndoNavigationManager {

	private final static Integer DEFAULT_UNDO_COUNTER = new Integer(5);

	private IContextObject projectManager;
	private IContextObject propertyManager;
	private IContextObject camera;
	private IContextObject loadManager;
	private IContextObject drawingLoadManager;

	private ArrayList<CCameraPosition> positionsStack = new ArrayList<CCameraPosition>();
	/**
	 * Position of the current camera state in positionsStack; -1 means the history is empty.
	 */
	private int positionsIndex = -1;
	/**
	 * Maximum number of undo steps; the stack holds at most undoCounter + 1 positions, and 0
	 * disables every operation.
	 */
	private int undoCounter = 0;

	private boolean enableRedo = false;
	private boolean enableUndo = false;
	private boolean enabled = true;

	/**
	 * Records whether the last load came from the model load manager (true) or the drawing load
	 * manager (false), so the history is cleared only when the loaded kind changes.
	 */
	private boolean wasModelLoaded = true;

	private ArrayList<I3DUndoNavigationListener> listeners = new ArrayList<I3DUndoNavigationListener>();

	public C3DUndoNavigationManager() {
	}

	/**
	 * @see com.selveria.c3d.core.context.IAppObject#start()
	 */
	public void start() throws Exception {
		// Dependencies are resolved and listeners registered in start, so the camera and load
		// managers must already exist at this point.
		super.start();

		// 3D Camera
		camera = getContextObject("3D_CAMERA");
		if (camera == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("3D_CAMERA");
			throw ex;
		}

		// Project Manager
		projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager != null) {
			((IProjectManager) projectManager.getObject()).addProjectHandler(new IProjectHandler() {
				public void closeProject(CProject project) throws Exception {
					reset();
				}

				public void openProject(CProject project) throws Exception {
				}

				public void postCloseProject(CProject project) throws Exception {
				}

				public void postOpenProject(CProject project) throws Exception {
				}
			});
		}
		// Add property change listener
		propertyManager = getContextObject("PROPERTY_MANAGER");
		if (propertyManager != null) {
			((IPropertyManager) propertyManager.getObject()).addPropertyChangeListener(new IPropertyListener() {
				public void propertyChange(CPropertyEvent event) {
					if (event.getPropertyName().equals("UNDO_COUNTER")) {
						Object obj = event.getNewValue();
						// A new counter value clears the history and seeds it with the current
						// camera position; it is ignored while the manager is disabled.
						if (obj != null && isEnabled()) {
							undoCounter = ((Integer) obj).intValue();
							reset();
							addCurrentCameraPosition();
						}
					}
				}
			});

			Object obj = ((IPropertyManager) propertyManager.getObject()).getProperty("UNDO_COUNTER");
			// When the property is absent, the default is stored, and undoCounter stays 0 here
			// unless the listener above receives the new value.
			if (obj == null) {
				((IPropertyManager) propertyManager.getObject()).setProperty("UNDO_COUNTER", DEFAULT_UNDO_COUNTER);
			} else {
				undoCounter = ((Integer) obj).intValue();
				if (undoCounter == 0)
					reset();
			}

		}
		loadManager = getContextObject("LOAD_MANAGER");
		((ILoadManager) loadManager.getObject()).addLoadManagerListener(new ILoadManagerListener() {
			public void loadEventFired(CLoadManagerEvent event) {
				if (event.getType() == CLoadManagerEvent.POST_LOAD) {
					if (!wasModelLoaded) {
						wasModelLoaded = true;
						reset();
					}
				}
			}
		});
		drawingLoadManager = getContextObject("DRAWING_LOAD_MANAGER");
		((IDrawingLoadManager) drawingLoadManager.getObject()).addLoadManagerListener(new ILoadManagerListener() {
			public void loadEventFired(CLoadManagerEvent event) {
				if (event.getType() == CLoadManagerEvent.POST_LOAD) {
					if (wasModelLoaded) {
						wasModelLoaded = false;
						reset();
					}
				}
			}
		});
	}

	/**
	 * @see com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager#addCameraPosition(selveria.c3d.graphics.core.camera.CCameraPosition)
	 */
	public void addCameraPosition(CCameraPosition cameraPosition) {
		// Stores the given object itself, then rebuilds the index from its position after
		// trimming.
		if (undoCounter == 0)
			return;
		positionsIndex++;
		// Inserting after the current index and then cutting the tail discards redo entries, e.g.
		// 4 entries at index 1 becomes index 2, size 5, above 2, leaving size 3.
		positionsStack.add(positionsIndex, cameraPosition);
		// remove all above the index
		int above = positionsStack.size() - (positionsIndex + 1);
		for (int i = 0; above > i; i++) {
			positionsStack.remove(positionsStack.size() - 1);
		}
		// trim the oldest positions beyond undoCounter + 1
		if (positionsStack.size() >= undoCounter + 1) {
			int nb = positionsStack.size() - (undoCounter + 1);
			for (int i = 0; nb > i; i++) {
				positionsStack.remove(0);
			}
		}
		positionsIndex = positionsStack.indexOf(cameraPosition);

		// Index 1 means there is now exactly one earlier position to go back to.
		if (positionsIndex == 1) {
			enableUndo = true;
			fireEvent(C3DUndoNavigationManagerEvent.UNDO_ENABLED, null);
		}
		// Any new position discards redo, so redo availability is switched off.
		if (enableRedo) {
			enableRedo = false;
			fireEvent(C3DUndoNavigationManagerEvent.REDO_DISABLED, null);
		}
	}

	public void addCameraPosition(float[] viewPosition, float[] viewUp, float[] viewDirection, float fov) {
		if (undoCounter == 0)
			return;
		positionsIndex++;
		CCameraPosition cameraPosition = new CCameraPosition(viewPosition, viewUp, viewDirection, fov);
		positionsStack.add(positionsIndex, cameraPosition);
		// remove all above the index
		int above = positionsStack.size() - (positionsIndex + 1);
		for (int i = 0; above > i; i++) {
			positionsStack.remove(positionsStack.size() - 1);
		}
		// trim the oldest positions beyond undoCounter + 1
		if (positionsStack.size() >= undoCounter + 1) {
			int nb = positionsStack.size() - (undoCounter + 1);
			for (int i = 0; nb > i; i++) {
				positionsStack.remove(0);
			}
		}
		positionsIndex = positionsStack.indexOf(cameraPosition);
		// Same steps as the other overload, but UNDO_ENABLED fires only when undo was not already
		// enabled.
		if (positionsIndex == 1 && !enableUndo) {
			enableUndo = true;
			fireEvent(C3DUndoNavigationManagerEvent.UNDO_ENABLED, null);
		}
		if (enableRedo) {
			enableRedo = false;
			fireEvent(C3DUndoNavigationManagerEvent.REDO_DISABLED, null);
		}
	}

	public void addCurrentCameraPosition() {
		if (undoCounter == 0)
			return;
		// Captures the camera's current view position, up vector, direction and field of view as a
		// new history entry.
		addCameraPosition(((I3DCamera) camera.getObject()).getVP(), ((I3DCamera) camera.getObject()).getVU(), ((I3DCamera) camera.getObject()).getPR(), ((I3DCamera) camera
				.getObject()).getFieldofView());
	}

	/**
	 * @see com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager#undoNavigation()
	 */
	public void undoNavigation() {
		if (undoCounter == 0)
			return;
		// Moves back one step; at the start of the history the decrement is undone and nothing
		// changes.
		positionsIndex--;
		if (positionsIndex < 0) {
			positionsIndex++;
			return;
		}
		CCameraPosition cameraPosition = positionsStack.get(positionsIndex);

		float viewPosition[] = cameraPosition.getVp();
		float viewUp[] = cameraPosition.getVu();
		float viewDirection[] = cameraPosition.getPr();
		float fov = cameraPosition.getFov();

		((I3DCamera) camera.getObject()).setCamera(viewPosition, viewUp, viewDirection, fov);
		// enable redo
		if (!enableRedo) {
			enableRedo = true;
			fireEvent(C3DUndoNavigationManagerEvent.REDO_ENABLED, null);
		}
		// Check if first
		if (positionsIndex == 0) {
			enableUndo = false;
			fireEvent(C3DUndoNavigationManagerEvent.UNDO_DISABLED, null);
		}
	}

	/**
	 * @see com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager#redoNavigation()
	 */
	public void redoNavigation() {
		if (undoCounter == 0)
			return;
		// Moves forward one step; at the end of the history the increment is undone and nothing
		// changes.
		positionsIndex++;
		if (positionsIndex >= positionsStack.size()) {
			positionsIndex--;
			return;
		}
		CCameraPosition cameraPosition = positionsStack.get(positionsIndex);

		float viewPosition[] = cameraPosition.getVp();
		float viewUp[] = cameraPosition.getVu();
		float viewDirection[] = cameraPosition.getPr();
		float fov = cameraPosition.getFov();

		((I3DCamera) camera.getObject()).setCamera(viewPosition, viewUp, viewDirection, fov);
		// check if last Camera Position
		if (positionsIndex == positionsStack.size() - 1) {
			// disable redo
			enableRedo = false;
			fireEvent(C3DUndoNavigationManagerEvent.REDO_DISABLED, null);
		}
		if (!enableUndo) {
			enableUndo = true;
			fireEvent(C3DUndoNavigationManagerEvent.UNDO_ENABLED, null);
		}
	}

	public int getUndoCounter() {
		return undoCounter;
	}

	/**
	 * Empties the history and fires DISABLED events only for the flags that were set, so listeners
	 * get no duplicate notifications.
	 */
	private void reset() {
		positionsStack.clear();
		positionsIndex = -1;
		if (enableUndo) {
			enableUndo = false;
			fireEvent(C3DUndoNavigationManagerEvent.UNDO_DISABLED, null);
		}
		if (enableRedo) {
			enableRedo = false;
			fireEvent(C3DUndoNavigationManagerEvent.REDO_DISABLED, null);
		}
	}

	/**
	 * @see com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager#addUndoNavigationManager(com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationListener)
	 */
	public void addUndoNavigationManager(I3DUndoNavigationListener listener) {
		listeners.add(listener);
	}

	/**
	 * @see com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager#removeUndoNavigationManager(com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationListener)
	 */
	public void removeUndoNavigationManager(I3DUndoNavigationListener listener) {
		listeners.remove(listener);
	}

	private void fireEvent(int type, Object source) {
		C3DUndoNavigationManagerEvent evt = new C3DUndoNavigationManagerEvent(type, source);
		Iterator<I3DUndoNavigationListener> it = listeners.iterator();
		while (it.hasNext()) {
			I3DUndoNavigationListener listener = it.next();
			listener.undoNavigationChanged(evt);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Disabling sets undoCounter to 0; enabling does not restore it, and only an existing property
	 * value at start or a later UNDO_COUNTER change while enabled sets it again.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled)
			undoCounter = 0;
	}

}
