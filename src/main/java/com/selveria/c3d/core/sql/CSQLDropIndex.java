/*
 * Names an index to drop on a table. Without an explicit name it uses "index_" plus the table
 * name, the same default CSQLCreateIndex uses.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

public class CSQLDropIndex extends CSQLStatement {
    private String indexName;
    private CSQLTable table;
    
    public CSQLDropIndex(String idxName, CSQLTable table){
        this.table=table;
        this.indexName = idxName;
    }
    
    public CSQLDropIndex(CSQLTable table) {
        this("index_"+table.getName(), table);
    }

    public String getIndexName(){
        return indexName;
    }
    
    public CSQLTable getTable(){
        return table;
    }
}
