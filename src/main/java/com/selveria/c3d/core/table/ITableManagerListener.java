package com.selveria.c3d.core.table;

/**
 * Listener interface for modifications on table manager 
 * 
 */
public interface ITableManagerListener {

	/**
	 * Method called when tables change
	 * @param event Table manager event
	 */
	abstract public void tablesChanged(CTableManagerEvent event);
}
