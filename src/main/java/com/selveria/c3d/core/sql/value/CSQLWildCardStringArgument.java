package com.selveria.c3d.core.sql.value;

/**
 * A String Argument for a WildCard Matcher
 */
public class CSQLWildCardStringArgument extends CSQLWildCardArgument {

	String value;

	/**
	 * Constructor
	 * 
	 * @param strValue
	 */
	public CSQLWildCardStringArgument(String strValue) {

		this.value = strValue;

	}

	/**
	 * Getter for value
	 * 
	 * @return
	 */
	public String getValue() {

		// A null value reads as an empty string, so this getter never returns null.
		if (this.value == null)
			return "";
		return this.value;
	}

	/**
	 * Setter for value
	 * 
	 * @param valueA
	 */
	public void setValue(String valueA) {

		this.value = valueA;
	}

}
