/*
 * Declares script data access: managing named views and tables, and running SQL queries, updates
 * and stored procedures.
 */
package com.selveria.c3d.core.javascript;

import com.selveria.c3d.core.database.dbengine.IResultSet;

import java.util.HashMap;

public abstract class CScriptDataService {

	public abstract CScriptView createView(String viewName, String viewSQL);

	/**
	 * Same as the two-argument createView but with a fullName flag, whose effect the subclass
	 * defines.
	 */
	public abstract CScriptView createView(String viewName, String viewSQL, boolean fullName);

	public abstract boolean deleteView(CScriptView view);

	public abstract CScriptView getView(String viewName);

	public abstract CScriptView[] getViews();

	/**
	 * Queries return an IResultSet, while executeUpdate below returns an int.
	 */
	public abstract IResultSet executeQuery(String SQL);

	public abstract int executeUpdate(String SQL);

	/**
	 * Takes parameters as an Object array plus a caller-supplied String-keyed map; the meaning of
	 * the boolean result is left to the subclass.
	 */
	public abstract boolean executeStoredProcedure(String procedureName, Object[] paramsIn, HashMap<String, Object> paramsOut);

	/**
	 * The returned CScriptTable extends CScriptView, so a table also offers the view methods such
	 * as composeSQL and execute.
	 */
	public abstract CScriptTable createTable(String tableName, String physicalTableName);

	public abstract CScriptTable getTable(String tableName);

	public abstract CScriptTable[] getTables();

	public abstract boolean deleteTable(CScriptTable table);

}
