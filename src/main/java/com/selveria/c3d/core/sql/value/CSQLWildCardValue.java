package com.selveria.c3d.core.sql.value;

import java.util.Vector;

/**
 * Represents a WildCard value as a list of WildCard arguments.
 */
public class CSQLWildCardValue extends CSQLValue {

	/**
	 * The actual WildCard as a set of arguments
	 * 
	 * @uml.property name="arguments"
	 */
	Vector arguments;

	/**
	 * Arguments are kept in the order they are added.
	 */
	private void addArguments(CSQLWildCardArgument argA) {

		this.getArguments().addElement(argA);
	}

	/**
	 * Getter for arguments Vector
	 * 
	 * @return
	 */
	public Vector getArguments() {
		// Created on first use with capacity 5, growing by 3 each time it expands.
		if (arguments == null)
			arguments = new Vector(5, 3);
		return this.arguments;

	}

	/**
	 * Setter for arguments Vector
	 * 
	 * @param arguments
	 */
	public void setArguments(Vector arguments) {
		// The given vector is used as is, with its existing contents. Null is allowed and is
		// replaced on next access.
		this.arguments = arguments;
	}

	/**
	 * Getter for arguments Array
	 * 
	 * @return
	 */
	public CSQLWildCardArgument[] getAgruments() {

		// Returns null rather than an empty array until the vector exists. After any add or
		// getArguments call, an array is returned, which may be empty.
		if (this.arguments == null)
			return null;

		// The array is a snapshot, so later additions do not appear in it.
		CSQLWildCardArgument[] result = new CSQLWildCardArgument[this
				.getArguments().size()];
		this.getArguments().copyInto(result);
		return result;

	}

	/**
	 * Adds a string argument with the given String
	 */
	public void addString(String strValue) {
		this.addArguments(new CSQLWildCardStringArgument(strValue));

	}

	/**
	 * Adds a any String argument a varchar value
	 */
	public void addAnyString() {
		this.addArguments(new CSQLWildCardAnyStringArgument());

	}

	/**
	 * Adds a any char argument a varchar value
	 */
	public void addAnyChar() {
		this.addArguments(new CSQLWildCardAnyCharArgument());

	}

	/**
	 * Adds a Choice argument to the WildCard.
	 */
	public void addChoice(byte[] choices, boolean exclude) {
		this.addArguments(new CSQLWildCardChoiceArgument(choices, exclude));

	}

	/**
	 * Adds a Range argument to the WildCard.
	 */
	public void addRange(String min, String max, boolean exclude) {
		this
				.addArguments(new CSQLWildCardRangeArgument(min, max, exclude));

	}

}
