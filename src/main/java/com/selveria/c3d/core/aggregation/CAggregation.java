package com.selveria.c3d.core.aggregation;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classrelation.CClassRelation;

public abstract class CAggregation {

	/**
	 * Gets aggregation name
	 * 
	 * @return name
	 */
	public abstract String getName();

	/**
	 * Indicates whether the aggregation is a system one or not
	 * 
	 * @return system
	 */
	public abstract boolean isSystem();

	/**
	 * Gets aggregation parent class
	 * 
	 * @return parent class
	 */
	public abstract CClass getParentClass();

	/**
	 * Gets aggregation child class
	 * 
	 * @return child class
	 */
	public abstract CClass getChildClass();

	/**
	 * Gets aggregation SQL select string
	 * 
	 * @return aggregation SQL select string
	 */
	public abstract String getSqlSelectString();

	/**
	 * Gets aggregation primary key
	 * 
	 * @return primary key
	 */
	public abstract String getPrimaryKey();

	/**
	 * Indicates whether the aggregation can serialize its models to database or not
	 * 
	 * @return with models
	 */
	public abstract boolean isWithModels();

	/**
	 * Gets aggregation class relation
	 * 
	 * @return class relation
	 */
	public abstract CClassRelation getClassRelation();

	/**
	 * Gets aggregation key
	 * 
	 * @return aggregation key
	 */
	public abstract String getAggregationKey();

	/**
	 * Sets whether the aggregation can serialize its models to database or not
	 * 
	 * @param withModels
	 */
	public abstract void setWithModels(boolean withModels);
}
