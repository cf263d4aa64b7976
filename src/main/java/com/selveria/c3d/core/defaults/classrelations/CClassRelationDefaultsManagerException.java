/*
 * Adds no members; message, chaining and display state come from CException.
 */
package com.selveria.c3d.core.defaults.classrelations;

import com.selveria.c3d.core.exception.CException;

public class CClassRelationDefaultsManagerException extends CException {}
