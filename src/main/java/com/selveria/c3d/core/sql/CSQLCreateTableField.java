/*
 * Defines one column for a table statement: name, SQL type, nullable flag, optional default value
 * and auto-increment flag. Both constructors reject a null name or type with a
 * CSQLSyntaxException, but the setters accept any value afterwards. The static helpers turn
 * existing CSQLField objects into definitions, keeping the name, type and nullability and leaving
 * the default null.
 */
package com.selveria.c3d.core.sql;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.sql.value.CSQLConstantValue;

import java.util.ArrayList;

public class CSQLCreateTableField {

    String fieldName;
    CSQLType sqlType;
    boolean isNull;
    CSQLConstantValue defaultValue;
    boolean isAutoIncrement;
    
    /**
     * Sets auto-increment to false; the five-argument constructor runs the same checks and takes
     * the flag as a parameter.
     */
    public CSQLCreateTableField(String fieldName,CSQLType sqlType,boolean isNull,CSQLConstantValue defaultValue) throws CSQLSyntaxException{
        // The name is checked before the type, so when both are null the exception reports the
        // name.
        if(fieldName==null){
            throw new CSQLSyntaxException(CI18n.getString("Field name can't be null"));
        }
        if(sqlType==null){
            throw new CSQLSyntaxException(CI18n.getString("Undefined sql type"));
        }
        this.fieldName=fieldName;
        this.sqlType=sqlType;
        this.isNull=isNull;
        this.defaultValue=defaultValue;
        this.isAutoIncrement = false;
    }
    
    public CSQLCreateTableField(String fieldName,CSQLType sqlType,boolean isNull,CSQLConstantValue defaultValue,boolean isAutoIncrement) throws CSQLSyntaxException{
        if(fieldName==null){
            throw new CSQLSyntaxException(CI18n.getString("Field name can't be null"));
        }
        if(sqlType==null){
            throw new CSQLSyntaxException(CI18n.getString("Undefined sql type"));
        }
        this.fieldName=fieldName;
        this.sqlType=sqlType;
        this.isNull=isNull;
        this.defaultValue=defaultValue;
        this.isAutoIncrement = isAutoIncrement;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public CSQLType getSQLType() {
        return sqlType;
    }

    public void setSQLType(CSQLType sqlType) {
        this.sqlType = sqlType;
    }

    public boolean getIsNull() {
        return isNull;
    }

    public void setIsNull(boolean aNull) {
        isNull = aNull;
    }

    public CSQLConstantValue getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(CSQLConstantValue defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    public boolean getIsAutoIncrement(){
        return isAutoIncrement;
    }
    
    public void setIsAutoIncrement(boolean isAutoIncrement){
        this.isAutoIncrement=isAutoIncrement;
    }
    
    /**
     * convert the CSQLField array to CSQLCreateTableField array
     */
    public static CSQLCreateTableField[] createSQLCreateTableFields(com.selveria.c3d.core.sql.CSQLField[] cSQLFields)throws CSQLSyntaxException    {
        ArrayList fieldCol = new ArrayList();
        for(int i=0;i<cSQLFields.length;i++)
        {
            // A field with a null name or type makes the constructor throw, which ends the loop,
            // so no partial array is returned.
            CSQLCreateTableField cctf=createSQLCreateTableField(cSQLFields[i]);
            fieldCol.add(cctf);
        }
        // An empty input array gives null rather than an empty array, so callers must check for
        // null.
        int c=fieldCol.size();
        if(c==0)
        {
            return null;
        }
        CSQLCreateTableField[] createTableFields=new CSQLCreateTableField[c];
        fieldCol.toArray(createTableFields);
        return createTableFields;
    }
    
    public static CSQLCreateTableField createSQLCreateTableField(CSQLField cSQLField)throws CSQLSyntaxException
    {
        // The field's isNullable becomes isNull. Example: a CSQLFieldString returns a null SQL
        // type, so converting it throws CSQLSyntaxException.
        return new CSQLCreateTableField(cSQLField.getName(),cSQLField.getSQLType(),cSQLField.isNullable(),null);
        
    }
}
