/*
 * Holds a nullable Boolean for a boolean column. setValue keeps Boolean input as it is and hands
 * any other non-null input to the bit value's number and text rules, wrapping any failure as a
 * mismatch.
 */
package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

public class CSQLBooleanValue extends CSQLConstantValue {

	/**
	 * Constructor
	 * 
	 * @param sqlType
	 */
	public CSQLBooleanValue(CSQLType sqlType) {
		super(sqlType);

	}

	Boolean booleanValue;

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */
	public void setValue(Object newValue) throws CSQLValueMismatchException {

		if (newValue == null)
			return;

		if (newValue instanceof Boolean) {
			this.booleanValue = (Boolean) newValue;
		} else {
			try {

				// as a bit value reads it
				this.booleanValue = CSQLBitValue.toBoolean(newValue);
			} catch (Exception e) {
				throw new CSQLValueMismatchException();
			}
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		// Null until a non-null value has been set.
		return booleanValue;

	}

}
