package com.selveria.c3d.core.dataview;

import selveria.c3d.core.generics.export.IExportableManager;

import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

/**
 * Interface for general data view manager
 * Dataview are created with an explicit sql select statement and may be materialized or not, in any case database views are create in the ODBMS; so the select (even without parameters) may be reduced
 * in the future an algebra fully independent of the ODBMS used may be necessary and actually it would be great; but this can only be reached with great effort and neither it is not actually available nor it is up to the goals o this first implementation
 *
 */
public interface IDataViewManager extends IExportableManager<IView, Object> {

	/**
	 * Views are addressed by name: findView, removeView and materializeView take the name given at
	 * creation. The createDataView overloads differ in their source: a select applied over origin
	 * tables, or an existing view or table name plus a constraint. The overloads with
	 * createNowEnabled expose the flag that enables the create action. Every create, remove and
	 * materialize call declares CDataViewManagerException. Additions, changes and removals are
	 * reported as CDataViewManagerEvent values to listeners registered through
	 * addDataViewManagerListener.
	 */
	public static final String ID = "DATA_VIEW_MANAGER";

	/**
	 * 
	  * Create a dataview with some layers, going topdown the origin tables where a layer is a sql select statement applied over the previous layer (view or table)
	  * @param viewName new view name
	  * @param layerViewSelect sql select statement to be applied over origin tables
	  */
	public IView createDataView(String viewName, CSQLSelect layerViewSelect) throws CDataViewManagerException;

	/**
	 * 
	  * Create a dataview with some layers, going topdown the origin tables or views where a layer is a sql select statement applied over the previous layer (view or table)
	  * @param viewName new view name
	  * @param layerViewSelect sql select statement to be applied over origin tables
	  * @param createNowEnabled enable create action
	  */
	public IView createDataView(String viewName, CSQLSelect layerViewSelect, boolean createNowEnabled) throws CDataViewManagerException;

	
	/**
	 * 
	  * Create a dataview with some layers, going topdown the origin tables or views where a layer is a sql select statement applied over the previous layer (view or table)
	  * @param viewName new view name
	  * @param origViewOrTableName attribute view name
	  * @param constraint constraint to be applied over origin attribute table
	  */
	public IView createDataView(String viewName, String origViewOrTableName, CSQLConstraint constraint) throws CDataViewManagerException;

	
	/**
	 * 
	  * Create a dataview with some layers, going topdown the origin tables or views where a layer is a sql select statement applied over the previous layer (view, table) 
	  * and a last layer that constraints the previous attribute values
	  * @param viewName new view name
	  * @param origViewOrTableName attribute view name
	  * @param createNowEnabled enable create action
	  * @param constraint constraint to be applied over origin attribute table
	  */
	public IView createDataView(String viewName, String origViewOrTableName, boolean createNowEnabled, CSQLConstraint constraint) throws CDataViewManagerException;

	
	/**
	 * Find one view from the existing layer views
	 * @param layerViewName layer view name to find
	 * @return that laer view
	 */
	public IView findView(String layerViewName);

	/** 
	 * Remove one view
	 * @param viewName the view to remove
	 * @return the view removed
	 */
	public IView removeView(String viewName) throws CDataViewManagerException;	
	
	/**
	 * Materialize or remove materiaization for a view
	 * @param viewName the view to materialize
	 * @param materialized materialize or undo the materialization
	 */
	public void materializeView(String viewName, boolean materialized) throws CDataViewManagerException;	
	
	/**
	 * Add a data view manager listener
	 * @param listener the listener
	 */
	public void addDataViewManagerListener(IDataViewManagerListener listener);
	
	/**
	 * Remove a data view manager listener
	 * @param listener the listener
	 */
	public void removeDataViewManagerListener(IDataViewManagerListener listener);
	
	/**
	 * Get all dataviews
	 * @return all dataviews
	 */
	public IView[] getDataViews();

	/**
	 * Wrap another instance (without managed creation yet) of a unmanaged view to be mnaged by this view manager
	 * @param view CSQLView with the containt that server behind the wrapped view to be created
	 * */
	public IView wrapSQLView(CSQLView view) throws Exception;
}
