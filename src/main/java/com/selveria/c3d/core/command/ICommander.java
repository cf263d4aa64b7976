package com.selveria.c3d.core.command;

import com.selveria.c3d.core.command.info.CCommandInfo;

/**
 * Extends ICommandModes, so the mode flags that execute takes are in scope for implementors
 * without qualification.
 */
public interface ICommander extends ICommandModes {

	/**
	 * Differs from ICommandManager.ID, which is "COMMAND_MANAGER".
	 */
	public static final String ID = "COMMANDER";

	/**
	 * Adds a command listener
	 * @param commandlistener listener to add
	 */
	public void addCommanderListener(ICommanderListener commandlistener);
	
	/**
	 * Checks if the command info is handleable 
	 * @param commandInfo to be checked
	 * @return true if the command info can be handled, otherwise false
	 * @throws CCommandNotFoundException if the command info can't be handled
	 */
	public boolean canHandleCommandInfo(CCommandInfo commandInfo) throws CCommandNotFoundException;

	/**
	 * Executes the command passed
	 * @param mode the execution mode
	 * @param commandInfo the command info to execute
	 */
	public void execute(int mode, CCommandInfo commandInfo) throws CCommandException;
	
	/**
	 * Removes a command listener
	 * @param commandlistener listener to remove
	 */
	public void removeCommanderListener(ICommanderListener commandlistener);

}
