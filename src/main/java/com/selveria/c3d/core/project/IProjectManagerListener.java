/*
 * Listener receiving CProjectManagerEvent notices from the project manager through
 * projectEventFired.
 */
package com.selveria.c3d.core.project;

public interface IProjectManagerListener {

	public void projectEventFired(CProjectManagerEvent event);
	
}
