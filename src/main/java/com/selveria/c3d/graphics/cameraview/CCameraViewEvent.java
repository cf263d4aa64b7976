package com.selveria.c3d.graphics.cameraview;

/**
 * Clase que representa un evento producido cuando cambia alguna vista de cámara
 */
public class CCameraViewEvent {

	/**
	 * Type codes start at 1. The constructor stores the given type without checking it against
	 * these constants.
	 */
	public static final int CHANGED = 1;

	public static final int ADDED = 2;

	public static final int REMOVED = 3;

	public static final int PERSISTED = 4;

	int type;

	CCameraView cameraView;

	public CCameraViewEvent(int pType, CCameraView pCameraView) {
		type = pType;
		cameraView = pCameraView;
	}

	public int getType() {
		return type;
	}

	public CCameraView getCameraView() {
		return cameraView;
	}

}
