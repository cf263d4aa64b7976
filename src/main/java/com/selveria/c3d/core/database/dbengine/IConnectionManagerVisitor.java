package com.selveria.c3d.core.database.dbengine;

/**
 * Callback that maps one input string to a replacement string.
 */
public interface IConnectionManagerVisitor {

    public String replaceString(String zFrom);
}
