package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.exception.CException;

/**
 * The CSearchEngineException class represents an exception for search related operations.
 *
 */
public class CSearchEngineException extends CException {
	/**
	 * search engine exception constructor.
	 */
	public CSearchEngineException() {
		// Carries no message or cause, so search failures can be told apart only by this exception
		// type.
		super();
	}
}
