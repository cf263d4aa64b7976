/*
 * Abstract view instance exposing an ID, an internal id and its parent class name.
 */
package com.selveria.c3d.core.projectviews;

public abstract class CProjectViewInstance {

	public abstract String getID();
	public abstract String getInternalId();
	public abstract String getParentClassName();

}
