/*
 * Narrower CNativeFileException; a handler for its parent also catches this one.
 */
package com.selveria.c3d.core.common;

public class CNativeFileMemoryException extends CNativeFileException {

}
