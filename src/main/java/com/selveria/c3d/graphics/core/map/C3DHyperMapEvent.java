/*
 * Pairs a component with one of the integer type codes below, forming what
 * I3DHyperMapListener.hyperMapDataChanged receives.
 */
package com.selveria.c3d.graphics.core.map;

public class C3DHyperMapEvent {

	public static final int COMPONENT_ADDED = 1;
	public static final int COMPONENT_DELETED = 2;
	public static final int MAP_LOADED = 3;
	public static final int MAP_UNLOADED = 4;
	public static final int MAP_CREATED = 5;
	public static final int COMPONENT_MODIFIED = 6;
	private int type;
	private C3DHyperMapComponent object;
	/**
	 * The type is stored as given and not checked against the constants.
	 */
	public C3DHyperMapEvent(C3DHyperMapComponent object,int type)
	{
		this.object=object;
		this.type=type;
	}
	public C3DHyperMapComponent getObject()
	{
		return object;
	}

	public int getType() {
		return type;
	}
}
