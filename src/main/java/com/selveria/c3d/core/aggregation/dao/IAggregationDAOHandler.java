package com.selveria.c3d.core.aggregation.dao;

import selveria.c3d.core.aggregation.base.CAggregationData;

public interface IAggregationDAOHandler {
	/**
	 * Handler ID
	 */
	public static final String ID = "AGGREGATION_DAO_HANDLER";
	
	/**
	 * Load relations
	 * 
	 * @param aggregationDatas aggregations data
	 * @throws Exception exception
	 */
	public void load(CAggregationData[] aggregationDatas) throws Exception;
	
	/**
	 * Delete relation
	 * 
	 * @param aggregationData aggregation data
	 */
	public void delete(CAggregationData aggregationData);
	
	
	public void reset() throws Exception;
}
