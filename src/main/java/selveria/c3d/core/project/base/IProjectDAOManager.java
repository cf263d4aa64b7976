/*
 * Contract for the manager looked up under ID: it accepts IProjectDAOHandler registrations,
 * creates, updates and removes CProjectData, and saves, returns or removes a project image as
 * bytes keyed by project ID.
 */
package selveria.c3d.core.project.base;

import selveria.c3d.core.project.CProjectData;

import com.selveria.c3d.core.project.CProjectManagerException;

public interface IProjectDAOManager {
	public final static String ID = "PROJECT_DAO_MANAGER";
	
	public void addDAOManagerHandler(IProjectDAOHandler handler);
	
	public void removeDAOManagerHandler(IProjectDAOHandler handler);
	
	public CProjectData createProjectData(String id, String name, String description, String category, double[] viewpointsData, String tmName, String lcsType) throws CProjectManagerException;
	
	public void saveProjectImage(String id, byte[] image);
	
	public byte[] getProjectImage(String id);
	
	public void removeProjectImage(String id);
	
	/**
	 * Takes the existing project data plus a new timeline ID and returns a CProjectData, failing
	 * with CProjectManagerException.
	 */
	public CProjectData updateProjectData(CProjectData projectData, String newTimelineID) throws CProjectManagerException;
	
	public void removeProjectData(CProjectData projectData) throws CProjectManagerException ;

}
