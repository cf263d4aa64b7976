/*
 * Calls that bracket a batch of component property changes.
 */
package selveria.c3d.graphics.core.propertyhandler;

public interface I3DComponentPropertyHandler {
	String ID = "3D_COMPONENT_PROPERTY_HANDLER";

	void startBulkChange();
	void endBulkChange();

}
