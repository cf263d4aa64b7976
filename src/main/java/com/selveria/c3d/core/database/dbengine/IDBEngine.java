/*
 * Engine that runs against a connection attached with setConnection and detached with
 * unsetConnection. It offers metadata, auto-commit and rollback, table and procedure lookups, and
 * execution of SQL and stored procedures. Most methods throw CDBEngineException, which can carry
 * the error code of a wrapped connection exception.
 */
package com.selveria.c3d.core.database.dbengine;

import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLStatement;

import java.util.HashMap;

public interface IDBEngine {

    public final static String ID = "DB_ENGINE";

    public void setConnection(IConnection zConnection) throws CDBEngineException;

    public void unsetConnection(IConnection zConnection) throws CDBEngineException;

    public IConnectionMetaData getConnectionMetaData() throws CDBEngineException;

    public void setAutoCommit(boolean zAutoCommit) throws CDBEngineException;

    public void rollback() throws CDBEngineException;

    public String[] getTableNames(String zCatalog, int zWhat) throws CDBEngineException;

    public String[] getProcedureNames() throws CDBEngineException;

    public IProcedureParameter[] getProcedureParameters(String zName) throws CDBEngineException;

    public int executeUpdate(CSQLStatement zSQL) throws CDBEngineException;

    public IResultSet executeQuery(CSQLSelect zSQL) throws CDBEngineException;

    /**
     * The three stored-procedure methods declare the parent type CConnectionManagerException. A
     * caller that catches only CDBEngineException will therefore not catch every failure from
     * these methods.
     */
    public boolean executeStoredProcedure(String zProcedureName, Object[] args) throws CConnectionManagerException;

    public boolean executeStoredProcedure(String zProcedureName, Object[] args, HashMap<String, Object> outValues) throws CConnectionManagerException;

    /**
     * Returns rows as an IResultSet rather than a boolean, so the caller must iterate and close
     * it.
     */
    public IResultSet executeStoredProcedureWithResultSet(String zProcedureName, Object args[]) throws CConnectionManagerException;
}
