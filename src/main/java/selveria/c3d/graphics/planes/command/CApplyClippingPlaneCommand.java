/*
 * Toggles which clipping plane is active: execute finds the named plane through the manager
 * fetched in init and activates it, or passes null instead when that plane is already the active
 * one.
 */
package selveria.c3d.graphics.planes.command;

import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CApplyClippingPlaneCommand extends CCommand {
	
	private IContextObject clippingPlaneManager;

	public CApplyClippingPlaneCommand() {
		setCommandName("ApplyClippingPlane");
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
		
		// SHOW is unboxed into setActive's boolean, so if SHOW is missing while the plane exists a
		// NullPointerException escapes unwrapped.
		String planeName = (String) parameters.getParameter("PLANE_NAME");
		Boolean show = (Boolean) parameters.getParameter("SHOW");
		
		CClippingPlane cp = ((I3DClippingPlanesManager)clippingPlaneManager.getObject()).getPlane(planeName);
		// An unknown name returns null without touching the active plane.
		if (cp == null)
			return null;
		
		// applying the already active plane again deactivates it
		CClippingPlane active = ((I3DClippingPlanesManager)clippingPlaneManager.getObject()).getActive();
		// Names compare ignoring case, so with active plane "Cut1" and PLANE_NAME "cut1"
		// setActive(null, show) is called.
		if (active == null || !active.getName().equalsIgnoreCase(planeName))
		{
			((I3DClippingPlanesManager)clippingPlaneManager.getObject()).setActive(cp, show);
		}
		else
		{
			((I3DClippingPlanesManager)clippingPlaneManager.getObject()).setActive(null, show);
		}
		
		return null;
	}

	public String getCaption(CCommandInfo parameters) {
		return "ApplyClippingPlane";
	}
}
