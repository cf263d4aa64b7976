/*
 * Abstract bag of named, untyped properties with a type name, read and written by property name.
 */
package com.selveria.c3d.core.paramvalues;

import java.util.Collection;

public abstract class CParamValuesDefinitionData {

	public abstract Collection getProperties();
	public abstract Object getProperty(String name);
	public abstract String getTypeName();
	public abstract void setProperty(String name, Object value);

}
