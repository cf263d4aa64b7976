/*
 * Abstract volumetric class that exposes only a name and a type string.
 */
package com.selveria.c3d.core.volumetricclass;

public abstract class CVolumetricClass
{
	public abstract String getName();
	public abstract String getType();
}
