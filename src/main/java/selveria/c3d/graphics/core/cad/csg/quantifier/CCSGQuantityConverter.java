/*
 * Converts lists of quantity records between measurement units and rescales them, handling each
 * record by its name. Names containing "area" scale with the square of a length, names containing
 * "volume" with the cube, and all others linearly. A static initializer fills six lookup maps
 * keyed by linear unit symbol: two give the area or volume label for a unit, and two pairs give
 * factors to and from square or cubic metres. convertQuantities and scaleQuantities set properties
 * on the records they are given and collect those same records into the list they return, so
 * callers see the input records changed as well.
 */
package selveria.c3d.graphics.core.cad.csg.quantifier;

import selveria.c3d.graphics.core.cad.lhm.common.CLHCompositeProperty;
import selveria.c3d.graphics.core.cad.lhm.common.CLHProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class CCSGQuantityConverter {
	/**
	 * Linear unit symbols such as this one are the keys of every lookup map, and the area and
	 * volume labels below are the values of officialUnitAreaMap and officialUnitVolumeMap.
	 */
	public static final String CENTIMETER = "cm";

	public static final String CENTIMETER_CUBE = "cubic.cm";

	public static final String CENTIMETER_SQUARE = "sq.cm";

	public static final String DECIMETER = "dm";

	public static final String FEET_CUBE = "cubic.ft";

	public static final String FEET_SQUARE = "sq.ft";

	public static final String FOOT = "ft";

	public static final String INCH = "inch";

	public static final String INCH_CUBE = "cubic.in";

	public static final String INCH_SQUARE = "sq.in";

	public static final String KILOMETER = "km";

	public static final String KILOMETER_CUBE = "cubic.km";

	public static final String KILOMETER_SQUARE = "sq.km";

	public static final String METER = "m";

	public static final String METER_CUBE = "cubic.m";

	public static final String METER_SQUARE = "sq.m";

	public static final String MICRON = "micron";

	public static final String MICRON_CUBE = "cubic.um";

	public static final String MICRON_SQUARE = "sq.um";

	public static final String MILE = "mile";

	public static final String MILE_CUBE = "cubic.mi";

	public static final String MILE_SQUARE = "sq.mi";

	public static final String MILLIMETER = "mm";

	public static final String MILLIMETER_CUBE = "cubic.mm";

	public static final String MILLIMETER_SQUARE = "sq.mm";

	/**
	 * No map has a "radian" key, so using it as a unit in an area or volume conversion makes the
	 * factor lookup throw, and getUnitConversion returns null for it.
	 */
	public static final String RADIAN = "radian";

	public static final String YARD = "yd";

	public static final String YARD_CUBE = "cubic.yd";

	public static final String YARD_SQUARE = "sq.yd";

	/**
	 * Square metres in one square unit, each the square of the unit's length in metres: 1 cm =
	 * 0.01 m gives 1E-4, and 1 ft = 0.3048 m gives about 0.092903.
	 */
	private static final double AREA_CENTIMETER_TO_METER = 1E-4;

	private static final double AREA_DECIMETER_TO_METER = 1E-2;

	private static final double AREA_FOOT_TO_METER = 0.092903;

	private static final double AREA_INCH_TO_METER = 6.4516E-4;

	private static final double AREA_KILOMETER_TO_METER = 1E6;

	private static final double AREA_METER_TO_METER = 1.0;

	private static final double AREA_MICRON_TO_METER = 1.0E-12;

	private static final double AREA_MILE_TO_METER = 2.58999E6;

	private static final double AREA_MILLIMETER_TO_METER = 1.0E-6;

	private static final double AREA_YARD_TO_METER = 0.83612736;

	/**
	 * Cubic metres in one cubic unit, the cube of the length in metres: 1 dm = 0.1 m gives 0.001,
	 * and 1 yd = 0.9144 m gives about 0.764554858.
	 */
	private static final double VOLUME_CENTIMETER_TO_METER = 1E-6;

	private static final double VOLUME_DECIMETER_TO_METER = 0.001;

	private static final double VOLUME_FOOT_TO_METER = 0.0283168;

	private static final double VOLUME_INCH_TO_METER = 1.63871E-5;

	private static final double VOLUME_KILOMETER_TO_METER = 1E9;

	private static final double VOLUME_METER_TO_METER = 1.0;

	private static final double VOLUME_MICRON_TO_METER = 1.0E-18;

	private static final double VOLUME_MILE_TO_METER = 4.16818183E9;

	private static final double VOLUME_MILLIMETER_TO_METER = 1.0E-9;

	private static final double VOLUME_YARD_TO_METER = 0.764554858;

	/**
	 * Maps a linear unit symbol to square metres per square unit; getUnitToUnitAreaFactor looks up
	 * the source unit here.
	 */
	private static final HashMap<String, Double> unitsToMeterAreaMap = new HashMap<String, Double>();

	/**
	 * Maps a linear unit symbol to square units per square metre, the reciprocal of the map above;
	 * the target unit is looked up here.
	 */
	private static final HashMap<String, Double> meterToUnitsAreaMap = new HashMap<String, Double>();

	/**
	 * Volume counterparts of the two area maps, giving cubic metres per cubic unit and, below, its
	 * reciprocal.
	 */
	private static final HashMap<String, Double> unitsToMeterVolumeMap = new HashMap<String, Double>();

	private static final HashMap<String, Double> meterToUnitsVolumeMap = new HashMap<String, Double>();

	/**
	 * Maps a linear unit symbol to the label written into the "unit" property of area records,
	 * e.g. "ft" to "sq.ft".
	 */
	private static final HashMap<String, String> officialUnitAreaMap = new HashMap<String, String>();

	/**
	 * Maps a linear unit symbol to the label written into the "unit" property of volume records,
	 * e.g. "ft" to "cubic.ft".
	 */
	private static final HashMap<String, String> officialUnitVolumeMap = new HashMap<String, String>();

	// Static initializer. This runs when the class is loaded and fills the maps
	// appropriately
	static {
		// First fill the map required for equivalent units
		officialUnitAreaMap.put("km", "sq.km");
		officialUnitAreaMap.put("m", "sq.m");
		officialUnitAreaMap.put("cm", "sq.cm");
		officialUnitAreaMap.put("mm", "sq.mm");
		officialUnitAreaMap.put("inch", "sq.in");
		officialUnitAreaMap.put("ft", "sq.ft");
		officialUnitAreaMap.put("yd", "sq.yd");
		officialUnitAreaMap.put("mile", "sq.mi");
		officialUnitAreaMap.put("micron", "sq.um");
		officialUnitAreaMap.put("dm", "sq.dm");
		// Now for volume
		officialUnitVolumeMap.put("km", "cubic.km");
		officialUnitVolumeMap.put("m", "cubic.m");
		officialUnitVolumeMap.put("cm", "cubic.cm");
		officialUnitVolumeMap.put("mm", "cubic.mm");
		officialUnitVolumeMap.put("inch", "cubic.in");
		officialUnitVolumeMap.put("ft", "cubic.ft");
		officialUnitVolumeMap.put("yd", "cubic.yd");
		officialUnitVolumeMap.put("mile", "cubic.mi");
		officialUnitVolumeMap.put("micron", "cubic.um");
		officialUnitVolumeMap.put("dm", "cubic.dm");
		// Now fill the map required for the different units
		// convert from the unit to meter
		unitsToMeterAreaMap.put("km", AREA_KILOMETER_TO_METER); // Kilometer
		unitsToMeterAreaMap.put("m", AREA_METER_TO_METER); // Meter
		unitsToMeterAreaMap.put("cm", AREA_CENTIMETER_TO_METER); // Centimeter
		unitsToMeterAreaMap.put("mm", AREA_MILLIMETER_TO_METER); // Millimeter
		unitsToMeterAreaMap.put("inch", AREA_INCH_TO_METER); // Inch
		unitsToMeterAreaMap.put("ft", AREA_FOOT_TO_METER); // Feet
		unitsToMeterAreaMap.put("yd", AREA_YARD_TO_METER); // Yard
		unitsToMeterAreaMap.put("mile", AREA_MILE_TO_METER); // Mile
		unitsToMeterAreaMap.put("micron", AREA_MICRON_TO_METER); // micron
		unitsToMeterAreaMap.put("dm", AREA_DECIMETER_TO_METER); // Decimeter
		// Fill the map for the opposite
		meterToUnitsAreaMap.put("km", 1 / AREA_KILOMETER_TO_METER); // Kilometer
		meterToUnitsAreaMap.put("m", 1 / AREA_METER_TO_METER); // Meter
		meterToUnitsAreaMap.put("cm", 1 / AREA_CENTIMETER_TO_METER); // Centimeter
		meterToUnitsAreaMap.put("mm", 1 / AREA_MILLIMETER_TO_METER); // Millimeter
		meterToUnitsAreaMap.put("inch", 1 / AREA_INCH_TO_METER); // Inch
		meterToUnitsAreaMap.put("ft", 1 / AREA_FOOT_TO_METER); // Feet
		meterToUnitsAreaMap.put("yd", 1 / AREA_YARD_TO_METER); // Yard
		meterToUnitsAreaMap.put("mile", 1 / AREA_MILE_TO_METER); // Mile
		meterToUnitsAreaMap.put("micron", 1 / AREA_MICRON_TO_METER); // micron
		meterToUnitsAreaMap.put("dm", 1 / AREA_DECIMETER_TO_METER); // Decimeter
		// now for Volume
		// convert from the unit to meter
		unitsToMeterVolumeMap.put("km", VOLUME_KILOMETER_TO_METER); // Kilometer
		unitsToMeterVolumeMap.put("m", VOLUME_METER_TO_METER); // Meter
		unitsToMeterVolumeMap.put("cm", VOLUME_CENTIMETER_TO_METER); // Centimeter
		unitsToMeterVolumeMap.put("mm", VOLUME_MILLIMETER_TO_METER); // Millimeter
		unitsToMeterVolumeMap.put("inch", VOLUME_INCH_TO_METER); // Inch
		unitsToMeterVolumeMap.put("ft", VOLUME_FOOT_TO_METER); // Feet
		unitsToMeterVolumeMap.put("yd", VOLUME_YARD_TO_METER); // Yard
		unitsToMeterVolumeMap.put("mile", VOLUME_MILE_TO_METER); // Mile
		unitsToMeterVolumeMap.put("micron", VOLUME_MICRON_TO_METER); // micron
		unitsToMeterVolumeMap.put("dm", VOLUME_DECIMETER_TO_METER); // Decimeter
		// Fill the map for the opposite
		meterToUnitsVolumeMap.put("km", 1 / VOLUME_KILOMETER_TO_METER); // Kilometer
		// Same reciprocal scheme for volume, e.g. "mm" gives 1 / 1E-9 = 1E9 cubic.mm per cubic.m.
		meterToUnitsVolumeMap.put("m", 1 / VOLUME_METER_TO_METER); // Meter
		meterToUnitsVolumeMap.put("cm", 1 / VOLUME_CENTIMETER_TO_METER); // Centimeter
		meterToUnitsVolumeMap.put("mm", 1 / VOLUME_MILLIMETER_TO_METER); // Millimeter
		meterToUnitsVolumeMap.put("inch", 1 / VOLUME_INCH_TO_METER); // Inch
		meterToUnitsVolumeMap.put("ft", 1 / VOLUME_FOOT_TO_METER); // Feet
		meterToUnitsVolumeMap.put("yd", 1 / VOLUME_YARD_TO_METER); // Yard
		meterToUnitsVolumeMap.put("mile", 1 / VOLUME_MILE_TO_METER); // Mile
		meterToUnitsVolumeMap.put("micron", 1 / VOLUME_MICRON_TO_METER); // micron
		meterToUnitsVolumeMap.put("dm", 1 / VOLUME_DECIMETER_TO_METER); // Decimeter
	}

	/**
	 * Maps a linear unit to the label that fits a quantity name, e.g. ("ft", "volume") gives
	 * "cubic.ft". A unit missing from the chosen map yields null.
	 */
	public String getUnitConversion(String unit, String quantityName) {
		// Names are matched exactly here, unlike the substring tests in convertQuantities, so a
		// name such as "area_top" falls through and keeps the linear unit.
		if (ICSGQuantityNames.VOLUME.equals(quantityName)) {
			return officialUnitVolumeMap.get(unit);
		} else if (ICSGQuantityNames.AREA.equals(quantityName)
				|| ICSGQuantityNames.SURFACE_AREA.equals(quantityName)) {
			return officialUnitAreaMap.get(unit);
		}
		// Lengths, radii and every other name keep the unit as given.
		return unit;
	}
    
    /**
     * 
     * @param oldUnit The old unit before conversion
     * @param newUnit The new unit to convert quantities to
     * @param quantities The quantity array to convert unit for
     * @param factor The length unit factor to use
     * @param u_onlyConvertUnitAttr Set to true if you don't want to actually convert the quantity value 
     * but just want to rename the unit.
     * @return Converted quantities array
     * @throws Exception If a unit is unknown for an area or volume quantity
     */
	public static ArrayList<CLHCompositeProperty> convertQuantities(String oldUnit, String newUnit,
			ArrayList<CLHCompositeProperty> quantities, float factor, boolean u_onlyConvertUnitAttr)
			throws Exception {
		// Prepare a new array
		ArrayList<CLHCompositeProperty> newQuantities = new ArrayList<CLHCompositeProperty>();

		// Each branch adds the record exactly once, so the result has the same size and order as
		// the input.
		for (int qtyL = 0; qtyL < quantities.size(); qtyL++) {
			CLHCompositeProperty curCompositeProperty = quantities.get(qtyL);
			String qtyName = curCompositeProperty.getPropertyByName(
					CLHProperty.NAME).getValue();

			// Any name containing "area" takes this branch, including "area_top" and
			// "surface_area". It is tested before volume, so a name containing both words is
			// treated as an area.
			if (qtyName.contains(ICSGQuantityNames.AREA)
					|| qtyName.contains(ICSGQuantityNames.SURFACE_AREA)) {
				// The factor is looked up for each record, before the flag is checked, so an
				// unknown unit throws IllegalArgumentException even when only the label is being
				// renamed. Example: "ft" to "m" gives 0.092903 × 1.0, so a qty of 10 becomes about
				// 0.92903.
				double curFactor = getUnitToUnitAreaFactor(oldUnit, newUnit);

				// The qty is parsed with Float.valueOf in every branch, even when only the unit is
				// renamed, so a non-numeric value throws NumberFormatException.
				float curQuantity = Float.valueOf(curCompositeProperty.getPropertyByName("qty")
						.getValue());

                if (!u_onlyConvertUnitAttr) {
                    curCompositeProperty.getPropertyByName("qty").setValue(String.valueOf(curQuantity * curFactor));
                }
                // newUnit has already passed the exact-key lookup in the factor method, and the
                // label map has the same ten keys, so this finds a label, e.g. "sq.m" for "m".
                curCompositeProperty.getPropertyByName("unit").setValue(officialUnitAreaMap.get(newUnit));
                // Add the converted quantity
				newQuantities.add(curCompositeProperty);
			} else if (qtyName.contains(ICSGQuantityNames.VOLUME)) {
				// Volume factor, e.g. "cm" to "mm" gives 1E-6 × 1E9 = 1000, so 2 cubic.cm becomes
				// about 2000 cubic.mm.
				double curFactor = getUnitToUnitVolumeFactor(oldUnit, newUnit);
				float curQuantity = Float.valueOf(curCompositeProperty.getPropertyByName("qty")
						.getValue());
                if (!u_onlyConvertUnitAttr) {
                    curCompositeProperty.getPropertyByName("qty").setValue(String.valueOf(curQuantity * curFactor));
                }
                curCompositeProperty.getPropertyByName("unit").setValue(officialUnitVolumeMap.get(newUnit));
                // Add the converted quantity
                newQuantities.add(curCompositeProperty);
			} else {
				// Lengths, radii, perimeters and other names use the caller's factor instead of
				// the maps, so the units are not checked here and any string, "radian" included,
				// is accepted. With factor 100, a qty of 1.5 becomes 150.
				float curQuantity = Float.valueOf(curCompositeProperty.getPropertyByName("qty")
						.getValue());
                if (!u_onlyConvertUnitAttr) {
                    curCompositeProperty.getPropertyByName("qty").setValue(String.valueOf(curQuantity * factor));
                }
                // The unit is set to newUnit itself, because no area or volume label applies.
                curCompositeProperty.getPropertyByName("unit").setValue(newUnit);
                // Add the converted quantity
				newQuantities.add(curCompositeProperty);
			}
		}

		return newQuantities;
	}
    
    /**
     * Rescales by a length factor f without touching units: linear values by f, areas by f² and
     * volumes by f³. With f = 10, an area of 2 becomes 200 and a volume of 2 becomes 2000.
     */
    public static ArrayList<CLHCompositeProperty> scaleQuantities(ArrayList<CLHCompositeProperty> quantities, float unitFactor) {
        // A factor of exactly 1 returns the input list itself, unchanged. Any other value builds a
        // new list that holds the same records, now modified.
        if (unitFactor == 1) {
            return quantities;
        } else {
            ArrayList<CLHCompositeProperty> newQuantities = new ArrayList<CLHCompositeProperty>();
            for (int qtyL = 0; qtyL < quantities.size(); qtyL++) {
                CLHCompositeProperty curCompositeProperty = quantities.get(qtyL);
                String qtyName = curCompositeProperty.getPropertyByName(
                        CLHProperty.NAME).getValue();

                // The qty is parsed before the name is tested, so every record needs a numeric qty
                // whatever its name.
                float curQuantity = Float.valueOf(curCompositeProperty.getPropertyByName("qty").getValue());
                
                // Same substring tests in the same order as convertQuantities, so "surface_area"
                // and "area_top" scale by the square.
                if (qtyName.contains(ICSGQuantityNames.AREA) || qtyName.contains(ICSGQuantityNames.SURFACE_AREA)) {
                    curCompositeProperty.getPropertyByName("qty").setValue(String.valueOf(curQuantity * unitFactor * unitFactor));
                    newQuantities.add(curCompositeProperty);
                }
                else if (qtyName.contains(ICSGQuantityNames.VOLUME)) {
                    curCompositeProperty.getPropertyByName("qty").setValue(String.valueOf(curQuantity * unitFactor * unitFactor * unitFactor));
                    newQuantities.add(curCompositeProperty);
                }
                else {
                    curCompositeProperty.getPropertyByName("qty").setValue(String.valueOf(curQuantity * unitFactor));
                    newQuantities.add(curCompositeProperty);
                }
            }
            return newQuantities;
        }
    }

	/**
	 * oldUnit is trimmed and lower-cased first, so " FT " matches "ft", while newUnit must match a
	 * key exactly. Multiplying square metres per old unit by new units per square metre gives the
	 * direct factor, e.g. "m" to "cm" is 1.0 × 10000 = 10000.
	 */
	private static double getUnitToUnitAreaFactor(String oldUnit, String newUnit)
			throws Exception {
		// Calculate the values
		Double curFactor1 = unitsToMeterAreaMap.get(oldUnit.trim().toLowerCase());
		// A null from the map means the unit has no entry. It is reported as an
		// IllegalArgumentException, which the declared throws Exception covers.
		if (curFactor1 == null) {
			throw new IllegalArgumentException("Invalid source unit");
		}
		Double curFactor2 = meterToUnitsAreaMap.get(newUnit);
		if (curFactor2 == null) {
			throw new IllegalArgumentException("Invalid target unit");
		}
		return curFactor1 * curFactor2;
	}

	/**
	 * Volume counterpart of the area method, with the same key handling, e.g. "ft" to "inch" gives
	 * 0.0283168 × (1 / 1.63871E-5), about 1728.
	 */
	private static double getUnitToUnitVolumeFactor(String oldUnit, String newUnit)
			throws Exception {
		// Calculate the values
		Double curFactor1 = unitsToMeterVolumeMap.get(oldUnit.trim().toLowerCase());
		if (curFactor1 == null) {
			throw new IllegalArgumentException("Invalid source unit");
		}
		Double curFactor2 = meterToUnitsVolumeMap.get(newUnit);
		if (curFactor2 == null) {
			throw new IllegalArgumentException("Invalid target unit");
		}
		// Return the value
		return curFactor1 * curFactor2;
	}
}
