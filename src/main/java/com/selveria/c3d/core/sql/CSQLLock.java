/*
 * Holds two integer lock-kind constants; instances carry no state.
 */
package com.selveria.c3d.core.sql;

public class CSQLLock {
    public final static int ROW_LOCK = 1;
    public final static int UPD_LOCK = 2;
    public CSQLLock() {
    }
}
