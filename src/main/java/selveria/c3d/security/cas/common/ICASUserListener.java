package selveria.c3d.security.cas.common;

public interface ICASUserListener {

	/**
	 * Fires when user event occurs
	 * 
	 * @param event user event
	 */
	public void userEventFired(CASUserEvent event);

}
