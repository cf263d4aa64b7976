package com.selveria.c3d.core.command;

import com.selveria.c3d.core.command.info.CCommandInfo;

/**
 * Unlike ICommander.execute, executeCommand returns a result, and getLastCommandReturn exposes the
 * most recent one.
 */
public interface ICommandManager {

	/**
	 * Differs from ICommander.ID, which is "COMMANDER"; the two interfaces carry separate
	 * identifiers.
	 */
	public static final String ID = "COMMAND_MANAGER";

	/**
	 * Adds a command listener
	 * @param commandlistener listener to add
	 */
	public void addCommanderListener(ICommanderListener commandlistener);
	
	/**
	 * Removes a command listener
	 * @param commandlistener listener to remove
	 */
	public void removeCommanderListener(ICommanderListener commandlistener);

	/**
	 * Executes the command
	 * @param commandInfo
	 * @return the result of the command
	 * @throws CCommandException if and error occurrs
	 */
	public Object executeCommand(CCommandInfo commandInfo) throws CCommandException;
	
	/**
	 * Gets last command return
	 * @return the last command return
	 */
	public Object getLastCommandReturn();

	/** 
	 * Gets the command caption for de UI
	 * @param commandInfo the command info of which the caption is needed
	 * 
	 * @return the command caption
	 */
	public String getCommandCaption(CCommandInfo commandInfo);

}
