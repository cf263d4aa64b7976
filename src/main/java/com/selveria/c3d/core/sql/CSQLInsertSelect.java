/*
 * Keeps an ordered target-column list for that insert. addSQLField appends to it, and getFields
 * returns the same list, not a copy. The list starts empty in both constructors.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

import java.util.ArrayList;

/*
 * Insert into a table the rows returned by a select.
 */
public class CSQLInsertSelect extends CSQLStatement {
    private ArrayList<CSQLField> fieldsList;
    private CSQLTable table;
    private CSQLSelect select;

    public CSQLInsertSelect() {
        fieldsList = new ArrayList<CSQLField>();
    }

    public CSQLInsertSelect(CSQLTable table, CSQLSelect select) {
        // Creates the field list; without this call, fieldsList would stay null and addSQLField
        // would throw.
        this();
        this.table = table;
        this.select = select;
    }

    public void addSQLField(CSQLField view) {
        fieldsList.add(view);
    }

    public ArrayList<CSQLField> getFields() {
        return fieldsList;
    }

    public CSQLTable getTable() {
        return table;
    }

    public void setTable(CSQLTable table) {
        this.table = table;
    }

    public CSQLSelect getSelect() {
        return select;
    }

    public void setSelect(CSQLSelect select) {
        this.select = select;
    }
}
