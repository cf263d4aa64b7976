/*
 * Applies a stored camera view by passing the CCameraView found in the "Camera View" parameter to
 * the camera views manager's setCameraView. init looks the manager up in the context; unlike the
 * other commands here, a missing manager raises no error, and execute then does nothing.
 * getCaption puts the view's name in the label when it has one.
 */
package selveria.c3d.graphics.cameraview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.cameraview.CCameraView;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;

public class CGoToAndSaveCameraViewsCommand extends CCommand
{
	
	//~ Instance fields ----------------------------------------------------------------------------

	/**It is the camera manager*/
	private IContextObject cameraViewsManager;

	//~ Constructors -------------------------------------------------------------------------------

	/**
	 * Creates a new CGoToAndSaveCameraViewsCommand object.
	 */
	public CGoToAndSaveCameraViewsCommand()
	{
		super();

		setCommandName("Goto and Save Camera View");
	}

	//~ Methods ------------------------------------------------------------------------------------

	/**
	 * It's automatically called and initializes the command.
	 */
	public void init() throws Exception
	{
		super.init();

		// May stay null; execute checks for that and returns without acting.
		cameraViewsManager = getContextObject("CAMERA_VIEWS_MANAGER");
	}

	/**
	 * Gets the caption of the command.
	 * 
	 * @return the caption
	 */
	public String getCaption(final CCommandInfo commandInfo)
	{
		if (commandInfo == null)
		{
			return null;
		}
		else
		{
			final Object cameraObj =
				commandInfo.getParameter("Camera View");

			// A parameter that is not a CCameraView, or a view whose name is null, falls back to
			// the plain caption.
			if ((cameraObj != null) && (cameraObj instanceof CCameraView))
			{
				final String name = ((CCameraView) cameraObj).getName();

				if (name != null)
				{
					return CI18n.getString("Go To Camera View [{0}]", name);
				}
			}

			return CI18n.getString("Go To Camera View");
		}
	}

	/**
	 * Executes the command.
	 * 
	 * @param commandInfo parameters
	 */
	public Object execute(final CCommandInfo commandInfo) throws CCommandException
	{
		if (cameraViewsManager == null)
		{
			return null;
		}

		Object cameraObj = commandInfo.getParameter("Camera View");

		// Missing or wrongly typed parameters are ignored without error; every path returns null.
		if ((cameraObj == null) || (!(cameraObj instanceof CCameraView)))
		{
			return null;
		}

		CCameraView cameraView = ((CCameraView) cameraObj);

		((ICameraViewsManager) cameraViewsManager.getObject()).setCameraView(cameraView);

		return null;
	}
}
