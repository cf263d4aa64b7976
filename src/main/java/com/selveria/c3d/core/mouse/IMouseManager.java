/*
 * Service, identified by ID, that holds mouse manager components, settable per group name, and
 * lets listeners subscribe to CMouseManagerEvent changes.
 */
package com.selveria.c3d.core.mouse;

public interface IMouseManager {

	public final static String ID = "MOUSE_MANAGER";
	
	public void setMouseManagerComponent(String groupName, IMouseManagerComponent newComponent);

	public void addMouseManagerComponent(IMouseManagerComponent added);

	public void removeMouseManagerComponent(IMouseManagerComponent removed);
	
	public void addMouseManagerListener(IMouseManagerListener listener);
	
	public void removeMouseManagerListener(IMouseManagerListener listener);
	
}
