/*
 * Declares a manager that registers DAO handlers and creates or deletes camera view data,
 * reporting failure with CCameraException.
 */
package com.selveria.c3d.graphics.cameraview;

public interface ICameraViewsDAOManager {

	public static final String ID = "CAMERA_VIEWS_DAO_MANAGER";
	
	void addDAOManagerHandler(ICameraViewsDAOHandler pHandler);
	
	void removeDAOManagerHandler(ICameraViewsDAOHandler pHandler);
	
	CCameraViewData createCameraViewData(String pName, String pDescription, float[] pViewPosition, float[] pViewUpDirection, float[] pPointOfRotation, float pFov, boolean pIsPrivate) throws CCameraException;
	
	/**
	 * Gives a boolean result in addition to being able to throw.
	 */
	boolean deleteCameraViewData(CCameraViewData pCameraViewData) throws CCameraException;
	
}
