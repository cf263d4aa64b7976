/*
 * Declares a manager, keyed by ID, that removes object nodes, finds node keys in tables, sets
 * class dependencies and moves a table onto a new timeline.
 */
package com.selveria.c3d.core.table;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

import java.util.ArrayList;

public interface ITablesDeletionManager {

	/*
	 * Manager id
	 */
	public static final String ID = "TABLES_DELETION_MANAGER";

	void removeObjectNode(Object obj);
	
	Object findNodeKeyInTable(Object obj);

	void setAllClassesDependencies();
	
	boolean objectExistsInList(Object object);
	
	void updateTableWithNewTimeline(final CSQLTable table, ArrayList<String> oldNames);
	
	void setNewTimelineValue(String tlName);

}
