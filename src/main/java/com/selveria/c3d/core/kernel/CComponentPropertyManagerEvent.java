/*
 * Event value handed to IComponentPropertyManagerListener: an int type code plus, for property
 * changes, the property name, component, value and inherited flag. It has no setters, so its
 * fields are fixed at construction.
 */
package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CComponent;

public class CComponentPropertyManagerEvent {
	public static final int START_BULK_CHANGE = 0;
	public static final int END_BULK_CHANGE = 1;
	public static final int PROPERTY_CHANGED = 2;
	public static final int CLEAR_PROPERTIES = 3;

	private String propertyName;
	private Object value;
	private CComponent component;
	private boolean isInherited;
	private int type;

	/**
	 * Leaves propertyName, value and component null and isInherited false, which suits the type
	 * codes that carry no payload.
	 */
	public CComponentPropertyManagerEvent(int type) {
		this.type = type;
	}

	/**
	 * Always sets type to PROPERTY_CHANGED, whatever the arguments.
	 */
	public CComponentPropertyManagerEvent(String propertyName, CComponent component, Object value, boolean inherited) {
		this.propertyName = propertyName;
		this.value = value;
		this.component = component;
		this.isInherited = inherited;
		this.type = PROPERTY_CHANGED;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getValue() {
		return value;
	}

	public CComponent getComponent() {
		return component;
	}

	public boolean isInherited() {
		return isInherited;
	}

	public int getType() {
		return type;
	}
}
