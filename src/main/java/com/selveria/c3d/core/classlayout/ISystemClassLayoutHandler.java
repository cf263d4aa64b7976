package com.selveria.c3d.core.classlayout;

/**
 * class layout handler for the system
 */
public interface ISystemClassLayoutHandler
{
	/**
	 * Generates a system class layout. If the layout already exists and is cached, the system generator should
	 * not generated it again.
	 * 
	 * @return CClassLayout
	 */
	public CClassLayout generateSystemLayout();
	/**
	 * Returns system layout name
	 * 
	 * @return The system layout name
	 */
	public String getSystemLayoutName();
	/**
	 * Returns the system layout
	 * 
	 * @return The system layout
	 */
	public CClassLayout getSystemLayout();
}
