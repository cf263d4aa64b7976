/*
 * Abstract axis description exposing an id, a display label and a model file.
 */
package com.selveria.c3d.core.geometry;

public abstract class CAxis {

	public abstract String getAxisId();

	public abstract String getLabel();

	public abstract String getModelFile();
}
