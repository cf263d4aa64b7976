package com.selveria.c3d.core.aggregation;

import selveria.c3d.core.aggregation.base.CAggregationData;
import selveria.c3d.core.generics.export.IExportableManager;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

import java.util.ArrayList;
import java.util.HashMap;

public interface IAggregationManager extends IExportableManager<CAggregation, CAggregationData> {
	
	/**
	 * Manager's ID
	 */
	public static final String ID = "AGGREGATION_MANAGER";

	/**
	 * System aggregation 
	 */
	public static final int SYSTEM_AGGREGATION = 1;
	
	/**
	 * User aggregation
	 */
	public static final int USER_AGGREGATION = 0;
	
	/**
	 * Do not serialize models
	 */
	public static final int SERIALIZE_FALSE = 10;
	
	/**
	 * Serialize models
	 */
	public static final int SERIALIZE_TRUE = 11;
	
	/**
	 * Automatic serialize for models
	 */
	public static final int SERIALIZE_AUTO = 12;

	/**
	 * Add new aggregation of type USER_AGGREGATION with the given data and aggregation name
	 * 
	 * @param aggregationData aggregation data
	 * @param name aggregation name (optional)
	 * @return new aggregation if creation was succeed, null otherwise
	 * @throws CAggregationManagerException exception
	 */
	public CAggregation addExternalAggregation(CAggregationData aggregationData, String name) throws CAggregationManagerException;
	
	/**
	 * Gets aggregation for given data and name
	 * 
	 * @param aggregationData aggregation data
	 * @param name aggregation name (optional)
	 * @return aggregation if found, null otherwise
	 * @throws CAggregationManagerException exception
	 */
	public CAggregation getExternalAggregationOptionalName(CAggregationData aggregationData, String name) throws CAggregationManagerException;

	/**
	 * Gets the aggregation from the given name
	 * 
	 * @param name aggregation name
	 * @return the resolved aggregation, null otherwise
	 */
	public CAggregation getAggregation(String name);
	
	/**
	 * Gets the aggregations of the given class name
	 * 
	 * @param className class name
	 * @return the resolved aggregations, null otherwise
	 */
	public CAggregation[] getParentClassAggregations(String className);

	/**
	 * Updates aggregation with the given name and data
	 * 
	 * @param name aggregation name
	 * @param aggregationData aggregation data
	 * @return updated aggregation
	 * @throws CAggregationManagerException exception
	 */
	public CAggregation updateAggregation(String name, CAggregationData aggregationData) throws CAggregationManagerException;
	
	/** 
	 * Deletes external aggregation
	 * 
	 * @param aggregation aggregation to be deleted
	 * @throws CAggregationManagerException exception
	 */
	public void deleteExternalAggregation(CAggregation aggregation) throws CAggregationManagerException;
	
	/**
	 * Reapplies change for aggregation with the given name
	 * 
	 * @param name aggregation name
	 * @param serializeStatus auto or user defined action
	 * @return aggregation after re-applying changes
	 * @throws CAggregationManagerException exception
	 */
	public CAggregation reApplyAggregation(String name, int serializeStatus) throws CAggregationManagerException;
	
	public CContainer[] aggregateFromTempTable(CClass pClass, CClass cClass, String pfk, String cfk, HashMap<Object, ArrayList<Object>> parentRows);
	
	/**
	 * Returns the SQL view of the given aggregation
	 * 
	 * @param aggregation aggregation
	 * @return aggregation SQL view
	 * @throws CAggregationManagerException exception
	 */
	public CSQLView getAggregationSQLView(CAggregation aggregation) throws CAggregationManagerException;
	
	public CAggregation[] getAllAggregations();

	/**
	 * Adds aggregation manager listener
	 * 
	 * @param aggregationManagerListener aggregation manager listener
	 */
	public void addAggregationManagerListener(IAggregationManagerListener aggregationManagerListener);

	/**
	 * Removes aggregation manager listener
	 * 
	 * @param aggregationManagerListener aggregation manager listener
	 */
	public void removeAggregationManagerListener(IAggregationManagerListener aggregationManagerListener);

	public void deleteAggregationsFromClassRelation(CClassRelation classRelation) throws CAggregationManagerException;

	public void insertAggregationRelations(String parentClassName, String childClassName) throws CAggregationManagerException;
	
	public void extractUpgradeAggregations() throws CAggregationManagerException;
	
	public CAggregation[] findAggregationsFromClassRelation(CClassRelation selection);
	
	/**
	 * Refreshes aggregation manager by finding different between the existing aggregations and project relations 
	 * @throws CAggregationManagerException exception 
	 */
	public void syncWithProjectRelations() throws CAggregationManagerException;
	
}
