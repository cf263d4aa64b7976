/*
 * Tears down whatever the load activity set up and then returns RESULT_OK. It clears the models,
 * clears the drawings when there are any, resets the camera to its home view, closes the project,
 * and then closes the server. Listeners that only log are attached around this work and removed
 * afterwards. Last, it clears four of the pi_ preference keys.
 */
package selveria.c3d.android.streamer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.server.CServerManagerEvent;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;
import com.selveria.c3d.graphics.core.camera.I3DCamera;

public class C3DUnloadActivity extends C3DBaseAppActivity 
{
	private static final String TAG = "C3DUnloadActivity";

	private IContextObject projectManager = null;

	private IContextObject serverManager = null;
	
	private IContextObject camera = null;

	private IContextObject hyperModelManager = null;
	
	private IContextObject hyperDrawingManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		projectManager = getContextObject("PROJECT_MANAGER");
		serverManager = getContextObject("SERVER_MANAGER");
		camera = getContextObject("3D_CAMERA");
		hyperModelManager = getContextObject("3D_HYPER_MODEL_MANAGER");
		hyperDrawingManager = getContextObject("HYPER_DRAWING_MANAGER");

		
		IServerManagerListener svrListener = new IServerManagerListener() 
		{
			public void serverEventFired(CServerManagerEvent event)
			{
				if (event.getType() == CServerManagerEvent.SERVER_CLOSED) 
				{
                    Log.d(TAG, "checking server connection: closed");
				}
			}
		};

		IProjectManagerListener prjListener = new IProjectManagerListener() 
		{
			public void projectEventFired(CProjectManagerEvent event)
			{
				if (event.getType() == CProjectManagerEvent.PROJECT_POST_CLOSED) 
				{
                    Log.d(TAG, "C3D Project File closed");
				}
			}
		};

		((IServerManager) serverManager.getObject()).addServerManagerListener(svrListener);

		((IProjectManager) projectManager.getObject()).addProjectManagerListener(prjListener);

		// Scene data is cleared before the project and the server are closed. An exception skips
		// the rest of these steps, but the listener removal, the preference cleanup and RESULT_OK
		// still follow.
		try
		{	
			((I3DHyperModelManager) hyperModelManager.getObject()).clearModelsThreadUnSafe();
			int dcount=((I3DHyperDrawingManager) hyperDrawingManager.getObject()).getDrawingCount();
			
			// clearDrawingsThreadUnSafe is only called when at least one drawing is loaded.
			if(dcount>0)
			{
			 ((I3DHyperDrawingManager) hyperDrawingManager.getObject()).clearDrawingsThreadUnSafe();

			}
			((I3DCamera) camera.getObject()).cameraHome();
			((IProjectManager) projectManager.getObject()).closeProject();	
			((IServerManager) serverManager.getObject()).closeServer();
		}
		catch(Exception e)
		{
			Log.e(TAG, e.getMessage());
			finishActivity(0);
		}
		
		((IServerManager) serverManager.getObject()).removeServerManagerListener(svrListener);
		((IProjectManager) projectManager.getObject()).removeProjectManagerListener(prjListener);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Only the id, file id, user name and role are removed; the other pi_ keys written by the
		// load activity stay in the preferences.
		editor.remove("pi_project_id");
		editor.remove("pi_file_id");
		editor.remove("pi_username");
		editor.remove("pi_user_role");
		editor.commit();
		
		setResult(RESULT_OK, null);
		finish();
	}
}
