/*
 * Declares typed access to a grid of values addressed by column header and row index, plus
 * getRowCount and per-row CScriptIBoxRow objects. The boolean, double, float, int and String
 * getters come in pairs: one takes only header and index, and the other adds a defaultValue of the
 * same type as the result.
 */
package com.selveria.c3d.core.javascript.ibox;

public abstract class CScriptIBoxRows {
	public abstract boolean getBoolean(String columnHeader, int rowIndex);

	public abstract boolean getBoolean(String columnHeader, int rowIndex,
			boolean defaultValue);

	public abstract double getDouble(String columnHeader, int rowIndex);

	public abstract double getDouble(String columnHeader, int rowIndex,
			double defaultValue);

	public abstract float getFloat(String columnHeader, int rowIndex);

	public abstract float getFloat(String columnHeader, int rowIndex,
			float defaultValue);

	public abstract int getInt(String columnHeader, int rowIndex);

	public abstract int getInt(String columnHeader, int rowIndex,
			int defaultValue);

	public abstract Object getObject(String columnHeader, int rowIndex);

	public abstract String getString(String columnHeader, int rowIndex);

	/**
	 * Takes a single index, unlike the header-plus-row getters around it.
	 */
	public abstract CScriptIBoxRow getIBoxRow(int index);

	public abstract String getString(String columnHeader, int rowIndex, String defaultValue);

	public abstract Object getValue(String columnHeader, int rowIndex);

	public abstract int getRowCount();
}
