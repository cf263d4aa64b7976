package com.selveria.c3d.core.dataobjects;

import com.selveria.c3d.core.exception.CException;

/**
 * Exception throwed by an IDataObjectController when a save operation cannot succeed.
 * 
 *
 */
public class CDataObjectException extends CException {	
	public static final int NONE = 0;
	
	/** Exception when objects can not be handled */
	public static final int CANNOT_BE_HANDLED = 2;
	
	/** Exception when objects are incompatible */
	public static final int INCOMPATIBLE = 1;

	/**
	 * Stays NONE (0) when built with the no-argument constructor, because int fields start at
	 * zero.
	 */
	private int type;

	public CDataObjectException() {
		super();
	}
	
	public CDataObjectException(int type) {
		super();
		this.type = type;
	}
	
	/**
	 * Gets the exception type
	 * @return the exception type
	 */
	public int getType() {
		return type;
	}

}
