package com.selveria.c3d.core.sql.function;

import com.selveria.c3d.core.sql.CSQLObject;
import com.selveria.c3d.core.sql.CSQLType;

/**
 * Super class for all functions
 * 
 * @see Visitor pattern
 */
public abstract class CSQLFunction extends CSQLObject
{

    /**
     * May return null when no type is known, as ROW_NUMBER does.
     */
    public abstract CSQLType getSQLType();

}
