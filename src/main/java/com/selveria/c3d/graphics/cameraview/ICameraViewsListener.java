package com.selveria.c3d.graphics.cameraview;

/**
 * Interfaz a implementar por los listeners de cambios de vistas
 */
public interface ICameraViewsListener {

	/**
	 * The event type is one of the CCameraViewEvent constants, read through getType.
	 */
	public void cameraViewAccessed(CCameraViewEvent pCameraViewEvent);
}
