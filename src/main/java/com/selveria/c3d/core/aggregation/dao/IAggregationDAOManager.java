package com.selveria.c3d.core.aggregation.dao;

import selveria.c3d.core.aggregation.base.CAggregationData;

import com.selveria.c3d.core.aggregation.CAggregationManagerException;

public interface IAggregationDAOManager {
	/**
	 * Manager ID
	 */
	public static final String ID = "AGGREGATION_DAO_MANAGER";
	
	/**
	 * Create aggregation
	 * 
	 * @param relationData aggregation data
	 * @return aggregation data from database
	 * @throws CAggregationManagerException exception
	 */
	public CAggregationData createAggregationData(CAggregationData relationData) throws CAggregationManagerException;
	
	/**
	 * Remove aggregation
	 * 
	 * @param relationData aggregation data
	 * @throws CAggregationManagerException exception
	 */
	public void deleteAggregationData(CAggregationData relationData) throws CAggregationManagerException;
	
	/**
	 * Add DAO handler
	 * 
	 * @param handler DAO handler
	 */
	public void addDAOHandler(IAggregationDAOHandler handler);
	
	/**
	 * Remove DAO handler
	 * 
	 * @param handler DAO handler
	 */
	public void removeDAOHandler(IAggregationDAOHandler handler);
}
