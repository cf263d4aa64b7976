/*
 * Empty common base type for the statement classes, carrying no state.
 */
package com.selveria.c3d.core.sql;

public class CSQLStatement {
    public CSQLStatement() {
    }
}
