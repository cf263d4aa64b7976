/*
 * Refers to a column by name alone, with an optional table name. Its table source and SQL type are
 * always null, and it reports writable, not read-only and not nullable.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLFieldString extends CSQLField
{
    private String fieldName;
    private CSQLTableName tableName;
    
    /**
     * Leaves the table name null.
     */
    public CSQLFieldString(String fieldName){
        this.fieldName=fieldName;
    }
    
    public CSQLFieldString(CSQLTableName tableName,String fieldName){
        this.fieldName=fieldName;
        this.tableName=tableName;
    }

    public String getName()
    {
        return fieldName;
    }  

    public CSQLView getSQLTableSource(){
        return null;
    }

    /**
     * Null when the one-argument constructor was used.
     */
    public CSQLTableName getTableName()
    {
        return tableName;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public CSQLType getSQLType()
    {
        return null;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public boolean isWritable()
    {
        return true;
    }

    public boolean isNullable()
    {
        return false;
    }

}
