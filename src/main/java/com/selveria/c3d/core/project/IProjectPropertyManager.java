/*
 * Service, identified by ID, that holds named project properties of any object type, lets property
 * listeners subscribe, and offers save, which may throw CPropertyException.
 */
package com.selveria.c3d.core.project;

import com.selveria.c3d.core.project.property.CPropertyException;
import com.selveria.c3d.core.project.property.IPropertyListener;

public interface IProjectPropertyManager {

	public static final String ID = "PROJECT_PROPERTY_MANAGER";
	
	public void setProperty(String propertyName, Object propertyValue);
	
	public Object getProperty(String propertyName);
	
	public void addPropertyListener(IPropertyListener listener);
	
	public void removePropertyListener(IPropertyListener listener);
	
	public void save() throws CPropertyException;
	
}
