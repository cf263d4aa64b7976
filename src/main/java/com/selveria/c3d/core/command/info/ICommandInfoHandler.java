package com.selveria.c3d.core.command.info;

import com.selveria.c3d.core.serialization.ICommandInfoSerializationHandler;

/**
 * marshall and unmarshall convert between CCommandInfo and String. Serialization handlers are
 * attached through register and unregister.
 */
public interface ICommandInfoHandler {

	public static final String ID = "COMMAND_INFO_HANDLER";
	
	/**
	 * Create a CommandInfo with the specified name 
	 */
	public CCommandInfo createCommandInfo(String name);
	
	/**
	 * Registers a handler for serialization and deserialization
	 */
	public void registerCommandInfoSerializationHandler(ICommandInfoSerializationHandler handler);
	
	/**
	 * Reverses registerCommandInfoSerializationHandler for the same handler.
	 */
	public void unregisterCommandInfoSerializationHandler(ICommandInfoSerializationHandler handler);
	
	/**
	 * Marshalls the CommandInfo 
	 */
	public String marshall(CCommandInfo command) throws Exception;
	
	/**
	 * Unmarshalls the CommandInfo 
	 */
	public CCommandInfo unmarshall(String text) throws Exception;
	
}
