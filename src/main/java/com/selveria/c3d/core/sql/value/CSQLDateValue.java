/*
 * Stores a java.util.Date and reads text with one shared "MMM d, yyyy" formatter in the default
 * locale. Because that single static instance serves every caller, it is only used under a lock on
 * the class.
 */
package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CSQLDateValue extends CSQLConstantValue {

	private static DateFormat df = null;

	public CSQLDateValue(CSQLType sqlType) {
		super(sqlType);

	}

	private Date dateValue;

	/**
	 * Constructor
	 * 
	 * @param sqlType
	 * @param dateValue
	 */

	public CSQLDateValue(CSQLType sqlType, Date dateValue) {
		super(sqlType);
		this.setDateValue(dateValue);
	}

	public Date getDateValue() {
		return dateValue;
	}

	public void setDateValue(Date dateValue) {
		this.dateValue = dateValue;
	}

	private DateFormat getDateFormat() {
		// Created lazily on first use, and only reached inside the synchronized block in setValue.
		if (df == null) {
			df = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

		}
		return df;
	}

	public void setValue(Object newValue) throws CSQLValueMismatchException {

		if (newValue == null)
			return;

		// Any java.util.Date subclass is stored by reference. Input that is neither a Date nor a
		// String leaves the stored value unchanged.
		if (newValue instanceof java.util.Date) {
			this.dateValue = (Date) newValue;
		} else if (newValue instanceof String) {
			try {
				synchronized (CSQLDateValue.class) {
					this.dateValue = getDateFormat().parse((String) newValue);
				}
			} catch (Exception e) {
				throw new CSQLValueMismatchException(e.getMessage());
			}
		}

	}

	public Object getValue() {
		if (dateValue == null)
			return null;
		// Builds a new java.sql.Date on each call from the stored milliseconds.
		return new java.sql.Date(dateValue.getTime());

	}

}
