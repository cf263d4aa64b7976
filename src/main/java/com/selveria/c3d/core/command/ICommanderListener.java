package com.selveria.c3d.core.command;

/**
 * The event's getType separates PRE_EXCECUTE from POST_EXCECUTE notifications.
 */
public interface ICommanderListener {
	
	/**
	 * Executed when a command has been processed
	 * @param commandEvent the command event
	 */
	public void commandProcess(CCommandEvent commandEvent);

}
