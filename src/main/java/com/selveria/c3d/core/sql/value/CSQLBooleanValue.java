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

	/**
	 * Boxed, so getValue returns null until a value is set.
	 */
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

				// A number gives true unless it is zero. Text gives true for "true" in any
				// letter case or "1", false for "false" in any letter case, "0" or blank, and
				// is otherwise rejected.
				if (newValue instanceof Number) {
					this.booleanValue = ((Number) newValue).doubleValue() != 0;
				} else {
					String text = newValue.toString().trim();
					if (text.equalsIgnoreCase("true") || text.equals("1"))
						this.booleanValue = true;
					else if (text.equalsIgnoreCase("false") || text.equals("0") || text.equals(""))
						this.booleanValue = false;
					else
						throw new CSQLValueMismatchException();
				}
			} catch (Exception e) {
				throw new CSQLValueMismatchException();
			}
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return booleanValue;

	}

}
