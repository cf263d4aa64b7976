/*
 * CException subtype for project manager failures, built empty or from a message and a cause.
 */
package com.selveria.c3d.core.project;

import com.selveria.c3d.core.exception.CException;

public class CProjectManagerException extends CException {

	public CProjectManagerException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

	public CProjectManagerException() {
		super();
	}
	
}
