/*
 * Loads an unpacked project folder into the engine's shared context objects and returns what it
 * found to the calling activity. onCreate reads the folder path and starts LoadC3DFileTask, which
 * does all the work off the UI thread. The task copies or clears the project info preferences,
 * fetches the managers into fields, attaches logging listeners, points the database at the folder,
 * connects a fixed server record and opens a fixed project. It then creates every project class,
 * loads annotations, and loads the model or drawing named by the folder. getRootClasses builds the
 * root_nodes result from the folder's database; the activity then detaches its listeners and
 * finishes.
 */
package selveria.c3d.android.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.database.IDBAndroidAdapter;
import selveria.c3d.android.streamer.common.CNativeFileHelper;
import selveria.c3d.core.project.CProjectData;
import selveria.c3d.core.project.base.IProjectDAOHandler;
import selveria.c3d.core.server.CServerData;
import selveria.c3d.core.server.base.IServerDAOHandler;
import selveria.c3d.graphics.core.annotation.base.I3DAnnotationManager;

import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBAdapter;
import com.selveria.c3d.core.database.dbengine.IDBCreator;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.server.CServerManagerEvent;
import com.selveria.c3d.core.server.IServerManager;
import com.selveria.c3d.core.server.IServerManagerListener;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.nativefile.INativeFileReader;
import com.selveria.c3d.graphics.nativefile.drawing.INativeDrawingFileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class C3DLoadActivity extends C3DBaseAppActivity
{
	private static final String TAG = "C3DLoadActivity";
	private Context context;
	/**
	 * Set from the "path" extra with its last character dropped, so "/data/p1/" becomes
	 * "/data/p1". It stays null when no extras arrive, and the task then cancels.
	 */
	private String rootFolder = null;
	/**
	 * Fixed names used both to build the server and project records and to connect and open them,
	 * so the load and connect calls below agree on the name.
	 */
	private String serverName = "server";
	private String projectName = "project";
	/**
	 * Starts as MODEL and is replaced by getFileName from the folder's contents; it picks which
	 * reader and load manager the task uses.
	 */
	private String fileType = CNativeFileHelper.MODEL;
	private SharedPreferences sharedPreferences;
	
	/**
	 * These context objects are fetched at the start of the task. removeListeners,
	 * getProjectClasses and getRootClasses read them, so those methods rely on that fetch having
	 * run first.
	 */
	private IContextObject serverManager = null;
	
	private IContextObject dbCreator = null;
	
	private IContextObject dbAdapter = null;

	private IContextObject projectManager = null;
	
	private IContextObject loadManager = null;
	
	private IContextObject drawingloadManager = null;
	
	private IContextObject nativeFileReader = null;
	
	private IContextObject nativeDrawingFileReader = null;
	
	private IContextObject classManager = null;
	
	private IContextObject dbEngine = null;
	
	private IContextObject annotationManager = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null)
		{
			rootFolder = extras.getString("path");
			// Trims the final character so that "/project.info" and "/" can be appended later
			// without a doubled separator.
			rootFolder = rootFolder.substring(0, rootFolder.length() - 1);
		}
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		context = this;

		// The task runs on its own thread; every step of the load runs there.
		new LoadC3DFileTask().execute();
	}

	private class LoadC3DFileTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params) 
		{
			// Without a path there is nothing to load, so the caller gets RESULT_CANCELED and no
			// context object is touched.
			if (rootFolder == null)
			{
				setResult(RESULT_CANCELED, null);
				finish();
				return 0;
			}
			
			File info = new File(rootFolder + "/project.info");
			// A readable project.info overwrites all thirteen pi_ keys. Without one, the same keys
			// are removed, so values from an earlier project never leak into this one.
			if(info.exists() && info.canRead())
			{
				HashMap<String, String> data = CNativeFileHelper.readC3dmFileProperties(info);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("pi_project_name", data.get("pi_project_name"));
				editor.putString("pi_file_name", data.get("pi_file_name"));
				editor.putString("pi_file_id", data.get("pi_file_id"));
				editor.putString("pi_file_version", data.get("pi_file_version"));
				editor.putString("pi_project_id", data.get("pi_project_id"));
				editor.putString("pi_author_name", data.get("pi_author_name"));
				editor.putString("pi_username", data.get("pi_username"));
				editor.putString("pi_user_role", data.get("pi_user_role"));
				editor.putString("pi_file_date", data.get("pi_file_date"));
				editor.putString("pi_file_timestamp", data.get("pi_file_timestamp"));
				editor.putString("pi_file_description", data.get("pi_file_description"));
				editor.putString("pi_mobile_file_name", data.get("pi_mobile_file_name"));
				editor.putString("pi_application_name", data.get("pi_application_name"));
				editor.commit();
			}
			else
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("pi_project_name");
				editor.remove("pi_project_id");
				editor.remove("pi_file_name");
				editor.remove("pi_file_id");
				editor.remove("pi_file_version");
				editor.remove("pi_author_name");
				editor.remove("pi_username");
				editor.remove("pi_user_role");
				editor.remove("pi_file_description");
				editor.remove("pi_mobile_file_name");
				editor.remove("pi_file_date");
				editor.remove("pi_file_timestamp");
				editor.remove("pi_application_name");
				editor.commit();
			}
			
			serverManager = getContextObject("SERVER_MANAGER");
			dbCreator = getContextObject("DB_CREATOR");
			dbAdapter = getContextObject("DB_ADAPTER");
			projectManager = getContextObject("PROJECT_MANAGER");
			loadManager = getContextObject("LOAD_MANAGER");
			drawingloadManager = getContextObject("DRAWING_LOAD_MANAGER");
			nativeFileReader = getContextObject("C3D_NATIVE_FILE_READER");
			nativeDrawingFileReader  = getContextObject("C3D_NATIVE_DRAWING_FILE_READER");
			classManager = getContextObject("CLASS_MANAGER");
			dbEngine = getContextObject("DB_ENGINE");
			annotationManager = getContextObject("ANNOTATION_MANAGER");
			
			// The four listeners only log events. They are kept as locals so that removeListeners
			// can detach these exact instances on every exit path.
			IServerManagerListener svrListener = new IServerManagerListener()
			{
				public void serverEventFired(CServerManagerEvent event)
				{
					if (event.getType() == CServerManagerEvent.SERVER_CONNECTED)
					{
						Log.d(TAG, "checking server connection: connected");
					}
					if (event.getType() == CServerManagerEvent.SERVER_DISCONNECTED)
					{
						Log.d(TAG, "checking server connection: disconnected");
					}
				}
			};
			
			IProjectManagerListener prjListener = new IProjectManagerListener()
			{
				public void projectEventFired(CProjectManagerEvent event)
				{
					if (event.getType() == CProjectManagerEvent.PROJECT_POST_OPENED)
					{
						Log.d(TAG, "C3D Project File opened");
					}
					if (event.getType() == CProjectManagerEvent.PROJECT_POST_CLOSED)
					{
						Log.d(TAG, "C3D Project File closed");
					}
				}
			};
			
			ILoadManagerListener mdlListener = new ILoadManagerListener()
			{
				public void loadEventFired(CLoadManagerEvent event)
				{
					if (event.getType() == CLoadManagerEvent.POST_LOAD)
					{
						Log.d(TAG, "Model Loaded");
					}
					
				}
			};
			
			ILoadManagerListener drwListener = new ILoadManagerListener()
			{
				public void loadEventFired(CLoadManagerEvent event)
				{
					if (event.getType() == CLoadManagerEvent.POST_LOAD)
					{
						Log.d(TAG, "Drawing Loaded");
					}
					
				}

			};
			
			((IServerManager) serverManager.getObject()).addServerManagerListener(svrListener);

			((IProjectManager) projectManager.getObject()).addProjectManagerListener(prjListener);

			((ILoadManager) loadManager.getObject()).addLoadManagerListener(mdlListener);

			((IDrawingLoadManager) drawingloadManager.getObject()).addLoadManagerListener(drwListener);


			// Both the creator and the adapter point at the unpacked folder. A failure here is
			// only logged, and the load goes on to the server step.
			try
			{
				((IDBCreator) dbCreator.getObject()).setRootDbDir(rootFolder);
			}
			catch(Exception e)
			{
				Log.d(TAG, "Exception: " + e.getMessage());
			}

			try
			{
				((IDBAdapter) dbAdapter.getObject()).setRootDbDir(rootFolder);
				((IDBAndroidAdapter) dbAdapter.getObject()).setAndroidContext(context);
			}
			catch(Exception e)
			{
				Log.d(TAG, "Exception: " + e.getMessage() + e.toString());
			}

			// The server record and the connect call both use serverName. load registers the
			// record first, which lets connectServer find it by that name.
			CServerData server = new CServerData(serverName, serverName, null, 
					null, "", projectName);
			try
			{
				((IServerDAOHandler) serverManager.getObject()).load(server);
				((IServerManager) serverManager.getObject()).connectServer(serverName);
			}
			catch(Exception e)
			{
				Log.d(TAG, "Exception: " + e.getMessage() + e.toString());
				// The activity is finished and the task stops here, so the steps below do not run.
				removeListeners(svrListener, prjListener, mdlListener, drwListener);
				finish();
				return 0;
			}

			double [] coordinates = new double [3];

			coordinates[0] = 0;
			coordinates[1] = 0;
			coordinates[2] = 0;

			// The project is declared with the unit "m" and an origin of (0, 0, 0). openProject
			// must use the same projectName that load just registered.
			CProjectData p = new CProjectData("PROJECT0", projectName, projectName, "m", coordinates);
			try
			{
				((IProjectDAOHandler) projectManager.getObject()).load(p);
				((IProjectManager) projectManager.getObject()).openProject(projectName);
			}
			catch(Exception e)
			{
				Log.d(TAG, "Exception: " + e.getMessage() + e.toString());
				// This exit mirrors the server failure: the listeners are detached, the activity
				// is finished, and 0 is returned before any class or file is loaded.
				removeListeners(svrListener, prjListener, mdlListener, drwListener);
				finish();
				return 0;
			}

			try
			{
				// A failing createClass is logged and the loop goes on with the next class.
				for(String cl : getProjectClasses())
				{
					try
					{
						((IClassManager) classManager.getObject()).createClass(cl,null, "");
						Log.d(TAG, "Class Loaded: "+cl);
					}
					catch(CClassManagerException e)
					{
						Log.e(TAG, "Error creating class: " + cl);
					}
				}
			}
			catch(CClassManagerException e)
			{
				Log.e(TAG, "Error creating class");
			}
			catch(Exception e)
			{
				Log.e(TAG, "Error retrieving project classes");
			}
			
			// Only this manager is checked for null. A missing annotation manager skips the step,
			// and a failing load is only logged.
			if(annotationManager != null)
			{
				try
				{
					((I3DAnnotationManager) annotationManager.getObject()).loadAnnotations();
				}
				catch(Exception e)
				{
					Log.e(TAG,"Error Loading annotations");
				}
			}
			
			SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
			// The preference is stored as a string, so it is parsed. Without the key, the cap
			// given to the reader is 2000000.
			int polygonLoadValue = Integer.parseInt(prefs.getString("vertexLoad", "2000000"));

			Intent loadFinishReturnIntent = null;

			// getFileName also sets fileType, so it must run before the MODEL/DRAWING comparison
			// below. If it hits an IOException, the name is null and fileType keeps its previous
			// value.
			String fileNameComposite = getFileName();

			CLoadableObject loadableObj = new CLoadableObject(fileType,
					fileNameComposite);

			try
			{
				// A fileType that is neither MODEL nor DRAWING loads nothing, yet still reaches
				// the RESULT_OK below. Each reader receives the folder with a trailing "/"
				// restored.
				if(fileType.equals(CNativeFileHelper.MODEL))
				{
					((INativeFileReader) nativeFileReader.getObject()).setMobileFileRootDir(rootFolder + "/");
					((INativeFileReader) nativeFileReader.getObject()).setMobileMaxVertexCapacity(polygonLoadValue);
					((ILoadManager) loadManager.getObject()).loadEmbedded(loadableObj);
				}
				else if(fileType.equals(CNativeFileHelper.DRAWING))
				{
					((INativeDrawingFileReader) nativeDrawingFileReader.getObject()).setMobileFileRootDir(rootFolder + "/");
					((INativeDrawingFileReader) nativeDrawingFileReader.getObject()).setMobileMaxVertexCapacity(polygonLoadValue);
					((IDrawingLoadManager) drawingloadManager.getObject()).loadEmbedded(loadableObj);
				}

				loadFinishReturnIntent = new Intent();
				
				// getRootClasses runs a query here, so a database error also jumps to the catch
				// and leaves RESULT_OK unset.
				loadFinishReturnIntent.putStringArrayListExtra("root_nodes", getRootClasses());
				
				if(fileType.equals(CNativeFileHelper.DRAWING))
				{
					loadFinishReturnIntent.putExtra("IsDrawing", true);
					// isCombined is only added when the helper's flag equals "COMBINE2D", ignoring
					// case. The flag is then reset to "", so the next drawing load does not
					// inherit it.
					if(CNativeFileHelper.getCombine2D().equalsIgnoreCase("COMBINE2D"))
					{
						loadFinishReturnIntent.putExtra("isCombined", true);
					}
					CNativeFileHelper.setCombine2D("");
				}
				setResult(RESULT_OK, loadFinishReturnIntent);
				
			}
			catch(Exception e)
			{
				// On this path, setResult is never called with RESULT_OK, but the listener cleanup
				// and finish below still run.
				Log.d(TAG, "Exception: " + e.getMessage() + " : " + e.toString());
				e.printStackTrace();
				finishActivity(0);
			}

			removeListeners(svrListener, prjListener, mdlListener, drwListener);
			finish();

			// Returns 1 once the load steps have run, even if the file load failed. The early
			// exits return 0.
			return 1;
		}

		private void removeListeners(IServerManagerListener svrListener, IProjectManagerListener prjListener,
				ILoadManagerListener mdlListener, ILoadManagerListener drwListener)
		{
			((IServerManager) serverManager.getObject()).removeServerManagerListener(svrListener);
			((IProjectManager) projectManager.getObject()).removeProjectManagerListener(prjListener);
			((ILoadManager) loadManager.getObject()).removeLoadManagerListener(mdlListener);
			((IDrawingLoadManager) drawingloadManager.getObject()).removeLoadManagerListener(drwListener);
		}
		
		/**
		 * Runs a DISTINCT select of id from project_classes. Query errors are thrown to the caller
		 * rather than caught here.
		 */
		private ArrayList<String> getProjectClasses() throws Exception
		{
	    	ArrayList<String> classList = new ArrayList<String>();
	    	
	    	CSQLTableSourceString tblClasses = new CSQLTableSourceString("project_classes");
	    	CSQLSelect classSelect = new CSQLSelect();
	    	classSelect.setDistinct(true);
	    	CSQLFieldExpression classID = new CSQLFieldExpression(new CSQLFieldString("id"));
	    	classSelect.addSelectExpresssion(classID);
	    	classSelect.addFrom(tblClasses);
	    	
	    	IDBEngine dbase = (IDBEngine) dbEngine.getObject();
	    	IResultSet rs = dbase.executeQuery(classSelect);
	    	
	    	while(rs.next())
	    	{
	    		String name = rs.getString("id");
	    		classList.add(name);
	    	}
	    	
	    	rs.close();

	    	// Appended only when absent, so the class-creation loop always tries to create
	    	// "Annotation" exactly once. For example, ids [Wall, Door] become [Wall, Door,
	    	// Annotation].
	    	if(!classList.contains("Annotation"))
	    	{
	    		classList.add("Annotation");
	    	}
	    	
	    	return classList;
		}
		
		/**
		 * Sets fileType as a side effect, in addition to returning the file name for the loadable
		 * object.
		 */
		private String getFileName()
		{
			String fileName = null;
			try 
			{
				fileName = CNativeFileHelper.getC3dcFile(rootFolder);
				fileType = CNativeFileHelper.getFileType(rootFolder);
			}
			catch (IOException e) 
			{
				Log.e(TAG, "error retrieving model");
			}
			return fileName;
		}
	}
	
	/*
	 * Gets the root classes of the project, i.e. the classes that never
	 * appear as a related class, and returns them as a list
	 */
	private ArrayList<String> getRootClasses() throws Exception
	{
    	// The two lists are filled in step, row by row: index i holds the class and its
    	// relatedclass from the same row.
    	List<String> classList = new ArrayList<String>();
    	List<String> subclassList = new ArrayList<String>();
    	ArrayList<String> rootList = new ArrayList<String>();
    	CSQLTableSourceString tblRelations = new CSQLTableSourceString("project_relations");
    	CSQLSelect relSelect = new CSQLSelect();
    	CSQLFieldExpression rel = new CSQLFieldExpression(new CSQLFieldString("class"));
    	CSQLFieldExpression rel_subclass = new CSQLFieldExpression(new CSQLFieldString("relatedclass"));

    	relSelect.addSelectExpresssion(rel);
    	relSelect.addSelectExpresssion(rel_subclass);

		CSQLVarcharValue isDrawingVarchar = new CSQLVarcharValue(CSQLType.createVarChar(150), CNativeFileHelper.DRAWING);
    	CSQLConstantExpression isDrawingID = new CSQLConstantExpression(isDrawingVarchar);
    	// Rows whose class column equals the DRAWING or MODEL constant are excluded, so those
    	// entries never become roots.
    	CSQLCompareConstraint isDrawing = new CSQLCompareConstraint(rel, CSQLComparisonOperator.NOT_EQUAL_TO, isDrawingID);

    	CSQLVarcharValue isModelVarchar = new CSQLVarcharValue(CSQLType.createVarChar(150), CNativeFileHelper.MODEL);
    	CSQLConstantExpression isModelID = new CSQLConstantExpression(isModelVarchar);
    	CSQLCompareConstraint isModel = new CSQLCompareConstraint(rel, CSQLComparisonOperator.NOT_EQUAL_TO, isModelID);
    	
    	CSQLAndConstraint where = new CSQLAndConstraint(isDrawing, isModel);
    	relSelect.setWhere(where);
    	
    	relSelect.setDistinct(true);
    	relSelect.addFrom(tblRelations);

    	IDBEngine dbase = (IDBEngine) dbEngine.getObject();
    	IResultSet relRS = dbase.executeQuery(relSelect);

    	while(relRS.next())
    	{
    		String id = relRS.getString("class");
    		String subclass = relRS.getString("relatedclass");
    		classList.add(id);
    		subclassList.add(subclass);
    	}

    	// Keeps each class that never occurs as a relatedclass, without duplicates. For example,
    	// rows (A,B), (B,C) and (D,B) give roots [A, D]; B is dropped because it appears as a
    	// relatedclass.
    	for(int i = 0; i < classList.size(); i++)
    	{
			if(!subclassList.contains(classList.get(i)) && !rootList.contains(classList.get(i)))
				rootList.add(classList.get(i));
    	}

    	relRS.close();
		
		return rootList;
	}
	
}
