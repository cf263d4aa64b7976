/*
 * Keeps a double for the DECIMAL, DOUBLE and NUMERIC codes, accepting numbers, numeric text or
 * blank text through setValue.
 */
package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

public class CSQLDecimalValue extends CSQLConstantValue {

	double doubleValue;

	/**
	 * Getter for doubleValue
	 * 
	 * @return
	 */
	public double getDoubleValue() {

		return doubleValue;
	}

	/**
	 * Setter for doubleValue
	 * 
	 * @param doubleValue
	 */
	public void setDoubleValue(double doubleValue) {

		this.doubleValue = doubleValue;

	}

	/**
	 * Constructor
	 * 
	 * @param sqlType
	 */
	public CSQLDecimalValue(CSQLType sqlType) {

		super(sqlType);

	}

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */
	public void setValue(Object newValue) throws CSQLValueMismatchException {
		// Null leaves the current value untouched.
		if (newValue == null)
			return;

		if (newValue instanceof Double) {
			this.doubleValue = ((Double) newValue).doubleValue();
		} else if (newValue instanceof Number) {
			// Any other Number is converted with doubleValue, so Integer 7 stores 7.0 and a
			// BigDecimal may lose precision.
			this.doubleValue = ((Number) newValue).doubleValue();

		} else {
			try {

				// Blank text stores 0.0. Otherwise the toString form is parsed, so "1e3" stores
				// 1000.0 and "abc" raises a mismatch.
				if (newValue.toString().trim().equals(""))
					this.doubleValue = 0.0d;
				else
					this.doubleValue = Double.parseDouble(newValue.toString());
			} catch (Exception e) {
				throw new CSQLValueMismatchException();
			}
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return Double.valueOf(doubleValue);

	}

}
