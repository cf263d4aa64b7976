package com.selveria.c3d.core.sql.value;

/**
 * A Value in a SQLVarchar that represents a character Set in a WildCard.
 */
public class CSQLWildCardChoiceArgument extends CSQLWildCardArgument {

	/**
	 * Characters that compound the Set
	 */
	byte[] choices;

	/**
	 * The Set excludes the specified characters.
	 */
	boolean exclude;

	/**
	 * Constructor
	 * 
	 * @param choicesA
	 */
	public CSQLWildCardChoiceArgument(byte[] choicesA) {

		// Defaults to an including set.
		this(choicesA, false);

	}

	/**
	 * Constructor
	 * 
	 * @param choicesA
	 * @param excludeA
	 */
	public CSQLWildCardChoiceArgument(byte[] choicesA, boolean excludeA) {

		// The array is stored by reference and shared with the caller. getChoices returns that
		// same array.
		this.choices = choicesA;
		this.exclude = excludeA;

	}

	/**
	 * Getter for choices
	 * 
	 * @return
	 */
	public byte[] getChoices() {

		return this.choices;
	}

	/**
	 * Setter for choices
	 * 
	 * @param choicesA
	 */
	public void setChoices(byte[] choicesA) {

		this.choices = choicesA;
	}

	/**
	 * Getter for exclude
	 * 
	 * @return
	 */
	public boolean getExclude() {

		return this.exclude;
	}

	/**
	 * Setter for exclude
	 * 
	 * @param excludeA
	 */
	public void setExclude(boolean excludeA) {

		this.exclude = excludeA;
	}

	/**
	 * Getter for 'exclude' property
	 * 
	 * @return
	 */
	public boolean isExclude() {

		// Reads the same flag as getExclude.
		return this.exclude;
	}

}
