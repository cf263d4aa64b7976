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

				this.booleanValue = toBoolean(newValue);
			} catch (Exception e) {
				throw new CSQLValueMismatchException();
			}
		}

	}

	/**
	 * A number gives true unless it is zero. Text gives true for "true" in any letter case or "1",
	 * false for "false" in any letter case, "0" or blank, and is otherwise rejected.
	 */
	static boolean toBoolean(Object newValue) throws CSQLValueMismatchException {
		if (newValue instanceof Number)
			return ((Number) newValue).doubleValue() != 0;
		String text = newValue.toString().trim();
		if (text.equalsIgnoreCase("true") || text.equals("1"))
			return true;
		if (text.equalsIgnoreCase("false") || text.equals("0") || text.equals(""))
			return false;
		throw new CSQLValueMismatchException();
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
