package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.exception.CException;

/**
 * The CLoaderException class represents an exception for loader related operations.
 */
public class CLoaderException extends CException {
	/**
	 * Loader exception constructor.
	 */
	public CLoaderException() {
		// Carries no message or cause, so loader failures can be told apart only by this exception
		// type.
		super();
	}

}
