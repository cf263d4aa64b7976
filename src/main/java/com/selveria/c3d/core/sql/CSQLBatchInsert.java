/*
 * Builds a multi-row insert into one table. setFields fixes the column order and opens the first
 * row. Each setValue call then either stores a value for the current row at the field's index, or
 * stores a per-column constant in constMap. moveToNextRow opens another row array as wide as the
 * field list.
 */
package com.selveria.c3d.core.sql;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CSQLBatchInsert extends CSQLStatement {

    private CSQLTable table;
    private ArrayList<CSQLField> fieldsList;
    private HashMap<Integer, CSQLConstantValue> constMap;
    /**
     * Starts at -1 and only moves when setValue stores a row value, so a row opened by
     * moveToNextRow is not counted until something is written into it.
     */
    private int rowIndex;
    private ArrayList<CSQLConstantValue[]> rows;

    public CSQLBatchInsert() {
        fieldsList = new ArrayList<CSQLField>();
        constMap = new HashMap<Integer, CSQLConstantValue>();
        rowIndex = -1;
        rows = new ArrayList<CSQLConstantValue[]>();
    }

    public CSQLBatchInsert(CSQLTable table) {
        this();
        setTable(table);
    }

    public void setTable(CSQLTable table) {
        this.table = table;
    }

    public CSQLView getTable() {
        return table;
    }

    /**
     * Add fields to list to statement.
     *
     * @param fields array of fields
     */
    public void setFields(CSQLField[] fields) {
        fieldsList.addAll(Arrays.asList(fields));
        // Opens row 0, so setFields must be called before any row value is set; if not, rows is
        // empty and rows.get(-1) throws.
        moveToNextRow();
    }

    /**
     * Add value on to statement.
     *
     * @param field
     * @param value
     * @param isConst
     */
    public void setValue(CSQLField field, CSQLConstantValue value, boolean isConst) throws CSQLSyntaxException {
        int fieldIndex = fieldsList.indexOf(field);
        if (fieldIndex < 0) {
            CSQLSyntaxException ex = new CSQLSyntaxException();
            ex.setMessage(CI18n.getString("Corresponding field doesn\'t exist in the batch insert statement"));
            throw ex;
        } else {
            // Constants are keyed by field index and kept apart from the rows, so they never
            // appear in getRowValues.
            if (isConst) {
                constMap.put(fieldIndex, value);
            } else {
                // Jumps to the last opened row. Example: after setFields and one moveToNextRow,
                // rows.size() is 2, so rowIndex moves from 0 to 1.
                if (rowIndex < rows.size() - 1) {
                    rowIndex = rows.size() - 1;
                }
                CSQLConstantValue[] row = rows.get(rowIndex);
                row[fieldIndex] = value;
            }
        }
    }

    public HashMap<Integer, CSQLConstantValue> getConstantMap() {
        return constMap;
    }

    /**
     * Example: setFields and one setValue give rowIndex 0, so the count is 1; a further
     * moveToNextRow with no value still gives 1.
     */
    public int getRowCount() {
        return rowIndex + 1;
    }

    /**
     * Get the field list
     *
     * @return the insert field list
     */
    public ArrayList<CSQLField> getFieldsList() {
        return fieldsList;
    }

    /**
     * Get the values for a row.
     *
     * @param row the row for reading.
     */
    public CSQLConstantValue[] getRowValues(int row) {
        // Null slots are dropped, so positions no longer match the field list. Example: fields a,
        // b, c with values x, null, z give [x, z].
        CSQLConstantValue[] rowValues = rows.get(row);
        ArrayList valueList = new ArrayList();
        for (int i = 0; i < rowValues.length; i++) {
            if (rowValues[i] != null) {
                valueList.add(rowValues[i]);
            }
        }
        // A row with no values set returns null, not an empty array.
        if (valueList.size() == 0) {
            return null;
        }
        return (CSQLConstantValue[]) valueList.toArray(
                new CSQLConstantValue[valueList.size()]);
    }

    /**
     * Move to the next row.
     */
    public void moveToNextRow() {
        rows.add(new CSQLConstantValue[fieldsList.size()]);
    }
}
