package com.selveria.c3d.core.appmode;

public interface IApplicationDeploymentManagerListener {

	/**
	 * Fires when the application status changes
	 * 
	 * @param appDeploymentManagerEvent deployment event
	 */
	public void applicationStatusChanged(CApplicationDeploymentManagerEvent appDeploymentManagerEvent);
}
