/*
 * Callback that receives each hyper map change event.
 */
package com.selveria.c3d.graphics.core.map;

public interface I3DHyperMapListener {

	public void hyperMapDataChanged(C3DHyperMapEvent event);
}
