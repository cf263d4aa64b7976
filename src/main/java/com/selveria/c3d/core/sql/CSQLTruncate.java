/*
 * Represents a TRUNCATE of one table stored as a CSQLView; the constructors and setters accept a
 * table, a gateway table or a general table source.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

/**
 * Represents a TRUNCATE SQL statement
 */
public class CSQLTruncate extends CSQLStatement {

    CSQLView table;

    /**
     * Leaves table null until a setter is called.
     */
    public CSQLTruncate() {}

    public CSQLTruncate(CSQLTable table) {
        this.table = table;
    }

    public CSQLTruncate(CSQLTableSource table) {
        // The cast throws ClassCastException when the given source is not a CSQLView.
        this.table = (CSQLView)table;
    }

    public CSQLTruncate(CSQLGatewayTable table) {
        this.table = table;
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
}
