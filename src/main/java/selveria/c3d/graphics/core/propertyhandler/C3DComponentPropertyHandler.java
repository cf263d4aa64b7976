/*
 * Redraws the 3D scene when a component's COLOR, TRANSPARENT or VISIBLE property changes, and
 * passes COLOR changes to the model, drawing or map manager that fits the component's type. A
 * VISIBLE change on a CVolume makes the volume manager recompute bounding boxes. Bulk-change calls
 * adjust a counter so redraws are held back inside a batch and done once when the outermost batch
 * ends. start() must run first: it looks up the managers and registers this object as the property
 * listener.
 */
package selveria.c3d.graphics.core.propertyhandler;

import selveria.c3d.graphics.core.drawing.CHyperShape2D;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.hyper.C3DHyperComponent;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CVolume;
import com.selveria.c3d.core.kernel.CComponentPropertyManagerEvent;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.kernel.IComponentPropertyManagerListener;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.graphics.core.map.C3DHyperMapComponent;
import com.selveria.c3d.graphics.core.map.I3DHyperMapManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.selveria.c3d.graphics.core.volume.I3DVolumeManager;

public class C3DComponentPropertyHandler extends CAppObject implements I3DComponentPropertyHandler, IComponentPropertyManagerListener {


	private IContextObject componentPropertyManager;
	private IContextObject hyperModelManager;
	private IContextObject hyperDrawingManager;
	private IContextObject loadManager;
	private I3DSceneAnimator sceneAnimator;

	/**
	 * This var to ignore lots of re-print, because there is lot of model properties that calls.
	 * 
	 * */
	private int ready;

	private IContextObject componentModelManager;

	private IContextObject volumeManager;


	@Override
	public void start() throws Exception {
		super.start();
		
		// When no scene manager is found, sceneAnimator stays null and no redraw is ever
		// requested.
		IContextObject m3dSceneObj =  getContextObject("3D_SCENE_MANAGER");
		if(m3dSceneObj != null){
			sceneAnimator = ((I3DSceneManager)m3dSceneObj.getObject()).getSceneAnimator();
		}
		
		componentPropertyManager = getContextObject("COMPONENT_PROPERTY_MANAGER");
		if(componentPropertyManager != null){
			((IComponentPropertyManager)componentPropertyManager.getObject()).addComponentPropertyManagerListener(this);
		}
		
		hyperModelManager = getContextObject("3D_HYPER_MODEL_MANAGER");
		hyperDrawingManager = getContextObject("HYPER_DRAWING_MANAGER");
		loadManager = getContextObject("LOAD_MANAGER");
		componentModelManager = getContextObject("3D_HYPER_MAP_MANAGER");
		volumeManager = getContextObject("VOLUME_MANAGER");
	}
	
	private void setProperty(String propertyName, Object propertyValue) {
		
		// Other property names cause no redraw here.
		if(sceneAnimator != null && (propertyName.equals("COLOR") || propertyName.equals("TRANSPARENT") || propertyName.equals("VISIBLE"))){
			sceneAnimator.refresh();
		}
	}

	public void componentPropertyChanged( CComponentPropertyManagerEvent componentPropertyManagerEvent) {

		int eventType=componentPropertyManagerEvent.getType();
		switch(eventType) {
		case CComponentPropertyManagerEvent.START_BULK_CHANGE:
			startBulkChange();

			break;

		case CComponentPropertyManagerEvent.END_BULK_CHANGE:
			endBulkChange();

			break;

		case CComponentPropertyManagerEvent.PROPERTY_CHANGED:
			
			// A zero counter means no batch is open. Inside a batch the redraw waits for
			// endBulkChange, but the color and visibility forwarding below still runs for every
			// event.
			if(ready ==0)
				setProperty(componentPropertyManagerEvent.getPropertyName(), componentPropertyManagerEvent.getValue());
			
			if (componentPropertyManagerEvent.getPropertyName().equals("COLOR"))
			{
				CComponent component = componentPropertyManagerEvent.getComponent();
				
				// Only the first matching type is forwarded. A map component just gets its
				// manager's color-edited flag set, and only if that manager was found.
				if(component instanceof C3DHyperComponent)
					((I3DHyperModelManager) hyperModelManager.getObject()).componentsColorsUpdated((C3DHyperComponent)component);
				else if(component instanceof CHyperShape2D)
					((I3DHyperDrawingManager) hyperDrawingManager.getObject()).componentsColorsUpdated((CHyperShape2D)component);
				else if(component instanceof C3DHyperMapComponent)
				if(componentModelManager != null)
					((I3DHyperMapManager) componentModelManager.getObject()).setComponentsColorEdited(true);
			}
			else if(componentPropertyManagerEvent.getPropertyName().equals("VISIBLE")){
				if(volumeManager != null && componentPropertyManagerEvent.getComponent() instanceof CVolume)
					((I3DVolumeManager) volumeManager.getObject()).getVolumesBoundingBox(true);
			}
		}
		
		
		
		
	}


	@Override
	public void startBulkChange() {
		// Batches nest: two start calls leave the counter at -2.
		ready --;
		
		
	}


	@Override
	public void endBulkChange() {
		// From -2, the first end gives -1 and returns without a redraw; the second gives 0 and
		// redraws.
		ready ++;
		
		if(ready < 0)
			return;
		
		// Resetting keeps the counter from going positive. An end with no matching start takes it
		// from 0 to 1, and this sets it back to 0.
		ready =0;
		// The redraw is skipped while the load manager reports loading.
		if(sceneAnimator != null && !((ILoadManager)loadManager.getObject()).isLoading()) {
			sceneAnimator.refresh();
		}
	}

}
