package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

/**
 * Base for typed constants. Each subclass converts a loose Java object into its own field and
 * hands it back through getValue.
 */
public abstract class CSQLConstantValue extends CSQLValue {

	CSQLType sqlType;

	public CSQLConstantValue(CSQLType sqlType) {

		// The type is kept as given and is not checked against the subclass.
		this.sqlType = sqlType;
	}

	/**
	 * Getter for sqlType
	 * 
	 * @return
	 */
	public CSQLType getSQLType() {

		return this.sqlType;
	}

	/**
	 * Setter for sqlType
	 * 
	 * @param sqlType
	 */
	public void setSQLType(CSQLType sqlType) {

		this.sqlType = sqlType;

	}

	/**
	 * Generic getter for the constant objectValue
	 * 
	 * @return
	 */
	public abstract Object getValue();

	/**
	 * Generic setter for the constant objectValue
	 * 
	 * @param newValueObject
	 */
	public abstract void setValue(Object newValueObject)
			throws CSQLValueMismatchException;

}
