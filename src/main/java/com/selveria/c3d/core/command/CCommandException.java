/*
 * Base for every command failure; it can be built with or without a message, and subclasses
 * inherit the protected errors vector.
 */
package com.selveria.c3d.core.command;

import com.selveria.c3d.core.exception.CException;

import java.util.Vector;

public class CCommandException extends CException {
	protected Vector errors = new Vector(4);
	
	public CCommandException() {
		super();
	}
	
	public CCommandException(String message) {
		super(message);
	}
	
}
