package com.selveria.c3d.core.classcompositekey;

/**
 * Events which are fired by the composite key manager
 */
public class CClassCompositeKeyManagerEvent
{
	/**
	 * Types of events
	 */
	public static final int COMPOSITEKEY_ADDED = 0;
	/**
	 * These codes continue from COMPOSITEKEY_ADDED = 0. The constructor accepts any int and does
	 * not check it against them.
	 */
	public static final int COMPOSITEKEY_CHANGED = 1;
	public static final int COMPOSITEKEY_REMOVED = 2;
	
	/**
	 * Stays false unless setReset is called after construction.
	 */
	boolean isReset = false;
	
	int eventType;
	CClassCompositeKey compositeKey;
	
	public CClassCompositeKeyManagerEvent(int eventType, CClassCompositeKey compositeKey)
	{
		this.eventType = eventType;
		this.compositeKey = compositeKey;
	}
	
	public int getEventType()
	{
		return this.eventType;
	}
	
	public CClassCompositeKey getClassCompositeKey()
	{
		return this.compositeKey;
	}
	/**
	 * Sets reset value
	 * 
	 * @param isReset Reset value for the event
	 */
	public void setReset(boolean isReset)
	{
		this.isReset = isReset;
	}
	/**
	 * Returns reset value
	 * 
	 * @return Reset value for the event
	 */
	public boolean isReset()
	{
		return this.isReset;
	}
	
}
