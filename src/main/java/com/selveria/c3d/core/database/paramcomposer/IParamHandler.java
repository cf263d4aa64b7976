package com.selveria.c3d.core.database.paramcomposer;

/**
 * Resolves variable ids within one category; getObjectForId may yield a temporary object whose
 * final string comes from getNewValueForId.
 */
public interface IParamHandler {
	/**
	 *  Gets the category id of this param handler 
	 */
	public String getCategoryId();

	/**
	 * Gets a object for variable id
	 * The object may be a string or a string conversible object, and can need the <code>getNewValueForId</code> to get the true variable string value (ex. a temporal id)
	 * @param id variable id
	 * @return object for this variable id,
	 */
	public Object getObjectForId(String id);
	
	/**
	 * Gets a new value string variable id
	 * @param id variable id
	 * @return new string variable value
	 */
	public String getNewValueForId(String id);
}
