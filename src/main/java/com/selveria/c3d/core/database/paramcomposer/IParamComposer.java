package com.selveria.c3d.core.database.paramcomposer;

/**
 * Interface for param composer that recognize and compose variables in a text
 *
 */
public interface IParamComposer {
	/**
	 * Identifier string for this interface; the other manager interfaces here each declare their
	 * own ID constant in the same way.
	 */
	public static final String ID = "PARAM_COMPOSER";
	
	/**
	 * Compose a text with variables
	 * @param text the text.
	 * @return composed text
	 */
	public String composeVariable(IParamHandler paramHandler, String text);
	
	/**
	 * Find the values that must be obtained from a param
	 * @param text the text where the variables are specified
	 * @return found param ids
	 */
	public Object[] getDependencies(String text);
	
	/**
	 * Add a param handler
	 * @param paramHandler param handler
	 */
	public void addParamHandler(IParamHandler paramHandler);

	/**
	 * Remove a param handler
	 * @param paramHandler param handler
	 */
	public void removeParamHandler(IParamHandler paramHandler);	
}
