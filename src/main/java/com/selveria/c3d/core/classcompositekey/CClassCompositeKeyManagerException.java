package com.selveria.c3d.core.classcompositekey;

import com.selveria.c3d.core.exception.CException;

/**
 * Exception specific to the composite key manager
 */
public class CClassCompositeKeyManagerException extends CException
{
	/**
	 * Fixed serialization version; the class declares no other fields of its own.
	 */
	private static final long serialVersionUID = 1L;
	
}
