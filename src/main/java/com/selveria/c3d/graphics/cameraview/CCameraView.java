package com.selveria.c3d.graphics.cameraview;

/**
 * Las instancias de esta clase definen las vistas guardadas. Las vistas se guardarán con un nombre y una descripcion.
 */
public abstract class CCameraView {

	/**
	 * Read-only view of a saved camera. Unlike CCameraViewData, it also exposes clip distances and
	 * a view angle.
	 */
	public abstract float[] getViewPosition();

	public abstract float[] getViewUpDirection();

	public abstract float[] getPointOfRotation();

	public abstract float getFov();

	public abstract double getBackClipDistance();

	public abstract double getFrontClipDistance();

	public abstract double getViewAngle();

	public abstract String getDescription();

	public abstract String getName();
}
