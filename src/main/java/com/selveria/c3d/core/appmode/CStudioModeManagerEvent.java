package com.selveria.c3d.core.appmode;

public class CStudioModeManagerEvent {

	private int currentMode;

	/**
	 * @param currentMode
	 */
	public CStudioModeManagerEvent(int currentMode) {
		this.currentMode = currentMode;
	}

	/**
	 * @return the mode
	 */
	public int getCurrentMode() {
		return this.currentMode;
	}

	/**
	 * @param currentMode the mode to set
	 */
	public void setCurrentMode(int currentMode) {
		this.currentMode = currentMode;
	}

}
