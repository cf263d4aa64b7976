package selveria.c3d.security.cas.common;

public class CASUserEvent {

	/**
	 * User signed in
	 */
	public static final int USER_SIGNED_IN = 0;

	/**
	 * User signed out
	 */
	public static final int USER_SIGNED_OUT = 1;

	/**
	 * User signed in to application
	 */
	public static final int USER_SIGNED_IN_TO_APPLICATION = 2;

	/**
	 * User cloud configuration saved
	 */
	public static final int CLOUD_CONFIGURATION_SAVED = 3;

	/**
	 * User token expired
	 */
	public static final int USER_TOKEN_EXPIRED = 4;

	/**
	 * Security changed
	 */
	public static final int SECURITY_CHANGED = 5;

	/**
	 * User signed out from application
	 */
	public static final int USER_SIGNED_OUT_FROM_APPLICATION = 6;
	
	/**
	 * User Setup CAS
	 */
	public static final int SETUP_CAS = 7;
	
	/**
	 * User UN-Setup CAS
	 */
	public static final int UNSETUP_CAS = 8;
	
	private int type;
	private Object eventObject;
	
	/**
	 * Creates a CAS User Event
	 * 
	 * @param type type
	 * @param eventObject event object
	 */
	public CASUserEvent(int type, Object eventObject) {
		this.type = type;
		this.eventObject = eventObject;
	}

	/**
	 * Gets the event type
	 * 
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Gets the event object
	 * 
	 * @return the eventObject
	 */
	public Object getEventObject() {
		return eventObject;
	}

}
