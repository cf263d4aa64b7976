package selveria.c3d.graphics.planes.base;

import selveria.c3d.core.generics.export.IExportableCustomManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import java.util.ArrayList;

/**
 * Persistence for clipping planes, found in the context under ID. The plane name is the key:
 * updatePlane finds the stored plane by getName, and deletePlane takes that name.
 */
public interface I3DClippingPlanesDAOManager extends IExportableCustomManager<CClippingPlane> {
	
	public static final String ID = "CLIPPING_PLANES_DAO_MANAGER";
	
	/**
	 * Loads all persisted {@link CClippingPlane}s for current Project
	 * 
	 * @return
	 * @throws Exception
	 */
	ArrayList<CClippingPlane> loadPlanes() throws Exception;
	
	/**
	 * Saves the {@link CClippingPlane}
	 * @param plane {@link CClippingPlane}
	 * @throws Exception
	 */
	void savePlane(CClippingPlane plane) throws Exception;
	
	/**
	 * Updates {@link CClippingPlane} (find the plane using plane.getName())
	 * @param plane to update
	 * @throws Exception
	 */
	void updatePlane(CClippingPlane plane) throws Exception;
	
	/**
	 * Delete the {@link CClippingPlane} with id =  planeName
	 * @param planeName
	 * @throws Exception
	 */
	void deletePlane(String planeName) throws Exception;

}
