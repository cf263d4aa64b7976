package com.selveria.c3d.core.project.property;

/**
 * Tells property listeners that a property has a new value; the old value is null when the
 * property was not set before.
 */
public class CPropertyEvent {

	private String propertyName;
	private Object newValue;
	private Object oldValue;

	public CPropertyEvent(String propertyName, Object newValue, Object oldValue) {
		this.propertyName = propertyName;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public Object getNewValue() {
		return newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}
}
