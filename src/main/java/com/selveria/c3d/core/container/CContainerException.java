package com.selveria.c3d.core.container;

import com.selveria.c3d.core.exception.CException;

/**
 * Exception for container handling.
 * 
 */
public class CContainerException extends CException {

	/**
	 * Constructor for CContainerException.
	 */
	public CContainerException() {
		// No message or cause is passed; the type alone marks a container failure.
		super();
	}

}
