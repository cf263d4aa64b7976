/*
 * Maps the JDBC type code carried by a CSQLType to the matching constant value class. The second
 * method also fills the new value through that class's setValue conversion rules.
 */
package com.selveria.c3d.core.sql.value;

import com.selveria.c3d.core.sql.CSQLType;

import java.sql.Types;

public class CSQLValueFactory {

	/**
	 * Creates a constant SQL value of a given type
	 */
	public static CSQLConstantValue createSQLValue(CSQLType sqlType) {
		CSQLConstantValue result = null;

		// A null sqlType fails here. Several codes share one class: REAL and FLOAT both give a
		// float value, and DECIMAL, DOUBLE and NUMERIC all give a double value.
		switch (sqlType.getType()) {
		case Types.INTEGER:
			result = new CSQLIntegerValue(sqlType);

			break;

		case Types.BIGINT:
			result = new CSQLBigIntValue(sqlType);

			break;

		case Types.REAL:
			result = new CSQLFloatValue(sqlType);

			break;

		case Types.FLOAT:
			result = new CSQLFloatValue(sqlType);

			break;

		case Types.DECIMAL:
			result = new CSQLDecimalValue(sqlType);
			break;

		case Types.DOUBLE:
			result = new CSQLDecimalValue(sqlType);
			break;

		case Types.NUMERIC:
			result = new CSQLDecimalValue(sqlType);
			break;

		case Types.CHAR:

			result = new CSQLVarcharValue(sqlType);
			break;

		case Types.VARCHAR:

			result = new CSQLVarcharValue(sqlType);
			break;

		// All three binary column codes go to the byte array value.
		case Types.BLOB:

			result = new CSQLBlobValue(sqlType);
			break;

		case Types.VARBINARY:
			result = new CSQLBlobValue(sqlType);
			break;

		case Types.LONGVARBINARY:
			result = new CSQLBlobValue(sqlType);
			break;

		case Types.CLOB:
			result = new CSQLClobValue(sqlType);
			break;

		case Types.TIME:
			result = new CSQLTimeValue(sqlType);
			break;

		case Types.DATE:
			result = new CSQLDateValue(sqlType);
			break;

		case Types.TIMESTAMP:
			result = new CSQLTimeStampValue(sqlType);
			break;

		case Types.BIT:
			result = new CSQLBitValue(sqlType);
			break;

		case Types.BOOLEAN:
			result = new CSQLBooleanValue(sqlType);
			break;

		default:
			// unsupported types yield null
		}

		return result;
	}

	/**
	 * Creates a constant SQL value of a given type and sets its valueObject
	 */
	public static CSQLConstantValue createSQLValue(CSQLType sqlType,
			Object valueObject) throws Exception {
		// Needs a type the switch maps, because an unmapped code leaves result null before
		// setValue is called. Conversion failures surface as CSQLValueMismatchException.
		CSQLConstantValue result = createSQLValue(sqlType);

		result.setValue(valueObject);

		return result;
	}

}
