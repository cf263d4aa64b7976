package com.selveria.c3d.core.classcalculatedfield;

import com.selveria.c3d.core.exception.CException;

/**
 * Exception for the class calculated field manager
 */
public class CClassCalculatedFieldManagerException extends CException
{
	/**
	 * Fixed serialization version; the class declares no other fields of its own.
	 */
	private static final long serialVersionUID = 1L;
	
}
