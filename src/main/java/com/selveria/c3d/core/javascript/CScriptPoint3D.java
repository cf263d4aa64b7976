/*
 * Returns a point's coordinates as a float array through getPoint.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptPoint3D {
	public abstract float[] getPoint();
}
