package com.selveria.c3d.core.appmode;

public interface IStudioModeManagerListener {

	/**
	 * Fires when studio mode changes
	 * 
	 * @param event mode event
	 */
	public void modeChanged(CStudioModeManagerEvent event);

}
