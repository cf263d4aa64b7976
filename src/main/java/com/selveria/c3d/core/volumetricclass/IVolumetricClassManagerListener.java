/*
 * Observer that receives CVolumetricClassManagerEvent notices through a single callback method.
 */
package com.selveria.c3d.core.volumetricclass;

public interface IVolumetricClassManagerListener
{
	public void volumetricClassChanged(CVolumetricClassManagerEvent event);
}
