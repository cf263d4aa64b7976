package com.selveria.c3d.core.dataview;

/**
 * Listener for data view manager events
 *
 */
public interface IDataViewManagerListener {
	/**
	 * Receive an data view manager event
	 * @param dataViewManagerEvent data view manager event
	 */
	public void dataViewChanged(CDataViewManagerEvent dataViewManagerEvent);
}
