/*
 * Contract for loading, resetting and deleting camera view data, where reset declares no checked
 * exception.
 */
package com.selveria.c3d.graphics.cameraview;

public interface ICameraViewsDAOHandler {

	public void load(CCameraViewData pCameraViewData) throws Exception;
	public void reset();
	public void delete(CCameraViewData pCameraViewData) throws Exception;
	
}
