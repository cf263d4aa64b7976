/*
 * Pairs a table with a flag saying whether all its indexes are enabled or disabled; both are fixed
 * at construction.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

public class CSQLEnableAllIndexs extends CSQLStatement{
    private CSQLTable table;
    private boolean enabled;
    
    public CSQLEnableAllIndexs(CSQLTable table,boolean enabled) {
        this.table=table;
        this.enabled = enabled;
    }
    
    public CSQLTable getTable(){
        return table;
    }
    
    public boolean isEnabled(){
        return enabled;
    }
}
