/*
 * Describes an ALTER TABLE on one table as an action code taken from the three constants, a
 * growing list of column definitions, and an optional primary-key column. The one-argument
 * constructor sets the action to ACTION_ADD, and the two-argument one stores any int as given
 * without checking it against the constants.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

import java.util.ArrayList;

public class CSQLAlterTable extends CSQLStatement {

    public static final int ACTION_ADD=0;
    public static final int ACTION_DROP=1;
    public static final int ACTION_ALTER=2;
    
    private CSQLTable table;
    private CSQLCreateTableField primaryField;
    /**
     * Raw list: add only ever appends CSQLCreateTableField objects, and getAddList returns this
     * same list, not a copy.
     */
    private ArrayList addList=new ArrayList();
    private int action;
    
    public CSQLAlterTable(CSQLTable table){
        this.table=table;
        action=ACTION_ADD;
    }
    
    public CSQLAlterTable(CSQLTable table,int action){
        this.table=table;
        this.action=action;
    }
    
    public CSQLTable getTable(){
        return table;
    }

    public void add(CSQLCreateTableField field) {
        addList.add(field);
    }
    
    public ArrayList getAddList(){
        return addList;
    }

    public CSQLCreateTableField getPrimaryField() {
        return primaryField;
    }

    public void setPrimaryField(CSQLCreateTableField primaryField) {
        this.primaryField = primaryField;
    }
    
    public int getAction(){
        return action;
    }
}
