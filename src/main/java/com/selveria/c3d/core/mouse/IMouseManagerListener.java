/*
 * Listener called with a CMouseManagerEvent when the mouse manager's components change.
 */
package com.selveria.c3d.core.mouse;

public interface IMouseManagerListener {

	public void mouseManagerChanged(CMouseManagerEvent event);
	
}
