package com.selveria.c3d.core.load;

/**
 * This Listener interface receives and handles the Load Optration Performed by
 * the LoadManager
 * 
 */

public interface ILoadManagerListener
{
	
	/** Used to return the Loading events related to Objects
	 * like Before Loading, After Loading, Instances Excisting and such.
	 *   
	 * @param event CLoadManagerEvent
	 */
    public void loadEventFired(CLoadManagerEvent event);
}
