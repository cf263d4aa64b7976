/*
 * Exception whose kind is assigned after construction through setExceptionType.
 */
package com.selveria.c3d.core.database.dbengine;

import com.selveria.c3d.core.exception.CException;

public class CDBCreatorException extends CException {

    /**
     * Defaults to 0, which matches neither NORMAL nor CONNECTION until it is set.
     */
    private int type;

    public static final int NORMAL = 2;
    public static final int CONNECTION = 1;

    public void setExceptionType(int type) {
        this.type = type;
    }

    public int getExceptionType() {
        return type;
    }

}
