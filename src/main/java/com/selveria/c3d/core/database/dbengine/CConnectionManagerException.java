/*
 * Exception that carries an integer error code. NORMAL and CONNECTION_CLOSED are the codes defined
 * here.
 */
package com.selveria.c3d.core.database.dbengine;

import com.selveria.c3d.core.exception.CException;

public class CConnectionManagerException extends CException {

    int errorCode;

    public static final int NORMAL = 0;
    public static final int CONNECTION_CLOSED = 1;

    /**
     * Leaves errorCode at its default of 0, which equals NORMAL.
     */
    public CConnectionManagerException() {
    }

    public CConnectionManagerException(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
