/*
 * Cursor over query rows with typed column getters. Most getters come in two forms, one taking a
 * column position and one taking a column name, and getClob has only the name form. Every method
 * reports failure as SQLException from JDBC.
 */
package com.selveria.c3d.core.database.dbengine;

import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public interface IResultSet {

    /**
     * Should be called once the caller has finished with the rows, including results returned by
     * stored-procedure calls.
     */
    public void close() throws SQLException;

    public IResultSetMetaData getMetaData() throws SQLException;

    public boolean next() throws SQLException;

    /**
     * The int overloads take a column position even though the parameter is named zColName.
     */
    public Object getObject(int zColName) throws SQLException;

    public Object getObject(String zColName) throws SQLException;

    public String getString(int zColName) throws SQLException;

    public String getString(String zColName) throws SQLException;

    /**
     * Primitive getters return a plain value, so a null column cannot be told apart from a default
     * value through these signatures alone.
     */
    public boolean getBoolean(int zColName) throws SQLException;

    public boolean getBoolean(String zColName) throws SQLException;

    public byte getByte(int zColName) throws SQLException;

    public byte getByte(String zColName) throws SQLException;

    public short getShort(int zColName) throws SQLException;

    public short getShort(String zColName) throws SQLException;

    public int getInt(int zColName) throws SQLException;

    public int getInt(String zColName) throws SQLException;

    public long getLong(int zColName) throws SQLException;

    public long getLong(String zColName) throws SQLException;

    public float getFloat(int zColName) throws SQLException;

    public float getFloat(String zColName) throws SQLException;

    public double getDouble(int zColName) throws SQLException;

    public double getDouble(String zColName) throws SQLException;

    public byte[] getBytes(int zColName) throws SQLException;

    public byte[] getBytes(String zColName) throws SQLException;

    /**
     * No position-based overload exists for CLOB columns, so callers must know the column name.
     */
    public Clob getClob(String zColName) throws SQLException;

    /**
     * Date here is java.sql.Date, not the java.util.Date used by the session interfaces.
     */
    public Date getDate(int zColName) throws SQLException;

    public Date getDate(String zColName) throws SQLException;

    public Time getTime(int zColName) throws SQLException;

    public Time getTime(String zColName) throws SQLException;

    /**
     * Timestamp keeps both date and time, where getDate and getTime each return only one part.
     */
    public Timestamp getTimestamp(int zColName) throws SQLException;

    public Timestamp getTimestamp(String zColName) throws SQLException;
}
