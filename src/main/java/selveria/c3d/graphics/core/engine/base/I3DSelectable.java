/*
 * Integer codes for selection modes, one per constant.
 */
package selveria.c3d.graphics.core.engine.base;

/**
 * Constants definition for selection modes.
 * 
 */
public interface I3DSelectable {

	/**
	 * Codes run from 1 to 7 with no repeats, so any two modes compare unequal.
	 */
	public static final int COMPONENT_SELECTION = 1;
	public static final int SOLID_SELECTION = 2;
	public static final int AXIS_SELECTION = 3;
	public static final int MEDIAL_AXIS_SELECTION = 4;
	public static final int BOUNDING_BOX_SELECTION = 5;
	public static final int VERTEX_SELECTION = 6;
	public static final int VOLUME = 7;
}
