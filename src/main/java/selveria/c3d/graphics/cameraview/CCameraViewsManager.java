/*
 * Keeps the registry of named camera views and ties it to the live 3D camera, the DAO manager that
 * stores views, and any listeners. preInit resolves the required context objects in a fixed order,
 * and start then registers this object as the DAO handler and adds a data-object controller.
 * Saving first asks the DAO manager to create a record, then wraps that record in a
 * CCameraViewIMP, stores it and fires ADDED. Removing drops the map entry, deletes the record and
 * fires REMOVED, while the DAO side calls load and delete to mirror stored records. setCameraView
 * applies a view to the camera and records it for undo navigation.
 */
package selveria.c3d.graphics.cameraview;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.cameraview.CCameraException;
import com.selveria.c3d.graphics.cameraview.CCameraView;
import com.selveria.c3d.graphics.cameraview.CCameraViewData;
import com.selveria.c3d.graphics.cameraview.CCameraViewEvent;
import com.selveria.c3d.graphics.cameraview.ICameraViewsDAOHandler;
import com.selveria.c3d.graphics.cameraview.ICameraViewsDAOManager;
import com.selveria.c3d.graphics.cameraview.ICameraViewsListener;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.I3DUndoNavigationManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class CCameraViewsManager extends CAppObject implements
		ICameraViewsManager, ICameraViewsDAOHandler {
	
	/**
	 * Keys compare without case, so "Top" and "top" are the same view: the duplicate check rejects
	 * the second one, and a lookup by either spelling finds the first. Iteration follows that same
	 * name order.
	 */
	private TreeMap<String, CCameraView> cameraViews  = new TreeMap<String, CCameraView>(String.CASE_INSENSITIVE_ORDER);
	
	private IContextObject camera;
	
	private IContextObject exceptionManager;

	private IContextObject cameraViewsDAOManager;

	private IContextObject sceneBoundManager;

	private IContextObject undoNavigationManager;

	/**
	 * Notified in the order they were added; a listener added twice is notified twice.
	 */
	ArrayList<ICameraViewsListener> listeners = new ArrayList<ICameraViewsListener>(3);

	public void preInit(IContextManager contextManager) throws Exception {

		super.preInit(contextManager);

		// Each required object is checked in turn, and the first missing one throws, so the later
		// lookups do not happen.
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
		
		if (exceptionManager == null) {
			
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Exception Manager");
			
			throw exception;
		}
		
		camera = getContextObject("3D_CAMERA");
		if (camera == null) {
		
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("3D Camera");
			
			throw exception;
		}
		
		cameraViewsDAOManager = getContextObject("CAMERA_VIEWS_DAO_MANAGER");
		if (cameraViewsDAOManager == null) {
		
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Camera Views DAO Manager");
			
			throw exception;
		}
		
		sceneBoundManager = getContextObject("3D_SCENE_BOUND_MANAGER");
		if (sceneBoundManager == null) {
			
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("3D_SCENE_BOUND_MANAGER");
				
				throw exception;
			}
		
		// Optional: when absent the field stays null, and setCameraView skips the undo step.
		undoNavigationManager = getContextObject("UNDO_NAVIGATION_MANAGER");

	}
	
	public void start() throws Exception {

		super.start();

		 ((ICameraViewsDAOManager) cameraViewsDAOManager.getObject()).addDAOManagerHandler(this);
		 addController();
	}

	
	/**
	* Add Data Objects Controller
	*/
	private void addController() {
		
		// The constructor registers the controller with the data objects central manager when one
		// exists; no reference to it is kept here.
		new Controller();
	}

	
	class Controller implements IDataObjectController {

		private IContextObject dataObjectsCentralManager;

		public Controller() {
			this.dataObjectsCentralManager = getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
			 if (dataObjectsCentralManager != null) {
			   ((IDataObjectsCentralManager) dataObjectsCentralManager.getObject()).addDataObjectController(this);
			 }
		}

		/** (non-Javadoc)
		 * @see com.selveria.c3d.core.dataobjects.IDataObjectController#handles(java.lang.Object)
		 */
		public boolean handles(Object dataObject) {
			return (dataObject instanceof CCameraView);
		}

		/** (non-Javadoc)
		 * @see com.selveria.c3d.core.dataobjects.IDataObjectController#isDataObjectDefined(java.lang.Object)
		 */
		public boolean isDataObjectDefined(Object dataObject) throws CDataObjectException {
			
			String name = ((CCameraView) dataObject).getName();
			// A view counts as defined whenever its name is registered, compared without case,
			// whatever its other values are.
			CCameraView actualObj = cameraViews.get(name);
			return ( actualObj != null );
			
		}

		/** (non-Javadoc)
		 * @see com.selveria.c3d.core.dataobjects.IDataObjectController#saveDataObject(java.lang.Object)
		 */
		public Object saveDataObject(Object dataObject) throws CDataObjectException {
			
			CCameraView obj = (CCameraView) dataObject;
			
			try {
				// The object must be a CCameraViewIMP so that its private flag can be read. A name
				// that is already in use throws CCameraException, which is wrapped with the cause
				// attached.
				return saveCameraView(obj.getName(), obj.getDescription(), obj.getViewPosition(), obj.getViewUpDirection(), obj.getPointOfRotation(), obj.getFov(), ((CCameraViewIMP) obj).getPrivate());
			} catch (CCameraException e) {
					CDataObjectException ex = new CDataObjectException();
					ex.setPreviousException(e);
					ex.setMessage(CI18n.getString("Unable to save Camera View"));
					
					throw ex;
			}
		
		}

		/** (non-Javadoc)
		 * @see com.selveria.c3d.core.dataobjects.IDataObjectController#saveDataObjects(java.lang.Object[])
		 */
		public Object[] saveDataObjects(Object[] dataObjects) throws CDataObjectException {
		
			// Saves in array order; the first failure propagates, and views saved before it stay
			// registered.
			Object[] result = new Object[dataObjects.length];
			
			for (int i=0; i<dataObjects.length; i++) {
				result[i] = saveDataObject(dataObjects[i]);
			}
			
			return result;
			
		}

		/** (non-Javadoc)
		 * @see com.selveria.c3d.core.dataobjects.IDataObjectController#getDependencies(java.lang.Object)
		 */
		public Object[] getDependencies(Object dataObject) throws CDataObjectException {
			
			return null;
		}

	}

	
	/*
	 * The current camera
	 */
	public CCameraView getCurrentCameraView() throws CCameraException {
		
		I3DCamera cam = ((I3DCamera) camera.getObject());
		
		// A snapshot of the live camera with a null name and description. It is public, has no
		// data record and is not added to the registry.
		return createCameraView(null, null, cam.getVP(), cam.getVU(), cam.getPR(), cam.getFieldofView());
	}

	public CCameraView saveCameraView(String name, String description, CCameraView cameraView, float fovVal, boolean isPrivate) throws CCameraException {
		
		CCameraView obj = null;
		
			// An existing CCameraViewIMP is saved as a new view with a DAO record, then flagged
			// with isPrivate.
			if (cameraView instanceof CCameraViewIMP) {
				
				obj = saveCameraView(name, description, cameraView.getViewPosition(), cameraView.getViewUpDirection(), cameraView.getPointOfRotation(), fovVal, isPrivate);
				
				((CCameraViewIMP) obj).setPrivate(isPrivate);
			} else {
			
				obj = saveCameraView(name, description, cameraView.getViewPosition(), cameraView.getViewUpDirection(), cameraView.getPointOfRotation(), fovVal, isPrivate);
			}
			
          return obj;
	}

	public CCameraView saveCameraView(String name, String description, float[] vPoint, float[] vDir, float[] PR, float fov, boolean isPrivate) throws CCameraException {
		
		CCameraView obj = null;
		
		// Checked before the DAO is involved, so a rejected duplicate creates no stored record.
		if (cameraViews.get(name) != null) {
			
			CCameraException exception = new CCameraException();
			exception.setMessage(CI18n.getString("Camera View Name already exists"));
		
			throw exception;
			
		}
		
		// If the DAO manager throws here, the map is not touched and no event fires.
		CCameraViewData data = ((ICameraViewsDAOManager) cameraViewsDAOManager.getObject()).createCameraViewData(name, description, vPoint, vDir, PR, fov, isPrivate);
		
			obj = internalSave(data);
			
       return obj;
	}

	private CCameraView internalSave(CCameraViewData data) throws CCameraException {
		// Shared by saves and by DAO loads. ADDED fires only after the put, so listeners can
		// already look the view up by name.
		CCameraView obj = createCameraView(data);

		cameraViews.put(data.getName(), obj);
		
		fireEvent(CCameraViewEvent.ADDED, obj);
		
		return obj;
	}

	public CCameraView createCameraView(CCameraViewData data) throws CCameraException {
		// The view is private when the data was created private.
		return new CCameraViewIMP(data, data.isPrivate());
	}
	
	public CCameraView createCameraView(String name, String description, float[] vPoint, float[] vDir, float[] PR, float fov) throws CCameraException {
		
		// Always public and without a data record, so removing such a view would pass a null
		// record to the DAO.
		return new CCameraViewIMP(name, description, vPoint, vDir, PR, fov,false);
	}

	public CCameraView removeCameraView(String name) throws CCameraException {
		
		if (name == null) return null;
		
		// The entry is removed before the DAO delete. If that delete throws, the view is already
		// gone from the map and REMOVED is never fired.
		CCameraView cameraViewToRemove = cameraViews.remove(name);
		
		if (cameraViewToRemove == null) return null;
		
		((ICameraViewsDAOManager) cameraViewsDAOManager.getObject()).deleteCameraViewData(((CCameraViewIMP) cameraViewToRemove).getData());
		
		fireEvent(CCameraViewEvent.REMOVED, cameraViewToRemove);
		
		return cameraViewToRemove;
	}
	
	public CCameraView removeCameraView(CCameraView cameraView) throws CCameraException {
		
		
			return removeCameraView(cameraView.getName());
		
	}
	
	public CCameraView getCameraView(String name) {
		
		return cameraViews.get(name);
		
	}
	
	/**
	 * Unlike getCameraViews this includes private views, and it likewise returns null rather than
	 * an empty array when nothing is registered.
	 */
	private CCameraView[] getAllCameraViews() {
		
		CCameraView[] result = null;
		
		int objectCount = cameraViews.size();
		
		if (objectCount == 0) return null;
		
		result = new CCameraView[objectCount];
		
		cameraViews.values().toArray(result);
		
		return result;
		
	}

	/**
	 * Returns public views only, in name order. It gives null when the map is empty or every view
	 * is private, and each entry must be a CCameraViewIMP for the cast. For example, with "A"
	 * public and "B" private, it returns an array holding only A.
	 */
	public CCameraView[] getCameraViews() {
		
		int objectCount = cameraViews.size();
		
		if (objectCount == 0) return null;

		ArrayList userViews = new ArrayList(objectCount);
		for (Iterator iterator = cameraViews.values().iterator(); iterator.hasNext();) {
			
			CCameraViewIMP view = (CCameraViewIMP) iterator.next();
			if (!view.getPrivate()) {
				userViews.add(view);
			}
		}
		int objectCount1 = userViews.size();
		
		if (objectCount1 == 0) return null;

		CCameraView[] result = new CCameraView[objectCount1];
		
		userViews.toArray(result);
		
		return result;
	}

public void addCameraViewsListener(ICameraViewsListener listener) {
		
		listeners.add(listener);
	}
	
	public void removeCameraViewsListener(ICameraViewsListener listener) {
		
		listeners.remove(listener);
	}
	
	/**
	 * Listeners run synchronously on the caller's thread. A listener that adds or removes
	 * listeners during notification makes the ArrayList iterator fail fast.
	 */
	private void fireEvent(int action, CCameraView cameraView) {
		
		CCameraViewEvent event = new CCameraViewEvent(action, cameraView);
		
		Iterator<ICameraViewsListener> iterator = listeners.iterator();
		
		while(iterator.hasNext()) {
			
			ICameraViewsListener listener = iterator.next();
			listener.cameraViewAccessed(event);
		}
		
	}

	/**
	 * REMOVED fires only for public views, yet the clear below drops private ones too. Stored DAO
	 * records are left untouched.
	 */
	public void reset() {
		CCameraView[] cameraViewList = getCameraViews();
		for (int i=0; cameraViewList !=null && i<cameraViewList.length; i++) {
			fireEvent(CCameraViewEvent.REMOVED, cameraViewList[i]);
		}
		cameraViews.clear();
	}

	public void delete(CCameraViewData data) throws Exception {
		// Goes through removeCameraView, so it also deletes the record through the DAO manager and
		// fires REMOVED; an unknown name does nothing.
		removeCameraView(data.getName());
	}

	public void load(CCameraViewData data) throws Exception {
		// Skips both the duplicate check and DAO record creation, so loading a name that is
		// already present replaces the existing view.
		internalSave(data);
		
	}

	public CCameraViewData toData(CCameraView camView) {
		
		// Builds a fresh record from the view's current values rather than returning the stored
		// one; the view must be a CCameraViewIMP.
		return new CCameraViewData(camView.getName(), camView.getDescription(), camView.getViewPosition(), camView.getViewUpDirection(), camView.getPointOfRotation(), camView.getFov(), ((CCameraViewIMP) camView).getPrivate());
		
	}
	
	public void setCameraView(CCameraView cameraView) {
		
		if (cameraView != null) {
			
			((I3DCamera) camera.getObject()).setCamera(cameraView.getViewPosition(), cameraView.getViewUpDirection(), cameraView.getPointOfRotation(), cameraView.getFov());
			
			// The camera is moved first, then the position is pushed to undo history if that
			// manager exists, and CHANGED fires last. A null view does nothing.
			IContextObject undoNavigationContext = undoNavigationManager;
			if (undoNavigationContext != null) {
				((I3DUndoNavigationManager) undoNavigationContext.getObject()).addCameraPosition(cameraView.getViewPosition(), 
						cameraView.getViewUpDirection(), cameraView.getPointOfRotation(), cameraView.getFov());
			}
			
			fireEvent(CCameraViewEvent.CHANGED, cameraView);
		}
	}

	public void persistCameraView()  {
		
		// Fires with a null view, so listeners must handle a null camera view for PERSISTED.
		fireEvent(CCameraViewEvent.PERSISTED, null);
	}

	public void setCameraView(String viewName) {
	
		CCameraView cameraView = getCameraView(viewName);
		
		// A saved view takes precedence over a built-in name, so a saved view called "front view"
		// is applied instead of the Front View positioning.
		if (cameraView != null) {
			setCameraView(cameraView);
		} else {
			CBoundingBox box = ((I3DSceneBoundManager) sceneBoundManager.getObject()).getBox();
			
			// Without scene bounds the built-in names do nothing. Built-in positioning fires no
			// event and adds no undo entry, and an unknown name is ignored.
			if (box == null) return;
			
			if (viewName.equalsIgnoreCase("Front View")) {
				((I3DCamera) camera.getObject()).positionFront(box.getLow(), box.getHigh());
			} else if (viewName.equalsIgnoreCase("Left View")) {
				((I3DCamera) camera.getObject()).positionLeft(box.getLow(), box.getHigh());
			} else if (viewName.equalsIgnoreCase("Back View")) {
				((I3DCamera) camera.getObject()).positionBack(box.getLow(), box.getHigh());
			} else if (viewName.equalsIgnoreCase("Right View")) {
				((I3DCamera) camera.getObject()).positionRight(box.getLow(), box.getHigh());
			} else if (viewName.equalsIgnoreCase("Top View")) {
				((I3DCamera) camera.getObject()).positionTop(box.getLow(), box.getHigh());
			}
		
		}
		
	}
	
}
