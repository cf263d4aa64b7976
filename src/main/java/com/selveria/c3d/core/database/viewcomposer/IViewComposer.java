/*
 * Declares how sql tables and views are built from a table name, a select statement, a
 * create-table statement or an existing view. Each method takes the new name first and returns the
 * built table or view source object, and every failure surfaces as CViewException. The overloads
 * differ only in what the new table or view is derived from, so callers pick the one matching the
 * source they hold.
 */
package com.selveria.c3d.core.database.viewcomposer;

import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;

public interface IViewComposer {
	public static final String ID = "VIEW_COMPOSER";
	
	public CSQLTable handleTable(String tableOrViewName, CSQLTableName tableName) throws CViewException;
	public CSQLTable createTable(String tableName, CSQLTableName selectTableName,  CSQLTableName tableName2) throws CViewException;
	public CSQLTable createTable(String tableName, CSQLSelect selectTableName,  CSQLTableName tableName2) throws CViewException;
	public CSQLTable createTable(String tableName, CSQLCreateTable selectTableName) throws CViewException;
	public CSQLView createView(String viewName, CSQLSelect select) throws CViewException;
	/**
	 * Derives the new view from an existing view narrowed by the given constraint.
	 */
	public CSQLView createView(String viewName, CSQLView origView, CSQLConstraint constraint) throws CViewException;
	public CSQLView createView(String viewName, CSQLView select) throws CViewException;
}
