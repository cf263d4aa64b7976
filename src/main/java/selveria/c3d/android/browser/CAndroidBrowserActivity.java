/*
 * Runs a list screen that lets the user pick a .c3dm file from the local c3d directory on external
 * storage or from cloud files shared with the signed-in user, and hands the chosen path back to
 * the calling activity as the "browserPath" result. The isCloudMode flag decides which of two
 * adapter and handler pairs backs the list, and how clicks and searches are routed. Local clicks
 * walk folders through the file manager. Cloud clicks download the file through
 * CDownloadServerFilesActivity, and the file's project properties are written once the download
 * returns. The cloud list is cached in lastFetchedFiles and reused for searches and revisits until
 * a pull-to-refresh fetches it again.
 */
package selveria.c3d.android.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cct.lucas.client.v1.model.LucasUserModelV1;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.common.CAndroidFileManager;
import selveria.c3d.android.browser.common.CCloudFileManager;
import selveria.c3d.android.browser.common.CFileEventHandler;
import selveria.c3d.android.browser.common.CServerFileEventHandler;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.download.CDownloadServerFilesActivity;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.android.signin.CUserLoginDialogListener;
import selveria.c3d.android.signin.CUserManager;
import selveria.c3d.android.streamer.common.CNativeFileHelper;
import selveria.c3d.cloud.common.client.api.projectcontent.base.ICloudProjectContentService;
import selveria.c3d.cloud.common.client.model.CCloudSharedFile;
import selveria.c3d.core.common.utils.CStringUtilities;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

/** 
 * Main Activity class for the FileBrowser
 * 
 * Provides the basic interface to the android file 
 * structure and performs the neccessary actions.
 * 
 *
 */
public final class CAndroidBrowserActivity extends ListActivity implements CUserLoginDialogListener {
    
	private static final String TAG = "C3D Mobile Browser";
    
    /**
     * Local file manager; null until showHomeView first runs, and its current directory is what
     * onSaveInstanceState stores.
     */
    private CAndroidFileManager mFileMag;
    /**
     * Handler for the local list, which also runs the search over cloud files; it stays null until
     * showHomeView builds it.
     */
    private CFileEventHandler mHandler;
    private TextView mPathLabel;
    private TextView mDetailLabel;
    
    /**
     * Adapter for the local list, created as an inner-class instance of mHandler, so it belongs to
     * that handler.
     */
    private CFileEventHandler.TableRow mTable;
    
    //==========server file fields===============
    private CCloudFileManager mServerFileMag;
    /**
     * Created together with mServerFileMag and mServerTable on the first switch to the cloud view,
     * and reused after that.
     */
    private CServerFileEventHandler mServerHandler;
    private CServerFileEventHandler.TableRow mServerTable;
    /**
     * Set true by the local view and false by the cloud view and by the back key.
     */
    private boolean mUseBackKey = true;
	   
    /**
     * Selects which list is live: item clicks, the search button and the search key all branch on
     * it.
     */
    private boolean isCloudMode = false;
    private SharedPreferences preference;
    private CSecureApplicationPreferences secureSharedPreferences;
    /**
     * Stored user name, read at creation and again after sign-in; the cloud service is looked up
     * only when it is non-empty.
     */
    private String user;
    /**
     * File name passed by a notification; setCloudFiles clicks the matching row once and then
     * clears it.
     */
    private String notifiedFileName = null;
    /**
     * Latest revision date of the last file handed to the download activity; onActivityResult
     * writes it as the created date of the rebuilt file record.
     */
    private Date date;
    /**
     * Request code that ties onActivityResult to the download activity.
     */
    private final int DOWNLOAD_SERVER_FILE = 0;
    
    /**
     * Shared, indeterminate and not cancelable; they are created in
     * initializeDownloadProgressDialog, which onCreate calls each time this activity is built.
     */
    public static ProgressDialog downloadProgressDialog;
    public static ProgressDialog fetchProgressDialog;

	/**
	 * Must stay equal to the "/downloads/" literal used in onListItemClick, because both build the
	 * path of the same downloaded file.
	 */
	public static final String DOWNLOADS_DIR="/downloads";
	/**
	 * Root passed to listSharedFiles when the cloud list is fetched.
	 */
	public static final String PUBLIC_ROOT = "ou_public";
	
	 // analytics screen name and the preference keys for the time of the last update
    public static String SCREEN_NAME = "selveria.c3d.android.browser.CAndroidBrowserActivity";
    /**
     * Both keys receive the same timestamp in updateLastUpdated.
     */
    public static String DATE_LAST_UPDATED = "DATE_LAST_UPDATED";
    public static String ALARM_DATE_LAST_UPDATED = "ALARM_DATE_LAST_UPDATED";
    
    // the key for onRequestPermissionsResult - user granted storage permission
    private static final int PERMISSIONS_REQUEST_WRITE = 0;
    
    /**
     * Cloud list from the last fetch; it stays null until setCloudFiles first runs, and while it
     * is null showServerView fetches instead of reusing it.
     */
    private CCloudSharedFile[] lastFetchedFiles;
    
    //the current file directory
    private String location;
    
    
    /**
     * Builds the screen in this order: read the stored user name, restore the last local
     * directory, show the local list if storage may be written or ask for that permission, wire
     * the buttons, search and pull-to-refresh, then open the cloud view when started from a
     * notification. The wiring order matters because later listeners replace earlier ones on the
     * same button.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.browser);
        
        // Kept for the cloud service lookup in cloudContentServiceProvider.
        lucasClient = C3dMainActivity.lucasAuthenticationClient;
        
        // get this application's preferences
		preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		secureSharedPreferences = new CSecureApplicationPreferences(getApplicationContext(),preference,CAndroidBrowserActivity.this.getString(R.string.ENCRYPTION_KEY),true);
		user = secureSharedPreferences.getString(CAndroidBrowserActivity.this.getString(R.string.USERNAME));
      
		// initialise the listview that will display files and parent directories  
        registerForContextMenu(getListView());
        
        // initialise the text views that will display the current directory
        mDetailLabel = (TextView) findViewById(R.id.detail_label);
        mPathLabel = (TextView) findViewById(R.id.path_label);
        
        // set the text of the view to the location of the working directory 
        mPathLabel.setText(Environment.getExternalStorageDirectory().getPath()+"/c3dDirectory");
       
        // A recreated activity gets back the directory saved by onSaveInstanceState, so browsing
        // resumes there.
        if (icicle != null)
        	location = icicle.getString("location");
        
        final int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // if user has already granted external storage permissions
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
        	// show the user the contents of the file directory
        	showHomeView(location);
            // Labels are bound only after showHomeView has created mHandler.
            mHandler.setUpdateLabels(mPathLabel, mDetailLabel);
        }
        // if the user has not granted the correct permission
        else {
        	// ask the user to grant the storage permission
        	ActivityCompat.requestPermissions(CAndroidBrowserActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE);
        }
        
        
        initializeDownloadProgressDialog();
       
        int ids[] = {R.id.home_button, R.id.back_button, R.id.cloud_button};
        ImageButton buttons[] = new ImageButton[ids.length];
        
        // Every button first gets mHandler as its listener; home and cloud are replaced by the
        // listeners set below, so only the back button keeps it. When the permission was not yet
        // granted, mHandler has not been built at this point.
        for (int i = 0; i < ids.length; i++){
            buttons[i] = (ImageButton) findViewById(ids[i]);
            buttons[i].setOnClickListener(mHandler);
        }
       
        final EditText search_editText = (EditText)findViewById(R.id.search_edittext);
        search_editText.setSelected(false);
        search_editText.setText("");
        final ImageButton search_button = (ImageButton) findViewById(R.id.search_button);
        search_button.setOnClickListener(new View.OnClickListener() {
           
        	@Override
        	public void onClick(View view) {
        		
        		// In cloud mode a non-empty text filters the cached list through mHandler, and an
        		// empty text restores the full cached list; in local mode an empty text does
        		// nothing.
        		String text = search_editText.getText().toString();
        		if(isCloudMode){
        			
        			if(text.length()>0){
        				//if cloud files where fetched
        				CCloudSharedFile[] items =  mHandler.searchCloudFiles(text, lastFetchedFiles);
        				updateDirectory(items);
        			}else
        				updateDirectory(lastFetchedFiles);
        		
        		}else{
        			if(text.length()>0 && mHandler != null)	
            			mHandler.searchForFile(text); 
        		}
        	}
        
        });
        
	
        ((ImageButton) findViewById(R.id.home_button)).setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                    	  // Passing null makes showHomeView go back to the home directory when the
                    	  // manager already exists.
                    	  showHomeView(null);
                    	  search_button.setEnabled(true);
                    	  search_editText.setEnabled(true);
                      }
                      
                    
                  });
        
        ((ImageButton) findViewById(R.id.cloud_button)).setOnClickListener(new View.OnClickListener() {
          
        	public void onClick(View v) {
        		
        		 /***** Check Network Connection ***/
            	 if(!isNetworkAvailable()){
            		 Log.d(TAG, "NO CONNECTION on cloud press");
            		 Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_LONG).show();
            		 return;
            	    }
             	  
            	 // Without a stored user name the user is offered the sign-in dialog; its result
            	 // arrives in onSignInDialogDismissed, which opens the cloud view.
            	 if(!isSignedIn()){
         			//prompt to log in
         			 
         			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CAndroidBrowserActivity.this);
         	    	alertBuilder.setTitle("Sign in")
         	    	 .setMessage("Would you like to sign in?")

         	    	 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {

                 	    new CUserManager(getApplicationContext()).startSignInDialog(getFragmentManager());
                     }
         	    	 })
         	    	 .setNegativeButton(android.R.string.no, null).show();
         		}else{
         		
                	 // Any exception raised while building the cloud view is caught here and shown
                	 // as a toast.
                	 try{
                		 String text = search_editText.getText().toString();
                    	 
            			 showServerView(text);
            		   
                   	   search_button.setEnabled(true);
               		   search_editText.setEnabled(true);
                     }
            		 catch(Exception exc)
               	 {
            			 //show message
            		 	 Toast.makeText(getApplicationContext(), "An error occured while fetching data. Try again Later", Toast.LENGTH_LONG).show();
               	}}
        	           }
                  
                	
                		
                });
        
        final SwipeRefreshLayout pullToRefresh =  (SwipeRefreshLayout) findViewById(R.id.pullToRefreshCloudList);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                        @Override
                        public void onRefresh() {
                        	// Refetches the cloud list and clears the search box; the spinner is
                        	// stopped right away instead of waiting for the fetch.
                        	refreshCloudData();
                        	pullToRefresh.setRefreshing(false);
                        	search_editText.setText("");
                        }
                });
        
        Bundle extra = getIntent().getExtras();
		if (extra!= null) 
		{
			// getBoolean gives false when the key is absent, so only a start from a notification
			// opens the cloud view.
			Boolean fromNotification = extra.getBoolean(CAndroidBrowserActivity.this.getString(R.string.notificationPress));
			int notificationID = extra.getInt(CAndroidBrowserActivity.this.getString(R.string.notificationID));
			//get the notification file name
			notifiedFileName =extra.getString(CAndroidBrowserActivity.this.getString(R.string.notificationFileName));
			
			if(fromNotification){
				// The cloud view fetches the list, and the stored notifiedFileName is clicked once
				// that list reaches setCloudFiles.
				showServerView("");
				 NotificationManager mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				 // Dismisses the notification that started this activity, using the id it passed.
				 mNotificationManager.cancel(notificationID);
			}
			
		}
  			
		// Get the GoogleAnalytics tracker from the application.
		// Send a screen view to analytics.
		Tracker t =CAnalyticsTrackers.getGoogleAnalyticsTracker();
      	t.setScreenName(SCREEN_NAME);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		GoogleAnalytics.getInstance(CAndroidBrowserActivity.this).dispatchLocalHits();


    }
    
    /**
     * Finishes the local setup that onCreate skipped when the storage permission was missing; a
     * denied or cancelled request leaves the local list unbuilt.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// location holds a directory restored in onCreate, or null for the default
					// start.
					showHomeView(location);
					mHandler.setUpdateLabels(mPathLabel, mDetailLabel);
					// the home and cloud buttons keep the listeners onCreate gave them
					findViewById(R.id.back_button).setOnClickListener(mHandler);

			}
			return;
		}
		}
	}
    
    /** 
     * Creates the progress dialogs shown while a server file is downloaded
     * and while the cloud file list is fetched
     */
    private void initializeDownloadProgressDialog(){	
    	
    	// Rebuilt on each onCreate, so the static fields refer to the dialogs of the newest
    	// instance.
    	downloadProgressDialog = new ProgressDialog(this); 
    	downloadProgressDialog.setMessage("Downloading Server File");
    	downloadProgressDialog.setCancelable(false); 
    	downloadProgressDialog.setIndeterminate( true );
    	
    	fetchProgressDialog = new ProgressDialog(this); 
    	fetchProgressDialog.setMessage("Fetching Files");
    	fetchProgressDialog.setCancelable(false); 
    	fetchProgressDialog.setIndeterminate( true );
    }
    
    @Override
	 public void onResume() {
		  super.onResume();
		  
		// Get the GoogleAnalytics tracker from the application.
		// Send a screen view to analytics.
		Tracker t =CAnalyticsTrackers.getGoogleAnalyticsTracker();
      	t.setScreenName(SCREEN_NAME);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		GoogleAnalytics.getInstance(CAndroidBrowserActivity.this).dispatchLocalHits();
      	
      }    
	 
	 @Override
	 public void onPause() {
	  super.onPause();
	 
	 }

	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// When the local manager was never created, the restored location is passed on, so it
    	// survives another recreation.
    	outState.putString("location", mFileMag != null ? mFileMag.getCurrentDir() : location);
    	
    }
   
	//call this when user selects the file to open
    ///and return the path and filename to the calling activity
    public void returnIntentResults( File c3dmFileObject)
   	{    
   	 // Ends the picker with RESULT_OK and the chosen path under "browserPath"; the back key sends
   	 // an empty path with RESULT_CANCELED instead.
   	 Intent data = new Intent();
   	 data.putExtra("browserPath", c3dmFileObject.getPath()); 
   	 setResult(RESULT_OK, data);    
   	 finish();
   	}
    
    
    
    /**
     * In cloud mode a click downloads the file, asking first when a local copy exists; in local
     * mode it opens folders or returns a .c3dm file, and other local files are ignored.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        
   	  String file_extension = "";
        if(isCloudMode){
        	CCloudSharedFile file = mServerHandler.getData(position);
        	String mobileFileName;
    		File downloadedFile;
    		if(file.getDescription() == null){
    			// The local name is the shared file id, a bar and the name, with the description
    			// inserted when present, then masked. For example, id 42, name part.c3dm and no
    			// description give a masked "42|part.c3dm", and with description "Rev A" they give
    			// a masked "42|Rev A:  part.c3dm". putFileInfo sends the same name to the download
    			// activity.
    			mobileFileName =  CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+ file.getName());
    			downloadedFile = new File(CFileEventHandler.HOME_DIR +  "/downloads/" + mobileFileName);
    				
    		}else{
    			mobileFileName = CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+ file.getDescription()+":  "+ file.getName());
    			downloadedFile = new File(CFileEventHandler.HOME_DIR +  "/downloads/" + mobileFileName);
    				
    		}
    		//if the file does not exist
    		if(!downloadedFile.exists()){
    		Intent intentDownloadServerFiles = new Intent (CAndroidBrowserActivity.this, CDownloadServerFilesActivity.class);
    		putFileInfo(intentDownloadServerFiles, file, "");
				
    		startActivityForResult(intentDownloadServerFiles, DOWNLOAD_SERVER_FILE);
    		}
    		else{
    			//check for a revised version first 
    			if(!file.getLatestRevisionDate().after(new Date( downloadedFile.lastModified()))){
    			
    			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CAndroidBrowserActivity.this);
    	    	alertBuilder.setTitle("Existing file")
    	    	 .setMessage("File already downloaded. Do you want to download it again?")

    	    	 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    
                    	File existingFile;
                    	if(file.getDescription() == null){
                    		existingFile = new File(CFileEventHandler.HOME_DIR +  "/downloads/" + CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+ file.getName()));
                        		
                    	}else{
                    		existingFile = new File(CFileEventHandler.HOME_DIR +  "/downloads/" + CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+ file.getDescription()+":  "+ file.getName()));
                        		
                    	}
                    	//delete it and download a fresh copy
                    	existingFile.delete();
                    		
                    	Intent intentDownloadServerFiles = new Intent (CAndroidBrowserActivity.this, CDownloadServerFilesActivity.class);
                    	putFileInfo(intentDownloadServerFiles, file, "");
                    	startActivityForResult(intentDownloadServerFiles, DOWNLOAD_SERVER_FILE);
                    }
    	    	 })
    	    	 .setNegativeButton(android.R.string.no, null).show();

    			}
    			else{
    				 
    				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(CAndroidBrowserActivity.this);
        	    	alertBuilder.setTitle("Revised file")
        	    	 .setMessage("Are you sure you want to replace the exisiting file with this updated file?")

        	    	 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                        	 File existingFile;
                        	 if(file.getDescription() == null){
                        		existingFile  = new File(CFileEventHandler.HOME_DIR +  "/downloads/" + CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+ file.getName()));
                        		
                        	 }else{
                        		existingFile  = new File(CFileEventHandler.HOME_DIR +  "/downloads/" + CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+ file.getDescription()+":  "+ file.getName()));
                        		
                        	}
        	    	    	//delete it and download a fresh copy
                        	existingFile.delete();
                     		
                        	Intent intentDownloadServerFiles = new Intent (CAndroidBrowserActivity.this, CDownloadServerFilesActivity.class);
                        	putFileInfo(intentDownloadServerFiles, file, "");
                        	startActivityForResult(intentDownloadServerFiles, DOWNLOAD_SERVER_FILE);
                        	
                    }
        	    	 })
        	    	 .setNegativeButton(android.R.string.no, null).show();
    				
    			}
    		}
   	  } else{
   		
        String item = mHandler.getData(position);
        File file_open = new File(mFileMag.getCurrentDir() + "/" + item);

 		  
   		//get the extension of the selected entry
  	   		try{
			
  				// lastIndexOf gives -1 when there is no dot, and substring(-1) throws an
  				// IndexOutOfBoundsException subclass, so the extension stays empty; "model.C3DM"
  				// gives ".C3DM", which the case-insensitive check below accepts.
  				file_extension = item.substring(item.lastIndexOf("."),item.length());
			}   	   		 
			catch (IndexOutOfBoundsException  e)
			{	    		
				// no extension
			}

        // Folders are tested before the extension, so a folder whose name ends in .c3dm is entered
        // rather than returned.
        if (file_open.isDirectory()) {
            
            if (file_open.canRead()) {
                
                // getNextDir moves the manager into the folder before the label reads its current
                // directory.
                mHandler.updateDirectory(mFileMag.getNextDir(item, false));
                mPathLabel.setText(mFileMag.getCurrentDir());
                if (!mUseBackKey) mUseBackKey = true;
            } else {
                Toast.makeText(this, "Can't read folder due to permissions",Toast.LENGTH_SHORT).show();
            }       
        } 
        else if (file_extension.equalsIgnoreCase(".c3dm")){
        	 
	          returnIntentResults(file_open);
        }
        
    	}
   	  
    }
    
    /**
     * Packs the cloud file record and the stored credentials into the extras the download activity
     * reads, under the same pi_ keys that onActivityResult reads back. The revision number travels
     * as text and is parsed again on return. It also stores the file's latest revision date in the
     * date field for onActivityResult.
     */
    private void putFileInfo(Intent intentDownloadServerFiles, CCloudSharedFile file,String replaceFileAction){
    	intentDownloadServerFiles.putExtra("pi_project_name", file.getProjectName());
    	intentDownloadServerFiles.putExtra("pi_project_id", file.getProjectId());
    	intentDownloadServerFiles.putExtra("pi_file_name", file.getName());
    	intentDownloadServerFiles.putExtra("pi_file_id", file.getSharedFileId());
    	intentDownloadServerFiles.putExtra("pi_file_version", Integer.toString(file.getRevisionNO()));
    	intentDownloadServerFiles.putExtra("pi_author_id", file.getAuthorId());
    	intentDownloadServerFiles.putExtra("pi_author_name", file.getAuthorName());
    	intentDownloadServerFiles.putExtra("pi_username", CAndroidBrowserActivity.this.getUserName());
    	intentDownloadServerFiles.putExtra("password", CAndroidBrowserActivity.this.getPassword());
    	intentDownloadServerFiles.putExtra("pi_user_role",file.getProjectRole());
    	intentDownloadServerFiles.putExtra("pi_file_description",file.getDescription());
    	if(file.getDescription() == null){
    	intentDownloadServerFiles.putExtra("pi_mobile_file_name", CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+file.getName()));
    	}else{
    	 
    		intentDownloadServerFiles.putExtra("pi_mobile_file_name", CStringUtilities.maskSpecialCharsForMobile(file.getSharedFileId()+"|"+file.getDescription()+":  "+file.getName()));
    		
    	}
    	
    	
    	date = file.getLatestRevisionDate();
    }
    
    /**
     * The search key reruns the search for the current mode and consumes the event, and the back
     * key cancels the picker with an empty path; every other key returns false without calling the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {

   	EditText editText;//get the search string
     	String search_str;
     	if (keyCode == KeyEvent.KEYCODE_SEARCH)
	     		  {

	     		  editText= (EditText)findViewById(R.id.search_edittext);
	     		  search_str = editText.getText().toString();

	     		    // In cloud mode the key goes through showServerView, which fetches the list
	     		    // when none is cached and otherwise shows the cached one again.
	     		    if(isCloudMode)
	     		    {
	     		        	showServerView(search_str);
	     		  }
	     		    else if (search_str.length() >0 && mHandler != null)
	     		    { 
	     		    	 mHandler.searchForFile(search_str);}
	    		     		  
	      return true;
	      
		}
	      //call finish
      if (keyCode == KeyEvent.KEYCODE_BACK) {
    	   mUseBackKey = false;
    		 //return the empty variables
    	    Intent data = new Intent();
         	 data.putExtra("browserPath", ""); 
         	 setResult(RESULT_CANCELED, data);    
         	 finish();
       } 
       
       return false;
     }
    
	// result of the server file download
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// On success the downloaded file gets its project properties written, and the user may
    	// open it, which returns its path to the caller; on cancel the reason sent by the download
    	// activity is shown.
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (requestCode) {
    	case DOWNLOAD_SERVER_FILE:
    		if (resultCode == RESULT_OK) {
    			String projectName, projectId,fileName, fileID,fileVersion,authorID, authorName, userRole,username,fileDescription, mobileFileName;
    			Bundle extras = data.getExtras();
    			
    			projectName= extras.getString("pi_project_name"); 
    			projectId= extras.getString("pi_project_id"); 
    			fileName= extras.getString("pi_file_name"); 
    			fileID= extras.getString("pi_file_id"); 
    			fileVersion= extras.getString("pi_file_version"); 
    			authorID= extras.getString("pi_author_id"); 
    			authorName= extras.getString("pi_author_name"); 
    			userRole=  extras.getString("pi_user_role"); 
    			username =  extras.getString("pi_username");
    			fileDescription = extras.getString("pi_file_description"); 
    			mobileFileName = extras.getString("pi_mobile_file_name"); 

    			
			try {
				// Built from the same HOME_DIR and downloads folder as the existence check in
				// onListItemClick.
				String mobileFilePath = CFileEventHandler.HOME_DIR +  DOWNLOADS_DIR+"/"+mobileFileName;
				
				CCloudSharedFile serverFile = new CCloudSharedFile();
				
				serverFile.setProjectName(projectName);
				serverFile.setProjectId(projectId);
				serverFile.setName(fileName);
				serverFile.setSharedFileId(fileID);
				// fileVersion came from Integer.toString in putFileInfo, so it parses back; a
				// parse failure is caught below like any other error.
				serverFile.setRevisionNO(Integer.parseInt(fileVersion));
				serverFile.setAuthorId(authorID);
				serverFile.setAuthorName(authorName);
				serverFile.setProjectRole(userRole);
				// date is the revision date that putFileInfo stored for the file sent to download.
				serverFile.setCreated(date);
				serverFile.setDescription(fileDescription);
				//update the data serialization file
			
				CNativeFileHelper.addC3dmFileProperties(mobileFilePath, username, serverFile);
			} catch (Exception e) {
				// A failed property write is only logged; the completion dialog is still shown.
				e.printStackTrace();
				Log.d(TAG, "Error updating project info file");
				}
    			new AlertDialog.Builder(CAndroidBrowserActivity.this)
				.setTitle("Download complete")
				.setMessage("Download is complete!")

				.setPositiveButton("Open",  new DialogInterface.OnClickListener() {
                   
					public void onClick(DialogInterface dialog, int id) {
						
						String mobileFileName;
						 // Opening returns the downloaded file's path to the caller and finishes
						 // this activity.
						 mobileFileName = data.getExtras().getString("pi_mobile_file_name"); 
			   			String mobileFilePath = CFileEventHandler.HOME_DIR +  DOWNLOADS_DIR+"/"+mobileFileName ;
			   			File downloadedServerFile = new File(mobileFilePath);
				   
				   		returnIntentResults(downloadedServerFile);
									
				   }
	    })
				.setNegativeButton("Continue", null)

				.show();
			} 
    		else if (resultCode == RESULT_CANCELED) 
    		{

    			// The Status and Reason extras from the download activity are logged, and the
    			// reason is shown as a toast.
    			Bundle extras = data.getExtras();
    			String status= extras.getString("Status"); 
    			String reason= extras.getString("Reason"); 

    			Log.d(TAG, "REASON: " + reason);
    			Log.d(TAG, "REASON: " + status);
    			Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_LONG).show();
    		}
    	}
    }
    /**
     * Cloud service set by cloudContentServiceProvider; it stays null until then, or when no user
     * name is stored.
     */
    ICloudProjectContentService cloudProjectContentService;
    /**
     * Authentication client taken from C3dMainActivity in onCreate.
     */
    private IContextObject lucasClient;

    /**
     * Switches the list to the cloud files. On a switch from local mode it obtains the service if
     * needed and builds the cloud manager, handler and adapter the first time. It then shows the
     * cached list or, if nothing was fetched yet, shows the fetch dialog and fetches.
     */
    public void showServerView( String searchString) {
		
 	   if (!isCloudMode)
 	   {
 		   if(cloudProjectContentService == null)
 			   new cloudContentServiceProvider();
		   
 		   mPathLabel.setText("Cloud files shared for "+ getUserName());
 		   if (mServerFileMag == null) {
 			   mServerFileMag = new CCloudFileManager(this);
 			   mServerHandler = new CServerFileEventHandler(this );
 			   mServerTable = mServerHandler.new TableRow();
 			   mServerHandler.setListAdapter(mServerTable);
 		   }
 		   mUseBackKey = false;
 		   isCloudMode = true;
 		   setListAdapter(mServerTable);
 	   }
 	   
 	   //if no data has been fetched yet
 	   if(lastFetchedFiles == null){
 		  
 		   fetchProgressDialog.show();
 		   refreshCloudData();
 	   }
 	   else{
 		   //if previously fetched
 		   updateDirectory(lastFetchedFiles);
 	   }
 	}
	/**
	 * Does nothing until showServerView has created mServerFileMag; otherwise it asks for the
	 * .c3dm files shared under PUBLIC_ROOT, using the current service.
	 */
	public void refreshCloudData() {
		 if (mServerFileMag != null ) 
    		  mServerFileMag.listSharedFiles(PUBLIC_ROOT, 0, "*.c3dm",cloudProjectContentService);
	}

	/**
	 * Turns the cloud files into rows through mServerFileMag and passes them to the cloud handler;
	 * both must exist, which showServerView ensures before any list is shown.
	 */
	public void updateDirectory(CCloudSharedFile[] cloudFilesList) {
 		 mServerHandler.updateDirectory(mServerFileMag.populateList(cloudFilesList));
 	}
    /**
     * Shows the fetched cloud files in the listView, keeps them for later searches
     * and opens the file named by a notification, if there is one.
     * @param cloudFilesList
     */
    public void setCloudFiles(CCloudSharedFile[] cloudFilesList){
    	 // The list is shown before it is cached, and the fetch time is then recorded in the
    	 // preferences.
    	 updateDirectory(cloudFilesList);	 
    	 lastFetchedFiles = cloudFilesList;
    	 updateLastUpdated();

    	 if(notifiedFileName != null){
			 int index = mServerHandler.getFilePosition(notifiedFileName);
			 if(index != -1){
				 // Clicking the row runs onListItemClick, so a notified file goes through the same
				 // download prompts as a tap; an index of -1 means the file is not in the list.
				 getListView().performItemClick(getListView().getAdapter().getView(index, null,null), index, index);
			 }
		}
    	 // Cleared even when the file was not found, so later refreshes do not click it again.
    	 notifiedFileName = null;
    }
    
    
	/**
	 * Switches the list to local files. The first call builds the manager and handler, starting at
	 * homeDir when one is given; later calls ignore homeDir, go back to HOME_DIR and update the
	 * path label.
	 */
	public void showHomeView(String homeDir) {
		if (mFileMag == null) {
		   mFileMag = new CAndroidFileManager();

		   if (homeDir != null)
			   mHandler = new CFileEventHandler(this, mFileMag, homeDir);
		   else
		   mHandler = new CFileEventHandler(this, mFileMag);
		   
		   mTable = mHandler.new TableRow();
		   mHandler.setListAdapter(mTable);
		} else {
		   // update home directory icons etc
		   mHandler.updateDirectory(mFileMag.setHomeDir(CFileEventHandler.HOME_DIR));
		   if(mPathLabel != null) mPathLabel.setText(mFileMag.getCurrentDir());
		}
		mUseBackKey = true;
		isCloudMode = false;
		setListAdapter(mTable);
	}
    
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null, otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    } 
	    return false;
	}
		
	/**
	 * An empty stored name counts as signed out, the same as no name.
	 */
	public boolean isSignedIn(){

		//signed in if a user name is stored
		String username = this.secureSharedPreferences.getString(this.getString(R.string.USERNAME));
		if(username != null && !username.equals(""))
			return true;
		return false;
	}
	
	/**
	 * Read from the secure preferences on each call, so a new sign-in is seen at once.
	 */
	private String getUserName(){
		return  secureSharedPreferences.getString(CAndroidBrowserActivity.this.getString(R.string.USERNAME));
	}
	
	private String getPassword(){
    	return secureSharedPreferences.getString(CAndroidBrowserActivity.this.getString(R.string.PASSWORD));
	}
	
	/**
	 * Extends an activity class but is constructed only in showServerView; its constructor looks
	 * up the cloud service through the authentication client when a user name is stored.
	 */
	private class cloudContentServiceProvider extends C3DBaseAppActivity{
		
		public cloudContentServiceProvider(){
			super();
			if(!user.equals(""))
				cloudProjectContentService = ((ICASRestClient)lucasClient.getObject()).getCloudService(ICloudProjectContentService.class);
		    		
		}
	}
	
	/**
	 * Writes the same millisecond timestamp under both last-updated keys; commit writes
	 * synchronously.
	 */
	private void updateLastUpdated(){
		Date currentDate = Calendar.getInstance().getTime();	    	
		Log.d("UPDATE", currentDate.toString());
    	
    	SharedPreferences	preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	SharedPreferences.Editor editor = preference.edit();
    
    	editor.putLong(CAndroidBrowserActivity.DATE_LAST_UPDATED, currentDate.getTime());
    	
    	editor.putLong(CAndroidBrowserActivity.ALARM_DATE_LAST_UPDATED, currentDate.getTime());
    	
    	editor.commit();
	}
	
	/**
	 * A null model means the dialog closed without a sign-in, and nothing happens. Otherwise the
	 * user field is refreshed before the cloud view opens, so a service lookup sees the new name.
	 */
	@Override
	public void onSignInDialogDismissed(LucasUserModelV1 model) {
		
		if( model != null ){
			try
			{
				user = getUserName();
				showServerView("");
			}
			catch(Exception exc)
			{
				Toast.makeText(getApplicationContext(), "An error occured while fetching data. " +
						"Try again Later", Toast.LENGTH_LONG).show();	
		   }
		}
	}

	/**
	 * Only informs the user; a successful registration neither signs in nor opens the cloud view.
	 */
	@Override
	public void onRegisterDialogDismissed(boolean success) {
		if(success){
	 		
	 		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			
	    	alertBuilder.setTitle("User Registration")
	    	 			.setMessage("Congratulations! You have successfully created a new account. " +
	    	 					"Please wait for a confirmation email to complete your registration.")

	    	 			.setPositiveButton(android.R.string.ok, null)

	    	 			.show();
	    	
			
		}else{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			
	    	alertBuilder.setTitle("User Registration")
	    	 			.setMessage("An error occured. Please try again later.")

	    	 			.setPositiveButton(android.R.string.ok, null)

	    	 			.show();
	    	
			
		}
	}

	/**
	 * Shows a fixed invalid-URL toast on this screen.
	 */
	public void showError() {
		Toast.makeText(getApplicationContext(), "Invalid URL", Toast.LENGTH_LONG).show();
	}
}
