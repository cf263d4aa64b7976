/*
 * An event value that pairs an int type code with the object it concerns and an optional
 * Properties bag. All three are set in the constructor and have no setters, so they cannot change
 * afterwards.
 */
package selveria.c3d.cloud.common.event;

import java.util.Properties;

public class CCloudEvent {

	public static final int USER_SIGNED_IN = 0;
	public static final int USER_SIGNED_OUT = 1;

	public static final int SHARED_FILE_ADDED = 2;
	public static final int SHARED_FILE_REMOVED = 3;
	public static final int SHARED_FILES_REMOVED = 4;
	public static final int SHARED_FILES_ARCHIVED = 5;
	/**
	 * Codes 6 and 7 are not used and this one sits at 100, so the codes do not form a contiguous
	 * range.
	 */
	public static final int PROJECT_REMOVED = 100;
	
	public static final int TRANSACTION_CREATED = 8;
	public static final int TRANSACTION_COMMITTED = 9;
	public static final int TRANSACTIONS_COMMITTED = 10;
	public static final int TRANSACTION_APPROVED = 11;
	public static final int TRANSACTION_REJECTED = 12;
	public static final int TRANSACTION_REMOVED = 13;

		private int type;
	private Object object;
	private Properties properties;

	/**
	 * This constructor leaves properties null, so getProperties can return null.
	 */
	public CCloudEvent(int type, Object object) {
		this(type, object, null);
	}

	public CCloudEvent(int type, Object object, Properties properties) {
		this.type = type;
		this.object = object;
		this.properties = properties;
	}

	public int getType() {
		return type;
	}

	public Object getObject() {
		return object;
	}

	public Properties getProperties() {
		return properties;
	}

}
