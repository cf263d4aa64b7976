/*
 * Saves a camera view built from command parameters: execute reads the name, description, view
 * position, up direction, rotation point and field of view, packs the coordinates into x, y, z
 * arrays and passes them to the camera views manager's saveCameraView, returning its result. init
 * must run before execute and throws CObjectMissingException when no manager is registered.
 * getCaption shows the view name when one is given.
 */
package selveria.c3d.graphics.cameraview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;

public class CSaveCameraViewCommand extends CCommand 
{
	//~ Instance fields ----------------------------------------------------------------------------

	/**It is the camera manager*/
	IContextObject cameraViewsManager;

	//~ Constructors -------------------------------------------------------------------------------

	/**
	 * Creates a new CSaveCameraViewCommand object.
	 */
	public CSaveCameraViewCommand()
	{
		super();

		setCommandName("SaveCameraView");
	}

	//~ Methods ------------------------------------------------------------------------------------

	/**
	 * It's automatically called and initializes the command.
	 */
	public void init() throws Exception
	{
		super.init();

		// Looked up once and shared by every later execute call.
		cameraViewsManager = getContextObject("CAMERA_VIEWS_MANAGER");
		if(cameraViewsManager == null)
		{
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Camera View Manager");
			throw exception;
		}
	}

	/**
	 * Executes the command.
	 * 
	 * @param commandInfo parameters
	 */
	public Object execute(final CCommandInfo commandInfo) throws CCommandException
	{
		try
		{
			String cameraName = (String) commandInfo.getParameter("CAMERAVIEWNAME");

			String description = (String) commandInfo.getParameter("CAMERAVIEWDESCRIPTION");

			// Each coordinate must arrive as a Float object; any other type fails the cast with
			// ClassCastException, which the catch below turns into a command failure.
			Float viewPositionXObj = (Float)
				commandInfo.getParameter("VIEW_POSITION_X");

			Float viewPositionYObj = (Float)
				commandInfo.getParameter("VIEW_POSITION_Y");

			Float viewPositionZObj = (Float)
				commandInfo.getParameter("VIEW_POSITION_Z");

			Float viewUpDirectionXObj = (Float)
				commandInfo.getParameter("VIEW_UP_DIRECTION_X");

			Float viewUpDirectionYObj = (Float)
				commandInfo.getParameter("VIEW_UP_DIRECTION_Y");

			Float viewUpDirectionZObj = (Float)
				commandInfo.getParameter("VIEW_UP_DIRECTION_Z");

			Float pointOfRotationXObj = (Float)
				commandInfo.getParameter("POINT_OF_ROTATION_X");

			Float pointOfRotationYObj = (Float)
				commandInfo.getParameter("POINT_OF_ROTATION_Y");

			Float pointOfRotationZObj = (Float)
				commandInfo.getParameter("POINT_OF_ROTATION_Z");

			Float fovObj = (Float) commandInfo.getParameter("FOV");

            // The array initializers unbox each Float, so a missing coordinate throws
            // NullPointerException here; a missing FOV fails the same way at floatValue.
            float viewPosition[] = {viewPositionXObj,viewPositionYObj,viewPositionZObj};
            
			float viewUpDirection[] = {viewUpDirectionXObj,viewUpDirectionYObj,viewUpDirectionZObj};
			
			float rotationPoint[] = {pointOfRotationXObj,pointOfRotationYObj,pointOfRotationZObj};

			// The final false is passed through unchanged; its effect is decided by the manager.
			return ((ICameraViewsManager) cameraViewsManager.getObject()).saveCameraView(cameraName, description,viewPosition,
																					         viewUpDirection, rotationPoint, 
																					         fovObj.floatValue(), false);
		}
		catch (Exception ex)
		{
			// Every failure, whether from a cast, unboxing or the manager, is reported under one
			// localized message, with the cause kept as the previous exception.
			CCommandException cmdExp = new CCommandException();
			cmdExp.setMessage(CI18n.getString("Can't create a new camera view"));
			cmdExp.setPreviousException(ex);

			throw cmdExp;
		}
	}

	/**
	 * Gets the caption of the command.
	 * 
	 * @param commandInfo command informartion
	 * 
	 * @return caption caption of the command
	 */
	public String getCaption(final CCommandInfo commandInfo)
	{
		if (commandInfo == null)
		{
			return null;
		}

		String cameraName = (String) commandInfo.getParameter("CAMERAVIEWNAME");

		// Only a null name gives the plain caption; an empty string still takes the bracketed
		// form.
		if (cameraName == null)
		{
			return CI18n.getString("Save Camera View");
		}
		else
		{
			return CI18n.getString("Save Camera View [{0}]", cameraName);
		}
	}
}
