package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Clob;
import java.sql.SQLException;

public class CSQLClobValue extends CSQLConstantValue {

	/**
	 * @uml.property name="clobValue"
	 */
	String clobValue;

	public CSQLClobValue(CSQLType sqlType, String clobValue) {
		super(sqlType);
		this.setClobValue(clobValue);

	}

	public CSQLClobValue(CSQLType sqlType) {
		super(sqlType);

	}

	/**
	 * Getter of the property <tt>clobValue</tt>
	 * 
	 * @return Returns the clobValue.
	 * @uml.property name="clobValue"
	 */
	public String getClobValue() {
		return clobValue;
	}

	/**
	 * Setter of the property <tt>clobValue</tt>
	 * 
	 * @param clobValue
	 *            The clobValue to set.
	 * @uml.property name="clobValue"
	 */
	public void setClobValue(String clobValue) {
		this.clobValue = clobValue;
	}

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */

	public void setValue(Object newValue) throws CSQLValueMismatchException {

		// A null input keeps the current text.
		if (newValue == null)
			return;
		try {
			if (newValue instanceof String) {
				this.clobValue = (String) newValue;
			} else {
				if (!(newValue instanceof Clob))
					throw new CSQLValueMismatchException("Not a String or Clob: "
							+ newValue.getClass().getName());
				this.clobValue = newValue.toString();

				// Any input that is not a String must be a Clob. Its ASCII stream is decoded
				// with the platform default charset.
				BufferedReader br = new BufferedReader(new InputStreamReader(
						((Clob) newValue).getAsciiStream()));

				String line = null;
				StringBuffer sb = new StringBuffer();
				// Characters are copied as read, so line terminators are kept.
				try {
					char[] buf = new char[4096];
					int n;
					while ((n = br.read(buf)) != -1) {
						sb.append(buf, 0, n);
					}
				} finally {
					br.close();
				}
				this.clobValue = sb.toString();
			}
		} catch (SQLException e1) {
			// Both failure kinds become a mismatch that keeps the original message.
			throw new CSQLValueMismatchException(e1.getMessage());
		} catch (IOException e2) {
			throw new CSQLValueMismatchException(e2.getMessage());
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return clobValue;

	}

}
