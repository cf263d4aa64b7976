/*
 * Checked exception type with an optional message and no extra fields.
 */
package com.selveria.c3d.core.sql;

public class CSQLValueMismatchException extends Exception {
    public CSQLValueMismatchException() {
    }

    public CSQLValueMismatchException(String s) {
        super(s);
    }
}
