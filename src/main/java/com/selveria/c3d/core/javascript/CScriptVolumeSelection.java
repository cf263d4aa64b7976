/*
 * A volume selection defined by two points, each read and replaced through its own getter and
 * setter.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptVolumeSelection {
	public abstract CScriptPoint3D getPoint1();

	public abstract CScriptPoint3D getPoint2();

	public abstract void setPoint1(CScriptPoint3D point1);

	public abstract void setPoint2(CScriptPoint3D point2);

}
