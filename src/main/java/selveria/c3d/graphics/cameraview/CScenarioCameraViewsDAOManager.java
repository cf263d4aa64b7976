/*
 * Persists the camera views held in the inherited objectsMap by handing them as an array, with
 * bindableObject, to the XML module binder; a binder failure is rethrown as a CCameraException
 * with a localized message.
 */
package selveria.c3d.graphics.cameraview;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.graphics.cameraview.CCameraException;

public class CScenarioCameraViewsDAOManager extends CAbstractCameraViewsDAOManager 
{
	@Override
	protected void saveData() throws Exception 
	{
		// An empty map skips the binder call, so nothing is written when no views exist.
		if(objectsMap.size() > 0)
		{
			try
			{
				((IXMLModuleBinder)xmlModuleBinder.getObject()).save(bindableObject, objectsMap.values().toArray());
			}
			catch (Exception e) 
			{
				CCameraException exception = new CCameraException();
				exception.setMessage(CI18n.getString("Error Saving Camera"));
				exception.setPreviousException(e);
				throw exception;
			}
		}
	}
	
}
