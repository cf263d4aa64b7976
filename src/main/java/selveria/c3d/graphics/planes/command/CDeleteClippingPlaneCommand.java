/*
 * Deletes the clipping plane named by PLANE_NAME through the manager fetched in init, wrapping any
 * failure in a CCommandException.
 */
package selveria.c3d.graphics.planes.command;

import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CDeleteClippingPlaneCommand extends CCommand {
	
	/**
	 * Context wrapper set in init; execute unwraps it with getObject on each call.
	 */
	private IContextObject clippingPlaneManager;

	public CDeleteClippingPlaneCommand() {
		setCommandName("DeleteClippingPlane");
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
		
		String planeName = (String)parameters.getParameter("PLANE_NAME");
		// A missing name returns null without calling the manager.
		if (planeName == null)
			return null;
		
		// Any exception from deletePlane, including CClippingPlanesException, is kept as the
		// previous exception of the thrown CCommandException.
		try {
			((I3DClippingPlanesManager)clippingPlaneManager.getObject()).deletePlane(planeName);
		} catch (Exception e) {
			CCommandException exception = new CCommandException();
			exception.setPreviousException(e);
			throw exception;
		}
		
		return null;
	}

	public String getCaption(CCommandInfo parameters) {
		return "DeletePlane";
	}
}
