package com.selveria.c3d.core.classlayout;

/**
 * Listener interface for the class layout
 */
public interface IClassLayoutManagerListener
{
	/**
	 * Fires an event when a class layout 
	 * has been changed or created or saved.
	 * 
	 * @param event The layout event fired
	 */
	public void classLayoutEventFired(CClassLayoutEvent event);
	/**
	 * Fires an event when a class layout node
	 * has been modified, extended or restricted.
	 * 
	 * @param event The node event fired
	 */
	public void classLayoutNodeEventFired(CClassLayoutNodeEvent event);
}
