/*
 * Declares one row: its index and a value looked up by column header.
 */
package com.selveria.c3d.core.javascript.ibox;

public abstract class CScriptIBoxRow {
	
	public abstract int getRowIndex();

	public abstract Object getValue(String columnHeader);

}
