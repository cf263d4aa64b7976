/*
 * Declares how tables are registered under a user, optionally recursively, unregistered by name,
 * and checked for control.
 */
package com.selveria.c3d.core.project.projectcontroller;

public abstract interface IProjectTimelineController {

	public final static String ID = "PROJECT_TIMELINE_CONTROLLER";
	
	public abstract void register(String user, String tableName);

	public abstract void register(String user, String tableName,
			boolean recursive);

	public abstract void unregister(String tableName);
	
	public abstract boolean isTableControled(String tableName);
}
