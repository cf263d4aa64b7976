/*
 * Mutable holder for one saved camera view: name, description, view position, up direction,
 * rotation point, field of view and a private flag. Values come either from the full constructor
 * or from setters after the empty constructor. Nothing is validated or copied, so the float arrays
 * stay shared with whoever passed them in.
 */
package com.selveria.c3d.graphics.cameraview;

/**
 * Esta clase guarda los datos de una vista de camara
 */
public class CCameraViewData {

	/**
	   * VARIABLES
	   */
	private String name;
	private float[] viewPosition;
	private float[] viewUpDirection;
	private float[] pointOfRotation;
	private float fov;
	private String description;
	private boolean isPrivate;

	/**
	   * CONSTRUCTORES
	   */
	public CCameraViewData(String pName, String pDescription, float[] pViewPosition, float[] pViewUpDirection, float[] pPointOfRotation, float pFov, boolean pIsPrivate) {
		// Arrays are kept by reference, so changing the caller's array afterwards also changes
		// this view.
		name = pName;
		description = pDescription;
		viewPosition = pViewPosition;
		viewUpDirection = pViewUpDirection;
		pointOfRotation = pPointOfRotation;
		fov = pFov;
		isPrivate = pIsPrivate;

	}

	/**
	 * Leaves the name, description and arrays null, fov 0 and isPrivate false until setters run.
	 */
	public CCameraViewData() {}

	public String getDescription() {
		return description;
	}

	public void setDescription(String pDescription) {
		description = pDescription;
	}

	public String getName() {
		return name;
	}

	public void setName(String pName) {
		name = pName;
	}

	public float[] getPointOfRotation() {
		return pointOfRotation;
	}

	public void setPointOfRotation(float[] pPointOfRotation) {
		pointOfRotation = pPointOfRotation;
	}

	public float[] getViewPosition() {
		return viewPosition;
	}

	public void setViewPosition(float[] pViewPosition) {
		viewPosition = pViewPosition;
	}

	public float[] getViewUpDirection() {
		return viewUpDirection;
	}

	public void setViewUpDirection(float[] pViewUpDirection) {
		viewUpDirection = pViewUpDirection;
	}

	public float getFov() {
		return fov;
	}

	public void setFov(float pFov) {
		fov = pFov;
	}

	@Override
	public String toString() {
		// Returns only the name, so toString yields null for a view built with the empty
		// constructor and never named.
		return getName();
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean pIsPrivate) {
		isPrivate = pIsPrivate;
	}

}
