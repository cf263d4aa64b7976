package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;

/**
 * Represents a Wildcard Varchar. Besides the varchar value it keeps the
 * original varchar value and the wildcard.
 */
public class CSQLWildcardVarcharValue extends CSQLVarcharValue {

	/**
	 * @uml.property name="originalVarcharValue"
	 */
	String originalVarcharValue;

	/**
	 * Wildcard Value
	 * 
	 * @uml.property name="wildcard"
	 */
	String wildcard;

	/**
	 * Constructor
	 * 
	 * @param sqlTypeA
	 * @param varcharValue
	 * @param originalVarcharValue
	 * @param wildcardA
	 */
	public CSQLWildcardVarcharValue(CSQLType sqlTypeA, String varcharValue,
			String originalVarcharValue, String wildcardA) {

		// The parent constructor stores varcharValue, so getValue returns that value, not the
		// original.
		super(sqlTypeA, varcharValue);

		this.setOringialVarcharValue(originalVarcharValue);
		this.setWildcard(wildcardA);

	}

	/**
	 * Setter of the property <tt>originalVarcharValue</tt>
	 * 
	 * @param originalVarcharValue
	 *            The originalVarcharValue to set.
	 * @uml.property name="originalVarcharValue"
	 */
	public void setOringialVarcharValue(String originalVarcharValue) {
		// Inherited setValue replaces only the varchar text. The original value and the wildcard
		// keep what was set here.
		this.originalVarcharValue = originalVarcharValue;
	}

	/**
	 * Setter of the property <tt>wildcard</tt>
	 * 
	 * @param wildcard
	 *            The wildcard to set.
	 * @uml.property name="wildcard"
	 */
	public void setWildcard(String wildcard) {
		this.wildcard = wildcard;
	}

	/**
	 * REturns the original value of this VarcharValue
	 * 
	 * @return
	 */
	public Object getOriginalValue() {

		// Declared as Object, but it is always the stored String or null.
		return this.originalVarcharValue;

	}

}
