/*
 * Contract for handlers that load CProjectData and that load or delete by a VBC project ID; each
 * call may throw.
 */
package selveria.c3d.core.project.base;

import selveria.c3d.core.project.CProjectData;

public interface IProjectDAOHandler {

	public void load(CProjectData projectData) throws Exception;
	
	public void loadVBCProjectID(String compID, String vbcProjectID) throws Exception;
	
	public void deleteVBCProjectID(String vbcProjectID) throws Exception;
}
