/*
 * Exposes a row count, a row index and cell values addressed by row and column.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptFieldUpdaterService {

	public abstract int getRowCount();

	public abstract int getRowIndex();

	public abstract Object getValue(int row, int col);
}
