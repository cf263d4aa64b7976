package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

/**
 * Represents an integer value in a SQL Expression
 */
public class CSQLIntegerValue extends CSQLConstantValue {

	/**
	 * @uml.property name="intValue"
	 */
	int intValue;

	/**
	 * Getter of the property <tt>intValue</tt>
	 * 
	 * @return Returns the intValue.
	 * @uml.property name="intValue"
	 */
	public int getIntValue() {
		return intValue;
	}

	/**
	 * Setter of the property <tt>intValue</tt>
	 * 
	 * @param intValue
	 *            The intValue to set.
	 * @uml.property name="intValue"
	 */
	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	/**
	 * Constructor
	 * 
	 * @param sqlType
	 */
	public CSQLIntegerValue(CSQLType sqlType) {

		super(sqlType);

	}

	public CSQLIntegerValue(CSQLType sqlType, int value) {
		super(sqlType);
		this.intValue = value;

	}

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */
	public void setValue(Object newValue) throws CSQLValueMismatchException {
		// A null input keeps the current value.
		if (newValue == null)
			return;

		if (newValue instanceof Integer) {
			this.intValue = ((Integer) newValue).intValue();
		} else if (newValue instanceof Number) {
			// Other Number types are narrowed. A Long of 2^32 + 5 becomes 5.
			this.intValue = ((Number) newValue).intValue();
		} else {
			try {

				// Blank text stores 0. Other text is parsed as a double and cast, so "7.9" gives
				// 7, and values out of int range clamp to Integer.MAX_VALUE or MIN_VALUE.
				if (newValue.toString().trim().equals(""))
					this.intValue = 0;
				else
					this.intValue = (int) Double.parseDouble(newValue
							.toString());
			} catch (Exception e) {
				// The mismatch carries no message.
				throw new CSQLValueMismatchException();
			}
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return Integer.valueOf(intValue);

	}

}
