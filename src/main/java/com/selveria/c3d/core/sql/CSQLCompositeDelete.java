/*
 * Holds the parts of a delete that involves two tables: a main table, a second table, and a
 * constraint joining them. All three come from the constructor and can be replaced later; none of
 * them is checked for null.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;

public class CSQLCompositeDelete extends CSQLStatement {

    /**
     * These fields are package-private, so classes in this package can read and change them
     * without going through the accessors.
     */
    CSQLTable mainTable;
    CSQLTable joinTable;
    CSQLConstraint joinConstraint;

    public CSQLCompositeDelete(CSQLTable mainTable, CSQLTable joinTable, CSQLConstraint joinConstraint) {
        this.mainTable = mainTable;
        this.joinTable = joinTable;
        this.joinConstraint = joinConstraint;
    }

    public CSQLTable getMainTable() {
        return mainTable;
    }

    public void setMainTable(CSQLTable mainTable) {
        this.mainTable = mainTable;
    }
    
    public CSQLTable getJoinTable() {
        return joinTable;
    }

    public void setJoinTable(CSQLTable joinTable) {
        this.joinTable = joinTable;
    }
    
    public CSQLConstraint getJoinConstraint() {
        return joinConstraint;
    }

    public void setJoinConstraint(CSQLConstraint joinConstraint) {
        this.joinConstraint = joinConstraint;
    }
}
