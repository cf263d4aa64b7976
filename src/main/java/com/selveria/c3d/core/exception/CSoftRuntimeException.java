/*
 * Unchecked exception tagged with ISoftException, so callers need not declare it; constructors
 * mirror RuntimeException's.
 */
package com.selveria.c3d.core.exception;

public class CSoftRuntimeException extends RuntimeException implements ISoftException {

	public CSoftRuntimeException() {
		super();
	}

	public CSoftRuntimeException(String message) {
		super(message);
	}

	public CSoftRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Reuses the cause's message as its own, so the cause must not be null.
	 */
	public CSoftRuntimeException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public CSoftRuntimeException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	
}
