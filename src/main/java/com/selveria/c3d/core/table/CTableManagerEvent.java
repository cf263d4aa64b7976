/*
 * Carries one change kind (ADDED, REMOVED or UPDATED) and the affected table to table manager
 * listeners; both are set once and only read.
 */
package com.selveria.c3d.core.table;

public class CTableManagerEvent {

	public static final int ADDED = 0;
	public static final int REMOVED = 1;
	public static final int UPDATED = 2;
	
	private int type;
	private ITable table;

	public CTableManagerEvent(int type,ITable table) {
		this.type = type;
		this.table = table;
	}

	public int getEventType(){
		return type;
	}
	
	public ITable getTable(){
		return table;
	}
}
