/*
 * Base type for any column reference, declaring its name, table source, SQL type and access flags;
 * toString returns getName, so printing a field shows its name.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLView;

public abstract class CSQLField {
    public String toString(){
        return getName();
    }
    
    public abstract CSQLView getSQLTableSource();
        
    public abstract String getName();
    
    public abstract CSQLType getSQLType();
    
    public abstract boolean isReadOnly();
    
    public abstract boolean isWritable();
    
    public abstract boolean isNullable();
    
    
}
