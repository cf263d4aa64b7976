/*
 * Declares the one contract that every subclass reports its bounding box.
 */
package com.selveria.c3d.core.geometry;

public abstract class CObject {

	public abstract CBoundingBox getBoundingBox();
}
