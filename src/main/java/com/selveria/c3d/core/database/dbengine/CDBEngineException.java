/*
 * Connection-manager exception that takes on the error code of the exception it wraps.
 */
package com.selveria.c3d.core.database.dbengine;

public class CDBEngineException extends CConnectionManagerException {

    public CDBEngineException() {
    }

    public CDBEngineException(int errorCode) {
        super(errorCode);
    }

    @Override
    public void setPreviousException(Exception ex) {
        // Only a wrapped connection-manager exception changes errorCode, so a CONNECTION_CLOSED
        // cause stays visible to callers. Any other cause leaves the code as it was.
        if (ex instanceof CConnectionManagerException) {
            errorCode = ((CConnectionManagerException) ex).getErrorCode();
        }
        super.setPreviousException(ex);
    }
}
