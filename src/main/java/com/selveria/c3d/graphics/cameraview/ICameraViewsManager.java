/*
 * Declares the camera view manager. It creates, saves, removes, applies and lists named camera
 * views, and listeners can be registered for view changes. It extends IExportableManager with
 * CCameraView and CCameraViewData as its type arguments.
 */
package com.selveria.c3d.graphics.cameraview;

import selveria.c3d.core.generics.export.IExportableManager;

/**
 * Interfaz del manejador de vistas de cámara
 */
public interface ICameraViewsManager extends IExportableManager<CCameraView, CCameraViewData> {

	public static final String ID = "CAMERA_VIEWS_MANAGER";
	
	/**
	 * Removal comes in two overloads, by name here and by view object below, and both return a
	 * CCameraView.
	 */
	public CCameraView removeCameraView(String pName) throws CCameraException;

	public void setCameraView(String pName);

	/**
	 * Unlike saveCameraView, this takes no private flag.
	 */
	public CCameraView createCameraView(String pName, String pDescription, float[] pViewPosition, float[] pViewUp, float[] pViewCenter, float pFoV) throws CCameraException;

	public CCameraView getCameraView(String pName);

	public CCameraView[] getCameraViews();

	public CCameraView getCurrentCameraView() throws CCameraException;

	public void addCameraViewsListener(ICameraViewsListener pListener);

	public void removeCameraViewsListener(ICameraViewsListener pListener);

	public CCameraView removeCameraView(CCameraView pCameraViewData) throws CCameraException;

	public void persistCameraView();

	public void setCameraView(CCameraView pCameraView);

	public CCameraView saveCameraView(String pName, String pDescription, float[] pViewPosition, float[] pViewUp, float[] pViewCenter, float pFoV, boolean pIsPrivate) throws CCameraException;
	
	/**
	 * Takes an existing CCameraView in place of the three position, up and center arrays, while
	 * still taking its own field of view.
	 */
	public CCameraView saveCameraView(String pName, String pDescription, CCameraView pView, float pFoV, boolean pIsPrivate) throws CCameraException;

}
