package selveria.c3d.graphics.core.cad.csg.common;

/**
 * The precision to be used in different situations
 */
public interface ICsgPrecision {
	
	/**
	 * The number of segments to be used to approximate a medium curve
	 */
	public static final int CURVE_MEDIUM = 12;
	
	/**
	 *  The precision to approximate medium curved surfaces - eg. number of segments
	 */
	public static final int SURFACE__MEDIUM = 12;
}
