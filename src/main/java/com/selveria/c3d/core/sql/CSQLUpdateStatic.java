/*
 * Carries a ready-made update string alongside the inherited structured update fields, which start
 * empty.
 */
package com.selveria.c3d.core.sql;

public class CSQLUpdateStatic extends CSQLUpdate {
    String updateString;
    public CSQLUpdateStatic(String updateString) {
        this.updateString=updateString;
    }
    public String getUpdateString() {
        return updateString;
    }
}
