/*
 * Observer that is handed a CUICommandStateEvent once it is registered on a command state.
 */
package com.selveria.c3d.core.uicommand;

public interface IUICommandStateListener {

	public void stateChanged(CUICommandStateEvent event);
}
