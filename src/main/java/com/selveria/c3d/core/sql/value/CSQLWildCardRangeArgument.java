package com.selveria.c3d.core.sql.value;

/**
 * A Value in a SQLVarchar that represents a char range in a WildCard.
 */
public class CSQLWildCardRangeArgument extends CSQLWildCardArgument {

	/**
	 * Minimun Character
	 */
	String min;

	/**
	 * Getter for min
	 * 
	 * @return
	 */
	public String getMin() {

		return this.min;
	}

	/**
	 * Setter for min
	 * 
	 * @param minA
	 */
	public void setMin(String minA) {

		this.min = minA;
	}

	/**
	 * Maximun Character
	 */
	String max;

	/**
	 * Getter for max
	 * 
	 * @return
	 */
	public String getMax() {

		return this.max;
	}

	/**
	 * Setter for max
	 * 
	 * @param maxA
	 */
	public void setMax(String maxA) {

		this.max = maxA;
	}

	/**
	 * The Set excludes the specified RAnge
	 */
	boolean exclude;

	/**
	 * Getter for exclude
	 * 
	 * @return
	 */
	public boolean getExclude() {

		return this.exclude;
	}

	/**
	 * Setter for exclude
	 * 
	 * @param excludeA
	 */
	public void setExclude(boolean excludeA) {

		this.exclude = excludeA;
	}

	/**
	 * Constructor
	 * 
	 * @param minA
	 * @param maxA
	 */
	public CSQLWildCardRangeArgument(String minA, String maxA) {
		// Defaults to an including range.
		this(minA, maxA, false);
	}

	/**
	 * Constructor
	 * 
	 * @param minA
	 * @param maxA
	 * @param excludeA
	 */
	public CSQLWildCardRangeArgument(String minA, String maxA, boolean excludeA) {

		// Bounds are stored as given. Either may be null, and min is not checked against max.
		this.min = minA;
		this.max = maxA;
		this.exclude = excludeA;

	}

	/**
	 * Getter for 'exclude' property
	 * 
	 * @return
	 */
	public boolean isExclude() {

		// Reads the same flag as getExclude.
		return this.exclude;
	}

}
