package selveria.c3d.graphics.planes.base;

import selveria.c3d.graphics.planes.common.CClippingPlane;

import java.util.ArrayList;

/**
 * CApplyClippingPlaneCommand calls setActive with a null plane to deactivate, so implementations
 * must accept null there. The commands compare plane names ignoring case when they toggle the
 * active or rendered plane. The active plane and the rendered plane are kept by separate methods.
 */
public interface I3DClippingPlanesManager {
	
	/**
	 * Context key that all four clipping plane commands resolve in init. Each one throws
	 * CObjectMissingException when nothing is registered under it.
	 */
	public static final String ID = "CLIPPING_PLANES_MANAGER";
	
	/**
	 * Returns all defined planes. Active or not
	 * 
	 * @return
	 */
	ArrayList<CClippingPlane> getLoadedPlanes();
	
	/**
	 * Returns saved ClippingPlane by its name. OR NULL
	 * 
	 * @param planeName
	 * @return
	 */
	CClippingPlane getPlane(String planeName);
	
	/**
	 * To be used by {@link CApplyClippingPlaneCommand}. Will enable/disable
	 * ClippingPlane for all model geometry meshes.
	 * 
	 * @param cp
	 * @param active
	 */
	void setActive(CClippingPlane cp, boolean active);
	
	/**
	 * Used in order to signal renderer to show/hide ClippingPlaneHelper. One at a time !
	 * 
	 * @param cp
	 */
	void setRenderingPlane(CClippingPlane cp);
	
	/**
	 * Returns the plane currently shown by the renderer, or NULL
	 */
	CClippingPlane getRenderedPlane();
	
	/**
	 * Will signal renderer to remove ClippingPlaneHelper
	 */
	void clearRenderingPlane();
	
	/**
	 * To be used by {@link CApplyClippingPlaneCommand}. Will return NULL if NO
	 * plane is added to geometry
	 * 
	 * @return
	 */
	CClippingPlane getActive();
	
	/**
	 * To be used by {@link CCreateClippingPlaneCommand}. This comes with the
	 * added benefit of notifying all {@link I3DClippingPlaneManagerListener}
	 * 
	 * @param cp
	 * @throws CClippingPlanesException
	 */
	void savePlane(CClippingPlane cp) throws CClippingPlanesException;
	
	/**
	 * To be used by {@link CCreateClippingPlaneCommand}. This comes with the
	 * added benefit of notifying all {@link I3DClippingPlaneManagerListener} If
	 * update is a success then it will also initiate the refresh procedure by
	 * triggering all registered {@link I3DClippingPlaneManagerListener}s.
	 * 
	 * @param planeName
	 * @param plane
	 */
	void updatePlane(String planeName, CClippingPlane plane) throws CClippingPlanesException;
	
	/**
	 * To be used by {@link CDeleteClippingPlaneCommand}. This comes with the
	 * added benefit of notifying all {@link I3DClippingPlaneManagerListener}.
	 * 
	 * @param id
	 * @throws CClippingPlanesException
	 */
	void deletePlane(String id) throws CClippingPlanesException;

	/**
	 * Use this to listen for {@link CClippingPlane} add / remove events.
	 * 
	 * @param clippingPlaneListener
	 */
	void addClippingManagerListener(I3DClippingPlaneManagerListener clippingPlaneListener);

	/**
	 * Use this to remove from listening for {@link CClippingPlane} add / remove
	 * events.
	 * 
	 * @param clippingPlaneListener
	 */
	void removeClippingManagerListener(I3DClippingPlaneManagerListener clippingPlaneListener);

}
