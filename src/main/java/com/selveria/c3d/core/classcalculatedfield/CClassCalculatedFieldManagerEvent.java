package com.selveria.c3d.core.classcalculatedfield;

/**
 * Events, which are fired by the class calculated field manager
 */
public class CClassCalculatedFieldManagerEvent
{
	/**
	 * Event type codes for the constructor. The constructor accepts any int, so it is the caller's
	 * job to keep to these three values.
	 */
	public static final int CALCULATEDFIELD_ADDED = 0;
	public static final int CALCULATEDFIELD_CHANGED = 1;
	public static final int CALCULATEDFIELD_REMOVED = 2;
	
	/**
	 * Stays false unless setReset is called after construction.
	 */
	boolean isReset = false;
	
	int eventType;
	CClassCalculatedField calculatedField;
	
	/**
	 * Stores both arguments exactly as given, with no null or range check.
	 */
	public CClassCalculatedFieldManagerEvent(int eventType, CClassCalculatedField calculatedField)
	{
		this.eventType = eventType;
		this.calculatedField = calculatedField;
	}
	/**
	 * returns the type of event
	 * 
	 * @return The type of Event
	 */
	public int getEventType()
	{
		return this.eventType;
	}
	/**
	 * returns the calculated field
	 * 
	 * @return The class calculated field
	 */
	public CClassCalculatedField getClassCalculatedField()
	{
		return this.calculatedField;
	}
	/**
	 * Sets reset Status
	 * 
	 * @param isReset The status for reset
	 */
	public void setReset(boolean isReset)
	{
		this.isReset = isReset;
	}
	/**
	 * Returns reset Status
	 * 
	 * @return The status for reset
	 */
	public boolean isReset()
	{
		return this.isReset;
	}
}
