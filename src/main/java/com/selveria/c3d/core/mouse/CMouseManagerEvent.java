/*
 * Immutable notice passed to mouse manager listeners about a component in a named group being
 * added, removed or changed.
 */
package com.selveria.c3d.core.mouse;

public class CMouseManagerEvent {

	/**
	 * Event codes returned by getEventType; the constructor does not check that the type is one of
	 * them.
	 */
	public static final int MOUSE_COMPONENT_REMOVED = 0;
	public static final int MOUSE_COMPONENT_ADDED = 1;
	public static final int MOUSE_COMPONENT_CHANGED = 2;
	
	private int type;
	private String groupName;
	private IMouseManagerComponent newMouseManagerComponent;
	private IMouseManagerComponent oldMouseManagerComponent;
	
	/**
	 * No argument is validated, so either component or the group name may be null and listeners
	 * should check before use.
	 */
	public CMouseManagerEvent(int type, String groupName, IMouseManagerComponent newMouseManagerComponent, IMouseManagerComponent oldMouseManagerComponent) {
		this.type = type;
		this.groupName = groupName;
		this.newMouseManagerComponent = newMouseManagerComponent;
		this.oldMouseManagerComponent = oldMouseManagerComponent;		
	}

	public String getGroupName() {
		return groupName;
	}

	public int getEventType() {
		return type;
	}

	public IMouseManagerComponent getNewMouseManagerComponent() {
		return newMouseManagerComponent;
	}

	public IMouseManagerComponent getOldMouseManagerComponent() {
		return oldMouseManagerComponent;
	}
	
}
