/*
 * Listener receiving CProjectProgressEvent notices through projectProgressFired.
 */
package com.selveria.c3d.core.project;

public interface IProjectProgressListener {

	public void projectProgressFired(CProjectProgressEvent event);
	
}
