/*
 * Marker subtype of CException; CNativeFileMemoryException extends it, so catching this catches
 * both.
 */
package com.selveria.c3d.core.common;

import com.selveria.c3d.core.exception.CException;

public class CNativeFileException extends CException {
	
}
