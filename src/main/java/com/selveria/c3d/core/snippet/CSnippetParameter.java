/*
 * Abstract snippet parameter with a name, data type, alias and access type. Only the alias can be
 * changed through this type. IN, OUT and IN_OUT name the access directions.
 */
package com.selveria.c3d.core.snippet;

public abstract class CSnippetParameter {
    public static final String IN = "IN";
    public static final String OUT = "OUT";
    public static final String IN_OUT = "IN_OUT";

    abstract public String getName();
    abstract public String getDataType();
    abstract public String getAlias();
    abstract public String getAccessType();
    abstract public void setAlias(String alias);
}
