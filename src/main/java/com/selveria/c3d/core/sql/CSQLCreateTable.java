/*
 * Describes a CREATE TABLE as a table name, column definitions kept in insertion order, an
 * optional primary-key column, and one optional foreign-key link to a named column of another
 * table. Columns go in through addField, which can also mark the primary key, and getFields copies
 * them into a new array.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

import java.util.Vector;

public class CSQLCreateTable extends CSQLStatement {

    CSQLTableName tableName;

    /**
     * Raw Vector with starting capacity 10 that grows by 4; setFieldList replaces it outright, and
     * getFields then reads the new vector.
     */
    Vector fieldList = new Vector(10, 4);
    CSQLCreateTableField primaryField;
    
    CSQLCreateTableField foreignField;
    CSQLTableName   referenceTable;
    String          referenceField;

    public CSQLCreateTable(CSQLTableName tableName){
        this.tableName = tableName;
    }

    public Vector getFieldList() {
        return fieldList;
    }

    public void setFieldList(Vector _fieldList) {
        fieldList = _fieldList;
    }

    public CSQLCreateTableField getPrimaryField() {
        return primaryField;
    }

    public void setPrimaryField(CSQLCreateTableField primaryField) {
        this.primaryField = primaryField;
    }
    
    public CSQLTableName getTableName() {
        return tableName;
    }

    public void setTableName(CSQLTableName tableName) {
        this.tableName = tableName;
    }
    
    public void addField(CSQLCreateTableField field){
        addField(field,false);
    }
    
    /**
     * Marking a second field as primary replaces the first, so only one primary-key column is
     * kept, but both remain in the field list.
     */
    public void addField(CSQLCreateTableField field,boolean isPrimaryKey){
        if(isPrimaryKey){
            this.primaryField=field;
        }
        fieldList.add(field);
    }
    
    public CSQLCreateTableField[] getFields(){
        CSQLCreateTableField[] createFields=new  CSQLCreateTableField[fieldList.size()];
        fieldList.copyInto(createFields);
        return createFields;
    }
    
    /**
     * Only one foreign key is held, so a later call overwrites all three parts together.
     */
    public void setForeignKey(CSQLCreateTableField field, CSQLTableName tableName, String fieldName)
    {
    	foreignField = field;
    	referenceTable = tableName;
    	referenceField = fieldName;
    }
    
    public CSQLCreateTableField getForeignField()
    {
    	return foreignField;
    }
    
    public CSQLTableName getReferenceTable()
    {
    	return referenceTable;
    }
    
    public String getReferenceField()
    {
    	return referenceField;
    }
    
}
