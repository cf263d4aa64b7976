/*
 * Describes one database product: its name, driver class, row and field size limits, and feature
 * flags. It also maps Java classes to SQL type codes in both directions, quotes strings and field
 * names, and opens raw JDBC connections.
 */
package com.selveria.c3d.core.database.dbengine;

import java.sql.Connection;

public interface IDBAdapter {

    public static final String ID = "DB_ADAPTER";

    public String getName();

    public void setRootDbDir(String zRootDbDir);

    public String getDriver();

    public int getMaxRowByte();

    public int getMaxFieldSize();

    public Connection getConnection(String zURL, String zSchema, String zLogin , String zPassword , String zCatalog) throws Exception;

    /**
     * Same as the five-argument form, with an added wait time of type long.
     */
    public Connection getConnection(String zURL, String zSchema, String zLogin, String zPassword, String zCatalog , long zWaitTime) throws Exception;

    public boolean canCreateFromSelect();

    public boolean doBatchManipulation();

    public int getSQLType(Class zJavaClass);

    public Class getJavaClass(int zSQLType);

    public String quoteString(String zFrom);

    public String quoteFieldName(String zFrom);
}
