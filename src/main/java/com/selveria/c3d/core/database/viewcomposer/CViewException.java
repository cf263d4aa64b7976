/*
 * Adds no members; message, chaining and display state come from CException.
 */
package com.selveria.c3d.core.database.viewcomposer;

import com.selveria.c3d.core.exception.CException;

public class CViewException extends CException {}
