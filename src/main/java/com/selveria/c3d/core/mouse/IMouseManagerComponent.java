/*
 * Component that exposes its AWT mouse, motion and wheel listeners to the mouse manager and can be
 * deactivated.
 */
package com.selveria.c3d.core.mouse;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface IMouseManagerComponent {

	public MouseListener getMouseListener();
	
	public MouseMotionListener getMouseMotionListener();
	
	public MouseWheelListener getMouseWheelListener();
	
	public void desactivate();
	
}
