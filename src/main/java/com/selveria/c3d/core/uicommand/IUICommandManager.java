/*
 * Service contract, keyed by ID, that holds an activated flag, accepts untyped command objects,
 * returns command state by ID or by name, and executes a named command with a parameter map.
 */
package com.selveria.c3d.core.uicommand;

import java.util.Map;

/**
 * Manager of C3D commands
 */
public interface IUICommandManager {

	/*
	 *  ID
	 */
	public static final String ID = "UI_COMMAND_MANAGER";

	public boolean isActivated();

	public void setActivated(boolean activated);

	public void addUICommand(Object obj);

	public IUICommandState getUICommandStateByID(String uiCommandStateId);

	
	public IUICommandState getUICommandStateByName(String uiCommandName);

	
	public void executeUICommand(String uiCommandName, Map params) throws CUICommandException;

}
