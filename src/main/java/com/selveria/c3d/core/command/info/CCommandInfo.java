package com.selveria.c3d.core.command.info;

/**
 * CCommand.canHandleCommandInfo compares getName case-sensitively with its command name.
 * Subclasses decide how parameters are stored and persisted.
 */
public abstract class CCommandInfo {
	
	/**
	 * Adds a command parameter
	 * @param name the name of the command parameter
	 * @param value the value of the command parameter
	 */
	public abstract void addParameter(String name, Object value);
	
	/**
	 * Adds a command parameter
	 * @param name the name of the command parameter
	 * @param value the value of the command parameter
	 * @param persistParameter true if the command info is to be saved in the timeline
	 */
	public abstract void addParameter(String name, Object value, boolean persistParameter);

	/**
	 * Gets the name of the command to be executed
	 * @return the command name
	 */
	public abstract String getName();
	
	/**
	 * Gets a command parameter
	 * @param name the name of the command parameter
	 * @return the value of the command parameter
	 */
	public abstract Object getParameter(String name);
	
	/**
	 * Gets a command parameter
	 * @param name the name of the command parameter
	 * @return the value of the command parameter
	 */
	public abstract Object getParameter(String name, Object defaultValue);

}
