package com.selveria.c3d.core.database.viewcomposer;

import com.selveria.c3d.core.sql.tablesource.CSQLView;

/**
 * Interface my main interface for table previous to sql table
 *
 */
public interface IView {
	public String getName();
	public CSQLView getSQLView();
	public boolean isInner();
	/**
	 * Only refresh and getDisplaySQLSelectString declare a checked Exception.
	 */
	public void refresh() throws Exception;
	public String getDisplaySQLSelectString() throws Exception;
}
