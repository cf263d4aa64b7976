/*
 * Names under which quantity records are stored; CCSGQuantityConverter tests these names to choose
 * how a value scales. Names containing "area" scale as areas and names containing "volume" as
 * volumes. All others, such as "height", "radius_top" and "perimeter_start", are treated as
 * lengths.
 */
package selveria.c3d.graphics.core.cad.csg.quantifier;

public interface ICSGQuantityNames {
	public static final String AREA = "area";
	public static final String BACK_AREA = "area_back";
	public static final String BEGINING_CURVE_AREA = "area_start";
	public static final String BEGINING_CURVE_PERIMETER = "perimeter_start";
	public static final String BOTTOM_AREA = "area_bottom";
	public static final String BOTTOM_RADIUS = "radius_bottom";
	public static final String ENDING_CURVE_AREA = "area_end";
	public static final String ENDING_CURVE_PERIMETER = "perimeter_end";
	public static final String FRONT_AREA = "area_front";
	public static final String HEIGHT = "height";
	public static final String LEFT_AREA = "area_left";
	public static final String LENGTH = "length";
	public static final String MAJOR_RADIUS = "radius_major";
	public static final String MINOR_RADIUS = "radius_minor";
	public static final String PERIMTER = "perimeter";
	public static final String PROFILE_AREA = "area_profile";
	public static final String RADIUS = "radius";
	public static final String RIGHT_AREA = "area_right";
	/**
	 * Contains "area", so the converter's contains(AREA) test already routes it to the area
	 * branch. getUnitConversion matches names exactly and therefore lists it separately.
	 */
	public static final String SURFACE_AREA = "surface_area";
	public static final String THICKNESS = "thickness";
	public static final String TOP_AREA = "area_top";
	public static final String TOP_RADIUS = "radius_top";
	public static final String VOLUME = "volume";
}
