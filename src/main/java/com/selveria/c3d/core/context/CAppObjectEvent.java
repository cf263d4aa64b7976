/*
 * Event carrying a property change: a property name with its old and new values, and a string
 * source read back as a class id.
 */
package com.selveria.c3d.core.context;

import java.util.EventObject;

public class CAppObjectEvent extends EventObject {

	String propertyName = null;
	Object oldValue = null;
	Object newValue = null;

	/**
	 * Creates an event for a property change of the given source.
	 */

	public CAppObjectEvent(String strSource, String strProperty, Object oldVal, Object newVal) {
		super(strSource);

		this.propertyName = strProperty;
		this.oldValue = oldVal;
		this.newValue = newVal;

	}

	/**
	 * Returns the constructor's string source, cast back from getSource.
	 */
	public String getClassID() {
		return (String) getSource();
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
