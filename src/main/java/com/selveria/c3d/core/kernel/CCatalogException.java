package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.exception.CException;

/**
 * The CCatalogException class represents an exception for catalog related operations.
 */
public class CCatalogException extends CException {
	/**
	 * Catalog exception constructor.
	 */
	public CCatalogException() {
		// Carries no message or cause, so catalog failures can be told apart only by this
		// exception type.
		super();
	}
}
