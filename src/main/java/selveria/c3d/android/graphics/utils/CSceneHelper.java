/*
 * Serves the Android screens with user details read from the default shared preferences, the name
 * of the property table currently chosen, and Bundles that describe which table to open for a
 * component. A Bundle is built either from the current single selection, via the selection
 * controller and selection manager, or from values passed in from a tree. The id column comes from
 * the class-relations manager. The class also builds the list of granularity level names shown to
 * the user and downsamples bitmaps toward 640x480. generateBundleFromTable reads currentTable, so
 * setCurrentTable must have been called before it whenever a component is selected.
 */
package selveria.c3d.android.graphics.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;

import selveria.c3d.android.classrelation.IMobileClassRelationsManager;
import selveria.c3d.android.graphics.selection.CMobileSelectionController;
import selveria.c3d.graphics.selection.core.base.CSelection;
import selveria.c3d.graphics.selection.core.base.I3DSelectionManager;
import selveria.c3d.graphics.selection.core.base.ISelectionType;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CSceneHelper {

	/**
	 * These mode values are stored in the Bundle under "properties_table_mode".
	 */
	public static int PROPERTIES = 0;
	public static int RELATIONAL_ROPERTIES = 1;
	public static int ALL_PROPERTIES = 2;
	
	private String currentTable = null;
	private IContextObject selectionManager;
	private IContextObject classRelationsManager;

	private SharedPreferences sharedPreferences;

	/**
	 * The preferences come from the default preference file of the given context.
	 */
	public CSceneHelper(Context context, IContextObject selectionManager, IContextObject classRelationsManager) {
		this.selectionManager = selectionManager;
		this.classRelationsManager=classRelationsManager;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}
	
	public String getAuthorId() {
		// These getters return a single space when the key is missing.
		return sharedPreferences.getString("pi_author_id"," ");
	}
	public String getLucasUserId() {
		return sharedPreferences.getString("pi_lucas_user_id"," ");
	}
	public String getLucasUserEmail() {
		return sharedPreferences.getString("pi_lucas_user_email"," ");
	}
	public String getUserRole() {
		return sharedPreferences.getString("pi_user_role"," ");
	}
	public String getSharedWith() {
		return sharedPreferences.getString("pi_username"," ");
	}
	
	/**
	 * True for every role except "READ ONLY", compared case-insensitively. This includes the
	 * single-space default used when no role is stored.
	 */
	public boolean validateUserRole() {
		String currentUser = sharedPreferences.getString("pi_current_user_role"," ");
		if (currentUser.equalsIgnoreCase("READ ONLY") == false) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * True only when the stored role is "EDITOR", compared case-insensitively.
	 */
	public boolean userUploadStatus() {
		String currentUser = sharedPreferences.getString("pi_current_user_role"," ");
		if (currentUser.equalsIgnoreCase("EDITOR") == true) {
			return true;
		} else {
			return false;
		}
	
	}
	public String getUsername() {
		String currentUser = sharedPreferences.getString("currentUser", " ");
		// A missing key yields the single-space default, which is shown as "Guest". A stored
		// single space is shown the same way.
		if (currentUser.equalsIgnoreCase(" ")) {
			return "Guest";
		} else {
			return currentUser;
		}
		
	}
	
	public String getApplicationName() {
		return sharedPreferences.getString("pi_application_name", " ");
	}
	
	public void clearCurrentTable() {
		currentTable = null;
	}

	public void setCurrentTable(String tableName) {
		currentTable = tableName;
	}
	
	public boolean isCurrentTableAvailable() {
		if (currentTable != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null when nothing is selected or the selected object is not a CComponent. Otherwise
	 * the class name is taken from the selection class of the single selection, that is, the
	 * granularity class.
	 */
	public Bundle generateBundleFromTable(CMobileSelectionController selectionController, String[] allTables, String userRole, String sharedWith) {
		CObject currentObject = selectionController.getSelectedObject();
		if (currentObject != null && currentObject instanceof CComponent) {
		
			CSelection selection = ((I3DSelectionManager)selectionManager.getObject()).getSelectionByType(ISelectionType.SINGLE_SELECTION);
			CClass granularity = selection.getSelectionClass();
			String columnIdName=null;
			// Tables that have an original class use the related-table id column; all other tables
			// use the object-table id column. The column is computed even for "ALL", where it is
			// not put into the Bundle.
			if(((IMobileClassRelationsManager)classRelationsManager.getObject()).getTableOriginalClass(currentTable)!=null)
				columnIdName=((IMobileClassRelationsManager)classRelationsManager.getObject()).getRelatedTableId(granularity.getName(), currentTable);
			else
				columnIdName=((IMobileClassRelationsManager)classRelationsManager.getObject()).getObjectTableId(granularity.getName(), currentTable);
			
			String className = granularity.getName();
			
			Bundle activityBundle = new Bundle();
				
			// The "ALL" form carries the class name, component id and table list. The single-table
			// form carries the table, id column, role and sharing value instead.
			if (currentTable.equals("ALL")) {

				activityBundle.putString("statusOfTables", "ALL");
				activityBundle.putString("className", granularity.getName());
				activityBundle.putString("componentId", ((CComponent)currentObject).getComponentId());
				activityBundle.putStringArray("allTables", allTables);
				activityBundle.putInt("properties_table_mode", CSceneHelper.ALL_PROPERTIES);
				
			} else {
				
				activityBundle.putString("statusOfTables", "One");
				activityBundle.putString("columnIdName", columnIdName);
				activityBundle.putString("tableName", currentTable); 
				activityBundle.putString("componentId", ((CComponent)currentObject).getComponentId());
				activityBundle.putString("granularity", className);
				activityBundle.putString("userRole", userRole);
				activityBundle.putString("sharedWith", sharedWith);
				
				// A table name containing "_quantities" selects relational mode: "wall_quantities"
				// gives 1, "wall" gives 0.
				if (currentTable.contains("_quantities")) {
					activityBundle.putInt("properties_table_mode", CSceneHelper.RELATIONAL_ROPERTIES);
				} else {
					activityBundle.putInt("properties_table_mode", CSceneHelper.PROPERTIES);
				}
				
			}
			return activityBundle;
		} else {
			return null;
		}
		
	}
	
	/**
	 * Same layout as generateBundleFromTable, but every value comes from the arguments, so it
	 * never returns null.
	 */
	public Bundle generateBundleFromTree(String className, String componentId, String tableName, String[] allTables, String userRole, String sharedWith) {
		

		String columnIdName=null;
		if(((IMobileClassRelationsManager)classRelationsManager.getObject()).getTableOriginalClass(tableName)!=null)
			columnIdName=((IMobileClassRelationsManager)classRelationsManager.getObject()).getRelatedTableId(className, tableName);
		else
			columnIdName=((IMobileClassRelationsManager)classRelationsManager.getObject()).getObjectTableId(className, tableName);

		
		Bundle activityBundle = new Bundle();
			
		if (tableName.equals("ALL")) {

			activityBundle.putString("statusOfTables", "ALL");
			activityBundle.putString("className", className);
			activityBundle.putString("componentId", componentId);
			activityBundle.putStringArray("allTables", allTables);
			activityBundle.putInt("properties_table_mode", CSceneHelper.ALL_PROPERTIES);
			
		} else {
			
			activityBundle.putString("statusOfTables", "One");
			activityBundle.putString("columnIdName", columnIdName);
			activityBundle.putString("tableName", tableName); 
			activityBundle.putString("componentId", componentId);
			activityBundle.putString("granularity", className);
			activityBundle.putString("userRole", userRole);
			activityBundle.putString("sharedWith", sharedWith);
			
			if (tableName.contains("_quantities")) {
				activityBundle.putInt("properties_table_mode", CSceneHelper.RELATIONAL_ROPERTIES);
			} else {
				activityBundle.putInt("properties_table_mode", CSceneHelper.PROPERTIES);
			}
			
		}
		return activityBundle;
		
	}
	
	public String[] computeLevels(CClass[] classes,boolean useGeomNodeClass,boolean useShape2DClass)
	{
		String[] classNames=new String[classes.length];
		// curr is the index of the first "Annotation" class, or -1 when there is none.
		int curr=-1;
		//Remove the first Annotation class from the list
		for(int i=0;i<classes.length;i++)
		{
			if(!classes[i].getName().equalsIgnoreCase("Annotation"))
			{
				classNames[i]=classes[i].getName();
				continue;
			}
			curr=i;
			break;
		}
		if(curr!=-1)
		{
			// Only the first "Annotation" is dropped: [Component, Annotation, Wall] becomes
			// [Component, Wall].
			classNames=new String[classes.length-1];
			for(int i=0;i<classes.length;i++)
			{
				if(i<curr)
				{
					classNames[i]=classes[i].getName();
				}
				else if(i>curr)
				{
					classNames[i-1]=classes[i].getName();
				}
			}
		}
		
		String[] displayedNames=null;
		// "<auto>" always takes slot 0. The array sizes here assume Component, and Shape2d in the
		// two-class case, each appear exactly once in classNames. For example, [Component,
		// Shape2d, Wall, Door] gives [<auto>, Wall, Door].
		if(useGeomNodeClass)
		{	
			if(useShape2DClass)
			{
				//remove Component and Shape2d classes
				displayedNames=new String[classNames.length-1];
				displayedNames[0] = "<auto>" ;
				
				for(int i=0,c=1;i<classNames.length;i++)
				{
					String name=classNames[i];
					if(!name.equalsIgnoreCase("Component") && !name.equalsIgnoreCase("Shape2d"))
					{
						displayedNames[c++]=name;
					}
				}
			}
			else
			{
				//remove only Component class
				displayedNames=new String[classNames.length];
				displayedNames[0] = "<auto>" ;
				
				for(int i=0,c=1;i<classNames.length;i++)
				{
					String name=classNames[i];
					if(!name.equalsIgnoreCase("Component"))
					{
						displayedNames[c++]=name;
					}
				}
			}
		}
		else
		{
			// Without the geometry-node option nothing is removed: [Wall, Door] becomes [<auto>,
			// Wall, Door].
			displayedNames=new String[classNames.length+1];
			displayedNames[0]="<auto>";
			for(int i=0;i<classNames.length;i++)
			{
				displayedNames[i+1]=classNames[i];
			}
		}
		return displayedNames;
	}


	/**
	 * Gets the scaled bitmap.
	 *
	 * @return the scaled bitmap
	 * @throws FileNotFoundException the file not found exception
	 * @throws IOException signals that an I/O exception has occurred.
	 */
	public Bitmap getScaledBitmap (Bitmap bitmap) throws FileNotFoundException, IOException{

		int desiredWidth=640;
		int desiredHeight=480; 
		BitmapFactory.Options o;
        int maxScale;
        // Integer division gives the whole-number shrink factor. A 2000x1500 bitmap gives
        // min(3,3)=3, and the decoder rounds that down to a power of two, 2. Bitmaps smaller than
        // 640x480 give 0, which the decoder treats as 1.
        maxScale=Math.min(bitmap.getWidth()/desiredWidth, bitmap.getHeight()/desiredHeight);
        
        // Down-sample while decoding
		o = new BitmapFactory.Options();
		o.inJustDecodeBounds = false;
		o.inSampleSize = maxScale;
		o.inPurgeable = true;

		// The bitmap is re-encoded as PNG in memory so that decodeStream can apply the sample size
		// while decoding it again.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] bitmapData = bos.toByteArray();

		InputStream fis = new ByteArrayInputStream(bitmapData);
		Bitmap b = BitmapFactory.decodeStream(fis, null, o);
		fis.close();
		return b;
	}
}
