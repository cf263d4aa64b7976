/*
 * Stands for the "*" wildcard column of a view: it has no SQL type, and it reports read-only, not
 * writable and not nullable.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLView;

public class CSQLAllFields extends CSQLField {
    private CSQLView view;

    public CSQLAllFields(CSQLView view) {
        this.view = view;
    }

    public CSQLView getView() {
        return view;
    }

    public void setView(CSQLView view) {
        this.view = view;
    }

    public CSQLView getSQLTableSource() {
        return view;
    }

    /**
     * The name is fixed at "*" whatever the view, so the toString inherited from CSQLField also
     * prints "*".
     */
    public String getName() {
        return "*";
    }

    public CSQLType getSQLType() {
        return null;
    }

    public boolean isNullable() {
        return false;
    }

    public boolean isReadOnly() {
        return true;
    }

    public boolean isWritable() {
        return false;
    }
}
