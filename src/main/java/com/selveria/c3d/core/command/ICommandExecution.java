package com.selveria.c3d.core.command;

import com.selveria.c3d.core.command.info.CCommandInfo;

/**
 * Same shape as ICommander.execute: a mode int and command info, no result.
 */
public interface ICommandExecution  {
	
	/**
	 * Executes the command passed
	 * @param mode the execution mode
	 * @param commandInfo the command info to execute
	 */
	public void executeCommand(int mode, CCommandInfo commandInfo) throws CCommandException;

}
