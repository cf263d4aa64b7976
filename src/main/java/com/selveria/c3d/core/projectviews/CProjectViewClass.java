/*
 * Abstract view class exposing its class name and its ID, description and URL field names.
 */
package com.selveria.c3d.core.projectviews;

public abstract class CProjectViewClass {

	public abstract String getClassName();
	
	public abstract String getIDFieldName();
	
	public abstract String getDescriptionFieldName();
	
	public abstract String getURLFieldName();
}
