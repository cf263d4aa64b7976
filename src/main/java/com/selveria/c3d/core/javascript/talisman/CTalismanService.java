package com.selveria.c3d.core.javascript.talisman;

/**
 * No method here declares a checked exception, so the boolean results are the only failure signal.
 * Every method takes the data source as a String, except getStockMaterial, which takes a table
 * name.
 */
public abstract class CTalismanService {

	/**
	 * Saves the selected reports to the datasource
	 * 
	 * @param type Reportname/Type
	 * @param dataSource 
	 *        The datasource
	 */
	public abstract void persistTalismanTable(String type, String dataSource);

	/**
	 * Sets the default talisman datasource
	 */
	public abstract void setTalismanDataSource(String dataSource);

	/**
	 * Deletes a given site request
	 */
	public abstract boolean deleteSiteMaterialRequest(String dataSource, int id);

	/**
	 * Deletes a given store issue voucher
	 */
	public abstract boolean deleteStoreIssueVoucher(String dataSource, int id);

	/**
	 * adds a site request
	 */
	public abstract boolean addSiteMaterialRequest(String dataSource, String xmlUpdateDefinition);

	/**
	 * adds a store issue voucher
	 */
	public abstract boolean addStoreIssueVoucher(String dataSource, String xmlUpdateDefinition);

	/**
	 * updates a site request
	 */
	public abstract boolean updateSiteMaterialRequest(String dataSource, String xmlUpdateDefinition, int id);

	/**
	 * updates a store issue voucher
	 */
	public abstract boolean updateStoreIssueVoucher(String dataSource, String xmlUpdateDefinition, int id);

	/**
	 * Returns a filtered stock material data set from the given table
	 */
	public abstract String getStockMaterial(String tableName, String warehouseCode, String startPeriod, String endPeriod);


}
