/*
 * Adds no members; message, chaining and display state come from CException.
 */
package com.selveria.c3d.core.defaults.cclass;

import com.selveria.c3d.core.exception.CException;

public class CClassDefaultsManagerException extends CException {}
