package com.selveria.c3d.core.string;

import com.selveria.c3d.core.exception.CException;

import java.util.List;

/**
 * The Resource String Manager use to get key value from the resource bundle
 */
public interface IResourceStringManager {

	/**
	 * Several getString overloads take one argument, so a bare null literal such as
	 * getString(null) matches both the String and CException forms. Java then rejects the call as
	 * ambiguous, and a cast is needed to pick one. The List overloads are told apart only by the
	 * String or int second argument.
	 */
	public static final String ID = "RESOURCE_STRING_MANAGER";

	// Set of int methods

	/**
	 * Get the state code internationalized resource
	 * 
	 * @param stateCode
	 *            State code
	 * 
	 * @return State code internationalized resource (String object)
	 */
	abstract public String getString(int stateCode);

	/**
	 * Get the state code internationalized resource
	 * 
	 * @param stateCode
	 *            State code
	 * @param arguments
	 *            Arguments
	 * 
	 * @return State code internationalized resource (String object)
	 */
	abstract public String getString(int stateCode, Object arguments[]);

	// Set of String methods

	/**
	 * Get a resource string according to a key
	 * 
	 * @param key
	 *            Key value
	 * 
	 * @return Resource string
	 */
	abstract public String getString(String key);

	/**
	 * Get a resource string according to a key
	 * 
	 * @param key
	 *            Key value
	 * @param arguments
	 *            Arguments
	 * 
	 * @return Resource string
	 */
	abstract public String getString(String key, Object arguments[]);

	// Set of others methods

	/**
	 * Get the current exception internationalized resource
	 * 
	 * @param exception
	 *            Exception
	 * 
	 * @return Current exception internationalized resource (String object)
	 */
	abstract public String getString(CException exception);

	/**
	 * Get a string with an argument
	 * 
	 * @param stringKey
	 *            String key
	 * @param argument
	 *            Argument
	 * 
	 * @return String value
	 */
	abstract public String getString(List stringKey, String argument);

	/**
	 * Return a string containing arguments inside
	 * 
	 * @param stringKey
	 *            String key
	 * @param arguments
	 *            Arguments
	 * 
	 * @return String value
	 */
	abstract public String getString(List stringKey, int arguments);

}
