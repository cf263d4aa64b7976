/*
 * Hook with steps for opening, post-opening, closing and post-closing a project; each step may
 * throw.
 */
package com.selveria.c3d.core.project;

public interface IProjectHandler {

	public void openProject(CProject newProject) throws Exception;
	
	public void postOpenProject(CProject newProject) throws Exception;
	
	public void closeProject(CProject oldProject) throws Exception;

	public void postCloseProject(CProject oldProject) throws Exception;
	
}
