/*
 * Abstraction over one database connection. It provides metadata, table, procedure and key
 * lookups, auto-commit and rollback control, and execution of updates, queries and stored
 * procedures. Every operation reports failure as CConnectionManagerException, so callers can
 * inspect its error code.
 */
package com.selveria.c3d.core.database.dbengine;

import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatement;

import java.util.HashMap;

public interface IConnection {

    /**
     * Selectors for the tableType argument of getConnectionTableNames. Interface fields are
     * implicitly static and final, so these act as constants.
     */
    public static int TABLES = 1;
    public static int VIEWS = 2;

    public void closeConnection() throws CConnectionManagerException;

    public void rollbackConnection() throws CConnectionManagerException;

    public IConnectionMetaData getConnectionMetaData() throws CConnectionManagerException;

    public String[] getConnectionTableNames(String bindInformationSchemaName, int tableType) throws CConnectionManagerException;

    public String[] getConnectionProcedureNames() throws CConnectionManagerException;

    public String getTablePrimaryKey(String table) throws CConnectionManagerException;

    public IProcedureParameter[] getConnectionProcedureParameters(String name) throws CConnectionManagerException;

    public void setAutoCommitConnection(boolean autoCommit) throws CConnectionManagerException;

    /**
     * Returns an int count from the update, where executeQuery returns a cursor instead.
     */
    public int executeUpdate(CSQLStatement zSQL) throws CConnectionManagerException;

    public IResultSet executeQuery(CSQLSelect zSQL) throws CConnectionManagerException;

    public boolean executeStoredProcedure(String zProcedureName, Object[] args) throws CConnectionManagerException;

    /**
     * Overload that also writes output values into a map supplied by the caller, keyed by string.
     */
    public boolean executeStoredProcedure(String zProcedureName, Object[] args, HashMap<String, Object> outValues) throws CConnectionManagerException;

    /**
     * Returns the procedure's rows as an IResultSet rather than a boolean, so the caller must
     * iterate and close it.
     */
    public IResultSet executeStoredProcedureWithResultSet(String zProcedureName, Object args[]) throws CConnectionManagerException;
}
