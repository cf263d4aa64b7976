package com.selveria.c3d.core.appmode;

public class CApplicationDeploymentManagerEvent {
	int type;

	/**
	 * @param type the type to set
	 */
	public CApplicationDeploymentManagerEvent(int type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return this.type;
	}
}
