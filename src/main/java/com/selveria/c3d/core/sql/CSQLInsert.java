/*
 * Describes an INSERT into one view as an ordered list of field/value pairs wrapped in FieldValue.
 * A value can be given as a ready CSQLValue or as a plain object, which is converted through
 * CSQLValueFactory using the field's SQL type. A lock code, -1 until set, is carried along with
 * the statement.
 */
package com.selveria.c3d.core.sql;

import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;

import java.util.Vector;

public class CSQLInsert extends CSQLStatement{

    CSQLView table;
    /**
     * Raw Vector of FieldValue with starting capacity 10 that grows by 4. setFieldValues replaces
     * it, and getFieldValuesArray then copies whatever vector was given.
     */
    Vector fieldValues=new Vector(10,4);
    private int lock = -1;

    public CSQLInsert() {
    }
    
    public CSQLInsert(CSQLGatewayTable table){
        this.table=table;
    }
    
    public CSQLInsert(CSQLTable table){
        this.table=table;
    }
    
    public void setTable(CSQLTable table){
        this.table=table;
    }
    
    public void setTable(CSQLGatewayTable table) {
        this.table = table;
    }
    
    public CSQLView getTable(){
        return table;
    }
    
    public void setFieldValues(Vector fieldValues){
        this.fieldValues=fieldValues;
    }
    public Vector getFieldValues(){
        return fieldValues;
    }
    
    /**
     * Java picks this overload only when the value's declared type is CSQLValue; a value declared
     * as Object goes to the converting overload even when it is a CSQLValue.
     */
    public void addFieldValue(CSQLField field,CSQLValue value){
        fieldValues.add(new FieldValue(field,value));
    }
    
    /**
     * Converts the value by the field's SQL type. If that throws, an IllegalArgumentException
     * carrying the cause is thrown and the field is not added.
     */
    public void addFieldValue(CSQLField field,Object value){
        // A field whose SQL type is null, such as a CSQLFieldString, is passed to the factory as
        // is; any exception the factory throws comes back wrapped as shown below.
        try{
            CSQLConstantValue viewValue=CSQLValueFactory.createSQLValue(field.getSQLType(),value);
            fieldValues.add(new FieldValue(field,viewValue));
        }catch(Exception e){
            throw new IllegalArgumentException("Cannot convert value for field "+field, e);
        }
    }
    
    public FieldValue[] getFieldValuesArray(){
        FieldValue[] fieldValueArray=new FieldValue[fieldValues.size()];
        fieldValues.copyInto(fieldValueArray);
        return fieldValueArray;
    }
    
    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }
    
    /**
     * This is a non-static inner class, so each FieldValue belongs to an enclosing CSQLInsert
     * instance and must be created through one.
     */
    public class FieldValue{
        CSQLField field;
        CSQLValue value;
        public FieldValue(CSQLField field,CSQLValue value){
            this.field=field;
            this.value=value;
        }
        
        public void setFieldValue(CSQLField field,CSQLValue value){
            this.field=field;
            this.value=value;
        }
        
        public CSQLField getField(){
            return field;
        }
        
        public CSQLValue getValue(){
            return value;
        }
    }
}
