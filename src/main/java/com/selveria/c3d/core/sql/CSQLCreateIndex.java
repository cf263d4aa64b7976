/*
 * Describes a CREATE INDEX on one table with a name, a unique flag and the indexed columns in the
 * order they were added. When no name is given, the name is "index_" plus the table name; for
 * example, a table named orders gives index_orders.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

import java.util.ArrayList;

public class CSQLCreateIndex extends CSQLStatement {

    private String indexName;
    private CSQLTable table;
    private boolean isUnique;
    /**
     * Stays null until the first addField call, so getFields returns null for an index with no
     * columns.
     */
    private ArrayList<CSQLField> fields;

    public CSQLCreateIndex(String idxName, CSQLTable table) {
        this.table = table;
        this.indexName = idxName;
    }

    public CSQLCreateIndex(CSQLTable table) {
        this("index_" + table.getName(), table);
    }

    public String getIndexName() {
        return indexName;
    }

    public CSQLTable getTable() {
        return table;
    }

    public void setUnique(boolean isUniq) {
        isUnique = isUniq;
    }

    public boolean isUnique() {
        return isUnique;
    }

    public ArrayList<CSQLField> getFields() {
        return fields;
    }

    public void addField(CSQLField field) {
        if (null == fields) {
            fields = new ArrayList<CSQLField>();
        }
        fields.add(field);
    }

}
