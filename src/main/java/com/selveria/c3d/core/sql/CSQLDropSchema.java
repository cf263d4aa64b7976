/*
 * Identifies the schema to drop, either by a schema object or by a bare schema name.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLSchema;
import com.selveria.c3d.core.sql.tablesource.CSQLSchemaName;

public class CSQLDropSchema extends CSQLStatement {

    CSQLSchema schema;
    CSQLSchemaName schemaName;
    
    public CSQLDropSchema(){
        
    }
    
    public CSQLDropSchema(CSQLSchemaName schemaName){
        this.schemaName = schemaName;
        
    }
    
    public CSQLDropSchema(CSQLSchema schema){
         setSchema(schema);
    }
    
    public void setSchema(CSQLSchema schema){
        this.schema = schema;
    }
    
    public CSQLSchema getSchema(){
        return schema;
    }    
    
    /**
     * A schema object takes priority over the stored name. With the no-argument constructor both
     * are null, so this returns null.
     */
    public CSQLSchemaName getSchemaName(){
        if(schema==null){
            return schemaName;
        } else {
            return schema.getSQLSchemaName();
        }
    }
    
}
