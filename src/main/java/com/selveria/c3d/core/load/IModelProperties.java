package com.selveria.c3d.core.load;

/**
 * 
 * Holds the various property lengths of a Model.
 * 
 */
public interface IModelProperties
{
	/**
	 * Maximum inputVariable length for Model Name.
	 * To be used as a preference
	 */
	public static final int MODEL_NAME_LENGTH = 200;

	/**
	 * Maximum DB length For an Property Variable Name.
	 * 
	 */
	public static final int PROPERTY_NAME_LENGTH = 200;
	
	
	/**
	 * Maximum length for the Connectivity/Relations Name
	 * 
	 */
	public static final int RELATION_NAME_LENGTH = 200; 
	
	/**
	 * Maximum length for the Connectivity/Relation Target field.
	 * 
	 */
	public static final int RELATION_TARGET_NAME_LENGTH = 200; 
}
