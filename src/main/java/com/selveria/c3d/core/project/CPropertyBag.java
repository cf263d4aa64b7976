/*
 * Abstract set of string properties, listed by name and read or written by name.
 */
package com.selveria.c3d.core.project;

public abstract class CPropertyBag {

	public abstract String[] getPropertyNames();
	
	public abstract String getProperty(String propertyName);
	
	public abstract void setProperty(String propertyName, String propertyValue);
	
}
