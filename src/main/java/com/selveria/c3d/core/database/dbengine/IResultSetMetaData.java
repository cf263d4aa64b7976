/*
 * Describes the columns of a result: their count, labels, names, type codes and type names,
 * display size, flags, scale, precision and nullability.
 */
package com.selveria.c3d.core.database.dbengine;

import java.sql.SQLException;

public interface IResultSetMetaData {

    /**
     * Return values of isNullable. They have the same numbers as the constants of the same names
     * in java.sql.ResultSetMetaData.
     */
    int columnNoNulls = 0;
    int columnNullable = 1;
    int columnNullableUnknown = 2;

    int getColumnCount() throws SQLException;

    String getColumnLabel(int zColumn) throws SQLException;

    String getColumnName(int zColumn) throws SQLException;

    int getColumnType(int zColumn) throws SQLException;

    String getColumnTypeName(int zColumn) throws SQLException;

    int getColumnDisplaySize(int zColumn) throws SQLException;

    boolean isAutoIncrement(int zColumn) throws SQLException;

    boolean isReadOnly(int zColumn) throws SQLException;

    boolean isWritable(int zColumn) throws SQLException;

    int getScale(int zColumn) throws SQLException;

    int getPrecision(int zColumn) throws SQLException;

    /**
     * Returns an int rather than a boolean so that the unknown case can be reported.
     */
    int isNullable(int zColumn) throws SQLException;
}
