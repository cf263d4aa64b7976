/*
 * Carries one clipping plane change to listeners: an int event type, meant to be one of the four
 * constants below, paired with the plane it concerns.
 */
package selveria.c3d.graphics.planes.base;

import selveria.c3d.graphics.planes.common.CClippingPlane;

/**
 * Event fired by the clipping plane manager when a CClippingPlane changes
 */
public class CClippingPlaneManagerEvent {

	/**
	 * Event type codes; the constructor stores any int without checking it against these.
	 */
	public static final int PLANE_ADDED = 0;
	public static final int PLANE_REMOVED = 1;
	public static final int PLANE_RESET = 2;
	public static final int PLANE_UPDATED = 3;

	private int eventType;
	private CClippingPlane plane = null;

	public CClippingPlaneManagerEvent(int eventType, CClippingPlane plane) {
		this.eventType = eventType;
		this.plane = plane;
	}

	public int getEventType() {
		return this.eventType;
	}

	public CClippingPlane getPlane() {
		return plane;
	}

}
