/*
 * Callback that returns a value for the kind requested, either USER or PASSWORD.
 */
package com.selveria.c3d.core.database.dbengine;

public interface IUserCallback {

    public static final int USER = 0;
    public static final int PASSWORD = 1;
    public Object getValue(int zKind);
}
