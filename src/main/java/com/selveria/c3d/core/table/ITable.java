package com.selveria.c3d.core.table;

import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;

/**
 * ITable interface from dimensions.
 *
 */
public interface ITable extends IView {

	/**
	 * Returns a reference to the sql table
	 * 
	 * @return Reference to the SQL table
	 */
	abstract public CSQLTable getSQLTable();

	/**
	 * Whether table is marked as invalid or not
	 * 
	 * @return True if table is invalid, false otherwise
	 */
	abstract public boolean isInvalid();
}
