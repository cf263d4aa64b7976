package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.exception.CException;

/**
 * Raised when a statement or function is built in a form SQL does not allow.
 */
public class CSQLSyntaxException extends CException {
    public CSQLSyntaxException() {
    }

    public CSQLSyntaxException(String message) {
        super(message);
    }
}
