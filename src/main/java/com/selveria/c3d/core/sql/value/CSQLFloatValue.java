/*
 * Keeps a float for the REAL and FLOAT codes. setValue narrows numbers or parses text, and a
 * second constructor parses a string directly.
 */
package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

public class CSQLFloatValue extends CSQLConstantValue {

	float floatValue;

	/**
	 * Getter for floatValue
	 * 
	 * @return
	 */
	public float getFloatValue() {

		return floatValue;
	}

	/**
	 * Setter for floatValue
	 * 
	 * @param floatValue
	 */
	public void setFloatValue(float floatValue) {

		this.floatValue = floatValue;

	}

	/**
	 * Constructor
	 * 
	 * @param sqlType
	 */
	public CSQLFloatValue(CSQLType sqlType) {

		super(sqlType);

	}

	public CSQLFloatValue(CSQLType sqlType, String str) {

		super(sqlType);
		// Unlike setValue, bad text here throws NumberFormatException rather than a mismatch
		// exception, and blank text is not turned into zero.
		this.floatValue = Float.parseFloat(str);
	}

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */
	public void setValue(Object newValue) throws CSQLValueMismatchException {
		if (newValue == null)
			return;

		if (newValue instanceof Float) {
			this.floatValue = ((Float) newValue).floatValue();
		} else if (newValue instanceof Number) {
			// floatValue narrows the number, so a Double 0.1 becomes the nearest float and a
			// Double beyond float range becomes infinity.
			this.floatValue = ((Number) newValue).floatValue();
		} else {
			try {

				// Blank text gives 0.0f, and "2.5" parses to 2.5f.
				if (newValue.toString().trim().equals(""))
					this.floatValue = 0.0f;
				else
					this.floatValue = Float.parseFloat(newValue.toString());
			} catch (Exception e) {
				throw new CSQLValueMismatchException();
			}
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return Float.valueOf(floatValue);

	}

}
