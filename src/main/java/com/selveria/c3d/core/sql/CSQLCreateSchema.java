/*
 * Carries the schema name for a create-schema statement; it comes from the constructor and can be
 * swapped through setSchemaName.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLSchemaName;

public class CSQLCreateSchema extends CSQLStatement {

    
    CSQLSchemaName schemaName;   
    
    public CSQLSchemaName getSchemaName(){
        return schemaName;
    }
    
    public void setSchemaName(CSQLSchemaName schema){
        this.schemaName = schema;
    }
    
    public CSQLCreateSchema(CSQLSchemaName schemaName){
        this.schemaName = schemaName;
    }
}
