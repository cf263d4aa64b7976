/*
 * Turns a tap on the 3D view into a single-component selection. The selection manager, granulator
 * and camera are looked up once by key in the constructor and cast on each use. mouseClicked picks
 * objects in a small box around the click and takes the first one if it is a CComponent. It then
 * either creates the inner CSingleSelection, registering it with the granulator and the selection
 * manager, or retargets the existing one. The selection holds the granularity container of the
 * clicked component rather than the component itself. It keeps the manager in step by deselecting
 * the old object before recomputing and then selecting the new one. If the zoom preference is on,
 * the camera also zooms to that container.
 */
package selveria.c3d.android.graphics.selection;

import android.content.SharedPreferences;
import android.util.Log;

import selveria.c3d.android.graphics.utils.CDummyClass;
import selveria.c3d.graphics.core.pick.C3DScenePickHelper;
import selveria.c3d.graphics.selection.core.base.CSelection;
import selveria.c3d.graphics.selection.core.base.I3DSelectionManager;
import selveria.c3d.graphics.selection.core.base.ISelectionType;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.core.granulator.IGranulator;
import com.selveria.c3d.core.granulator.IGranulatorListener;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;

import java.util.ArrayList;

/**
 * Mouse listener that selects the clicked component in the scene.
 */
public class CMobileSelectionController implements MouseListener {

	
	private static final String TAG = "C3DSelectionController";
	private IContextObject selectionManager;
	private IContextObject granulator;
	private IContextObject camera;
	private boolean zoomtoPreference = false;
	private C3DScenePickHelper pickHelper = null;
	
	public CMobileSelectionController(IContextManager icontext, SharedPreferences sharedPreferences) {
		
		// If the pick helper cannot be built, the stack trace is printed and pickHelper stays
		// null, so mouseClicked only logs and returns.
		try{
			pickHelper = new C3DScenePickHelper(icontext);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		granulator = icontext.getContextObject("GRANULATOR");
		selectionManager = icontext.getContextObject("GRAPHIC_SELECT_MANAGER");
		camera = icontext.getContextObject("3D_CAMERA");
        // The zoom preference is read once here, so a later change to it has no effect on this
        // instance.
        zoomtoPreference = sharedPreferences.getBoolean("pref_zoomOnSelect",false);
		
	}

	/**
	 * True only when a single-selection set exists and holds at least one object.
	 */
	public boolean isObjectsSelected() {
		CSelection selection = ((I3DSelectionManager)selectionManager.getObject()).getSelectionByType(ISelectionType.SINGLE_SELECTION);
		if (selection != null && selection.getNumObjects() != 0) {
			return true;
		} else {
			return false;
		}
	
	}
	
	public void clearSelection() {
		CSelection selection = ((I3DSelectionManager)selectionManager.getObject()).getSelectionByType(ISelectionType.SINGLE_SELECTION);
		if (selection != null && selection.getNumObjects() != 0) {
		
			// setComponent(null) first tells the manager to deselect the held object, then empties
			// the selection, before the manager clears everything.
			if (selection instanceof CSingleSelection) {
				((CSingleSelection)selection).setComponent(null);
			}
			((I3DSelectionManager)selectionManager.getObject()).clearAll();
		}
	}

	public CObject getSelectedObject() {
		CSelection selection = ((I3DSelectionManager)selectionManager.getObject()).getSelectionByType(ISelectionType.SINGLE_SELECTION);
		if (selection != null && selection.getNumObjects() != 0) {
		
			if (selection instanceof CSingleSelection) {
				// This array holds at most one element, the granularity container, so the returned
				// object may be a parent of the clicked component.
				CObject[] objects = ((CSingleSelection)selection).myObjects;
				return objects[0];
			}
		}
		return null;
	}

	@Override
	public void mouseClicked(MouseEvent arg0) {
		
		
		if (pickHelper == null) {
			Log.d(TAG, "Pick helper not available");
			return;
		}
		int x=arg0.getX();
		int y=arg0.getY();
		
		// The pick box spans three pixels on each side of the click; a click at (100,50) searches
		// (97,47) to (103,53).
		ArrayList<CObject> selectedObjects=pickHelper.selectObjects(x-3,y-3,x+3,y+3);
		CObject Object=null;
		CComponent baseComponent=null;
		if (selectedObjects != null && selectedObjects.size()>0) {
			// Only the first object returned by the pick helper is considered.
			Object = selectedObjects.get(0);
			if (Object instanceof CComponent) {
				baseComponent = (CComponent)Object;
				if (baseComponent != null) {
					CSelection selection =((I3DSelectionManager)selectionManager.getObject()).getSelectionByType(ISelectionType.SINGLE_SELECTION);
					// A new selection is made when the slot is empty or holds another selection
					// class. Registering it as a granulator listener lets it recompute when the
					// granularity class changes.
					if (selection == null || (!(selection instanceof CSingleSelection))) {
						selection = new CSingleSelection(baseComponent);
						((IGranulator)granulator.getObject()).addGranulatorListener((CMobileSelectionController.CSingleSelection)selection);
						((I3DSelectionManager)selectionManager.getObject()).addSelectionSet(selection);

					} else {
						((CSingleSelection)selection).setComponent(baseComponent);
					}
					
					if(zoomtoPreference){
						// The zoom targets the granularity container; if the granulator returns
						// none, the camera is left alone.
						CComponent gCont = ((IGranulator)granulator.getObject()).getGranularityContainer(baseComponent);
						if(gCont != null){
							((I3DCamera)camera.getObject()).zoomToObject(gCont);
						}
					}
					
				}
				
			}
			// The attachment is set whenever the pick returned at least one object, even when that
			// object was not a CComponent.
			arg0.setAttachment(new Boolean(true));
		}else{
			Log.d("C3DSelectionController", "No Object Selected");
		}

	}

	@Override
	public void mouseDragged(MouseEvent arg0) {
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}

	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mouseMoved(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
	}

	@Override
	public void mouseWheelMoved(MouseEvent arg0) {
	}
	
	/**
	 * Single-object selection whose content is derived from baseComponent through the granulator.
	 * It reports its changes to the outer selection manager.
	 */
	private class CSingleSelection extends CSelection implements IGranulatorListener {

		private CObject[] myObjects = null;
		private CClass selectionClass;
		private CComponent baseComponent; 
		
		
		public CSingleSelection(CComponent baseComponent) {
			setComponent(baseComponent);
			setType(ISelectionType.SINGLE_SELECTION);
			
			refresh();
		}
		
		@Override
		public boolean updateObjectSelection(CObject object, boolean selected) {
			// Per-object toggling is not handled by this selection and always reports false.
			return false;
		}

		/**
		 * The old container is deselected before refresh and the new one selected after it, so the
		 * manager never keeps an object marked that the selection no longer holds.
		 */
		public void granularityClassChanged(CClass newClass) {
			if (getNumObjects() != 0) {
				
				((I3DSelectionManager)selectionManager.getObject()).updateObjectSelection(myObjects[0], this, false);
			}
			refresh();
			if (getNumObjects() != 0) {
				
				((I3DSelectionManager)selectionManager.getObject()).updateObjectSelection(myObjects[0], this, true);
			}

		}
		
		public void setComponent(CComponent baseComponent) {
			if (getNumObjects() != 0) {
				
				((I3DSelectionManager)selectionManager.getObject()).updateObjectSelection(myObjects[0], this, false);
			}
			this.baseComponent = baseComponent;
			refresh();
			
			if (getNumObjects() != 0) {
				
				((I3DSelectionManager)selectionManager.getObject()).updateObjectSelection(myObjects[0], this, true);
			}


		}

		/**
		 * Clearing the component first makes the manager deselect the held object before the base
		 * class disposes.
		 */
		public void dispose() {
			setComponent(null);
			selectionClass = null;
			super.dispose();
		}
		
		public int getNumObjects() {
			if (myObjects != null) {
				return myObjects.length;
			} else {
				return 0;
			}
		}

		public CObject[] getObjects() {
			return myObjects;
		}

		public CClass getSelectionClass() {
			return selectionClass;
		}

		public void refresh() {
			calculate();
		}

		private void calculate() {

			// A null component, or a component with no container, leaves myObjects null, so
			// getNumObjects returns 0. selectionClass keeps its previous value in that case.
			if (baseComponent == null) {
				myObjects = null;
			} else {

				CComponent granularityContainer = ((IGranulator)granulator.getObject()).getGranularityContainer(baseComponent);

				if (granularityContainer != null) {
					// The selection class is a CDummyClass built from the container's class id.
					selectionClass = new CDummyClass(granularityContainer.getClassId());
					myObjects = new CObject[]{granularityContainer};
				} else {
					myObjects = null;
				}
			}

		}

		public String toString() {
			return "Single Selection";
		}


	}	
}
