package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

/**
 * Holds a BIGINT as a primitive long, so getValue returns 0 until a value is set.
 */
public class CSQLBigIntValue extends
		CSQLConstantValue {

	long longValue;

	/**
	 * Getter for longValue
	 * 
	 * @return
	 */
	public long getLongValue() {

		return longValue;
	}

	/**
	 * Setter for longValue
	 * 
	 * @param longValue
	 */
	public void setLongValue(long longValue) {

		this.longValue = longValue;

	}

	/**
	 * Constructor
	 * 
	 * @param sqlType
	 */
	public CSQLBigIntValue(CSQLType sqlType) {

		super(sqlType);

	}

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */
	public void setValue(Object newValue) throws CSQLValueMismatchException {
		// A null input is ignored and keeps the previous value.
		if (newValue == null)
			return;


		if (newValue instanceof Long) {
			this.longValue = ((Long) newValue).longValue();
		} else if (newValue instanceof Number) {
			this.longValue = ((Number) newValue).longValue();
		} else {
			try {
				// Blank text stores 0. Integer text is parsed as a long; other text is parsed
				// as a double and truncated, so "12.9" stores 12.
				if (newValue.toString().trim().equals(""))
					this.longValue = 0L;
				else {
					try {
						this.longValue = Long.parseLong(newValue.toString().trim());
					} catch (NumberFormatException nfe) {
						this.longValue = (long) Double.parseDouble(newValue
								.toString());
					}
				}
			} catch (Exception e) {
				// Any parse failure becomes a mismatch without the cause.
				throw new CSQLValueMismatchException();
			}
		}
	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return Long.valueOf(longValue);

	}

}
