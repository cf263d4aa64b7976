package com.selveria.c3d.core.sql;

import java.sql.Types;

/**
 * Every size field is -1 until set; the type is fixed at construction because setType is private.
 */
public class CSQLType {
    private int type = -1;
    private int length = -1;
    private int precision = -1;
    private int scale = -1;

    public CSQLType(int type) {
        setType(type);
    }

    //get and set methods for class members
    //methods to check when setting a value if we are able to apply it
    //we also do a few consistency checks
    public void setLength(int length) {
        // Only these types accept a length; for any other type the call is silently ignored and
        // the length stays as it was.
        switch(type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                this.length = length;
                break;
            default:
                break;
        }
        return;
    }

    public int getLength() {
        return length;
    }

    private void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setPrecision(int precision) {
        // Only DECIMAL and NUMERIC accept a precision; other types ignore the call.
        switch(type) {
            case Types.DECIMAL:
            case Types.NUMERIC:
                this.precision = precision;
                break;
            default:
                break;
        }
        return;
    }

    public int getPrecision() {
        return precision;
    }

    public void setScale(int scale) {
        // As with precision, only DECIMAL and NUMERIC take a scale.
        switch(type) {
            case Types.DECIMAL:
            case Types.NUMERIC:
                this.scale = scale;
                break;
            default:
                break;
        }
        return;
    }

    public int getScale() {
        return scale;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when type, length and scale match; precision is not compared. Any other argument,
        // including null, gives false.
        if( o instanceof CSQLType ) {
            CSQLType t=(CSQLType)o;
            return t.length==length && t.scale==scale && t.type==type;
        }
        return super.equals(o);
    }

    //creates CSQLType for bigint
    public static CSQLType createBigInt() {
        return new CSQLType(Types.BIGINT);
    }

    //creates CSQLType for binary
    public static CSQLType createBinary() {
        return new CSQLType(Types.BINARY);
    }

    //creates CSQLType for bit
    public static CSQLType createBit() {
        return new CSQLType(Types.BIT);
    }

    //creates the CSQLType for a blob
    public static CSQLType createBlob() {
        return new CSQLType(Types.BLOB);
    }

    //creates CSQLType for a char
    //param length: length of char
    public static CSQLType createChar(int length) {
        CSQLType result = new CSQLType(Types.CHAR);
        result.length = length;
        return result;
    }

    //creates CSQLTtype for a clob
    public static CSQLType createClob() {
        return new CSQLType(Types.CLOB);
    }

    //creates CSQLEType for a decimal
    //length: total length of the decimal
    //scale: number of digits after the decimal separation symbol
    public static CSQLType createDecimal(int length, int scale) {
        CSQLType result = new CSQLType(Types.DECIMAL);
        result.length = length;
        result.scale = scale;
        return result;
    }

    //creates CSQLType for a double
    public static CSQLType createDouble(int length, int scale) {
        // Fields are set directly here, so a DOUBLE keeps a scale that setScale would refuse.
        CSQLType result = new CSQLType(Types.DOUBLE);
        result.length = length;
        result.scale = scale;
        return result;
    }

    //creates CSQLType for a float
    public static CSQLType createFloat(int length) {
        CSQLType result = new CSQLType(Types.FLOAT);
        result.length = length;
        return result;
    }

    //creates CSQLType for an integer
    public static CSQLType createInteger() {
        return new CSQLType(Types.INTEGER);
    }

    //creates a CSQLType for a numeric value
    //length: total length of numeric
    public static CSQLType createNumeric(int length) {
        CSQLType result = new CSQLType(Types.NUMERIC);
        result.length = length;
        return result;
    }

    //creates CSQLType for a real value
    public static CSQLType createReal(int length) {
        // REAL is not in setLength's list, so only this factory can give it a length.
        CSQLType result = new CSQLType(Types.REAL);
        result.length = length;
        return result;
    }

    //creates CSQLType for a smallint
    public static CSQLType createSmallInt() {
        return new CSQLType(Types.SMALLINT);
    }

    //creates CSQLType for a time
    public static CSQLType createTime() {
        return new CSQLType(Types.TIME);
    }

    //creates CSQLType for timstamp
    public static CSQLType createTimeStamp() {
        return new CSQLType(Types.TIMESTAMP);
    }

    //creates CSQLType for a varbinary
    //length: total length
    public static CSQLType createVarBinary(int length) {
        CSQLType result = new CSQLType(Types.VARBINARY);
        result.length = length;
        return result;
    }

    //creates CSQLType for a varchar
    //length: total length
    public static CSQLType createVarChar(int length) {
        CSQLType result = new CSQLType(Types.VARCHAR);
        result.length = length;
        return result;
    }

    //creates CSQLType for a tinyint
    public static CSQLType createTinyInt() {
        return new CSQLType(Types.TINYINT);
    }

    //creates CSQLType for a date
    public static CSQLType createDate() {
        return new CSQLType(Types.DATE);
    }

    //Compares two CSQLTypes
    //type: type1
    //type2: type2
    //Return: difference of the priorities of type1 and type2
    public static int compare(CSQLType type1, CSQLType type2) {
        // Positive when type1 ranks higher: compare(BIGINT, INTEGER) gives 6 - 5 = 1. Throws
        // NullPointerException for a null argument.
        int val1 = type1.getType();
        int val2 = type2.getType();

        return (getPriority(val1) - getPriority(val2));
    }

    public String toString() {
        String result = "";
        // Unknown types give an empty string; CLOB prints as "Text".
        switch(type) {
            case Types.BIT:
                result = "Bit";
                break;
            case Types.TINYINT:
                result = "Tinyint";
                break;
            case Types.SMALLINT:
                result = "Smallint";
                break;
            case Types.INTEGER:
                result = "Integer";
                break;
            case Types.BIGINT:
                result = "Bigint";
                break;
            case Types.FLOAT:
                result = "Float";
                break;
            case Types.REAL:
                result = "Real";
                break;
            case Types.DOUBLE:
                result = "Double";
                break;
            case Types.NUMERIC:
                result = "Numeric";
                break;
            case Types.DECIMAL:
                result = "Decimal";
                break;
            case Types.CHAR:
                result = "Char";
                break;
            case Types.VARCHAR:
                result = "Varchar";
                break;
            case Types.CLOB:
                result = "Text";
                break;
            case Types.DATE:
                result = "Date";
                break;
            case Types.TIME:
                result = "Time";
                break;
            case Types.TIMESTAMP:
                result = "Timestamp";
                break;
            case Types.BINARY:
                result = "Binary";
                break;
            case Types.VARBINARY:
                result = "Varbinary";
                break;
            case Types.BLOB:
                result = "Blob";
                break;
            default:
                break;
        }
        return result;
    }

    // priorities rise from BIT (1) to BLOB (19); unknown types get 0
    private static int getPriority(int type) {
        int typePrio = 0;

        // Each case falls through to all cases below it: entering at INTEGER runs the INTEGER,
        // SMALLINT, TINYINT, BINARY and BIT increments, giving 5. BINARY ranks 2, below TINYINT.
        // Adding or moving a case shifts the rank of every case listed before it.
        switch ( type ) {
            case Types.BLOB      : typePrio++;
            case Types.CLOB      : typePrio++;
            case Types.DATE      : typePrio++;
            case Types.VARCHAR   : typePrio++;
            case Types.CHAR      : typePrio++;
            case Types.TIMESTAMP : typePrio++;
            case Types.TIME      : typePrio++;
            case Types.VARBINARY : typePrio++;
            case Types.NUMERIC   : typePrio++;
            case Types.DECIMAL   : typePrio++;
            case Types.DOUBLE    : typePrio++;
            case Types.REAL      : typePrio++;
            case Types.FLOAT     : typePrio++;
            case Types.BIGINT    : typePrio++;
            case Types.INTEGER   : typePrio++;
            case Types.SMALLINT  : typePrio++;
            case Types.TINYINT   : typePrio++;
            case Types.BINARY    : typePrio++;
            case Types.BIT       : typePrio++;
        }
        return typePrio;
    }
}
