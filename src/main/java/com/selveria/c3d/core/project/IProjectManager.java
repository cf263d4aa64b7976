/*
 * Central project service, identified by ID: it lists projects and finds them by name, creates,
 * updates, secures and deletes them, opens and closes the active one, stores a project image as
 * bytes, and edits offset and base unit. Listeners take CProjectManagerEvent notices, and handlers
 * implement IProjectHandler's open and close steps; add and remove calls register both.
 */
package com.selveria.c3d.core.project;

import selveria.c3d.core.project.CProjectData;

public interface IProjectManager {

	public final static String ID = "PROJECT_MANAGER";

	public String[] getProjectNames();
	
	public CProject[] getProjects();

	public CProject getProjectByName(String project);
	
	public CProject getActiveProject();
	
	public void addProjectManagerListener(IProjectManagerListener listener);
	
	public void removeProjectManagerListener(IProjectManagerListener listener);

	public void addProjectHandler(IProjectHandler handler);

	/**
	 * Overload that also takes an int position for the handler.
	 */
	public void addProjectHandler(IProjectHandler handler, int position);

	public void removeProjectHandler(IProjectHandler handler);

	public CProject createProject(CProjectData newProject) throws CProjectManagerException;
	
	/**
	 * These overloads differ only in whether they take an int project type and a secure flag, and
	 * all report failure as CProjectManagerException.
	 */
	public CProject createProject(String projectName, String projectDatabaseName, String projectDescription, double[] projectOffset) throws CProjectManagerException;

	public CProject createProject(String projectName, String projectDatabaseName, String projectDescription, double[] projectOffset, int projectType) throws CProjectManagerException;

	public CProject createProject(String projectName, String projectDatabaseName, String projectDescription, double[] projectOffset, boolean isSecure) throws CProjectManagerException;

	public CProject createProject(String projectName, String projectDatabaseName, String projectDescription, double[] projectOffset, boolean isSecure, int projectType) throws CProjectManagerException;

	/**
	 * Both update forms identify the project by its existing name.
	 */
	public void updateProject(String oldName, CProjectData changedProject) throws CProjectManagerException;

	public void updateProject(String oldName, String newName ) throws CProjectManagerException;

	public void setSecure(String projectName, boolean isSecure) throws CProjectManagerException;

	public void deleteProject(CProject project) throws CProjectManagerException;
	
	public void deleteProject(String projectName) throws CProjectManagerException;

	public void openProject(CProject project) throws CProjectManagerException;
	
	public void openProject(String projectName) throws CProjectManagerException;
	
	public boolean projectDatabaseExists(String databaseName);
	
	public void closeProject() throws CProjectManagerException;
	
	public void requestRestart();

	public byte[] getDBProjectImage(CProject p);
	
	public void saveProjectImage(CProject p, byte[] probj);
	
	public void removeProjectImage(CProject p);
	
	/**
	 * The offset is a double array, as in createProject and CProject.getProjectOffset.
	 */
	public void editProjectCoordinates(String projectName, double[] projectOffset, String projectBaseUnit) throws CProjectManagerException;
	
}
