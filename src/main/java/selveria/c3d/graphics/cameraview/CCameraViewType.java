/*
 * Exposes camera views to the heap manager as a typed object list. init looks up the camera views
 * manager and the heap manager in the context, and start registers a CameraViewHeapObject only
 * when both were found. The heap object lists whatever views the manager reports. Its type object
 * reduces a view to a map holding only its name, and it turns a map back into a view by looking
 * that name up in the manager, so a lookup only succeeds while the view is still registered.
 */
package selveria.c3d.graphics.cameraview;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;
import com.selveria.c3d.graphics.cameraview.CCameraView;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers camera views as a heap object type
 *
 */
public class CCameraViewType extends CAppObject {
	
	/**
	 * Resolved in init and possibly null; start skips registration in that case, which keeps the
	 * inner classes from dereferencing a missing manager.
	 */
	private IContextObject cameraManager;
	
	private IContextObject heapManager;
	

	public void init() throws Exception {
		
		super.init();
		
		cameraManager = getContextObject("CAMERA_VIEWS_MANAGER");
		
		heapManager = getContextObject("HEAP_MANAGER");

	}

	public void start() throws Exception {
		
		super.start();
		
		// Both checks matter: the heap object and its type call cameraManager.getObject() on every
		// list or lookup.
		if (heapManager != null && cameraManager != null) {
		
			CameraViewHeapObject heapObject = new CameraViewHeapObject();
			((IHeapManager) heapManager.getObject()).registerHeapObject(heapObject);
		}
	}

	private class CameraViewHeapObject implements IHeapListObject {

		CameraViewType type = new CameraViewType();
		public List getObjectList() {
			
			ICameraViewsManager manager = 
				(ICameraViewsManager) cameraManager.getObject();

			CCameraView[] cameraViews = manager.getCameraViews();

			// A manager with no views yields null here, not an empty list.
			if (cameraViews == null) return null;

			ArrayList elements = new ArrayList();
			for (int i=0; i<cameraViews.length; i++) {
				
				elements.add(cameraViews[i]);
			}
			return elements;
		}

		public ITypeObject getTypeObject() {
			return type;
		}
		public String toString() {
			return getTypeObject().getObjectTypeName();
		}
		/**
		 * Variables pushed by the heap are ignored; the list always comes fresh from the manager.
		 */
		public void addVariable(String name, Object value) {}
		public void removeVariable(String name, Object value) {}

		
	}

	private class CameraViewType implements ITypeVariable {

		private String NAME = "NAME";
		private String DESCRIPTION = "DESCRIPTION";
		private String PRIVATE = "PRIVATE";
		private String VIEW_POSITION  = "VIEW_POSITION";
		private String VIEW_DIRECTION  = "VIEW_DIRECTION";
		private String POINT_ROTATION = "POINT_ROTATION";


		public Map getContentMap(Object obj) {
			// Only views that are CCameraViewIMP instances can be converted; the map carries the
			// name alone, with no description, position or private flag.
			CCameraViewIMP object = (CCameraViewIMP) obj;
			Map variables = new HashMap();
			variables.put(NAME, object.getName());
			return variables;
		}

		public Object getObjectValue(Map contentMap) {
			
			// Expects the NAME entry to be an ITypeInstance that wraps the name String; a missing
			// entry gives null instead of a lookup.
			ITypeInstance nameType  = (ITypeInstance) contentMap.get(NAME);
			
			if (nameType == null) return null;
			
			String name = (String) nameType.getObject();

			return ((ICameraViewsManager) cameraManager.getObject()).getCameraView(name);
		}
		public boolean canHandleObject(Object object) {
			return object instanceof CCameraView;
		}
		public Class getObjectClass() {
			return CCameraView.class;
		}
		public String getObjectTypeName() {
			return "CameraView";
		}

	}

}
