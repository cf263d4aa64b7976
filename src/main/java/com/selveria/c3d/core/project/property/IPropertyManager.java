/*
 * Declares a store of properties keyed by string, with Object, int and boolean setters. Each
 * setter has an overload that takes a clearCache flag. The store also supports removing keys and
 * adding or removing change listeners. Only getPropertyInt and getPropertyBool declare
 * CPropertyException, while getProperty returns a plain Object. ID holds the service's key string.
 */
package com.selveria.c3d.core.project.property;

public interface IPropertyManager extends IProperties {
	public final static String ID = "PROPERTY_MANAGER";
	
	public void setProperty(String key, Object value, boolean clearCache);
	public void setProperty(String key, Object value);
	public void removeProperty(String key);
	public Object getProperty(String key);
	public void setPropertyInt(String key, int value);
	public void setPropertyBool(String key, boolean value);
	public void setPropertyInt(String key, int value, boolean clearCache);
	public void setPropertyBool(String key, boolean value, boolean clearCache);
	public int getPropertyInt(String key) throws CPropertyException;
	public boolean getPropertyBool(String key) throws CPropertyException;
	public void addPropertyChangeListener(IPropertyListener listener);
	public void removePropertyChangeListener(IPropertyListener listener);
	
}
