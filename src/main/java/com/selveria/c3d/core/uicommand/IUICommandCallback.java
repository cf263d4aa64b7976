/*
 * Callback contract keyed by NAME that receives command info through preExecute and an untyped
 * object through callback.
 */
package com.selveria.c3d.core.uicommand;

import com.selveria.c3d.core.command.info.CCommandInfo;

public interface IUICommandCallback {

	/*
	 *  ID
	 */
	public static final String NAME = "UI_COMMAND_CALLBACK";

	public void preExecute(CCommandInfo commandInfo);
	
	public void callback(Object uiCommandCallback);
}
