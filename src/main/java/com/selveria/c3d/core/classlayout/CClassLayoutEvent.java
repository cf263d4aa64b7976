/*
 * Immutable event pairing an int type code from the constants below with the layout it concerns.
 */
package com.selveria.c3d.core.classlayout;

/**
 * Class layout Event
 */
public class CClassLayoutEvent
{
	/**
	 * Types of events
	 */
	public static final int RESET_LAYOUTS = 0;
	public static final int LAYOUT_CREATED = 1;
	public static final int LAYOUT_DELETED = 2;
	public static final int LAYOUT_SAVED = 3;
	public static final int LAYOUT_SWITCHED = 4;
	
	/**
	 * Type codes jump from 4 to 10 and 31, so they do not form one contiguous range.
	 */
	public static final int LAYOUT_OPENED_COMMAND = 10;
	public static final int LAYOUT_PRESAVED = 31;

	private int type;
	private CClassLayout layout;
	
	public CClassLayoutEvent(int type, CClassLayout layout)
	{
		this.type = type;
		this.layout = layout;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public CClassLayout getLayout()
	{
		return this.layout;
	}
	
}
