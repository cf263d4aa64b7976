/*
 * Declares the abstract script-facing handle to one iBox. It covers exporting data, layout or an
 * OLAP report to a caller-supplied OutputStream, filtering, choosing visible and default methods,
 * selecting rows, and running. Rows come back as CScriptIBoxRows, either all rows or only the
 * selected ones. Methods are CScriptMethod objects.
 */
package com.selveria.c3d.core.javascript.ibox;

import com.selveria.c3d.core.javascript.CScriptMethod;

import java.io.OutputStream;

public abstract class CScriptIBox {

	public abstract void close();

	public abstract void exportDataToExcel03(OutputStream os);

	public abstract void exportDataToExcel07(OutputStream os);

	public abstract void exportLayoutToExcel03(OutputStream os);

	public abstract void exportLayoutToExcel07(OutputStream os);

	public abstract void exportOLAPReportToExcel07(String iBoxName, OutputStream os);

	public abstract void enableFilter(String filterName, boolean enable);

	public abstract void setScriptFilter(String idIdentifier, String value, String columnName);

	public abstract void setSQLFilter(String sqlValue);

	public abstract void setDefaultIBoxMethod(CScriptMethod method);

	public abstract void setIBoxVisibleMethods(String iBoxID, CScriptMethod[] methods);

	/**
	 * Takes individual row objects, whereas getSelectedIBoxRows returns the CScriptIBoxRows
	 * collection type.
	 */
	public abstract void setSelectedIBoxRows(CScriptIBoxRow[] iBoxRows);

	public abstract void setSingleSelectionMode(boolean singleSelection);

	public abstract void refresh();

	public abstract CScriptIBoxRows getIBoxRows();

	public abstract CScriptIBoxRows getSelectedIBoxRows();

	public abstract void toFront();

	public abstract CScriptMethod getDefaultIBoxMethod();

	public abstract CScriptMethod[] getAllMethods();

	public abstract void run();

	public abstract void run(String methodName);

	public abstract void run(boolean refreshRows);

	public abstract void run(boolean refreshRows, boolean cacheMethodList);
}
