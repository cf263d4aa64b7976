/*
 * Exception type for hyper file manager errors, built with no message or cause.
 */
package com.selveria.c3d.graphics.nativefile.duplicate;

import com.selveria.c3d.core.exception.CException;

public class CHyperFilesManagerException extends CException {

    public CHyperFilesManagerException() {
        super();
    }

}
