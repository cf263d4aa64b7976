/*
 * Toggles which clipping plane the renderer shows: execute finds the named plane through the
 * manager fetched in init and sets it as the rendering plane, or clears rendering when that plane
 * is already the rendered one.
 */
package selveria.c3d.graphics.planes.command;

import selveria.c3d.graphics.planes.base.I3DClippingPlanesManager;
import selveria.c3d.graphics.planes.common.CClippingPlane;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CShowClippingPlaneCommand extends CCommand {
	
	private IContextObject clippingPlaneManager;

	public CShowClippingPlaneCommand() {
		setCommandName("ShowClippingPlane");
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
		
		CClippingPlane cp = ((I3DClippingPlanesManager)clippingPlaneManager.getObject()).getPlane(planeName);
		// An unknown name returns null and leaves the rendered plane unchanged.
		if (cp == null)
			return null;
		
		// showing the already rendered plane again hides it
		CClippingPlane active = ((I3DClippingPlanesManager)clippingPlaneManager.getObject()).getRenderedPlane();
		// Names compare ignoring case: with rendered plane "Top" and PLANE_NAME "TOP",
		// clearRenderingPlane runs instead of setRenderingPlane.
		if (active == null || !active.getName().equalsIgnoreCase(planeName))
		{
			((I3DClippingPlanesManager)clippingPlaneManager.getObject()).setRenderingPlane(cp);
		}
		else
		{
			((I3DClippingPlanesManager)clippingPlaneManager.getObject()).clearRenderingPlane();
		}
		
		// Returns null on every path; the result carries nothing.
		return null;
	}

	public String getCaption(CCommandInfo parameters) {
		return "ShowHidePlane";
	}
}
