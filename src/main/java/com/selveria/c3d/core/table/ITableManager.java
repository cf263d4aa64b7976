package com.selveria.c3d.core.table;

import selveria.c3d.core.generics.export.IExportableManager;
import selveria.c3d.core.table.base.CTableData;

import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

/**
 * Table manager interface. Manages a set of dimensions. Inherits
 * extendable manager so its able to export and import elements
 */
public interface ITableManager extends IExportableManager<ITable, CTableData> {

	/*
	 * Table manager id
	 */
	public static final String ID = "TABLE_MANAGER";

	/**
	 * Creates a table and returns the reference to it.
	 * 
	 * @param tableName
	 *            Table name
	 * @param tableNameInSQL
	 *            Name of the table inside the SQL database
	 * @return Reference to the new table
	 * @exception CTableManagerException
	 *                Already exists a table with that name
	 */
	abstract public ITable createTable(String tableName, CSQLTableName tableNameInSQL) throws CTableManagerException;

	/**
	 * Creates a table and returns the reference to it.
	 * 
	 * @param tableName
	 *            Table name
	 * @param tableNameInSQL
	 *            Name of the table inside the SQL database
	 * @param systemTable
	 *            Whether table shall be trated as system table
	 * @return Reference to the new table
	 * @exception CTableManagerException
	 *                Already exists a table with that name
	 */
	abstract public ITable createTable(String tableName, CSQLTableName tableNameInSQL, boolean systemTable)
			throws CTableManagerException;

	/**
	 * Registers a new system table. System tables are returned by the table
	 * manager, but they are not used as model dimension.
	 * 
	 * @param tableName
	 *            Table name
	 * @param tableNameInSQL
	 *            Name of the table inside the SQL database
	 * @return Reference to the new table
	 * @exception CTableManagerException
	 *                Already exists a table with that name
	 */
	abstract public ITable registerSystemTable(String tableName, CSQLTableName tableNameInSQL) throws CTableManagerException;

	/**
	 * Removes registration of a system table. Does NOT drop the table in the
	 * database.
	 * 
	 * @param tableName
	 *            Table name
	 * @exception CTableManagerException
	 *                Dimension does not exist or it is not a system table
	 */
	abstract public void unregisterSystemTable(String tableName) throws CTableManagerException;

	/**
	 * Removes a table from the model and returns reference to it.
	 * 
	 * @param tableName
	 *            Table name
	 * @return Reference to removed table
	 * @exception CTableManagerException
	 *                Table not found
	 */
	abstract public ITable removeTable(String tableName) throws CTableManagerException;

	/**
	 * Removes a table from the model and returns reference to it.
	 * 
	 * @param tableName
	 *            Table name
	 * @return Reference to removed table
	 * @exception CTableManagerException
	 *                Table not found
	 */
	abstract public ITable removeTableForced(String tableName) throws CTableManagerException;

	/**
	 * Modifies a table from the model.
	 * 
	 * @param currentTableName
	 *            Actual table name (before modify)
	 * @param newTableName
	 *            New table name
	 * @exception CTableManagerException
	 *                Table not found
	 */
	abstract public void modifyTable(String currentTableName, CSQLTableName newTableName) throws CTableManagerException;

	/**
	 * Finds a table with a given name and returns reference to it.
	 * 
	 * @param tableName
	 *            Table name
	 * @return table reference
	 */
	abstract public ITable findTable(String tableName);

	/**
	 * Returns array of all tables
	 * 
	 * @return Array of tables
	 */
	abstract public ITable[] getTables();

	/**
	 * Returns whether table name exists inside database
	 * 
	 * @param databaseTableName
	 *            Table name
	 * @return True if exists, false otherwise
	 */
	abstract public boolean databaseTableExists(String databaseTableName);

	/**
	 * Returns whether table is used by system
	 * 
	 * @param databaseTableName
	 *            Name of the table inside database
	 * @return True if table is system, false otherwise
	 */
	abstract public boolean isSystemTable(String databaseTableName);

	/**
	 * Returns array of all database table names
	 * 
	 * @param excludeSystemTables Whether exclude system tables
	 * @return Array of all database table name
	 * @exception Exception Not possible to get table names
	 */
	abstract public String[] getDatabaseTableNames(boolean excludeSystemTables) throws Exception;

	/**
	 * Returns array of all database table names
	 * 
	 * @return Array of all database table name
	 * @exception Exception Not possible to get table names
	 */
	abstract public String[] getDatabaseTableNames() throws Exception;

	/**
	 * Adds a table manager listener
	 * 
	 * @param listener
	 *            Table manager listener
	 */
	abstract public void addTableManagerListener(ITableManagerListener listener);

	/**
	 * Removes a table manager listener
	 * 
	 * @param listener
	 *            Table manager listener
	 */
	abstract public void removeTableManagerListener(ITableManagerListener listener);

}
