package com.selveria.c3d.core.classlayout;

/**
 * Exception to be thrown while saving the class layout
 */
public class CClassLayoutSaveException extends CClassLayoutException
{
	/**
	 * Stays false unless setLayoutAlreadyExists is called. Because this class extends
	 * CClassLayoutException, a catch of that type also receives it.
	 */
	private boolean layoutAlreadyExists = false;
	
	public boolean isLayoutAlreadyExists()
	{
		return this.layoutAlreadyExists;
	}
	
	public void setLayoutAlreadyExists(boolean layoutAlreadyExists)
	{
		this.layoutAlreadyExists = layoutAlreadyExists;
	}
}
