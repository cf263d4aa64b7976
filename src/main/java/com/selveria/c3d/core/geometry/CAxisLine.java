/*
 * Abstract tagged line tied to a CComponent, with start, end and text-origin points.
 */
package com.selveria.c3d.core.geometry;

public abstract class CAxisLine {

	public abstract CComponent getComponent();

	public abstract float[] getEndPoint();

	public abstract String getTag();

	public abstract float[] getTextOrigin();

	public abstract float[] getStartPoint();
}
