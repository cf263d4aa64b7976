/*
 * Describes a DELETE as a target view plus an optional where constraint. The target can come from
 * a plain table, a gateway table or a table source; a table source must be a CSQLView.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLDelete extends CSQLStatement {

    CSQLView table;
    CSQLConstraint whereClause;

    public CSQLDelete() {
    }

    public CSQLDelete(CSQLTable table){
        this.table=table;
    }
    
    public CSQLDelete(CSQLTableSource table){
        // The cast throws ClassCastException when the given source is not a CSQLView.
        this.table=(CSQLView)table;
    }
    
    public CSQLDelete(CSQLGatewayTable table){
        this.table=table;
    }
    
    public void setTable(CSQLTable table) {
        this.table = table;
    }
    
    public void setTable(CSQLGatewayTable table) {
        this.table = table;
    }

    public CSQLView getTable() {
        return table;
    }

    public void setWhereClause(CSQLConstraint constraint) {
        this.whereClause = constraint;
    }

    public CSQLConstraint getWhereClause() {
        return this.whereClause;
    }
}
