/*
 * Converts lengths between named units by routing every conversion through the meter. A static
 * initializer fills two maps from the unit constants: one gives each unit's size in meters, and
 * the other gives the reciprocal, the number of that unit per meter. getUnitToUnitFactor
 * multiplies the source's to-meter factor by the target's per-meter factor, and convertUnit scales
 * a value by that product. The two name-list methods return fixed subsets of the units. RADIAN has
 * no map entry, so passing it fails like any unknown unit.
 */
package com.selveria.c3d.core.utils.unitconverter;

import selveria.c3d.core.i18n.CI18n;

import java.util.HashMap;

public class CUnitUtilities
{
	public static final String DEFAULT_UNIT = "m";
	public static final String DEFAULT_IDF_UNIT = "mm";

	public static final String MILLIMETER = "mm";
	public static final String CENTIMETER = "cm";
	public static final String DECIMETER = "dm";
	public static final String METER = "m";
	public static final String KILOMETER = "km";        
	public static final String INCH = "inch";
	public static final String FOOT = "ft";
	public static final String YARD = "yd";
	public static final String MILE = "mile";
	public static final String MICRON = "micron";      
	public static final String RADIAN = "radian";
        
	/**
	 * Exact meter equivalents of each length unit; the inch, foot, yard and mile values are the
	 * international definitions.
	 */
	private static final double METER_TO_METER = 1.0;
	private static final double MILLIMETER_TO_METER = 0.001;
	private static final double CENTIMETER_TO_METER = 0.01;
	private static final double DECIMETER_TO_METER = 0.1;
	private static final double KILOMETER_TO_METER = 1000.0;
	private static final double INCH_TO_METER = 0.0254;
	private static final double FOOT_TO_METER = 0.3048;
	private static final double YARD_TO_METER = 0.9144;
	private static final double MILE_TO_METER = 1609.344;
	private static final double MICRON_TO_METER = 1.0E-6;

	private static final HashMap<String, Double> unitsToMeterFactorMap = new HashMap<String, Double>();
	private static final HashMap<String, Double> meterToUnitsFactorMap = new HashMap<String, Double>();

	static
	{
		unitsToMeterFactorMap.put(KILOMETER, KILOMETER_TO_METER);
		unitsToMeterFactorMap.put(METER, METER_TO_METER);
		unitsToMeterFactorMap.put(CENTIMETER, CENTIMETER_TO_METER);
		unitsToMeterFactorMap.put(MILLIMETER, MILLIMETER_TO_METER);
		unitsToMeterFactorMap.put(INCH, INCH_TO_METER);
		unitsToMeterFactorMap.put(FOOT, FOOT_TO_METER);
		unitsToMeterFactorMap.put(YARD, YARD_TO_METER);
		unitsToMeterFactorMap.put(MILE, MILE_TO_METER);
		unitsToMeterFactorMap.put(MICRON, MICRON_TO_METER);
		unitsToMeterFactorMap.put(DECIMETER, DECIMETER_TO_METER);

		// The reciprocals are computed once at class load; for example, 1 / 0.001 gives 1000
		// millimeters per meter.
		meterToUnitsFactorMap.put(KILOMETER, 1 / KILOMETER_TO_METER);
		meterToUnitsFactorMap.put(METER, 1 / METER_TO_METER);
		meterToUnitsFactorMap.put(CENTIMETER, 1 / CENTIMETER_TO_METER);
		meterToUnitsFactorMap.put(MILLIMETER, 1 / MILLIMETER_TO_METER);
		meterToUnitsFactorMap.put(INCH, 1 / INCH_TO_METER);
		meterToUnitsFactorMap.put(FOOT, 1 / FOOT_TO_METER);
		meterToUnitsFactorMap.put(YARD, 1 / YARD_TO_METER);
		meterToUnitsFactorMap.put(MILE, 1 / MILE_TO_METER);
		meterToUnitsFactorMap.put(MICRON, 1 / MICRON_TO_METER);
		meterToUnitsFactorMap.put(DECIMETER, 1 / DECIMETER_TO_METER);
	}

	public static String[] getUnitNames()
	{
		// A fresh array is built on each call, so callers may modify it without affecting later
		// calls.
		return new String[] {KILOMETER, METER, CENTIMETER, MILLIMETER, INCH};
	}
        
        public static String[] getIDFUnitNames()
	{
		return new String[] { MILLIMETER, INCH};
	}


	/**
	 * The source and target units are trimmed and lowercased. A null source throws
	 * NullPointerException.
	 */
	public static double getUnitToUnitFactor(String fromUnit, String toUnit) throws Exception
	{
		// Get factor "source unit" to "meter unit"
		Double unitToMeterFactor = unitsToMeterFactorMap.get(fromUnit.trim().toLowerCase());
		// Names are trimmed and lowercased first, so " MM " matches. Unsupported names, including
		// RADIAN, have no entry and so yield null here.
		if (unitToMeterFactor == null)
		{
			throw new IllegalArgumentException(CI18n.getString("Invalid source unit"));
		}

		// Get factor "meter unit" to "target unit"
		Double meterToUnitFactor = meterToUnitsFactorMap.get(toUnit.trim().toLowerCase());
		// A null target also throws NullPointerException, from the trim call made before the
		// lookup.
		if (meterToUnitFactor == null)
		{
			throw new IllegalArgumentException(CI18n.getString("Invalid target unit"));
		}

		// Example: inch to mm is 0.0254 × 1000 = 25.4; floating-point products such as this may
		// carry tiny rounding errors.
		return unitToMeterFactor.doubleValue() * meterToUnitFactor.doubleValue();
	}


	public static double convertUnit(double value, String fromUnit, String toUnit) throws Exception
	{
		// Example: convertUnit(2, "ft", "m") returns 2 × 0.3048 × 1.0 = 0.6096.
		return value * getUnitToUnitFactor(fromUnit, toUnit);
	}
}
