/*
 * Removes named camera views through the context's camera views manager. preInit must run first:
 * it looks up the manager and throws CObjectMissingException when none is registered. execute
 * removes each name from the CAMERA_VIEWS_LIST parameter in list order and returns the removed
 * views, while getCaption builds a label from the same list.
 */
package selveria.c3d.graphics.cameraview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.graphics.cameraview.CCameraException;
import com.selveria.c3d.graphics.cameraview.CCameraView;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;

import java.util.ArrayList;

public class CDeleteCameraViewCommand extends  CCommand 
{
	IContextObject cameraViewsManager;
	
	public CDeleteCameraViewCommand()
	{
		setCommandName("DeleteCameraView");
	}
	
	@Override
	public void preInit(IContextManager contextManager) throws Exception 
	{
		super.preInit(contextManager);
		// Resolved once here and reused by every execute call.
		cameraViewsManager = getContextObject("CAMERA_VIEWS_MANAGER");
		if(cameraViewsManager == null)
		{
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Camera Views Manager");
			throw exception;
		}
	}
	
	@Override
	public Object execute(CCommandInfo commandInfo) throws CCommandException 
	{
		ArrayList namesList = (ArrayList) commandInfo.getParameter("CAMERA_VIEWS_LIST");
		ArrayList returnList = null;
		// A null or empty list returns null rather than an empty list.
		if(namesList != null && namesList.size() != 0 )
		{
			for (int i = 0; i < namesList.size(); i++) 
			{
				try
				{
					CCameraView deletedCamera = ((ICameraViewsManager)cameraViewsManager.getObject()).removeCameraView((String) namesList.get(i));
					// The result list is created only on the first successful removal.
					if(returnList == null)
					{
						returnList = new ArrayList();
					}
					returnList.add(deletedCamera);
				}
				catch (CCameraException e) 
				{
					// The first failing name stops the loop; views removed before it are not
					// restored and the partial result list is discarded.
					CCommandException exception = new CCommandException();
					exception.setMessage(CI18n.getString("can't delete camera view"));
					exception.setPreviousException(e);
					throw exception;
				}
			} 
	    }
		return returnList;
	}
	
	@Override
	public String getCaption(CCommandInfo commandInfo) 
	{
		if(commandInfo == null)
	    {
	         return null;
	    }
		String caption = CI18n.getString("Delete Camera View");
		ArrayList namesList = (ArrayList) commandInfo.getParameter("CAMERA_VIEWS_LIST");
	    if(namesList == null || namesList.size() == 0)
	    {
	    	return caption;
	    }
	    else
	    {
	    	caption  += " [";
	    	for (int i = 0; i < namesList.size(); i++) 
			{
	    		Object obj = namesList.get(i);
	    		// A null entry ends the caption; names after it are left out, e.g. [a, null, b]
	    		// lists only a.
	    		if(obj == null)
	    		{
	    			break;
	    		}
	    		// Names are joined with semicolons inside brackets, e.g. [a, b] adds " [a;b]" to
	    		// the translated caption.
	    		if(i != 0)
	    		   caption += ";";
	         	caption += obj.toString();
		    }
	    	  caption   += "]";
	    }
		return caption;
	}
}
