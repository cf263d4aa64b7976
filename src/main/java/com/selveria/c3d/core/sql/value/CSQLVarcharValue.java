package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

/**
 * Represents an Varchar value in a SQL Expression
 */

public class CSQLVarcharValue extends CSQLConstantValue {

	/**
	 * @uml.property name="varcharValue"
	 */
	String varcharValue;

	public CSQLVarcharValue(CSQLType sqlType) {
		// Starts with null text.
		this(sqlType, null);

	}

	public CSQLVarcharValue(CSQLType sqlType, String varcharValue) {

		super(sqlType);

		this.setVarcharValue(varcharValue);
	}

	/**
	 * Getter of the property <tt>varcharValue</tt>
	 * 
	 * @return Returns the varcharValue.
	 * @uml.property name="varcharValue"
	 */
	public String getVarcharValue() {
		return varcharValue;
	}

	/**
	 * Setter of the property <tt>varcharValue</tt>
	 * 
	 * @param varcharValue
	 *            The varcharValue to set.
	 * @uml.property name="varcharValue"
	 */
	public void setVarcharValue(String varcharValue) {
		this.varcharValue = varcharValue;
	}

	public void setValue(Object newValue) throws CSQLValueMismatchException {

		// A null input keeps the current text. Any other object is stored through toString, so 12
		// becomes "12", and this setter never throws a mismatch.
		if (newValue != null) {
			this.varcharValue = newValue.toString();
		}
	}

	public Object getValue() {

		return varcharValue;

	}

}
