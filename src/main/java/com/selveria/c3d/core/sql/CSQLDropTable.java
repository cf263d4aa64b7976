/*
 * Identifies the table to drop, either by a table object or by a bare table name.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CSQLDropTable extends CSQLStatement {

    CSQLTable table;
    CSQLTableName sqlTableName;
    
    public CSQLDropTable(){
        
    }
    
    public CSQLDropTable(CSQLTableName sqlTableName){
        this.sqlTableName = sqlTableName;
        
    }
    
    public CSQLDropTable(CSQLTable table){
         setTable(table);
    }
    
    public void setTable(CSQLTable table){
        this.table = table;
    }
    
    public CSQLTable getTable(){
        return table;
    }    
    
    /**
     * A table object takes priority over the stored name. When neither is set, as after the
     * no-argument constructor, this returns null.
     */
    public CSQLTableName getSQLTableName(){
        if(table==null){
            return sqlTableName;
        } else {
            return table.getSQLTableName();
        }
    }
    
}
