package com.selveria.c3d.core.kernel;

import selveria.c3d.core.generics.export.IExportableCustomManager;

import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

/**
 * The ICatalog interface is used for catalog related operations,
 * such as registering a catalog, deleting/getting instances, etc.
 */
public interface ICatalog extends IExportableCustomManager<String> {
	/**
	 * The ID of the ICatalog.
	 */
	public final static String ID = "CATALOG";

	/**
	 * Registers a new catalog for a given SQL table.
	 *
	 * @param catalogName
	 *            the name of the new catalog
	 * @param catalogInstanceTableName
	 *            an SQL table name
	 *
	 * @return a CSQLTableName instance
	 *
	 * @throws CCatalogException
	 */
	public CSQLTableName registerCatalog(String catalogName, String catalogInstanceTableName) throws CCatalogException;

	/**
	 * Retrieves the SQL table name for a given catalog.
	 *
	 * @param catalogName
	 *            the name of the catalog
	 *
	 * @return a CSQLTableName instance
	 *
	 * @throws CCatalogException
	 */
	public CSQLTableName getSQLTableName(String catalogName) throws CCatalogException;

	/**
	 * Deletes an instance for a given catalog.
	 *
	 * @param catalogName
	 *            the name of the catalog
	 * @param instanceID
	 *            the name of the instance
	 *
	 * @throws CCatalogException
	 */
	public boolean deleteInstance(String catalogName, String instanceID) throws CCatalogException;

	/**
	 * Adds an ICatalogHandler.
	 *
	 * @param catalogHandler 
	 *            an ICatalogHandler instance
	 */
	public void addCatalogHandler(ICatalogHandler catalogHandler);

	/**
	 * Adds an ICatalogHandler.
	 * 
	 * @param catalogHandler 
	 *            an ICatalogHandler instance
	 * @param priority
	 *            the priority of the handler
	 */	
	public void addCatalogHandler(ICatalogHandler catalogHandler, int priority);

	/**
	 * Removes an ICatalogHandler.
	 *
	 * @param catalogHandler
	 *            an ICatalogHandler instance.
	 */
	public void removeCatalogHandler(ICatalogHandler catalogHandler);
}
