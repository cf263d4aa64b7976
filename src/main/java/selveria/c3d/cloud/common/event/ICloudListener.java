/*
 * A callback interface whose single method is given a CCloudEvent.
 */
package selveria.c3d.cloud.common.event;

public interface ICloudListener {
	
	public void cloudEventFired(CCloudEvent event);
}
