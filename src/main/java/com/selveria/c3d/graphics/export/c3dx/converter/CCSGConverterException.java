/*
 * Exception type for CSG conversion errors, built with no message or cause.
 */
package com.selveria.c3d.graphics.export.c3dx.converter;

import com.selveria.c3d.core.exception.CException;

public class CCSGConverterException extends CException {
    public CCSGConverterException() {
        super();
    }
}
