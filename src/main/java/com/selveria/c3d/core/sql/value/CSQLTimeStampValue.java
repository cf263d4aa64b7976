/*
 * Stores a java.sql.Timestamp built from Timestamp, Date or text input. Text is tried against a
 * fresh list of two timestamp patterns in order. Only if both fail is it tried against a shared
 * "dd/MM/yy" formatter, which is used under a class lock because it is static. A failure of that
 * last parse becomes a mismatch exception carrying the parser's message.
 */
package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLValueMismatchException;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CSQLTimeStampValue extends CSQLConstantValue {

	private static DateFormat df = null;

	private Timestamp timestampValue;

	/**
	 * Constructor
	 * 
	 * @param sqlTypeA
	 */
	public CSQLTimeStampValue(CSQLType sqlTypeA) {

		super(sqlTypeA);

	}

	/**
	 * Constructor
	 * 
	 * @param sqlTypeA
	 * @param timestampValue
	 */
	public CSQLTimeStampValue(CSQLType sqlTypeA, Timestamp timestampValue) {

		super(sqlTypeA);
		this.timestampValue = timestampValue;
	}

	public Timestamp getTimeStampValue() {
		return timestampValue;
	}

	public void setTimeStampValue(Timestamp timestampValue) {
		this.timestampValue = timestampValue;
	}

	/**
	 * A new list of formatters is built on each call. The first pattern uses HH, a 24-hour field.
	 * The second reads the 'T' form in UTC.
	 */
	private List<DateFormat> getTimeStampFormats() {
		List<DateFormat> list = new ArrayList<DateFormat>();
		// Read in the default time zone. Text must include milliseconds after the seconds to match
		// this pattern.
		list.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale
				.getDefault()));
		TimeZone utc = TimeZone.getTimeZone("UTC");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
				Locale.getDefault());
		sdf.setTimeZone(utc);
		list.add(sdf);
		return list;
	}

	private DateFormat getDateFormat() {
		if (df == null) {
			df = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

		}
		return df;
	}

	public void setValue(Object newValue) throws CSQLValueMismatchException {

		if (newValue == null)
			return;

		if (newValue instanceof java.sql.Timestamp) {
			this.timestampValue = (Timestamp) newValue;
		} else if (newValue instanceof java.util.Date) {
			// Other Date subclasses, such as java.sql.Date, are converted through their
			// millisecond value.
			this.timestampValue = new Timestamp(((Date) newValue).getTime());
		} else if (newValue instanceof String) {
			String newValueB = ((String) newValue).split("\\+")[0];
			Date date = null;

			Iterator<DateFormat> iterator = getTimeStampFormats().iterator();

			while (iterator.hasNext()) {
				DateFormat dfordate = iterator.next();
				try {

					// The first pattern that parses wins. Text in the form yyyy-MM-ddTHH:mm:ss
					// fails the first pattern at the 'T' and is read by the second as UTC.
					date = dfordate.parse((String) newValue);

					break;
				} catch (Exception e) {
					// try the next format
				}
			}

			// none of the timestamp formats matched: fall back to the date format
			try {
				if (date == null) {
					synchronized (CSQLTimeStampValue.class) {
						date = getDateFormat().parse((String) newValue);
					}
				}

			} catch (Exception e2) {
				throw new CSQLValueMismatchException(e2.getMessage());
			}
			// Reached only with a parsed date, since a failed fallback parse has already thrown.
			this.timestampValue = new Timestamp(date.getTime());
		}

	}

	public Object getValue() {

		// Returns the stored Timestamp itself, which is null before any value is set.
		return timestampValue;

	}

}
