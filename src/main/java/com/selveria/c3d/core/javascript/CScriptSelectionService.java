/*
 * Builds points from three double coordinates and creates a volume selection from two such points.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptSelectionService {
	public abstract void createVolumeSelection(CScriptPoint3D point1, CScriptPoint3D point2);

	/**
	 * Takes doubles, although CScriptPoint3D.getPoint reports its coordinates as floats.
	 */
	public abstract CScriptPoint3D createPoint(double x, double y, double z);
}
