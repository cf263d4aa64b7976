/*
 * Integer codes for mesh face primitives, stored as the plain int face type of CLHMFace.
 */
package selveria.c3d.graphics.core.cad.lhm.LHMS;

public interface IMeshFaceType {
	public static final int TRIANGLE = 0;
	public static final int TRIANGLE_FAN = 1;
	public static final int TRIANGLE_STRIP = 2;
	public static final int POLYGON = 3;
	public static final int QUAD_STRIP = 4;
	public static final int QUAD = 5;
	public static final int LINE_STRIP = 6;
}
