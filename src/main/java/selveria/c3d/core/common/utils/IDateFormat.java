package selveria.c3d.core.common.utils;

/**
 * This interface contains commonly used date formats.
 */
public interface IDateFormat {
	/**
	 * Short date format looks like Feb 8, 2011
	 */
	public static final String DATE_FORMAT = "MMM d, yyyy"; //Feb 8, 2011
	/**
	 * Timestamp format looks like 2014-04-14 10:20:46.556
	 */
	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
}
