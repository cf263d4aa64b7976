/*
 * Hosts an OpenGL scene window in the middle of three horizontal panels, with an explorer fragment
 * on the left and an object-properties fragment on the right. onCreate looks up shared context
 * objects by key, sizes the panels from the screen width, and attaches the GL window with
 * multi-touch navigation; it also loads the explorer. In planner mode it creates a job card
 * manager; otherwise it creates a pin manager, and explorer callbacks, photo attachments and
 * upload results go to whichever exists. onResume registers a selection listener and a GL mouse
 * listener once each. Property edits gather in two maps that onDestroy writes out as transactions
 * before it detaches the GL view and the listeners.
 */
package selveria.c3d.android.graphics;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import cct.lucas.client.v1.model.LucasUserModelV1;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.classrelation.IMobileClassRelationsManager;
import selveria.c3d.android.common.CFileProvider;
import selveria.c3d.android.common.CListDisplay;
import selveria.c3d.android.common.IListSelectionHandler;
import selveria.c3d.android.data.annotation.CPinAnnotationManager;
import selveria.c3d.android.data.explorer.CExplorerFragment;
import selveria.c3d.android.data.explorer.IExplorerEventListener;
import selveria.c3d.android.data.jobcards.CJobCard;
import selveria.c3d.android.data.jobcards.CJobCardInfoFragment;
import selveria.c3d.android.data.jobcards.CJobCardManager;
import selveria.c3d.android.data.property.CObjectPropertyFragment;
import selveria.c3d.android.graphics.navigation.CCompasNavigationMode;
import selveria.c3d.android.graphics.navigation.CMultiTouchNavigationMode;
import selveria.c3d.android.graphics.selection.CMobileSelectionController;
import selveria.c3d.android.graphics.utils.CDummyClass;
import selveria.c3d.android.graphics.utils.CSceneHelper;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.android.signin.CUserLoginDialogListener;
import selveria.c3d.android.signin.CUserManager;
import selveria.c3d.android.transaction.C3DMobileTransactionParser;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;
import selveria.c3d.graphics.core.navigation.mode.CAbstractNavigationMode;
import selveria.c3d.graphics.selection.core.base.CSelectionManagerEvent;
import selveria.c3d.graphics.selection.core.base.I3DSelectionManager;
import selveria.c3d.graphics.selection.core.base.ISelectionManagerListener;
import selveria.c3d.graphics.selection.core.base.ISelectionType;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.granulator.IGranulator;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.navigation.INavigationMode;
import com.selveria.c3d.graphics.core.scene.I3DMobileSceneManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;
import com.jogamp.newt.opengl.GLWindow;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jogamp.newt.driver.android.WindowDriver;

/**
 * Acts as the login-dialog listener and as the explorer's event listener, so the sign-in, pin and
 * job card callbacks further down arrive here.
 */
public class C3DSceneActivity extends C3DSceneBaseActivity implements CUserLoginDialogListener, IExplorerEventListener{
	
	/**
	 * True while scene selection mode is on. onPrepareOptionsMenu reads it for the menu title, and
	 * the selection listener reads it to decide whether to reopen properties. Because it is
	 * static, the value outlives one activity instance, and onDestroy leaves selection mode only
	 * if it is still set.
	 */
	public static boolean selection=false;
	
	/**
	 * Used as the log tag throughout this class, not only for property messages.
	 */
	private static final String OBJ_PROP_TAG = "CObjectPropertyActivity";
	private static final String EXPLORER_TAG = "EXPLORER";
	
	/**
	 * Static and public. It is rebuilt by setupUploadDialog on every onCreate, but this class only
	 * builds it and never shows or dismisses it.
	 */
	public static ProgressDialog uploadProgressDialog;
	/**
	 * Request codes for upload activities, matched again in onActivityResult. They must stay
	 * distinct from each other and from PICTURE_REQUEST_CODE, because the result switch dispatches
	 * only on this value.
	 */
	public final int UPLOADCOMMIT = 0, UPLOADCOMMITS = 1, UPLOADNEWPIN = 2, UPLOADEDITPIN = 3, UPLOADVERIFYPIN = 4, UPLOADJOBCARD = 5;
	
	private static ProgressDialog imageProgressDialog;
	public final int PICTURE_REQUEST_CODE = 7899;
	/**
	 * imageName is the file-name prefix set by createImageFile. photoURI is the content URI the
	 * camera writes into, and ImageProcess reads it back.
	 */
	String imageName;
	Uri photoURI;
	private ImageProcess imageProcessTask;
	/**
	 * Caller tag passed through unchanged to onImageAttached, so the manager can route the image
	 * back to the fragment that asked for it.
	 */
	private String imageCallingFrag = "";
	
	private static C3DMobileTransactionParser parser;
	private CSecureApplicationPreferences secureSharedPreferences;
	
	/**
	 * Each holder is looked up by string key in onCreate, and getObject() is cast at each use.
	 * Every method below assumes onCreate has filled them.
	 */
	private IContextObject sceneManager = null, hyperModelManager = null, sceneBoundManager = null, camera = null,
			granulator = null, classManager = null, classRelationsManager = null;
	private I3DSceneAnimator sceneAnimator = null;
	
	private String application;
	private CUserManager userManager = null;
	private CPinAnnotationManager pinManager = null;
	private CJobCardManager jobCardManager = null;
	private CExplorerFragment explorer = null;
	private CCompasNavigationMode cCompasNavigationMode;
	private MenuItem propertiesMenuItem, selectionMenuItem, clearMenuItem,compasNavigation,zoomToAllMenuItem,cameraViewsMenuItem;
	private INavigationMode navigationMode = null;
	private Menu toolbarMenu;
	private CObjectPropertyFragment propertiesFragment;
	
	private IContextObject selectionManager;
	private GLWindow glWindow;
	public LinearLayout sceneLayout;
	public FrameLayout explorerLayout;
	public FrameLayout objectLayout;
	public ImageButton explorerDrag;
	public ImageButton objDrag;
	
	private CMobileSelectionController selectionController;
	private CDummyClass dummyAutoClass;
	private String[] levels;
	private CJobCardInfoFragment currentJobCardCarousel;
	
	
	private SensorManager sManager; 
	
	/**
	 * Set before a selection-change runnable is posted and cleared when it finishes. Selection
	 * events that arrive in between are dropped rather than queued.
	 */
	private boolean fragInUse = false;
	
	/**
	 * Counters kept next to the maps but set only by outside callers; this class never derives
	 * them from the map sizes.
	 */
	private int nonRelationalUpdatesCount = 0, relationalUpdatesCount = 0;
	/**
	 * Buffered property edits, keyed by string with rows of string lists as values. onDestroy
	 * writes the non-relational map with a false flag and the relational map with true, then
	 * empties both.
	 */
	private HashMap<String, ArrayList<ArrayList<String>>> nonRelationalUpdates = new HashMap<String, ArrayList<ArrayList<String>>>(), 
	   												relationalUpdates = new HashMap<String, ArrayList<ArrayList<String>>>();
	
	public static String SCREEN_NAME = C3DSceneActivity.class.getName();
	public static final String TRACKING_ID = "UA-00000000-0";
	
	/**
	 * X position of the last ACTION_DOWN on each drag handle. Move events measure their offset
	 * from it.
	 */
	private float explorerPrevX = 0, objPrevX = 0;
	
	private FragmentManager fm = getSupportFragmentManager();
	/**
	 * Initial width of the object panel, set to 5% of the screen width in initSceneViews.
	 */
	public int origDragWidth = 0;
	
	private ISelectionManagerListener   selectionListener = null;
	private MouseListener glMouseListener = null;
	
	/**
	 * isCompasNavigation tracks whether compass navigation is on. The two popup flags flip on each
	 * menu tap and are reset when the popup is dismissed, so a second tap closes an open popup.
	 */
	private boolean isCompasNavigation = false;
	 PopupWindow mDropdown = null;
	 private boolean isCameraViewPopUp=false;
	 private boolean is360NavigationPopUp=false;
	 
	/**
	 * isDrawing and isCombined come from the intent in onCreate and never change afterwards.
	 * isPlanner also comes from the intent and, together with the application name, selects job
	 * card mode.
	 */
	private boolean isDrawing = false,isCombined = false,isPlanner = false;
	
	/**
	 * Root node names from the launching intent, handed to the explorer fragment in loadExplorer.
	 */
	ArrayList<String> rootNodes;
	
	private CSceneHelper sceneHelper = null;
	
	
	/**
	 * Builds the whole screen. The order matters: context objects and sceneHelper come first
	 * because the managers depend on them. Panel widths are set before the GL window is sized to
	 * match. rootNodes and isDrawing are read before loadExplorer passes them to the fragment. The
	 * upload dialogs are created last.
	 */
	@SuppressLint("ClickableViewAccessibility") @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.sceneactivity);
		sceneManager = getContextObject("3D_SCENE_MANAGER");
		// The animator is taken from the scene manager right away. onResume calls refresh on it
		// and navigation is attached to it below, so it must never be null after this line.
		sceneAnimator = ((I3DMobileSceneManager)sceneManager.getObject()).getSceneAnimator();
		sceneBoundManager = getContextObject("3D_SCENE_BOUND_MANAGER");
		camera = getContextObject("3D_CAMERA");
		granulator = getContextObject("GRANULATOR");
		classManager = getContextObject("CLASS_MANAGER");
		classRelationsManager = getContextObject("MOBILE_CLASS_RELATIONS_MANAGER");
		hyperModelManager = getContextObject("3D_HYPER_MODEL_MANAGER");
		selectionManager = getContextObject("GRAPHIC_SELECT_MANAGER");
		userManager= new CUserManager(getApplicationContext());
		// The helper wraps the selection and class-relation managers. Most table, user and
		// preference lookups below go through it.
		sceneHelper = new CSceneHelper(getApplicationContext(),selectionManager,classRelationsManager); 
		
	
	
		Intent intent	= getIntent();
	
		application = sceneHelper.getApplicationName();
		
		isPlanner = intent.getBooleanExtra("JobCard", false);
	
	    // Exactly one of jobCardManager and pinManager is created here; the other stays null.
	    // Later code tests pinManager for null to tell the modes apart. loadExplorer and
	    // ImageProcess repeat this same test.
	    if( application.startsWith(getString(R.string.Planner_Application)) || isPlanner)
	        jobCardManager = new CJobCardManager(C3DSceneActivity.this,sceneHelper);
	    else
	        pinManager = new CPinAnnotationManager(C3DSceneActivity.this,sceneHelper);
		
		// The selection controller is not a GL listener yet. toggleSelectionMode adds it only when
		// selection mode is switched on.
		selectionController = new CMobileSelectionController(getContextManager(),sceneHelper.getSharedPreferences() );			
		
		
		sManager = (SensorManager) getSystemService(SENSOR_SERVICE);  
		
		// The compass mode gets the sensor manager and the camera, but it stays inactive until
		// compasNavigationMode registers it.
		cCompasNavigationMode = new CCompasNavigationMode(C3DSceneActivity.this,sManager,camera);
		sceneLayout = (LinearLayout) findViewById(R.id.sceneLayout);
		explorerLayout = (FrameLayout) findViewById(R.id.explorerLayout);
		objectLayout = (FrameLayout) findViewById(R.id.objectLayout);
		explorerDrag = (ImageButton) findViewById(R.id.explorerDrag);
		objDrag = (ImageButton) findViewById(R.id.objDrag);
		// Returns the width left for the scene panel, which is then used as the GL window width.
		int width = initSceneViews();
		ViewGroup.LayoutParams scenesize = sceneLayout.getLayoutParams();
		
		glWindow = ((I3DMobileSceneManager)sceneManager.getObject()).getGLWindow();
		int backgroundColor = sceneHelper.getSharedPreferences().getInt(getString(R.string.backgroundcolor),0);
		// A stored value of 0 counts as unset, so the renderer keeps its default background. Any
		// other value is split into three channel floats first.
		if(backgroundColor!=0){
			float colorArr[] = getRGBColor(backgroundColor);
			((I3DMobileSceneManager)sceneManager.getObject()).setBackgroundColor(colorArr);

		}
		// The GL window takes the computed scene width but the layout's existing height, which is
		// left untouched.
		glWindow.setSize(width, scenesize.height);
		setC3DSceneView(getWindow(), glWindow,sceneLayout);
		glWindow.setVisible(true);	
		// The same navigation object receives both key and mouse events from the GL window and
		// also drives the animator, so all three calls are needed for touch navigation to move the
		// camera.
		navigationMode = new CMultiTouchNavigationMode();
		navigationMode.setContext(getContextManager());
		navigationMode.setEnabled(true);	
		((I3DMobileSceneManager)sceneManager.getObject()).addGLKeyListener(navigationMode);
		((I3DMobileSceneManager)sceneManager.getObject()).addGLMouseListener(navigationMode);
		sceneAnimator.setNavigation(navigationMode);
		
		rootNodes = intent.getStringArrayListExtra("root_nodes");
		isDrawing = intent.getBooleanExtra("IsDrawing", false);
		isCombined=intent.getBooleanExtra("isCombined", false);
	    
	    // Levels are worked out from every known class together with the drawing and combined
	    // flags; modelSetLevel later shows them as choices.
	    CClass allClasses[] = ((IClassManager)classManager.getObject()).getClasses();
	    
	    dummyAutoClass = new CDummyClass("<auto>");
	    
	    // Granularity starts on the dummy "<auto>" class. modelSetLevel recognises the same name,
	    // case-insensitively, when the user picks it again.
	    levels = sceneHelper.computeLevels(allClasses,isDrawing,isCombined);
		
		((IGranulator)granulator.getObject()).setClassGranularity(dummyAutoClass);
		((CAbstractNavigationMode)navigationMode).setDrawingNavigation(isDrawing);
		cCompasNavigationMode.setIsDrawing(isDrawing);
		
		// Must run after rootNodes and isDrawing are read from the intent, because the fragment
		// receives both before it is added.
		loadExplorer();
		
		// Drawings use an orthographic camera and models a perspective one. The switch is made
		// only when the current mode differs, so a camera already in the right mode is left as it
		// is.
		if (isDrawing) {
			if(!((I3DCamera)camera.getObject()).getOrthoFlag())
			((I3DCamera)camera.getObject()).setOrthogonalView();
		}
		else{ 
			if(((I3DCamera)camera.getObject()).getOrthoFlag())
			((I3DCamera)camera.getObject()).setPerspectiveView();			
		}
		
		// Returning false leaves long clicks unconsumed, so they pass on to other handlers.
		explorerLayout.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});
		
		// Dragging this handle moves the border between explorer and scene. Both widths change by
		// the same amount, so their total stays fixed. Example: explorer 324 and scene 702 with dx
		// = +20 give 344 and 682. A move that would bring either width to zero or below is
		// ignored.
		explorerDrag.setOnTouchListener(new View.OnTouchListener()
		{
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	            final ViewGroup.LayoutParams viewLayout = explorerLayout.getLayoutParams();
	            final ViewGroup.LayoutParams sceneLayoutParams = sceneLayout.getLayoutParams();
	            
	            switch(event.getAction())
	            {
	                case MotionEvent.ACTION_DOWN:
	                    explorerPrevX = event.getX();
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    // The offset is cut to whole pixels before use, because layout widths and
	                    // padding are integers.
	                    float dx = (event.getX() - explorerPrevX);
	                    dx = (int) dx;
	                    if((viewLayout.width + dx > 0) && (sceneLayoutParams.width - dx > 0)) {
	                    	viewLayout.width = viewLayout.width + (int) dx;
	                    	sceneLayoutParams.width = sceneLayoutParams.width - (int) dx;
	                    	explorerLayout.setLayoutParams(viewLayout);
	                    	sceneLayout.setLayoutParams(sceneLayoutParams);
	                    	// Shifting the left padding by the same dx keeps the handle's icon on
	                    	// the moving border.
	                    	explorerDrag.setPadding(explorerDrag.getPaddingLeft() + (int) dx, 0, explorerDrag.getPaddingRight(), 0);
	                    }
	                    break;
	            }
	            // Every event is consumed, including ACTION_DOWN; otherwise the view would get no
	            // further move events for this gesture.
	            return true;
	        }
	    });
		
		// Mirror of the explorer handle for the right-hand border. Here a positive dx takes width
		// from the object panel and gives it to the scene.
		objDrag.setOnTouchListener(new View.OnTouchListener()
		{
	        @Override
	        public boolean onTouch(View v, MotionEvent event)
	        {
	            final ViewGroup.LayoutParams viewLayoutParams = objectLayout.getLayoutParams();
	            final ViewGroup.LayoutParams sceneLayoutParams = sceneLayout.getLayoutParams();
	            
	            switch(event.getAction())
	            {
	                case MotionEvent.ACTION_DOWN:
	                    objPrevX = event.getX();
	                    break;
	                case MotionEvent.ACTION_MOVE:
	                    float dx = (event.getX() - objPrevX);
	                    dx = (int) dx;
	                    // Dragging right (dx > 0) shrinks the object panel and widens the scene.
	                    // Both widths are checked before the move is applied.
	                    if((sceneLayoutParams.width + dx > 0) && (viewLayoutParams.width - dx > 0)){
	                    	viewLayoutParams.width = viewLayoutParams.width - (int) dx;
	                    	sceneLayoutParams.width = sceneLayoutParams.width + (int) dx;
	                    	objectLayout.setLayoutParams(viewLayoutParams);
	                    	sceneLayout.setLayoutParams(sceneLayoutParams);
	                        // The right padding shrinks by dx, so the icon follows the border as
	                        // it moves right.
	                        objDrag.setPadding(objDrag.getPaddingLeft(), 0, objDrag.getPaddingRight() - (int) dx, 0);
	                    }
	                    break;
	            }
	            return true;
	        }
	    });
		
		// Both progress dialogs need this activity as their context. imageProgressDialog must
		// exist before any ImageProcess runs or the back key tries to dismiss it.
		setupUploadDialog();
		
		
	}
	
	/**
	 * Sends a screen-view hit and pushes any locally queued analytics hits right away. onResume
	 * sends the same hit.
	 */
	@Override
	  public void onStart() {
	    super.onStart();
	    Tracker t = CAnalyticsTrackers.getGoogleAnalyticsTracker();
	    t.setScreenName(SCREEN_NAME);
	    t.send(new HitBuilders.ScreenViewBuilder().build());
	    GoogleAnalytics.getInstance(this).dispatchLocalHits();
	  }
	
     @Override
     public void onStop()
     {
          super.onStop();
     }
     
	/**
	 * Splits the screen width into 5% for the object panel, 30% for the explorer and the rest for
	 * the scene. Example: 1080 px gives 54, 324 and 1080 - 378 = 702. It records the object width
	 * in origDragWidth and returns the scene width.
	 */
	private int initSceneViews()
	{
	
		int screenWidth = getScreenWidth();
		
		int width = (int)(screenWidth * 0.05);
		int explorerWidth = (int)(screenWidth * 0.3);
		int sceneViewWidth = screenWidth - (width + explorerWidth);
	     		
	    ViewGroup.LayoutParams mViewLayoutParams = objectLayout.getLayoutParams();
	    ViewGroup.LayoutParams explorerViewLayoutParams = explorerLayout.getLayoutParams();
	    ViewGroup.LayoutParams sceneViewLayoutParams = sceneLayout.getLayoutParams();
	     
	    origDragWidth = width;
	    mViewLayoutParams.width = width;
	    explorerViewLayoutParams.width = explorerWidth;
	    sceneViewLayoutParams.width = sceneViewWidth;
	     
	    objectLayout.setLayoutParams(mViewLayoutParams);
	    explorerLayout.setLayoutParams(explorerViewLayoutParams);
	    sceneLayout.setLayoutParams(sceneViewLayoutParams);
	     
	    return sceneViewWidth;
	}
	
	/**
	 * Reads the default display's size in pixels through the window manager. Only the width is
	 * used.
	 */
	private int getScreenWidth()
	{
	Display display = getWindowManager().getDefaultDisplay();
	Point size = new Point();
	display.getSize(size);
	return size.x;
	}
	
	
	/**
	 * Only forwards to super. Panel widths set in initSceneViews are not recomputed here.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Refreshes the scene and restores the selection colour saved under "color_picker", falling
	 * back to the current colour's id when none is stored. The two listeners are created only
	 * while their fields are null, so repeated resumes do not add duplicates. onDestroy removes
	 * them and clears the fields.
	 */
	public void onResume() {
		super.onResume();
		Tracker t = CAnalyticsTrackers.getGoogleAnalyticsTracker();
		t.setScreenName(SCREEN_NAME);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		GoogleAnalytics.getInstance(this).dispatchLocalHits();
		sceneAnimator.refresh();
		int savedSelectionColor = PreferenceManager.getDefaultSharedPreferences(this).getInt(
				"color_picker", ((I3DSelectionManager)selectionManager.getObject()).getSelectionColor().getColorId());
		CColor3f savedColor3f = new CColor3f(savedSelectionColor);
		((I3DSelectionManager)selectionManager.getObject()).setSelectionColor(savedColor3f);
		
		if(selectionListener == null)
		{
			
			// When the selection changes while a properties fragment is showing, the fragment is
			// removed. It is then reopened for the new selection only if selection mode is on.
			selectionListener = new ISelectionManagerListener() {
				
				@Override
				public void selectionChanged(CSelectionManagerEvent event) {
					
					if (!fragInUse)
					{
						setFragmentInUse(true);
						
						// The callback may arrive off the UI thread, and fragment transactions and
						// view changes must run on it, so the work is posted.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								if (propertiesFragment != null  && propertiesFragment.isPropertiesDisplayed()) {	
						
									FragmentTransaction ft = fm.beginTransaction();
									
									ft.remove(propertiesFragment);
									ft.commit();
		
										if(selection)
										openObjectRelatedTablesList(); 
								}
								
								setFragmentInUse(false);
								
							}
						});
						
					}
				}
			};
			
			((I3DSelectionManager)selectionManager.getObject()).addSelectionManagerListener(selectionListener);
			
		}
		
		if(glMouseListener == null)
		{
		// Any click on the GL surface refreshes the action bar, because the clear and properties
		// items depend on whether something is now selected.
		glMouseListener = new MouseListener(){

			long time = -1;
			int previousX = -1, previousY = -1;
			@Override
			public void mouseClicked(MouseEvent e) {
				
				handleActionBarButtons();
				
			}

			@Override
			public void mouseEntered(MouseEvent event) {		
			}

			@Override
			public void mouseExited(MouseEvent event) {
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
				// Auto-repeated presses are ignored, so only the first press of a hold records the
				// position.
				if (e.isAutoRepeat())
					return;
				
				previousX = e.getX();
				previousY = e.getY();
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				
					
			}

			@Override
			public void mouseDragged(MouseEvent event) {
				
			}

			@Override
			public void mouseMoved(MouseEvent event) {

				
			}

			@Override
			public void mouseWheelMoved(MouseEvent event) {
				
				
			}
			
			
		};
		((I3DMobileSceneManager)sceneManager.getObject()).addGLMouseListener(glMouseListener);
		}
		
	}
	
	/**
	 * Caches the menu items in fields. onPrepareOptionsMenu and the other toggling methods
	 * dereference them, so they rely on this having run first. The title shows the user name and
	 * role, and the role defaults to a single space.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu toolbarMenu) {
		getMenuInflater().inflate(R.menu.scene_menu, toolbarMenu);
		this.toolbarMenu = toolbarMenu;
		
		selectionMenuItem = this.toolbarMenu.findItem(R.id.sceneSelection);
		clearMenuItem = this.toolbarMenu.findItem(R.id.clearSelection);
		propertiesMenuItem = this.toolbarMenu.findItem(R.id.showProperties);
		compasNavigation=this.toolbarMenu.findItem(R.id.compasNavigation);
		zoomToAllMenuItem = this.toolbarMenu.findItem(R.id.zoomToAllMenuItem);
		cameraViewsMenuItem = this.toolbarMenu.findItem(R.id.cameraViews);
		String userName = sceneHelper.getUsername();
		String userRole = sceneHelper.getSharedPreferences().getString(
				"pi_current_user_role", " ");
		getActionBar().setDisplayShowHomeEnabled(false);
		
		getActionBar().setTitle(userName+" : "+userRole);
		return true;
	}
	
	/**
	 * Calls onPrepareOptionsMenu directly on the UI thread with the cached menu instead of
	 * invalidating it. This lets callers on other threads, such as the GL mouse listener, refresh
	 * the items.
	 */
	public void handleActionBarButtons(){
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onPrepareOptionsMenu(toolbarMenu);
				
			}
		});
		
	}
	
	/**
	 * Sets the selection title from the static flag and shows clear and properties only when
	 * objects are selected. In drawing mode the compass and camera-view items are hidden; since
	 * isDrawing is fixed for the activity, they never need to be shown again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (selection) 
			selectionMenuItem.setTitle("Exit Selection");
		else 
			selectionMenuItem.setTitle("Select");
		
		boolean isSelection = selectionController.isObjectsSelected();
		
		clearMenuItem.setVisible(isSelection);
		propertiesMenuItem.setVisible(isSelection);
		
		if(isDrawing){
			compasNavigation.setVisible(false);
			cameraViewsMenuItem.setVisible(false);
			
		}
		
		return true;
	}
	
	/**
	 * Each handled item breaks out of the switch, and the item is then still passed to super.
	 */
	public boolean onOptionsItemSelected(MenuItem item)  {

		switch (item.getItemId()) {

		case R.id.sceneSelection:
			toggleSelectionMode();
			break;

		case R.id.clearSelection:
			clearSceneSelection();
			break;

		case R.id.zoomToAllMenuItem:
			// A drawing zooms to a top view of the full scene box, while a model frames the
			// visible box in perspective.
			if (isDrawing)
				drawingZoomToAll();
			else
				modelZoomToAll();
			break;

		case R.id.granularity:
			modelSetLevel();
			break;

		case R.id.showProperties:
			// Removing the old fragment and clearing the remembered table makes the next step
			// choose the table again for the current selection instead of reusing the last one.
			if (propertiesFragment != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(propertiesFragment);
				ft.commit();
				sceneHelper.clearCurrentTable();
			}
			
			openObjectRelatedTablesList();
			break;
		case R.id.compasNavigation:
			// The flag is flipped before the popup method runs. A tap while the popup is open
			// therefore reaches the dismiss branch.
			is360NavigationPopUp=!is360NavigationPopUp;
			show360Navigation(item);
			break;
        case R.id.cameraViews:
        	isCameraViewPopUp=!isCameraViewPopUp;
        	showCameraViews(item);
        break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the camera-view popup when its flag is set; otherwise it dismisses the current popup.
	 * The bounding box is read once here, so each button positions the camera on that snapshot
	 * even if visibility changes while the popup is open. Exceptions are printed and swallowed.
	 * The return value is whatever mDropdown holds, which may be a popup from an earlier call.
	 */
	private PopupWindow initiatePopupWindow(final View view) {
		final CBoundingBox bBox=((I3DSceneBoundManager)sceneBoundManager.getObject()).getVisibleBox(true);
		try {
			if(isCameraViewPopUp ){
			// Get the LayoutInflater from the application context
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflate the view from a predefined XML layout
			View layout = inflater.inflate(R.layout.popup_item,
					null);
			final ImageButton alignView = (ImageButton) layout.findViewById(R.id.alignView);
			final ImageButton top = (ImageButton) layout.findViewById(R.id.topView);
			final ImageButton bottom = (ImageButton) layout.findViewById(R.id.bottomView);
			final ImageButton front = (ImageButton) layout.findViewById(R.id.frontView);
			final ImageButton back = (ImageButton) layout.findViewById(R.id.backView);
			final ImageButton right = (ImageButton) layout.findViewById(R.id.rightView);
			final ImageButton left = (ImageButton) layout.findViewById(R.id.leftView);
			
			
			// Each button moves the camera and then dismisses the popup, which also resets
			// isCameraViewPopUp through the dismiss listener.
			alignView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((I3DCamera)camera.getObject()).alignCamera();
					mDropdown.dismiss();
					
				}
			});
			top.setOnClickListener(new ImageButton.OnClickListener(){
				@Override
				public void onClick(View v) {
					((I3DCamera)camera.getObject()).positionTop(bBox.getLow(), bBox.getHigh());
					mDropdown.dismiss();
				}
			});
			
			bottom.setOnClickListener(new ImageButton.OnClickListener(){
				@Override
				public void onClick(View v) {
					((I3DCamera)camera.getObject()).positionBottom(bBox.getLow(), bBox.getHigh());
					mDropdown.dismiss();
				}
				
			});
			
			front.setOnClickListener(new ImageButton.OnClickListener(){
				@Override
				public void onClick(View v) {
					
					((I3DCamera)camera.getObject()).positionFront(bBox.getLow(), bBox.getHigh());
					mDropdown.dismiss();
				}
				
			});
			
			back.setOnClickListener(new ImageButton.OnClickListener(){
				@Override
				public void onClick(View v) {
					((I3DCamera)camera.getObject()).positionBack(bBox.getLow(), bBox.getHigh());
					mDropdown.dismiss();
				}
				
			});
			
			right.setOnClickListener(new ImageButton.OnClickListener(){
				@Override
				public void onClick(View v) {
					((I3DCamera)camera.getObject()).positionRight(bBox.getLow(), bBox.getHigh());
					mDropdown.dismiss();
				}
				
			});
			
			left.setOnClickListener(new ImageButton.OnClickListener(){
				@Override
				public void onClick(View v) {
					((I3DCamera)camera.getObject()).positionLeft(bBox.getLow(), bBox.getHigh());
					mDropdown.dismiss();
				}
				
			});
			
			// The layout is measured before the WRAP_CONTENT popup is created, so the popup is
			// sized to its content.
			layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
			// The popup gets a background drawable, and outside touches are enabled, so tapping
			// outside dismisses it.
			mDropdown.setBackgroundDrawable(new BitmapDrawable());
			mDropdown.setOutsideTouchable(true);
			// Show the pop up below the anchor view
			mDropdown.showAsDropDown(view, 7, 7);
			// Resets the flag on any kind of dismissal, so the next menu tap opens a fresh popup
			// instead of trying to close one.
			mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
				isCameraViewPopUp=false;
				}
			});
			}else{
				mDropdown.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mDropdown;
	}
	 /**
	  * Uses the menu item's id to find its view, which serves as the anchor for the popup.
	  */
	 private void showCameraViews(MenuItem item)
	    {
		     initiatePopupWindow(getActivity().findViewById(
					item.getItemId()));
	    }
	 
	 /**
	  * While compass navigation is on, a tap turns it off directly and resets the flag without
	  * showing a popup. Otherwise it works like the camera popup: it opens two choices, compass
	  * only or compass with position, or dismisses an open popup.
	  */
	 private PopupWindow initiate360PopupWindow(final View view) {
			
			try {
				if(!isCompasNavigation){
				if(is360NavigationPopUp ){
				// Get the LayoutInflater from the application context
				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflate the view from a predefined XML layout
				View layout = inflater.inflate(R.layout.navigation_popup_item,
						null);
				final ImageButton compasNavigation = (ImageButton) layout.findViewById(R.id.compasNavigation);
				final ImageButton positionCompasNavigation = (ImageButton) layout.findViewById(R.id.positionCompasNavigation);
				
				
				compasNavigation.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Both buttons toggle compass navigation on, since isCompasNavigation is
						// false in this branch. They differ only in the position flag they pass.
						compasNavigationMode(false);
						mDropdown.dismiss();
						
					}
				});
				positionCompasNavigation.setOnClickListener(new ImageButton.OnClickListener(){
					@Override
					public void onClick(View v) {
						compasNavigationMode(true);
						mDropdown.dismiss();
					}
				});
				
				layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				mDropdown = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,true);
				mDropdown.setBackgroundDrawable(new BitmapDrawable());
				mDropdown.setOutsideTouchable(true);
				// Show the pop up below the anchor view
				mDropdown.showAsDropDown(view, 7, 7);
				mDropdown.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
					is360NavigationPopUp=false;
					}
				});
				}else{
					mDropdown.dismiss();
				}
				}else{
					compasNavigationMode(false);
					is360NavigationPopUp=false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return mDropdown;
		}
	 
	 /**
	  * Anchors the compass popup on the menu item's view, found by the item's id.
	  */
	 private void show360Navigation(MenuItem item)
	    {
		     initiate360PopupWindow(getActivity().findViewById(
					item.getItemId()));
	    }
	 
	 /**
	  * Has no effect in drawing mode. Otherwise it flips isCompasNavigation, pushes the new state
	  * and the position flag into the compass mode, and calls register() each time, for both on
	  * and off.
	  */
	 private void compasNavigationMode(boolean isPositionCompasNavigation){
		 if(!isDrawing){
		 if(isCompasNavigation==true)
			 isCompasNavigation=false;
		  else{
			 isCompasNavigation=true;
			 }
		 cCompasNavigationMode.setCompasNavigationMode(isCompasNavigation);
		 cCompasNavigationMode.isPositionCompasNavigation = isPositionCompasNavigation;
		 cCompasNavigationMode.register();
		 }
	 }
 
	/**
	 * The fragment object is created once and reused. It gets whichever manager onCreate built,
	 * using the same planner test, and it is added to the explorer panel as a back-stack entry
	 * under EXPLORER_TAG.
	 */
	private void loadExplorer() {
		
		if(explorer == null)
			explorer = new CExplorerFragment();
		 
		if( sceneHelper.getApplicationName().startsWith(getString(R.string.Planner_Application)) || isPlanner)
		    explorer.setJobCardManager(jobCardManager);
		else
		    explorer.setPinManager(pinManager);
		   
		explorer.setRootNodes(rootNodes);
		explorer.setIsDrawing(isDrawing);
		
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.explorerLayout, explorer, EXPLORER_TAG);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Finds the single selection's class and the table names related to it. A remembered current
	 * table is used directly. Exactly one related table is picked automatically. Otherwise the
	 * user chooses from a list. A null result is logged and nothing opens; an empty array with no
	 * current table falls through to the list dialog.
	 */
	private void openObjectRelatedTablesList() {

		final String userRole = sceneHelper.getUserRole();
		final String sharedWith = sceneHelper.getSharedWith();

		CClass selectionClass = ((I3DSelectionManager) selectionManager
				.getObject()).getSelectionByType(ISelectionType.SINGLE_SELECTION).getSelectionClass();

		final String[] related = ((IMobileClassRelationsManager) classRelationsManager
				.getObject()).getClassRelatedTableNames(selectionClass
				.getName());
		
		if(related==null){
			Log.d(OBJ_PROP_TAG, "no Tables found");
			return;
		}
		
		if (sceneHelper.isCurrentTableAvailable()) {
			// The bundle may come back null, and then nothing opens. The same check follows each
			// call to generateBundleFromTable below.
			Bundle bundle = sceneHelper.generateBundleFromTable(selectionController, related, userRole, sharedWith);
			
			if(bundle != null)
			openProperties(bundle);
			
		} else if (related.length == 1) {
			sceneHelper.setCurrentTable(related[0]);
			Bundle bundle = sceneHelper.generateBundleFromTable(selectionController,related,userRole,sharedWith);
			
			if(bundle != null)
				openProperties(bundle);
			
		}else{
			// The chosen table becomes the current one before the bundle is built, so later
			// selection changes reuse it without asking again.
			final CListDisplay pce = new CListDisplay(this,
					"Select Ibox", related,true);

			pce.addSelectionListener(new IListSelectionHandler() {
				public void selectionPerformed(String tableName) {

					sceneHelper.setCurrentTable(tableName);
					Bundle bundle = sceneHelper.generateBundleFromTable(selectionController, related, userRole, sharedWith);
					
					if(bundle != null)
					openProperties(bundle);
				}
			});
			pce.showList();
		}
		

	}
	
	/**
	 * Opens properties for a class and property chosen in the tree rather than in the scene. One
	 * related table is used directly. With several, "ALL" is passed if any name contains
	 * "_quantities", and the first name otherwise. Example: ["walls", "walls_quantities"] opens
	 * "ALL", while ["walls", "walls_info"] opens "walls".
	 */
	public void openObjectRelatedTablesListFromTree(String className, String propertyName) {

		String userRole = getUserRole();
		String sharedWith = getSharedWith();
		
		final String[] classRelatedTableNames = ((IMobileClassRelationsManager) classRelationsManager.getObject()).getClassRelatedTableNames(className);
		
		if(classRelatedTableNames==null){
			Log.d("C3DSceneActivity", "no Tables found");
			return;
		}
		
		if(classRelatedTableNames.length == 1){
			Bundle bundle = sceneHelper.generateBundleFromTree(className, propertyName, classRelatedTableNames[0] , classRelatedTableNames, userRole, sharedWith);
			
			if(bundle != null)
			openProperties(bundle);
		}
		else {
			Boolean toOpen = false;
			for(int i=0;i<classRelatedTableNames.length;i++){
				if(classRelatedTableNames[i].contains("_quantities")){
					toOpen = true;
					break;	
				}
			}
			if(toOpen){
				Bundle bundle = sceneHelper.generateBundleFromTree(className, propertyName, "ALL" , classRelatedTableNames, userRole, sharedWith);
				
				if(bundle != null)
				openProperties(bundle);
			}
			else{
				Bundle bundle = sceneHelper.generateBundleFromTree(className, propertyName, classRelatedTableNames[0] , classRelatedTableNames, userRole, sharedWith);
				
				if(bundle != null)
				openProperties(bundle);
			}
		}
		
	}
	
	/**
	 * Picks the fragment layout from the bundle's "properties_table_mode" value: properties,
	 * relational properties, or the all-properties layout for any other value. Each branch
	 * replaces the object panel's content, adds a back-stack entry, and keeps the new fragment in
	 * propertiesFragment for later removal.
	 */
	public void openProperties(Bundle bundle) {
		int app = bundle.getInt("properties_table_mode");
		if(app == CSceneHelper.PROPERTIES){
			propertiesFragment = new CObjectPropertyFragment();
			bundle.putInt("layoutID", R.layout.objectproperty);
			propertiesFragment.setArguments(bundle);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.objectLayout, propertiesFragment);
			ft.addToBackStack(null);
			ft.commit();
		}
		else if(app == CSceneHelper.RELATIONAL_ROPERTIES){
			propertiesFragment = new CObjectPropertyFragment();
			bundle.putInt("layoutID", R.layout.objectrelationsproperty);
			propertiesFragment.setArguments(bundle);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.objectLayout, propertiesFragment);
			ft.addToBackStack(null);
			ft.commit();
		}
		else{
			propertiesFragment = new CObjectPropertyFragment();
			bundle.putInt("layoutID", R.layout.allproperties);
			propertiesFragment.setArguments(bundle);
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.objectLayout, propertiesFragment);
			ft.addToBackStack(null);
			ft.commit();
		}
		
		// In pin mode the pin panel is expanded after the properties fragment opens. In job card
		// mode pinManager is null and this step is skipped.
		if( pinManager != null)
			pinManager.expandPinFragment();
		
		}

	/**
	 * Clears the controller's selection, then refreshes the menu so the clear and properties items
	 * hide.
	 */
	public void clearSceneSelection() {
		selectionController.clearSelection();
		handleActionBarButtons();
	}
	

		
	/**
	 * Flips selection mode and adds or removes the controller as a GL mouse listener. Because each
	 * call alternates, the listener is added on one call and removed on the next, so it never
	 * stays registered twice.
	 */
	public void toggleSelectionMode() {
		selection = !selection;
		if(selection){
			((I3DMobileSceneManager)sceneManager.getObject()).addGLMouseListener(selectionController);
			selectionMenuItem.setIcon(R.drawable.selection_inv);
		}
		else{ 
			((I3DMobileSceneManager)sceneManager.getObject()).removeGLMouseListener(selectionController);
			selectionMenuItem.setIcon(R.drawable.selection);
		}
	}
	
	  /**
	   * With enable true, the flag is set to true and then toggled, so selection mode ends up off
	   * and the controller is removed. The selection is then cleared and the selection, clear and
	   * properties items are disabled. With false it defers to clearAddRelatedSelection.
	   */
	  public void setAddRelatedSelectionMode(boolean enable) {
		    if(enable){
			    selection = true;
			    toggleSelectionMode();
			    selectionController.clearSelection();
			    handleToggleActionBarButtons(false);
			    handleActionBarButtons();
		    }
		    else
		    	clearAddRelatedSelection();
	    }
	  
	  /**
	   * Sets the flag to false directly without touching the GL listener, clears the selection and
	   * re-enables the menu items.
	   */
	  public void clearAddRelatedSelection(){
		  	selection = false;
		    selectionController.clearSelection();
		    handleToggleActionBarButtons(true);
		    handleActionBarButtons();
	  }
	  
	  /**
	   * Runs on the UI thread. A disabled selection item shows the inverted icon and an enabled
	   * one the normal icon; clear and properties are enabled or disabled along with it.
	   */
	  private void handleToggleActionBarButtons(final boolean enabled){
		 
		  runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (enabled == true){
						selectionMenuItem.setEnabled(enabled);
						selectionMenuItem.setIcon(R.drawable.selection);
					}
					else{
						selectionMenuItem.setEnabled(enabled);
						selectionMenuItem.setIcon(R.drawable.selection_inv);	
					}
					clearMenuItem.setEnabled(enabled);
					propertiesMenuItem.setEnabled(enabled);

				}
			});
			
	  }

	/**
	 * Clears the remembered table first, because a new level can change the class of later
	 * selections. The list marks the current level when there is one. Picking "<auto>", in any
	 * case, restores the dummy class; any other name is looked up in the class manager.
	 */
	private void modelSetLevel() {

		sceneHelper.clearCurrentTable();
		
		CListDisplay pce = new CListDisplay(this,
				"Select Level:", levels, false);
		CClass currentLevel = ((IGranulator)granulator.getObject()).getClassGranularity();
		if (currentLevel != null)
			pce.setCurrentLevel(currentLevel.getName());
		pce.addSelectionListener(new IListSelectionHandler() {
			public void selectionPerformed(String selection) {
				if (selection.equalsIgnoreCase("<auto>"))
					((IGranulator)granulator.getObject()).setClassGranularity(dummyAutoClass);
				else
					((IGranulator)granulator.getObject()).setClassGranularity(((IClassManager)classManager.getObject()).getClass(selection));
			}
		});
		pce.showList();		
	}
	
	/**
	 * Uses the whole scene box, not just the visible part. It does nothing when the box is null.
	 */
	private void drawingZoomToAll() {
		CBoundingBox box = ((I3DSceneBoundManager)sceneBoundManager.getObject()).getBox();
		if (box != null)
			((I3DCamera)camera.getObject()).positionTop(box.getLow(), box.getHigh());
	}

	/**
	 * Frames only what is currently visible, via getVisibleBox(true). It does nothing when there
	 * is no box.
	 */
	private void modelZoomToAll() {
		
		CBoundingBox box = ((I3DSceneBoundManager)sceneBoundManager.getObject()).getVisibleBox(true);
		if (box != null)
			((I3DCamera)camera.getObject()).positionPerspective(box.getLow(), box.getHigh());
	}
	
	/**
	 * Delegates to the base class overload that places the NEWT window inside the given layout.
	 */
	private void setC3DSceneView (Window parent, com.jogamp.newt.Window window, LinearLayout layout) {
		super.setContentView(parent, window, layout);
	}
	
	/**
	 * When the compass listeners are registered, they are removed, compass mode is switched off,
	 * and the menu icon is reset, so sensor input stops while the activity is paused.
	 */
	public void onPause() {
		super.onPause();
		if(cCompasNavigationMode.getRegisterListeners()){
			cCompasNavigationMode.unRegister();
			isCompasNavigation=false;
			cCompasNavigationMode.setCompasNavigationMode(isCompasNavigation);
			compasNavigation.setIcon(R.drawable.ic_location_searching);
		}
	}
	
	/**
	 * On the back key: cancels a pin being created, cancels any running image task and its dialog,
	 * and hides the pins in pin mode, all before the key reaches super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	
	    	if(pinManager != null){
		    	if(pinManager.isNewPinCreating())
		        	pinManager.cancelCreatePin();
	    	}
	    	
	    	if(imageProcessTask != null){
	    		imageProcessTask.cancel(true);
	    		imageProgressDialog.dismiss();
	    	}
	    	
	    	if(pinManager != null)
	    		onPinsUnload();
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Moves the whole task to the background instead of finishing, so back leaves this activity
	 * and its scene alive.
	 */
	public void onBackPressed() {
		
		moveTaskToBack(true);
		
	}

	/**
	 * Leaves selection mode first, so the controller is detached before the GL view goes away.
	 * Each non-empty edit map is written as transactions and the main activity is told commits
	 * exist. Both maps are then emptied. The GL window's Android view is removed from its parent,
	 * the model shells are invalidated, and both listeners are removed and their fields cleared.
	 */
	public void onDestroy() {
		super.onDestroy();
		if(selection){
			clearSceneSelection();
			toggleSelectionMode();
		}
		if(nonRelationalUpdates.size()!=0){
			parser = new C3DMobileTransactionParser(getApplicationContext());
			parser.writeAllTransaction(nonRelationalUpdates, false);
			C3dMainActivity.setCommitsExist(true);
		}
		nonRelationalUpdates.clear();
		if(relationalUpdates.size()!=0){
			parser = new C3DMobileTransactionParser(getApplicationContext());
			parser.writeAllTransaction(relationalUpdates, true);
			C3dMainActivity.setCommitsExist(true);
		}
		relationalUpdates.clear();
		
		
		// The GL window's delegate is cast to the Android window driver to reach the real Android
		// view that was placed in the layout.
		WindowDriver window = (WindowDriver) glWindow.getDelegatedWindow();
		System.err.println("Window " + window);
		ViewGroup parent = (ViewGroup) window.getAndroidView().getParent();
		System.err.println("Parent " + parent);
		if (parent != null)
			parent.removeView(window.getAndroidView());

		((I3DHyperModelManager) hyperModelManager.getObject())
				.invalidateShells();
		
		if(glMouseListener != null)
		{
			((I3DMobileSceneManager)sceneManager.getObject()).removeGLMouseListener(glMouseListener);
			glMouseListener = null;
		}
		
		if(selectionListener != null)
		{
			((I3DSelectionManager)selectionManager.getObject()).removeSelectionManagerListener(selectionListener);
			selectionListener = null;
		}		
	}

	/**
	 * Reads the username from encrypted preferences. A non-empty value counts as signed in.
	 */
	public boolean signedInUser() {

		secureSharedPreferences = new CSecureApplicationPreferences(this.getApplicationContext(), sceneHelper.getSharedPreferences(),getString(R.string.ENCRYPTION_KEY),true);
		
		String username = secureSharedPreferences.getString(getString(R.string.USERNAME));	
		
		if (!username.equals("")) {			
			return true;
		} else {
			Log.d(OBJ_PROP_TAG, "Not Signed In");
			return false;
		}
	}	
	
	/**
	 * Replaces the local user manager with the one shared by the main activity, then opens its
	 * sign-in dialog.
	 */
	public void signIn(){
		userManager=C3dMainActivity.getUserManager();
		userManager.startSignInDialog(getFragmentManager());
	}
	
	/**
	 * Splits a packed colour into red, green and blue as 0 to 255 floats, not scaled to 0 to 1.
	 * Example: 0xFF336699 gives [51, 102, 153].
	 */
	private float[] getRGBColor (int backgroundColor) {
		
		float[] RGB = new float[3];
	
		int r = Color.red(backgroundColor);
		int g = Color.green(backgroundColor);
		int b = Color.blue(backgroundColor);
		
		RGB[0] = r;
		RGB[1] = g;
		RGB[2] = b;
		
		return RGB;
	}
	
	/**
	 * Shows a success message when a user model comes back and a generic error message when it is
	 * null.
	 */
	@Override
	public void onSignInDialogDismissed(LucasUserModelV1 signedUser) {
		if (signedUser != null) {
			
			new AlertDialog.Builder(this)
				 .setTitle("User Sign In")
				 .setMessage("Sign in completed! Commiting is now Available")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
		} else {
			new AlertDialog.Builder(this)
			 .setTitle("User Sign In")
			 .setMessage("An error occured. Please try again later.")
			 .setPositiveButton(android.R.string.ok, null)
			 .show();
		}
	}
	
	/**
	 * Only the success flag picks the message; nothing else changes.
	 */
	@Override
	public void onRegisterDialogDismissed(boolean success) {
		if (success) {
			new AlertDialog.Builder(this)
			 .setTitle("User Registration")
			 .setMessage("Congratulations! You have successfully created a new account. Please wait for a confirmation email to complete your registration.")
			 .setPositiveButton(android.R.string.ok, null)
			 .show();
		} else {
			new AlertDialog.Builder(this)
			 .setTitle("User Registration")
			 .setMessage("An error occured. Please try again later.")
			 .setPositiveButton(android.R.string.ok, null)
			 .show();
		}
	}
	
	/**
	 * Each upload code shows a toast on RESULT_OK. Otherwise it reads the "Reason" extra and
	 * compares it with string resource ids; only a connection failure also saves the failed
	 * content locally as a transaction file. Picture results start background image decoding.
	 * Request codes not listed are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){

		super.onActivityResult(requestCode, resultCode, data);
		int reason;
		
		switch(requestCode){
		case UPLOADCOMMIT: if(resultCode==RESULT_OK){
				 Toast.makeText(getApplicationContext(), "Transaction Successfully Committed", Toast.LENGTH_LONG).show();
		}
		else if(data != null){
			 Bundle extra = data.getExtras();
			 reason=extra.getInt("Reason");
			 if(reason == R.string.connectionIssue){
				 // For a single commit the failed transaction is written by a static method on the
				 // property fragment, not from the returned intent.
				 CObjectPropertyFragment.writeFailedTransaction();
				 new AlertDialog.Builder(this)
				 .setTitle("Commit Upload")
				 .setMessage("No Connection! Transaction File Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.missingProjectFile){
				 new AlertDialog.Builder(this)
				 .setTitle("Commit Upload")
				 .setMessage("Project File does not exist on Server! Transaction File Not Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.forbiddenAccess){
				 new AlertDialog.Builder(this)
				 .setTitle("Commit Upload")
				 .setMessage("Forbidden Access To This Project File! Transaction File Not Created!!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
		}
		break;
		// Unlike the other upload codes, failures here are handled only for RESULT_CANCELED. There
		// is no local write, since only a message is shown.
		case UPLOADCOMMITS: if(resultCode==RESULT_OK){
				 Toast.makeText(getApplicationContext(), "Transaction(s) Successfully Committed", Toast.LENGTH_LONG).show();
		}
		else if(resultCode==RESULT_CANCELED && data != null){
		     reason=data.getExtras().getInt("Reason");
			 if(reason == R.string.connectionIssue){
				 new AlertDialog.Builder(this)
				 .setTitle("Transactions Upload")
				 .setMessage("Connection Error! Uploading Transactions Not Completed!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.missingProjectFile){
				 new AlertDialog.Builder(this)
				 .setTitle("Transactions Upload")
				 .setMessage("Project File does not exist on Server! Uploading Transactions Not Completed!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.forbiddenAccess){
				 new AlertDialog.Builder(this)
				 .setTitle("Transactions Upload")
				 .setMessage("Forbidden Access To This Project File! Uploading Transactions Not Completed!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
		}
		break;
		case UPLOADNEWPIN: if(resultCode==RESULT_OK){
				 Toast.makeText(getApplicationContext(), "Transaction Successfully Committed", Toast.LENGTH_LONG).show();
		}
		else if(data != null){
			 Bundle extra = data.getExtras();
			 // "Content" holds the failed pin payload as JSON text. It is stored through the pin
			 // manager only when the reason is a connection issue.
			 String failedJsonObject=data.getStringExtra("Content");
			 reason=extra.getInt("Reason");
			 
			 if(reason == R.string.connectionIssue){
				 pinManager.writeNewPinTransaction(failedJsonObject);
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("No Connection! Transaction File Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.missingProjectFile){
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("Project File does not exist on Server! Transaction File Not Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.forbiddenAccess){
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("Forbidden Access To This Project File! Transaction File Not Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
		}
		break;
		case UPLOADEDITPIN: if(resultCode==RESULT_OK){
				 Toast.makeText(getApplicationContext(), "Transaction Successfully Committed", Toast.LENGTH_LONG).show();
		}
		else if(data != null){
			 Bundle extra = data.getExtras();
			 String failedJsonObject=data.getStringExtra("Content");
			 reason=extra.getInt("Reason");
			 
			 if(reason == R.string.connectionIssue){
				 pinManager.writeEditPinTransaction(failedJsonObject);
					 new AlertDialog.Builder(this)
					 .setTitle("Pin Upload")
					 .setMessage("No Connection! Transaction File Created!")
					 .setPositiveButton(android.R.string.ok, null)
					 .show();
			 }
			 if(reason == R.string.missingProjectFile){
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("Project File does not exist on Server! Transaction File Not Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.forbiddenAccess){
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("Forbidden Access To This Project File! Transaction File Not Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
		}
		break;
		case UPLOADVERIFYPIN: if(resultCode==RESULT_OK){
				 Toast.makeText(getApplicationContext(), "Transaction Successfully Committed", Toast.LENGTH_LONG).show();
		}
		else if(data != null){
			 Bundle extra = data.getExtras();
			 String failedJsonObject=data.getStringExtra("Content");
			 reason=extra.getInt("Reason");
			 
			 if(reason == R.string.connectionIssue){				
				 pinManager.writeVerifyPinTransaction(failedJsonObject);
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("No Connection! Transaction File Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.missingProjectFile){
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("Project File does not exist on Server! Transaction File Not Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
			 if(reason == R.string.forbiddenAccess){
				 new AlertDialog.Builder(this)
				 .setTitle("Pin Upload")
				 .setMessage("Forbidden Access To This Project File! Transaction File Not Created!")
				 .setPositiveButton(android.R.string.ok, null)
				 .show();
			 }
		}
		break;
		case UPLOADJOBCARD: if(resultCode==RESULT_OK){
					 Toast.makeText(getApplicationContext(), "Transaction Successfully Committed", Toast.LENGTH_LONG).show();
			}
			else if(data != null){
				 Bundle extra = data.getExtras();
				 String failedJsonObject=data.getStringExtra("Content");
				 reason=extra.getInt("Reason");
				 
				 if(reason == R.string.connectionIssue){				
					 // Job card failures are stored through the job card manager, which exists
					 // only in planner mode.
					 jobCardManager.writeEditJobCardTransaction(failedJsonObject);
					 new AlertDialog.Builder(this)
					 .setTitle("JobCard Upload")
					 .setMessage("No Connection! Transaction File Created!")
					 .setPositiveButton(android.R.string.ok, null)
					 .show();
				 }
				 if(reason == R.string.missingProjectFile){
					 new AlertDialog.Builder(this)
					 .setTitle("JobCard Upload")
					 .setMessage("Project File does not exist on Server! Transaction File Not Created!")
					 .setPositiveButton(android.R.string.ok, null)
					 .show();
				 }
				 if(reason == R.string.forbiddenAccess){
					 new AlertDialog.Builder(this)
					 .setTitle("JobCard Upload")
					 .setMessage("Forbidden Access To This Project File! Transaction File Not Created!")
					 .setPositiveButton(android.R.string.ok, null)
					 .show();
				 }
			}
			break;
		case PICTURE_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Null result data counts as a camera capture. With data present, it counts as
				// camera only when its action is the image-capture action; a null action means a
				// gallery pick.
				boolean isCamera = true;
				if(data != null)
				{
					String action = data.getAction();
					isCamera = action ==null ? false : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
					
				}
				
				// The task is kept in a field so the back key can cancel it.
				imageProcessTask = new ImageProcess(isCamera, data, getContentResolver());
				imageProcessTask.execute();
				
			}
			break;
		}

	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isNetworkAvailable() {
    	
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		
	    return networkInfo != null && networkInfo.isConnected();
	    
	}
	
	private void setFragmentInUse(boolean val)
	{
		fragInUse = val;
		
	}
	
	/**
	 * Returns the live map, not a copy, so callers add edits straight into what onDestroy later
	 * writes.
	 */
	public HashMap getRelationalMap(){
		return relationalUpdates;
	}
	
	public void setRelationalUpdatesCount(int count) {
		relationalUpdatesCount = count;
	}

	public int getRelationalUpdatesCount() {
		return relationalUpdatesCount;
	}
	
	public void incrementRelationalUpdatesCount(){
		relationalUpdatesCount++;
	}
	
	/**
	 * Also the live map. Entries here are written with the non-relational flag on destroy.
	 */
	public HashMap getNonRelationalMap(){
		return nonRelationalUpdates;
	}
	
	public void setNonRelationalUpdatesCount(int count) {
		nonRelationalUpdatesCount = count;
	}

	public int getNonRelationalUpdatesCount() {
		return nonRelationalUpdatesCount;
	}

	public void incrementNonRelationalUpdatesCount(){
		nonRelationalUpdatesCount++;
	}
	
	 /**
	  * Remembers the job card fragment that asked for the photo. ImageProcess passes it to the job
	  * card manager and then clears it.
	  */
	 public void startPhotoActivity(String callingFrag, CJobCardInfoFragment frag) {
		 currentJobCardCarousel = frag;
		 startPhotoActivity(callingFrag);
	 }
	 String mCurrentPhotoPath;
	 /**
	  * Stores the caller tag for the result, then builds and starts the photo chooser.
	  */
	 public void startPhotoActivity(String callingFrag) {
		 imageCallingFrag = callingFrag;
		 getPickImageIntent(this);
	 }
	 
	 /**
	  * Runs only when some app handles image capture and the temporary file was created. It builds
	  * one targeted intent per gallery app and then per camera app. The last entry, which comes
	  * from the capture list, becomes the chooser's main intent, and the rest are shown as extra
	  * choices. The result returns under PICTURE_REQUEST_CODE.
	  */
	 public void getPickImageIntent(Context context) {
		
				 List<Intent> galleryIntents = new ArrayList<Intent>();
				 Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			     Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			     if (captureIntent.resolveActivity(getPackageManager()) != null) {
			    	 Intent chooserIntent = null;
			    	 File photoFile = null;
			            try {
			            	photoFile = createImageFile();
			            } catch (IOException e) {
			            	Log.e(OBJ_PROP_TAG, "Could not create image file", e);
			            	Toast.makeText(getApplicationContext(), "Could not create image file", Toast.LENGTH_LONG).show();
			            }
			           
			            if (photoFile != null) {
			            	CFileProvider fp = new CFileProvider();
			            	// The authority string must match the one under which the file
			            	// provider is declared, or no URI can be built for the photo file.
			            	photoURI = 	CFileProvider.getUriForFile(this, "selveria.c3d.android", photoFile);
			                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			                
			                galleryIntents = addIntentsToList(context, galleryIntents, galleryIntent);
			                galleryIntents = addIntentsToList(context, galleryIntents, captureIntent);

			                if (galleryIntents.size() > 0) {
			                    // Chooser of filesystem options.
			                    chooserIntent = Intent.createChooser(galleryIntents.remove(galleryIntents.size() - 1), "Attach Photo");

			                    // Add the galleryIntents menu option
			                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, galleryIntents.toArray(new Parcelable[]{}));
			                }
			                
			                startActivityForResult(chooserIntent, PICTURE_REQUEST_CODE);
			            }
			    }
			}

			/**
			 * Creates an empty .jpg in the app's external pictures directory. Its name is "JPEG_",
			 * a yyyyMMdd_HHmmss timestamp, the project name and "_", followed by the random suffix
			 * createTempFile adds. imageName keeps only the prefix, without that suffix.
			 */
			private File createImageFile() throws IOException {
					String projectName = sceneHelper.getSharedPreferences().getString("pi_project_name", "");
				    // Create an image file name
				    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				    String imageFileName = "JPEG_" + timeStamp + "_" + projectName+"_";
				    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				    File image = File.createTempFile(
				        imageFileName,  
				        ".jpg",         
				        storageDir      
				    );

				    mCurrentPhotoPath ="file:" + image.getAbsolutePath();
				    imageName = imageFileName;
				    return image;
				}
			

		/**
		 * Lists every activity that can handle the intent and adds one copy pinned to each
		 * package, so the chooser shows each app separately.
		 */
		private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
		    List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
		    for (ResolveInfo resolveInfo : resInfo) {
		        String packageName = resolveInfo.activityInfo.packageName;
		        Intent targetedIntent = new Intent(intent);
		        targetedIntent.setPackage(packageName);
		        list.add(targetedIntent);
		    }
		    return list;
		}

	/**
	 * Pin mode only: returns the pin manager's reloaded annotations.
	 */
	@Override
	public ArrayList<CAnnotation> onPinsReload() { 	
		return pinManager.reload();
	}
	
	@Override
	public ArrayList<CJobCard> onJobCardsReload() {
		return jobCardManager.reload();
	}
	
	/**
	 * Marks a pin as being created, hides the existing pins and switches the explorer's pin button
	 * to its cancel state.
	 */
	@Override
	public void onPinCreateStarted() {
		
		pinManager.setIsNewPinCreating(true);
		pinManager.hidePins();
		
		if(explorer != null)
			explorer.animateCreatePinBtn(CExplorerFragment.PIN_BTN_STATE_CANCEL);	
	}

	/**
	 * Refreshes the pin list, then restores the create button and clears the creating state.
	 */
	@Override
	public void onPinCreated(CAnnotation pin) {

		pinManager.refreshList();
		
		if(explorer != null)
			explorer.animateCreatePinBtn(CExplorerFragment.PIN_BTN_STATE_CREATE);
		
		pinManager.setIsNewPinCreating(false);
	}
	
	/**
	 * Restores the create button and clears the creating state, without refreshing the list.
	 */
	@Override
	public void onPinCreateCancelled() { 
		
		if(explorer != null)
			explorer.animateCreatePinBtn(CExplorerFragment.PIN_BTN_STATE_CREATE);
		
		pinManager.setIsNewPinCreating(false);
	}

	/**
	 * Updates the stored pin by id with the new text and images, then shows it again.
	 */
	@Override
	public void onPinEdited(CAnnotation pin, String title, String description, ArrayList<byte[]> images, ArrayList<String> imageNames) {
		
		pinManager.refreshEditedPin(pin.getId(), title, description, images, imageNames);
		
		pinManager.showPin(pin, null);

	}
	
	/**
	 * Updates the job card by task id with the new images and shows it again.
	 */
	@Override
	public void onJobCardEdited(CJobCard jobCard, ArrayList<Bitmap> images, ArrayList<String> imageNames) {
		
		jobCardManager.refreshEditedJobCard(jobCard.getTaskId(), images, imageNames);
		jobCardManager.showJobCard(jobCard);
	}
	

	/**
	 * Passes the verifier and move states to the pin manager unchanged.
	 */
	@Override
	public void onPinVerified(String verifier, String move_states) {

		pinManager.updatePinVerificationInfo(verifier,move_states);
			
	}
	
	/**
	 * A pin creation still in progress is cancelled before another pin is shown.
	 */
	@Override
	public void onPinSelected(CAnnotation pin, String callingFrag) {

		if(pinManager.isNewPinCreating())
			pinManager.cancelCreatePin();
		
		pinManager.showPin(pin, callingFrag);

	}
	
	/**
	 * Job card mode only: shows the card through the job card manager.
	 */
	@Override
	public void onJobCardSelected(CJobCard card) {
	 	jobCardManager.showJobCard(card);
	}
	
	/**
	 * Passes the card to the job card manager's own updateSelectedItem.
	 */
	@Override
	public void updateSelectedItem(CJobCard card) {
		jobCardManager.updateSelectedItem(card);
	}

	/**
	 * Also called from the back-key path in pin mode, so leaving hides the pins.
	 */
	@Override
	public void onPinsUnload() {

		pinManager.hidePins();

	}

	/**
	 * Both dialogs are indeterminate and cannot be cancelled by the user; they close only when
	 * code dismisses them.
	 */
	private void setupUploadDialog(){
		
		uploadProgressDialog = new ProgressDialog(this);
		uploadProgressDialog.setMessage("Uploading Transaction");
		uploadProgressDialog.setCancelable(false);
		uploadProgressDialog.setIndeterminate(true);
		
		imageProgressDialog = new ProgressDialog(this);
		imageProgressDialog.setMessage("Processing Image");
		imageProgressDialog.setCancelable(false);
		imageProgressDialog.setIndeterminate(true);
		
	}

	/**
	 * Decodes the chosen or captured image off the UI thread, while the progress dialog shows.
	 * Camera photos are also saved to the device gallery. The result then goes to the job card or
	 * pin manager on the UI thread. It uses the outer activity's photoURI, imageName and caller
	 * tag, so only one image should be in flight at a time.
	 */
	private class ImageProcess extends AsyncTask<Void, Integer, Void> {
		
		private boolean isCamera;
		private Intent data;
		private Bitmap attachedImage;
		private Uri selectedImaheUri;
		private ContentResolver contentResolver;
		
		private boolean isJobCard = false;
		public ImageProcess(boolean isCamera, Intent data, ContentResolver contentResolver){
			
			this.isCamera = isCamera;
			this.data = data;
			this.contentResolver = contentResolver;
			
			// Same planner test as onCreate; it decides which manager receives the image and which
			// description the gallery copy gets.
			if( application.startsWith(getString(R.string.Planner_Application)) || isPlanner)
			    isJobCard = true;
			 
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shown before the background work starts; onPostExecute or the back key dismisses it.
			imageProgressDialog.show();

		}
		
		/**
		 * Load errors in doInBackground are logged and leave attachedImage null. Errors here
		 * are printed, and the dialog is dismissed either way.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(attachedImage == null)
				Toast.makeText(getApplicationContext(), "Image could not be loaded", Toast.LENGTH_LONG).show();
			
			try{
				
				// The job card path also passes the imageName prefix and the waiting carousel,
				// then clears the carousel so a later photo without one does not reuse it.
				if(isJobCard)
				{
				 
				   jobCardManager.onImageAttached(sceneHelper.getScaledBitmap(attachedImage), imageName, imageCallingFrag, currentJobCardCarousel);
				   currentJobCardCarousel = null;
				}
				else
				    pinManager.onImageAttached(sceneHelper.getScaledBitmap(attachedImage), imageCallingFrag);
			
			}catch(Exception e){e.printStackTrace();}
				
			 
			 
			 // Runs after the try block, so the dialog closes even when attaching the image
			 // failed.
			 imageProgressDialog.dismiss();
			 
		}
		

		@Override
		protected Void doInBackground(Void... params) {
			
			try {

				
			// Camera results are read from photoURI, where the camera app wrote the file, and then
			// copied into the gallery with the project name as title.
			if(isCamera)
			{
				attachedImage = MediaStore.Images.Media.getBitmap(contentResolver, photoURI);
				String filename = sceneHelper.getSharedPreferences().getString("pi_project_name", "");
				if(isJobCard)
					MediaStore.Images.Media.insertImage(contentResolver, attachedImage, filename ,"C3DMobile: Wallet");
				else
				    MediaStore.Images.Media.insertImage(contentResolver, attachedImage, filename ,"C3DMobile: SiteWalk");
			}
			else
			{
				// A gallery pick returns its URI in the result data. Without one, the code falls
				// back to photoURI and treats it as a camera file, including the gallery copy.
				selectedImaheUri = data == null ? null : data.getData();
				if(selectedImaheUri != null)
				{
					attachedImage = MediaStore.Images.Media.getBitmap(contentResolver, selectedImaheUri);		
				}
				else if(photoURI != null)
				{
										
					attachedImage = MediaStore.Images.Media.getBitmap(contentResolver, photoURI);		
					String filename = sceneHelper.getSharedPreferences().getString("pi_project_name", "");
					if(isJobCard)
					   MediaStore.Images.Media.insertImage(getContentResolver(), attachedImage, filename ,"C3DMobile: Wallet");
					else
					   MediaStore.Images.Media.insertImage(getContentResolver(), attachedImage, filename ,"C3DMobile: SiteWalk");
				}
			}
			
			} catch (Exception e) {
				Log.e(OBJ_PROP_TAG, "Could not load image", e);
			}
			
			return null;
		}
		
	}


	/**
	 * Delegates to the helper; used by openObjectRelatedTablesListFromTree.
	 */
	public String getSharedWith(){	
		return sceneHelper.getSharedWith();
	}
	
	
	/**
	 * Delegates to the helper, which also serves the scene-selection path directly.
	 */
	public String getUserRole(){	
		return sceneHelper.getUserRole();
	}
	
	
}
