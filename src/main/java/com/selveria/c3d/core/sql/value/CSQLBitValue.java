package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

public class CSQLBitValue extends CSQLConstantValue {

	/**
	 * Constructor
	 * 
	 * @param sqlType
	 */
	public CSQLBitValue(CSQLType sqlType) {
		super(sqlType);

	}

	/**
	 * A primitive, so getValue returns false until a value is set.
	 */
	boolean booleanValue;

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */
	public void setValue(Object newValue) throws CSQLValueMismatchException {

		// A null input keeps the current value.
		if (newValue == null)
			return;

		if (newValue instanceof Boolean) {
			this.booleanValue = ((Boolean) newValue).booleanValue();
		} else {
			try {

				// Only "true" in any letter case gives true. All other text, including "1", gives
				// false, because Boolean.valueOf never rejects text.
				this.booleanValue = Boolean.valueOf(newValue.toString())
						.booleanValue();
			} catch (Exception e) {
				throw new CSQLValueMismatchException();
			}
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return Boolean.valueOf(booleanValue);

	}

	/**
	 * Getter for booleanValue
	 * 
	 * @return
	 */
	public boolean getBooleanValue() {

		return booleanValue;
	}

	/**
	 * Setter for booleanValue
	 * 
	 * @param booleanValue
	 */
	public void setBooleanValue(boolean booleanValue) {
		this.booleanValue = booleanValue;

	}

}
