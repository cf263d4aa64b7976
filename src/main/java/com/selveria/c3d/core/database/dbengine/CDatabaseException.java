/*
 * Marker exception for database failures that adds nothing to CException.
 */
package com.selveria.c3d.core.database.dbengine;

import com.selveria.c3d.core.exception.CException;

public class CDatabaseException extends CException {
}
