/*
 * Adds to the row-access contract a check whether a named column is grouped.
 */
package com.selveria.c3d.core.javascript.ibox;

public abstract class CScriptFunctionIBoxRows extends CScriptIBoxRows{

	public abstract boolean isGroupedColumn(String columnName);	

}
