/*
 * Service that resolves a project's path from its id and a preferred path.
 */
package com.selveria.c3d.core.project;

public interface IProjectPathResolver {

	public final static String ID = "PROJECT_PATH_RESOLVER";
	
	public String getProjectPath(String projectId, String preferredPath);	
	
}
