package com.selveria.c3d.core.dataview;

import com.selveria.c3d.core.database.viewcomposer.IView;

/**
 * Retrieve a materialized view; the table can be reached with this direct way to by pass the ODBMS dynamic view resolution changing the reference to the view by the table
 * The regular select should be restored later
 *
 */
public interface IUseMaterializedViewManager {
	/**
	 * getView returns null for an unknown name, so callers must check its result before passing it
	 * to useView, which declares no failure.
	 */
	public static final String ID = "USE_MATERIALIZED_VIEW_MANAGER";

	/**
	 * Get the view that has a name
	 * @param viewName the view name to find
	 * @return view found (null if it does not exist)
	 */
	public IView getView(String viewName);

	/**
	 * Redirect a materialized view without the need to materialized, and restore the view creation if really needed
	 * For example, create a view materialized table over !!c3d_item and this set it as materialized, so !!c3d_item select will redirected to this table
	 * After work (created new table or copying table) set dataview as non materialized and without redirection
	 * @param dataView the view that must be redirected to the materialized view
	 */
	public void useView(IView dataView);
	
	
}
