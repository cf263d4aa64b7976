/*
 * Holds two 3D points as float triples and caches the per-axis differences and straight-line
 * distance between them. Every point change goes through setPoints, which rejects a null array or
 * one without exactly three elements by throwing a CDistanceException with a translated message.
 * Only after both checks pass does it store the arrays and call recalculate, so the getters always
 * return values matching the current points.
 */
package com.selveria.c3d.graphics.annotation.measuredistance;

import selveria.c3d.core.i18n.CI18n;

/**
 * Esta clase representa la distancia (con sus diferenciales) entre dos puntos en el espacio 3D
 */
public class CDistance {
	
	/**
	 * Variables
	 */
	private float[] point1;
	private float[] point2;
	private float deltaX;
	private float deltaY;
	private float deltaZ;
	private double distance;

	public CDistance() throws CDistanceException {
		setPoints(new float[] { 0, 0, 0 }, new float[] { 0, 0, 0 });
	}

	public CDistance(float[] pPoint1, float[] pPoint2) throws CDistanceException {
		setPoints(pPoint1, pPoint2);
	}

	/**
	 * Both checks run before any assignment, so a failed call leaves the previous points and
	 * values unchanged. Arrays are stored by reference and not copied, so later edits to the
	 * caller's array are not reflected until setPoints runs again.
	 */
	public void setPoints(float[] pPoint1, float[] pPoint2) throws CDistanceException {

		if ((pPoint1 == null) || (pPoint1.length != 3)) {
			CDistanceException exception = new CDistanceException();
			exception.setMessage(CI18n.getString("Point1 is invalid"));
			throw exception;
		}

		if ((pPoint2 == null) || (pPoint2.length != 3)) {
			CDistanceException exception = new CDistanceException();
			exception.setMessage(CI18n.getString("Point2 is invalid"));
			throw exception;
		}

		point1 = pPoint1;
		point2 = pPoint2;
		recalculate();
	}

	public void setPoint1(float[] pPoint1) throws CDistanceException {
		setPoints(pPoint1, point2);
	}

	public void setPoint2(float[] pPoint2) throws CDistanceException {
		setPoints(point1, pPoint2);
	}

	/**
	 * Deltas are signed, point2 minus point1. For example, point1 (0,0,0) and point2 (3,4,0) give
	 * deltas 3, 4 and 0 and distance 5.
	 */
	private void recalculate() {
		deltaX = point2[0] - point1[0];
		deltaY = point2[1] - point1[1];
		deltaZ = point2[2] - point1[2];
		distance = Math.sqrt(Math.pow(point2[0] - point1[0], 2) + Math.pow(point2[1] - point1[1], 2) + Math.pow(point2[2] - point1[2], 2));
	}

	public float[] getPoint1() {
		return point1;
	}

	public float[] getPoint2() {
		return point2;
	}

	public float getDeltaX() {
		return deltaX;
	}

	public float getDeltaY() {
		return deltaY;
	}

	public float getDeltaZ() {
		return deltaZ;
	}

	public double getDistance() {
		return distance;
	}
}
