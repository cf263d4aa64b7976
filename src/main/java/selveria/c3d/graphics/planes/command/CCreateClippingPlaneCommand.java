/*
 * Builds a clipping plane from command parameters and either updates an existing plane or saves a
 * new one through the manager fetched in init. EDIT chooses the path, and manager failures in
 * either path are wrapped in a CCommandException.
 */
package selveria.c3d.graphics.planes.command;

import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CCreateClippingPlaneCommand extends CCommand {
	
	private IContextObject clippingPlaneManager;

	public CCreateClippingPlaneCommand() {
		setCommandName("CreateClippingPlane");
	}

	@Override
	public void init() throws Exception {
		super.init();

		// get clippingPlaneManager manager
		clippingPlaneManager = getContextObject(I3DClippingPlanesManager.ID);
		if (clippingPlaneManager == null)
		{
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName(I3DClippingPlanesManager.ID);
			throw exception;
		}
	}

	public Object execute(CCommandInfo parameters) throws CCommandException {
		String planeName = (String) parameters.getParameter("PLANE_NAME");
		Boolean edit = (Boolean) parameters.getParameter("EDIT");
		
		
		// Normal comes from nx, ny, nz, then x, y, z are reused for cx, cy, cz, so nx=0, ny=0,
		// nz=1 and cx=0, cy=0, cz=5 give normal {0, 0, 1} and center {0, 0, 5}. Each must be a
		// non-null Float; these casts sit outside the try, so failures escape unwrapped.
		float x = (Float) parameters.getParameter("nx");
		float y = (Float) parameters.getParameter("ny");
		float z = (Float) parameters.getParameter("nz");
		float normal[] = {x, y, z};
		
		x = (Float) parameters.getParameter("cx");
		y = (Float) parameters.getParameter("cy");
		z = (Float) parameters.getParameter("cz");
		float center[] = {x, y, z};
		
		CClippingPlane plane = new CClippingPlane(planeName, new CVector3f(normal), new CVector3f(center));
		
		try {
			// EDIT is unboxed inside the try, so a missing EDIT surfaces as a wrapped
			// NullPointerException; with EDIT false and the name already taken, nothing is saved
			// and null is still returned.
			if (edit)
				((I3DClippingPlanesManager)clippingPlaneManager.getObject()).updatePlane(planeName, plane);
			else
			{
				// only save when no plane with this name exists yet
				if (((I3DClippingPlanesManager)clippingPlaneManager.getObject()).getPlane(planeName) == null)
					((I3DClippingPlanesManager)clippingPlaneManager.getObject()).savePlane(plane);
			}
		} catch (Exception e) {
			CCommandException exception = new CCommandException();
			exception.setPreviousException(e);
			throw exception;
		}
		
		return null;
	}

	public String getCaption(CCommandInfo parameters) {
		return "CreatePlane";
	}
}
