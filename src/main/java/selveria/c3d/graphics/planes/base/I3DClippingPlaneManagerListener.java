package selveria.c3d.graphics.planes.base;

/**
 * Implementations tell the change kind apart through the event's getEventType code.
 */
public interface I3DClippingPlaneManagerListener {

	/**
	 * ClippingPlane listener. Method is called when ClippingPlane is added or
	 * removed from group
	 * 
	 * @param clippingPlaneEvent
	 */
	public void clippingPlaneManagerEventFired(CClippingPlaneManagerEvent clippingPlaneEvent);
}
