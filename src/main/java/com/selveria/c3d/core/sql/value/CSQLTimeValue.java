/*
 * Stores a java.sql.Time from Time input, or from text read by a shared "HH:mm:ss" formatter under
 * a class lock.
 */
package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CSQLTimeValue extends CSQLConstantValue {

	private static DateFormat tf = null;

	private Time timeValue;

	/**
	 * Constructor
	 * 
	 * @param sqlTypeA
	 */
	public CSQLTimeValue(CSQLType sqlTypeA) {

		super(sqlTypeA);

	}

	public Time getTimeValue() {
		return timeValue;
	}

	public void setTimeValue(Time timeValue) {
		this.timeValue = timeValue;
	}

	private DateFormat getTimeFormat() {
		if (tf == null) {
			tf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		}
		return tf;
	}

	public void setValue(Object newValue) throws CSQLValueMismatchException {
		if (newValue == null)
			return;
		// Input that is neither a Time nor a String leaves the stored value as it was.
		if (newValue instanceof Time) {
			this.timeValue = (Time) newValue;
		}
		// Text such as "14:05:30" yields a Time on the epoch day in the default time zone. A parse
		// failure becomes a mismatch carrying the parser's message.
		if (newValue instanceof String) {
			try {
				Date date;
				synchronized (CSQLTimeValue.class) {
					date = this.getTimeFormat().parse((String) newValue);
				}
				this.timeValue = new Time(date.getTime());
			} catch (Exception e) {
				throw new CSQLValueMismatchException(e.getMessage());
			}
		}

	}

	public Object getValue() {
		// Null until a value is set.
		return timeValue;
	}

}
