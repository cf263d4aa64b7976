package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * Holds binary content as a byte array. A java.sql.Blob is read fully into memory when it is set.
 */
public class CSQLBlobValue extends CSQLConstantValue {

	/**
	 * @uml.property name="blobValue"
	 */
	byte[] blobValue;

	public CSQLBlobValue(CSQLType sqlType, byte[] blobValue) {
		super(sqlType);
		this.setBlobValue(blobValue);

	}

	public CSQLBlobValue(CSQLType sqlType) {
		super(sqlType);

	}

	/**
	 * Getter of the property <tt>blobValue</tt>
	 * 
	 * @return Returns the blobValue.
	 * @uml.property name="blobValue"
	 */
	public byte[] getBlobValue() {
		// The same array is returned, so the caller and this value share it.
		return blobValue;
	}

	/**
	 * Setter of the property <tt>blobValue</tt>
	 * 
	 * @param blobValue
	 *            The blobValue to set.
	 * @uml.property name="blobValue"
	 */
	public void setBlobValue(byte[] blobValue) {
		this.blobValue = blobValue;
	}

	/**
	 * @see CSQLConstantValue#setValue(Object)
	 */

	public void setValue(Object newValue) throws CSQLValueMismatchException {

		if (newValue == null)
			return;
		try {
			// Input must be a byte array or a Blob. Any other type fails with a
			// ClassCastException, since only SQLException is caught.
			if (newValue instanceof byte[])
				this.blobValue = (byte[]) newValue;
			else
				this.blobValue = ((Blob) newValue).getBytes(1l,
						(int) ((Blob) newValue).length());
		} catch (SQLException e1) {
			throw new CSQLValueMismatchException(e1.getMessage());
		}

	}

	/**
	 * @see CSQLConstantValue#getValue()
	 */
	public Object getValue() {

		return blobValue;

	}

}
