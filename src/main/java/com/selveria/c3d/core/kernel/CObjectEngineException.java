package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.exception.CException;

/**
 * The CObjectEngineException class represents an exception for object Engine related operations.
 */
public class CObjectEngineException extends CException {
	/**
	 * Object engine exception constructor.
	 */
	public CObjectEngineException() {
		// Carries no message or cause, so object engine failures can be told apart only by this
		// exception type.
		super();
	}

}
