/*
 * Drives the app's home screen: it boots the native framework when needed, fills in default server
 * and notification preferences, restores a stored sign-in, and then takes the user through
 * browsing, opening, viewing, inspecting and closing a model file. Sub-screens are started with
 * request codes, and their results come back through onActivityResult, which chains browsing into
 * opening and switches buttons, lists and preference flags to match the open-file state. Shared
 * preferences are the common store: sign-in code writes currentUser, the opened file supplies pi_*
 * project info, and setCurrentUserRole derives pi_current_user_role from both. Static fields
 * expose the progress widgets, transaction badge and commit flag to code outside an instance, so
 * initializeButtons must run before any badge update.
 */
package selveria.c3d.android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cct.lucas.client.LucasClient;
import cct.lucas.client.v1.model.LucasUserModelV1;

import selveria.c3d.android.about.CAboutDialogFragment;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.common.CFileProvider;
import selveria.c3d.android.common.CListDisplay;
import selveria.c3d.android.common.IListSelectionHandler;
import selveria.c3d.android.data.ibox.CMobileIboxActivity;
import selveria.c3d.android.database.IDBAndroidConnection;
import selveria.c3d.android.download.CDownloadFilesActivity;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.notificationservice.CAlarmReceiver;
import selveria.c3d.android.preference.CApplicationPreferences;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.android.resources.CAndroidResourceManager;
import selveria.c3d.android.signin.CUserLoginDialogListener;
import selveria.c3d.android.signin.CUserManager;
import selveria.c3d.android.streamer.C3DUnloadActivity;
import selveria.c3d.android.streamer.COpenC3DFileActivity;
import selveria.c3d.android.streamer.common.CNativeFileHelper;
import selveria.c3d.android.transaction.CUploadDataActivity;
import selveria.c3d.core.session.CSessionManager;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.session.IContextLauncher;
import com.selveria.c3d.launcher.C3dMobileLauncher;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jogamp.common.os.android.StaticContext;

/**
 * Implements both callbacks so that the sign-in dialog can report back here and so that edits to
 * server or notification settings take effect at once. The preference listener is registered as
 * the last step of setupPreferences.
 */
public class C3dMainActivity extends C3DBaseAppActivity implements CUserLoginDialogListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Assigned only by initC3dMobileFramework, so it stays null when a static context already
	 * existed at creation.
	 */
	private C3dMobileLauncher launcher = null;
	public static String SCREEN_NAME = C3dMainActivity.class.getName();
	private static final String TAG = "C3dMainActivity";
	/**
	 * Request codes handed to startActivityForResult; onActivityResult switches on them, so each
	 * value must stay distinct.
	 */
	private final int BROWSERPATH = 1;
	private final int OPENPATH = 2;
	private final int OPEN_SCENE = 3;
	private final int CLOSE_FILE = 4;
	private final int DOWNLOAD_FILE = 5;
	private final int UPLOAD_FILE = 6;
	/**
	 * Last file path passed to COpenC3DFileActivity, taken either from the browser result or from
	 * a file-association extra.
	 */
	private String path = "";
	private String c3dDirectory = "c3dDirectory";
	/**
	 * The folder name carries the download version, so once that version changes the old samples
	 * folder no longer matches and checkSampleFilesInDirectory offers a download again.
	 */
	private String c3dmSamplesDirectory = "samples-" + CDownloadFilesActivity.downloadVersionName;
	/**
	 * Each entry in this folder counts as one pending transaction, both for the badge and for the
	 * upload button's check.
	 */
	static String transactionPath = Environment.getExternalStorageDirectory().getPath() + "/c3dDirectory/transactions";
	/**
	 * Documents of the open file are copied here before they are viewed; the folder is cleared on
	 * creation and again when a file is closed.
	 */
	public static String documentsPath = Environment.getExternalStorageDirectory().getPath() + "/c3dDirectory/Documents";
	ListView filePropertiesList, documentList;
	CFilePropertiesAdapter filePropertiesAdapter;
	CDocumentsAdapter documentsAdapter;
	/**
	 * Shared by the IBox listener, which filters it, and by isPlanner, which overwrites it with
	 * the unfiltered table list; CloseFileTask resets it to null.
	 */
	private String[] iboxNames;
	private Intent sceneIntent;
	private IContextObject projectManager, connectionManager;
	public static IContextObject securityServiceManager = null;
	public static IContextObject userServiceManager = null;
	public static IContextObject lucasAuthenticationClient = null;
	/**
	 * Static so that getUserManager can hand it out; it is replaced on every onCreate with one
	 * built on the application context.
	 */
	private static CUserManager userManager = null;
	public static LucasClient client = null;
	
	private Button openFileBtn,closeFileBtn, showSceneBtn, openIboxBtn;
	private ImageButton signInBtn;
	private ImageView about, settings, transactions;
	/**
	 * Root node names returned by the open-file screen under OPENPATH and forwarded unchanged to
	 * the scene screen.
	 */
	private ArrayList<String> rootNodes;
	private String[] documentNames;

	/**
	 * Static so that setCurrentTransactionsCount works without an instance; it is assigned in
	 * initializeButtons, and both counter methods dereference it.
	 */
	private static TextView transactionsCounter;
	/**
	 * Raised through setCommitsExist while the scene is shown. It is reported and then reset when
	 * the OPEN_SCENE result arrives.
	 */
	private static boolean commitsExist = false;
	
	public static ProgressBar progressBar;
	public static ProgressDialog downloadProgressDialog;
	public static ProgressDialog uploadProgressDialog;

	/**
	 * Seeded from isNetworkAvailable in onCreate and then kept current by the connectivity
	 * receiver. Sign-in and sign-out read it to choose between online and local behaviour.
	 */
	public boolean isNetworkConnected;
    private SharedPreferences sharedPreferences;
    private CSecureApplicationPreferences secureSharedPreferences;
    

	private String serverHost, serverPort, serverURL;
	private String notificationTimer;


	private View.OnClickListener openButtonListener = null;
	private View.OnClickListener showSceneListener = null;
	private View.OnClickListener openIboxListener = null;
	private View.OnClickListener closeFileListener = null;
	private View.OnClickListener openPreferencesListener = null;
	private View.OnClickListener signInListener = null;
	private View.OnClickListener transactionListener = null;

	private BroadcastReceiver connectionReceiver= null;
	private BroadcastReceiver notificationReceiver= null;

	/**
	 * True when the activity was launched to open an associated file. In that case onCreate skips
	 * sign-in and the sample prompt.
	 */
	private boolean fileloaded = false;
	/**
	 * True when the activity was launched from a notification tap. It suppresses the sample-files
	 * prompt while the browser screen opens.
	 */
	private boolean notificationAlert = false;

	private boolean isDrawing = false;
	/**
	 * Set from the OPENPATH result; when true, the IBox list also hides tables whose names start
	 * with "Shape2d_".
	 */
	private boolean isCombined = false;
	/**
	 * Files found in the open project's Documents folder, in listing order, so a click position in
	 * the documents list indexes straight into it.
	 */
	private ArrayList<File> documents;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// The framework is set up only when no static context exists. Because onBackPressed and
		// onDestroy clear that context, the next creation sets it up again.
		if (StaticContext.getContext() == null) 
		{
			initC3dMobileFramework();
		}
		
		// Must run before analytics, the listeners and sign-in, which all read sharedPreferences
		// or secureSharedPreferences.
		setupPreferences();
		projectManager = getContextObject("PROJECT_MANAGER");
		connectionManager  = getContextObject("CONNECTION_MANAGER");
		lucasAuthenticationClient = getContextObject("CAS_REST_CLIENT");
		// Clears out documentsPath so that copies left by an earlier session are not shown for a
		// newly opened file.
		CNativeFileHelper.deleteFiles(new File(documentsPath));

		userManager = new CUserManager(getApplicationContext());
		isNetworkConnected = isNetworkAvailable();
		
		setupDownloadUploadDialogs();
		setupReceivers();
		setupAnalytics();
		handleIntents();
		// The listeners are built before initializeButtons attaches them to the views; swapping
		// these two calls would attach null listeners.
		setupListeners();

		initializeButtons();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.mainButtonsLayout);
		ViewGroup.LayoutParams buttonLayoutparams = buttonLayout.getLayoutParams();

		RelativeLayout listLayout = (RelativeLayout) findViewById(R.id.listsLayout);
		ViewGroup.LayoutParams listLayoutparams = listLayout.getLayoutParams();

		// Splits the display width 40/60 between the button column and the lists; a
		// 1080-pixel-wide display gives 432 and 648 pixels.
		buttonLayoutparams.width = (int) (displaymetrics.widthPixels * 0.4);
		listLayoutparams.width = (int) (displaymetrics.widthPixels * 0.6);

		buttonLayout.setLayoutParams(buttonLayoutparams);
		listLayout.setLayoutParams(listLayoutparams);

		// A file opened by association skips both automatic sign-in and the sample-files prompt.
		if(fileloaded)
			return;

		signInUser();
		// The sample prompt is skipped when a notification tap has already sent the user to the
		// browser screen.
		if(!notificationAlert)
			checkSampleFilesInDirectory();
	}

	/**
	 * Only the open button starts enabled. The scene, IBox and close buttons stay disabled until a
	 * successful OPENPATH result.
	 */
	private void initializeButtons() {
		openFileBtn = (Button) findViewById(R.id.openFileBtn);
		openFileBtn.setOnClickListener(openButtonListener);

		showSceneBtn = (Button) findViewById(R.id.showSceneBtn);
		showSceneBtn.setEnabled(false);
		showSceneBtn.setOnClickListener(showSceneListener);

		openIboxBtn = (Button) findViewById(R.id.openIboxBtn);
		openIboxBtn.setEnabled(false);
		openIboxBtn.setOnClickListener(openIboxListener);

		closeFileBtn = (Button) findViewById(R.id.closeFileBtn);
		closeFileBtn.setEnabled(false);
		closeFileBtn.setOnClickListener(closeFileListener);

		initializePropertiesList();
		initializeDocumentsList();

		// Held in a public static field, so code outside this instance can show or hide the same
		// bar.
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.INVISIBLE);

		settings = (ImageView) findViewById(R.id.settings);
		settings.setOnClickListener(openPreferencesListener);

		signInBtn = (ImageButton) findViewById(R.id.signInBtn);
		signInBtn.setOnClickListener(signInListener);

		transactions = (ImageView) findViewById(R.id.transactions);
		transactions.setOnClickListener(transactionListener);

		about = (ImageView) findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAboutDialog();
			}
		});
		
		// Assigned before setTransactionsCount, which writes to this view and needs it to be set.
		transactionsCounter = (TextView) findViewById(R.id.transactionscounter);
		setTransactionsCount();
	}

	/**
	 * Reads the launch extras. A file-association launch goes straight to opening the given path
	 * under OPENPATH, while a notification launch forwards the whole bundle to the browser screen
	 * under BROWSERPATH. With no extras, both flags keep their default false.
	 */
	private void handleIntents() {
		Bundle openPath = getIntent().getExtras();
		if (openPath != null) {
			boolean fileAssociation = openPath.getBoolean("FileAssociation");

			if (fileAssociation) {
				fileloaded = true;
				Intent intent = new Intent(C3dMainActivity.this, COpenC3DFileActivity.class);
				path = openPath.getString("openPath");
				intent.putExtra("path", path);
				startActivityForResult(intent, OPENPATH);
			}

			// The key comes from a string resource and is the same key that the notification
			// receiver checks.
			boolean notificationpress = openPath.getBoolean(getString(R.string.notificationPress));

			if (notificationpress) {
				notificationAlert = true;
				Intent intent = new Intent(C3dMainActivity.this, CAndroidBrowserActivity.class);
				intent.putExtras(openPath);
				startActivityForResult(intent, BROWSERPATH);
			}
			else
				notificationAlert = false;
		}
	}

	/**
	 * Creates the analytics tracker singleton only on first use. It then applies the stored
	 * "analyticsPref" value (default false) through setOptOut before fetching the app tracker.
	 */
	private void setupAnalytics() {
		boolean isAnalyticsTrackingEnabled = sharedPreferences.getBoolean("analyticsPref",false);
		if (CAnalyticsTrackers.ifInstanceNull())
		{
			CAnalyticsTrackers.initialize(this);
		}
		CAnalyticsTrackers.setOptOut(isAnalyticsTrackingEnabled);
		CAnalyticsTrackers.getInstance().get(CAnalyticsTrackers.Target.APP);
	}

	/**
	 * Each receiver is created only while its field is null, and onDestroy unregisters and nulls
	 * both, so one instance registers each receiver once.
	 */
	private void setupReceivers() {
		if(connectionReceiver==null)
		{
			connectionReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Bundle extras = intent.getExtras();
					if(extras!=null)
					{
						// Android sets EXTRA_NO_CONNECTIVITY to true when no network is left. Any
						// other connectivity broadcast that has extras is treated as connected and
						// re-runs signInUser, so stored credentials are re-authenticated once the
						// device is online.
						if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
						{
							Toast.makeText(context,"No Network Connection",Toast.LENGTH_SHORT).show();
							isNetworkConnected = false;
						}
						else
						{	
							isNetworkConnected = true;
							signInUser();
						}
					}
				}
			};
		}

		registerReceiver(connectionReceiver,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		if(notificationReceiver==null)
		{
			notificationReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Bundle extras = intent.getExtras();
					if(extras!=null)
					{
						// A "NOTIFICATION" broadcast whose notificationPress flag is set opens the
						// browser with the broadcast's extras, the same route handleIntents takes
						// for a launch intent.
						boolean goToBrowser = extras.getBoolean(getString(R.string.notificationPress));
						if(goToBrowser)
						{
							Intent browserIntent = new Intent(C3dMainActivity.this, CAndroidBrowserActivity.class);
							browserIntent.putExtras(extras);
							startActivityForResult(browserIntent, BROWSERPATH);
						}
					}
				}
			};
		}

		registerReceiver(notificationReceiver,new IntentFilter("NOTIFICATION"));
	}

	/**
	 * The duration is in minutes: "30" gives 30*60*1000 = 1,800,000 ms between broadcasts, and the
	 * first broadcast fires right away. Text that does not parse leaves timer at -1, so an
	 * existing alarm is cancelled and no new one is scheduled.
	 */
	private void setAlarm(String duration) {

		int timer = -1;
		try
		{
			timer = Integer.parseInt(duration);
		}catch(Exception e){}

		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent serviceIntent = new Intent(C3dMainActivity.this, CAlarmReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(C3dMainActivity.this, 0, serviceIntent, 0);
		boolean alarmExists = (PendingIntent.getBroadcast(C3dMainActivity.this, 0, serviceIntent, PendingIntent.FLAG_NO_CREATE) != null);
		// Cancelling first means that a changed duration replaces the earlier repeating schedule
		// instead of running alongside it.
		if (alarmExists)
			alarmManager.cancel(pi);

		if(timer!=-1)
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), timer*60*1000, pi);
	}

	/**
	 * Missing values are written back as defaults so that other screens read the same values.
	 * Because the change listener is registered last, these startup writes do not trigger the
	 * sign-out or alarm logic in onSharedPreferenceChanged.
	 */
	private void setupPreferences() {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A secure wrapper over the same preference file, keyed from a string resource.
		// Credentials and the first name are read through it.
		secureSharedPreferences = new CSecureApplicationPreferences(getApplicationContext(), sharedPreferences, getString(R.string.ENCRYPTION_KEY), true);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stores the transaction folder under "TransactionPath" so that it can be read back from
		// preferences.
		editor.putString("TransactionPath",transactionPath);
		editor.commit();

		serverHost = sharedPreferences.getString(getString(R.string.host),"");
		serverPort = sharedPreferences.getString(getString(R.string.port),"");
		serverURL = sharedPreferences.getString(getString(R.string.url),"");

		// An empty host, port or URL is replaced by the matching resource default, both in the
		// field and in the preferences.
		if(serverHost.equalsIgnoreCase(""))
		{
			serverHost = getString(R.string.defaultHost);
			editor.putString(getString(R.string.host),getString(R.string.defaultHost));
		}

		if(serverPort.equalsIgnoreCase(""))
		{
			serverPort = getString(R.string.defaultPort);
			editor.putString(getString(R.string.port),getString(R.string.defaultPort));
		}

		if(serverURL.equalsIgnoreCase(""))
		{
			serverURL = getString(R.string.defaultURL);
			editor.putString(getString(R.string.url),getString(R.string.defaultURL));
		}

		notificationTimer = sharedPreferences.getString(getString(R.string.notificationDuration),"");
		// The default of "30" is read by setAlarm as thirty minutes.
		if(notificationTimer.equalsIgnoreCase(""))
		{
			notificationTimer = "30";
			editor.putString(getString(R.string.notificationDuration),"30");
		}

		editor.commit();

		// No file is open in a newly created activity, so a leftover openedFile value of true from
		// a previous run is reset.
		if(sharedPreferences.getBoolean(getString(R.string.openedFile), false))
		{
			editor.putBoolean(getString(R.string.openedFile), false);
			editor.commit();
		}
		
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Both dialogs are public static so that code outside this instance can drive them. Each is a
	 * non-cancelable horizontal bar whose progress runs from 0 to 100.
	 */
	private void setupDownloadUploadDialogs() {
		downloadProgressDialog = new ProgressDialog(this);
		downloadProgressDialog.setMessage("Downloading Sample Files");
		downloadProgressDialog.setCancelable(false);
		downloadProgressDialog.setIndeterminate(false);
		downloadProgressDialog.setMax(100);
		downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		uploadProgressDialog = new ProgressDialog(this);
		uploadProgressDialog.setMessage("Uploading Transactions");
		uploadProgressDialog.setCancelable(false);
		uploadProgressDialog.setIndeterminate(false);
		uploadProgressDialog.setMax(100);
		uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	private void setupListeners() {
		openButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(C3dMainActivity.this,
						CAndroidBrowserActivity.class);
				startActivityForResult(intent, BROWSERPATH);
			}
		};

		// The scene intent carries the root nodes and file flags from the last OPENPATH result,
		// plus a JobCard flag that isPlanner computes at click time.
		showSceneListener = new View.OnClickListener() {
			public void onClick(View v) {
				sceneIntent = new Intent(C3dMainActivity.this,
						C3DSceneActivity.class);
				// REORDER_TO_FRONT brings an existing scene activity forward instead of stacking a
				// new one on top.
				sceneIntent
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sceneIntent
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				sceneIntent.putStringArrayListExtra("root_nodes",
						rootNodes);

				sceneIntent.putExtra("IsDrawing", isDrawing);
				sceneIntent.putExtra("isCombined", isCombined);
				sceneIntent.putExtra("JobCard", isPlanner());


				startActivityForResult(sceneIntent, OPEN_SCENE);
			}
		};

		openIboxListener = new View.OnClickListener() {
			public void onClick(View v) {
				// A missing active project shows a toast and a log entry; the listener then goes
				// on to the table lookup below.
				if (((IProjectManager) projectManager
						.getObject()).getActiveProject() == null) {
					Log.e(TAG, "no active project available");
					Toast.makeText(getApplicationContext(),
							"No Active Project", Toast.LENGTH_LONG).show();

				}
				try {
					iboxNames = ((IDBAndroidConnection) connectionManager
							.getObject()).returnConnection()
							.getConnectionTableNames(null, IConnection.TABLES);

					// Internal tables are hidden: names that start with "project_", the name
					// "default_use", and any "annotation_" table other than
					// "annotation_properties". For example, ["project_meta", "annotation_x",
					// "annotation_properties", "pipes"] becomes ["annotation_properties",
					// "pipes"]. The prefix checks are case-sensitive, while the exact-name checks
					// ignore case.
					if (iboxNames != null && iboxNames.length > 0) {
						ArrayList<String> iboxNamesList = new ArrayList<String>();

						if (isCombined) {
							for (int i2 = 0; i2 < iboxNames.length; i2++) {
								if (iboxNames[i2].startsWith("project_") ||
										iboxNames[i2].equalsIgnoreCase("default_use") ||
										(iboxNames[i2].startsWith("annotation_") && 
												!iboxNames[i2].equalsIgnoreCase("annotation_properties")) ||
												iboxNames[i2].startsWith("Shape2d_")
										)
									continue;
								iboxNamesList.add(iboxNames[i2]);
							}
						} else {
							for (int i2 = 0; i2 < iboxNames.length; i2++) {
								if (iboxNames[i2].startsWith("project_") || 
										iboxNames[i2].equalsIgnoreCase("default_use") ||
										(iboxNames[i2].startsWith("annotation_") && 
												!iboxNames[i2].equalsIgnoreCase("annotation_properties"))
										)
									continue;
								iboxNamesList.add(iboxNames[i2]);
							}
						}

						// If every table is filtered out, the array is set to null so that the
						// check below treats the file like an empty database.
						if (iboxNamesList.size() == 0) {
							iboxNames = null;
						} else {
							iboxNames = new String[iboxNamesList.size()];
							iboxNamesList.toArray(iboxNames);
						}
					}

				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}
				// When no table remains, only a debug log is written and the user sees no message.
				if (iboxNames == null || iboxNames.length == 0) {
					Log.d(TAG, "No Iboxes present in DB");
				} else {
					CListDisplay ld = new CListDisplay(C3dMainActivity.this,
							"Select an IBox to view:", iboxNames, false);
					ld.showList();
					ld.addSelectionListener(new IListSelectionHandler() {

						@Override
						public void selectionPerformed(String selection) {
							Log.d(TAG, "received IBox name: " + selection);
							// A null selection means the list closed without a pick, so no IBox
							// screen is started.
							if (selection == null) {
								return;
							}
							new ShowTableTask().execute(selection);
						}

					});
				}
			}
		};

		closeFileListener = new View.OnClickListener() {
			public void onClick(View v) {
				new CloseFileTask().execute();
			}
		};

		openPreferencesListener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(C3dMainActivity.this, CApplicationPreferences.class);
				startActivity(intent);
			}
		};

		// The button works as a toggle. An empty stored first name means nobody is signed in, so
		// the sign-in dialog opens; otherwise a confirmation dialog leads to sign-out.
		signInListener = new View.OnClickListener() {
			public void onClick(View v) {
				signInBtn = (ImageButton) findViewById(R.id.signInBtn);

				String firstname = secureSharedPreferences.getString(getString(R.string.FIRSTNAME));

				if(firstname.equalsIgnoreCase("")) {
					userManager.startSignInDialog(getFragmentManager());
				} else {
					new AlertDialog.Builder(C3dMainActivity.this)
					.setTitle("Sign out")
					.setMessage(firstname+", are you sure you want to sign out?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// signOut returns -1 on failure, and the message then depends on
							// connectivity. Whatever the result, currentUser is removed and the
							// view is reset below, so this device ends up signed out.
							int responseCode = userManager.signOut(isNetworkConnected);

							if(responseCode == -1) {
								Log.e(TAG, "Error logging out. Response status: "+responseCode);
								if(!isNetworkConnected)
								{
									Toast.makeText(getApplicationContext(),
											"No Network Connection. Signed out locally", Toast.LENGTH_LONG).show();
								}
								else
								{
									Toast.makeText(getApplicationContext(),
											"An error occured while signing out.", Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"Signed Out", Toast.LENGTH_SHORT).show();
							}

							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.remove("currentUser");
							editor.commit();

							// Passing null restores the default greeting and icon; the localSignIn
							// argument has no effect on that branch.
							updateView(null, !isNetworkConnected);
						}})
						.setNegativeButton(android.R.string.no, null).show();
				}
			}
		};

		transactionListener = new View.OnClickListener() {
			public void onClick(View v) {
				// With an empty transactions folder, only an "up to date" alert is shown;
				// otherwise upload checks sign-in and network first.
				if(getTransFilesCount() == 0) {
					new AlertDialog.Builder(C3dMainActivity.this)
					.setTitle("Transactions Upload")
					.setMessage("Already Up To Date! No Transactions To Upload!")
					.setPositiveButton(android.R.string.ok, null).show();
				} else { 
					upload();
				}
			}
		};
	}

	/**
	 * A non-empty first name shows a greeting. When the CAS client has an authenticated user with
	 * an avatar stream, the sign-in icon is replaced by that avatar, scaled to the button's layout
	 * width and height. A null or empty name restores the default label and icon. In both cases
	 * updatePropertiesList then refreshes the ownership data for an open file.
	 */
	public void updateView(String firstname, boolean localSignIn)
	{
		if(firstname != null && !firstname.equals("")) {
			TextView tv = (TextView) findViewById(R.id.gotAnAccount);
			LucasUserModelV1 userModelObject = ((ICASRestClient)lucasAuthenticationClient.getObject()).getAuthenticatedUser();
			if (userModelObject != null){
				InputStream avatar = ((ICASRestClient)lucasAuthenticationClient.getObject()).getUserAvatar(userModelObject.getUserId());
				if (avatar != null){
					Bitmap bitmap = BitmapFactory.decodeStream(avatar);
					ViewGroup.LayoutParams params = signInBtn.getLayoutParams();
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, params.width,params.height,true);
					signInBtn.setImageBitmap(scaledBitmap);
				}
			}
			tv.setText("Welcome " + firstname + "!");
			// A local sign-in additionally warns that changes are committed only once a connection
			// is available.
			if(localSignIn)
			{
				new AlertDialog.Builder(this)
				.setTitle("Local Sign in")
				.setMessage("You are currently signed in locally. Changes will be committed once a connection is available.")
				.setPositiveButton(android.R.string.ok, null).show();
			}
		} else {
			TextView tv = (TextView) findViewById(R.id.gotAnAccount);
			tv.setText(R.string.got_an_account);
			signInBtn.setImageResource(R.drawable.signin_user);			
		}
		
		updatePropertiesList();
	}

	/**
	 * Re-authenticates with the credentials stored in secure preferences; an empty username means
	 * nobody is signed in, and nothing happens. The CAS ticket is cleared first so that each
	 * attempt starts without a previous session.
	 */
	private void signInUser()
	{
		String username = secureSharedPreferences.getString(getString(R.string.USERNAME));
		String firstname = secureSharedPreferences.getString(getString(R.string.FIRSTNAME));
		String password = secureSharedPreferences.getString(getString(R.string.PASSWORD));
		
		if(!username.equals("")) {
			//Clear cas ticket
			((ICASRestClient)lucasAuthenticationClient.getObject()).logout(); 
			
			if (isNetworkConnected)
			{
				LucasUserModelV1 userModelObject = userManager.signInNoDialog(username, password);

				// A null model from a failed online sign-in leaves the view and currentUser
				// unchanged.
				if(userModelObject != null) {
					updateView(userModelObject.getFirstName(), false);
					sharedPreferences.edit().putBoolean(getString(R.string.FRESH_SIGN_IN), false).commit();
					sharedPreferences.edit().putString("currentUser", username).commit();
				}
			} else {
				// When offline, the stored first name is shown with the local sign-in notice, and
				// currentUser is set without contacting the server.
				Toast.makeText(getApplicationContext(),
						"signed in, offline mode", Toast.LENGTH_SHORT).show();
				updateView(firstname, true);
				sharedPreferences.edit().putString("currentUser", username).commit();
			}
		}
	}

	@Override 
	public void onResume()
	{
		super.onResume();

		// FRESH_SIGN_IN works as a one-shot flag. When it is set, the full view update runs, the
		// flag is cleared and currentUser is recorded; otherwise only the greeting text is
		// refreshed.
		if(sharedPreferences.getBoolean(getString(R.string.FRESH_SIGN_IN), false))
		{
			updateView(secureSharedPreferences.getString(getString(R.string.FIRSTNAME)), !isNetworkConnected);
			sharedPreferences.edit().putBoolean(getString(R.string.FRESH_SIGN_IN), false).commit();
			String username = secureSharedPreferences.getString(getString(R.string.USERNAME));
			sharedPreferences.edit().putString("currentUser", username).commit();
		}
		else
		{
			String firstname = secureSharedPreferences.getString(getString(R.string.FIRSTNAME));
			TextView tv = (TextView) findViewById(R.id.gotAnAccount);
			if(firstname != null && !firstname.equals(""))
			{
				tv.setText("Welcome " + firstname + "!");
			}
		}
		
		// The badge is recounted on every resume so that transaction files written while another
		// screen was in front are shown.
		setTransactionsCount();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each time the activity becomes visible, a screen view is reported under the class name,
		// and queued hits are dispatched.
		Tracker t = CAnalyticsTrackers.getGoogleAnalyticsTracker();

		t.setScreenName(SCREEN_NAME);

		t.send(new HitBuilders.ScreenViewBuilder().build());

		GoogleAnalytics.getInstance(this).dispatchLocalHits();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Sample files count as present only when c3dDirectory and the versioned samples folder both
	 * exist and the folder listing is not an empty array. A newly created c3dDirectory therefore
	 * leads to the prompt unless the user declined it earlier.
	 */
	private void checkSampleFilesInDirectory() {

		// Get the external storage directory
		File mediaStorage = Environment.getExternalStorageDirectory();

		// Get the c3d folder
		File destinationFolder = new File(mediaStorage,c3dDirectory);

		/* Initially assume that sample files do not exist. An alert dialog will be prompted to download sample files.
		 Negative button selected prevents download prompts. */
		boolean sampleFilesExist = false;

		// Check if the c3d folder exists. If not, create it.
		if (!destinationFolder.exists()) {
			destinationFolder.mkdirs();
		} else {
			destinationFolder = new File(destinationFolder, c3dmSamplesDirectory);
			if (!destinationFolder.exists()) {
				Log.d(TAG, "The sample directory does not exist");
			} else {

				String[] sampleFiles = destinationFolder.list();
				if ((sampleFiles != null) && (sampleFiles.length == 0)) {
					Log.d("TAG", "The sample directory has no files");
				} else {
					sampleFilesExist = true;
				}
			}
		}

		// "DownloadSampleFiles" defaults to true. NO stores false and stops future prompts, Later
		// stores true so the prompt returns on the next creation, and YES starts the download
		// screen under DOWNLOAD_FILE.
		boolean downloadPrompt = sharedPreferences.getBoolean("DownloadSampleFiles", true);
		if (!sampleFilesExist && downloadPrompt) {

			Log.d(TAG, "No sample files exist in c3dDirectory");
			AlertDialog.Builder dlgAlertDownload = new AlertDialog.Builder(this);
			dlgAlertDownload.setTitle("Sample c3dm files");
			dlgAlertDownload.setMessage("Download sample files?");

			// Handle the positive click on the dialog
			dlgAlertDownload.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent downloadIntent = new Intent(C3dMainActivity.this,CDownloadFilesActivity.class);
					startActivityForResult(downloadIntent, DOWNLOAD_FILE);
					dialog.cancel();

				}
			});

			// Handle the negative click on the dialog
			dlgAlertDownload.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("DownloadSampleFiles",false);
					editor.commit();
				}
			});

			dlgAlertDownload.setNeutralButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("DownloadSampleFiles",true);
					editor.commit();
				}
			});
			dlgAlertDownload.show();

		}
	}

	/**
	 * Boots the framework with fixed configuration arguments, read through an asset-backed
	 * resource manager. It then follows the launcher's context manager to the "CONTEXTLAUNCHER"
	 * object and its launched context, and installs that context as this activity's context
	 * manager; the getContextObject lookups in onCreate come after this call.
	 */
	private void initC3dMobileFramework() {

		StaticContext.init(getApplicationContext());
		String[] fixedArgs = new String[2];
		fixedArgs[0] = "-c3dconf:config/mobile/appconf-android.xml";
		fixedArgs[1] = "-c3dconfprop:configuration-mobile.properties";

		System.out.println("RESSOURCES " + getResources());
		AssetManager assetMgr = getResources().getAssets();
		CAndroidResourceManager resMgr = new CAndroidResourceManager(assetMgr);
		launcher = new C3dMobileLauncher(resMgr);
		try {
			launcher.init(fixedArgs);
		} catch (Exception e1) {
			System.out.println(e1.getMessage());
			// A failed init shows a toast and finishes the activity.
			Toast.makeText(C3dMainActivity.this,
					"Error Launching Application", Toast.LENGTH_LONG).show();
			e1.printStackTrace();
			finish();
		}

		IContextManager contextManager = launcher.getContextManager();
		IContextObject launchedContextObject = contextManager.getContextObject("CONTEXTLAUNCHER");
		IContextLauncher ctxtLauncher = (IContextLauncher) launchedContextObject .getObject();
		IContextManager ctxtManager = ctxtLauncher.getLaunchedContext();
		setContextManager(ctxtManager);
		
		Log.d(TAG, ((CSessionManager)ctxtManager).toString()); 
	}

	void showAboutDialog()
	{
		CAboutDialogFragment about = CAboutDialogFragment.newInstance("ABOUT");
		about.show(getFragmentManager(), "DIALOG");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Central dispatcher for every sub-screen started here, selected by the request code
		// constants declared at the top of the class.
		switch(requestCode)
		{
		// A successful browse chains directly into opening the chosen path; a failed browse is
		// only logged.
		case BROWSERPATH:
			if(resultCode == RESULT_OK)
			{
				Bundle extra = data.getExtras();
				path = extra.getString("browserPath");
				Intent intent = new Intent(C3dMainActivity.this,COpenC3DFileActivity.class);
				intent.putExtra("path", path);
				startActivityForResult(intent, OPENPATH);
			}
			else
			{
				Log.e(TAG, "Error in retrieving path from browser");
			}
			break;

		case OPENPATH:
			// On success, the screen switches to the open-file state: the open button is disabled,
			// the other three buttons are enabled and openedFile is set. The returned root nodes
			// and drawing/combined flags are stored for later scene and IBox use before both lists
			// are filled.
			if(resultCode == RESULT_OK)
			{
				progressBar.setVisibility(View.INVISIBLE);
				openFileBtn.setEnabled(false);
				showSceneBtn.setEnabled(true);
				openIboxBtn.setEnabled(true);
				closeFileBtn.setEnabled(true);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(getString(R.string.openedFile), true);
				editor.commit();

				rootNodes = data.getStringArrayListExtra("root_nodes");
				isDrawing = data.getBooleanExtra("IsDrawing", false);
				isCombined = data.getBooleanExtra("isCombined", false);
				getPropertiesList();
				getDocumentsList();
			}
			else
			{
				progressBar.setVisibility(View.INVISIBLE);
				Log.e(TAG, "Error in loading and opening C3D File");
			}
			break;
		// This case runs for any result code: a pending commit report is shown once, the flag is
		// reset, and the badge picks up any new transaction files.
		case OPEN_SCENE:
			if(commitsExist) {
				new AlertDialog.Builder(C3dMainActivity.this)
				.setTitle("Commits")
				.setMessage("Commits exist! Transaction File(s) Created!")
				.setPositiveButton(android.R.string.ok, null).show();
			}
			commitsExist = false;
			setTransactionsCount();
			break;
		case CLOSE_FILE:
			// On success, both lists are hidden and openedFile is cleared; the button states were
			// already changed by CloseFileTask.
			if(resultCode == RESULT_OK)
			{
				filePropertiesList.setVisibility(View.INVISIBLE);
				documentList.setVisibility(View.INVISIBLE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean(getString(R.string.openedFile), false);
				editor.commit();
			}
			break;
		case DOWNLOAD_FILE:
			// The open button is shown again after any download outcome. A cancel result is read
			// for a "Status" extra: "Cancelled" means the user aborted, and any other status is
			// shown together with the "Reason" extra.
			if(resultCode == RESULT_OK)
			{
				openFileBtn.setVisibility(View.VISIBLE);
			}
			else if (resultCode == RESULT_CANCELED)
			{
				Bundle bundle = data.getExtras();
				String reason = bundle.getString("Status");

				if(reason.equalsIgnoreCase("Cancelled"))
				{
					Toast.makeText(C3dMainActivity.this,"The download was aborted before finishing!",Toast.LENGTH_LONG).show();
					openFileBtn.setVisibility(View.VISIBLE);
				}

				else
				{
					Toast.makeText(C3dMainActivity.this,"The download could not be completed!: "+reason+":"+bundle.getString("Reason"),Toast.LENGTH_LONG).show();
					openFileBtn.setVisibility(View.VISIBLE);
				}
			}
			break;
		case UPLOAD_FILE:
			if(resultCode == RESULT_OK) {
				new AlertDialog.Builder(C3dMainActivity.this)
				.setTitle("Transactions Upload")
				.setMessage("Transactions Successfully Uploaded!")
				.setPositiveButton(android.R.string.ok, null).show();
			}
			else if (resultCode == RESULT_CANCELED)
			{
				Bundle bundle = data.getExtras();
				// The reason is compared with string resource ids. The three checks are
				// independent, and a reason that matches none of them shows no dialog.
				int reason = bundle.getInt("Reason");

				if(reason == R.string.connectionIssue) {
					new AlertDialog.Builder(C3dMainActivity.this)
					.setTitle("Transactions Upload")
					.setMessage("Connection Error! Uploading Transactions Not Completed!")
					.setPositiveButton(android.R.string.ok, null).show();
				}
				if(reason == R.string.missingProjectFile) {
					new AlertDialog.Builder(C3dMainActivity.this)
					.setTitle("Transactions Upload")
					.setMessage("Project File does not exist on Server! Uploading Transactions Not Completed!")
					.setPositiveButton(android.R.string.ok, null).show();
				}
				if(reason == R.string.forbiddenAccess) {
					new AlertDialog.Builder(C3dMainActivity.this)
					.setTitle("Transactions Upload")
					.setMessage("Forbidden Access To This Project File! Uploading Transactions Not Completed!")
					.setPositiveButton(android.R.string.ok, null).show();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Every item is reported as handled; only the about item has an action.
		switch (menuItem.getItemId()) {
		case R.id.about:
			showAboutDialog();
			return true;
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		Log.d(TAG, "onBackPressed");
		// An enabled close button means a file is open, so a close is started before the static
		// context is cleared and the activity finishes. A later launch therefore sets up the
		// framework again.
		if (closeFileBtn.isEnabled()) {
			new CloseFileTask().execute();
		}

		StaticContext.clear();
		finish();
	}


	@Override
	public void onDestroy() {

		super.onDestroy();

		// Unregistering and nulling each receiver matches the null checks in setupReceivers, so a
		// new instance registers fresh receivers.
		if(connectionReceiver!=null)
		{
			unregisterReceiver(connectionReceiver);
			connectionReceiver = null;
		}

		if(notificationReceiver!=null)
		{
			unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
		}
		Log.d(TAG, "onDestroy");
		StaticContext.clear();
	}

	public boolean isNetworkAvailable()
	{
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// No active network, or one that is not connected, counts as unavailable.
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	public void showNetworkConnectivityIssue() {
		new AlertDialog.Builder(C3dMainActivity.this)
		.setTitle("Transactions Upload")
		.setMessage("No Network Connection. Please try again!")
		.setPositiveButton(android.R.string.ok, null).show();
	}

	@Override
	public void onSignInDialogDismissed(LucasUserModelV1 user)
	{
		// A null user means the dialog closed without signing in, and the view stays as it is;
		// otherwise an offline sign-in also shows the local sign-in notice.
		if (user != null)
		{
			updateView(user.getFirstName(), !isNetworkConnected);
		}
	}

	@Override
	public void onRegisterDialogDismissed(boolean success)
	{
		if(success) {
			new AlertDialog.Builder(this)
			.setTitle("User Registration")
			.setMessage("Congratulations! You have successfully created a new account. Please wait for a confirmation email to complete your registration.")
			.setPositiveButton(android.R.string.ok, null).show();
		} else {
			new AlertDialog.Builder(this)
			.setTitle("User Registration")
			.setMessage("An error occured. Please try again later.")
			.setPositiveButton(android.R.string.ok, null).show();
		}

	}

	public static CUserManager getUserManager() {
		return userManager;
	}

	/**
	 * The stored username is the only test used for being signed in.
	 */
	public boolean signedInUser()
	{
		String username = secureSharedPreferences.getString(getString(R.string.USERNAME));
		if (username.equals(""))
		{
			Log.d(TAG, "Not Signed In");
			return false;
		}
		else
		{
			return true;
		}
	}

	public void signIn()
	{
		userManager.startSignInDialog(getFragmentManager());
	}


	/**
	 * Static version of setTransactionsCount that takes the number directly. Zero hides the badge;
	 * 7 is shown as " 7" with a leading space and a one-em width; 12 is shown as "12".
	 */
	public static void setCurrentTransactionsCount(int number)
	{
		if(number == 0)
		{
			transactionsCounter.setVisibility(View.INVISIBLE);
		} else {

			transactionsCounter.setVisibility(View.VISIBLE);
			if(number < 10) {
				transactionsCounter.setEms(1);
				transactionsCounter.setText(" " + number);
			} else {
				transactionsCounter.setText("" + number);
			}
		}
	}

	private void setTransactionsCount()
	{
		// The same display rules as setCurrentTransactionsCount, applied to the number of files in
		// the transactions folder.
		int transFilesCount = getTransFilesCount();
		if(transFilesCount == 0)
		{
			transactionsCounter.setVisibility(View.INVISIBLE);
		} else {
			transactionsCounter.setVisibility(View.VISIBLE);
			if(transFilesCount < 10) {
				transactionsCounter.setEms(1);
				transactionsCounter.setText(" " + transFilesCount);
			} else {
				transactionsCounter.setText("" + transFilesCount);
			}
		}
	}

	/**
	 * Counts every entry in the transactions folder, subfolders included. A missing folder, or one
	 * whose listing returns null, counts as 0.
	 */
	private int getTransFilesCount()
	{
		File transFilesDir = new File(C3dMainActivity.transactionPath);
		if(transFilesDir.exists())
		{
			String[] transFiles = transFilesDir.list();
			if(transFiles != null)
			{
				return transFiles.length;
			}
		}

		return 0;
	}

	private void upload()
	{
		try 
		{
			// If nobody is signed in, the sign-in dialog opens instead. When offline, an alert is
			// shown; otherwise the upload screen starts under UPLOAD_FILE and its outcome is
			// reported in onActivityResult.
			if(signedInUser())
			{
				if(isNetworkAvailable())
				{
					Log.d(TAG, "network is available! starting the upload process");
					Intent uploadIntent = new Intent(C3dMainActivity.this,CUploadDataActivity.class);
					startActivityForResult(uploadIntent, UPLOAD_FILE);
				} 
				else
				{
					showNetworkConnectivityIssue();
				}
			} 
			else 
			{
				signIn();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void setCommitsExist(boolean exist) {
		commitsExist = exist; 
	}

	private void initializePropertiesList(){

		filePropertiesList = (ListView) findViewById(R.id.projectPropertiesList);
		String[] propEmpty = new String[0];
		// The adapter starts with an empty array, and getPropertiesList supplies data once a file
		// is open.
		filePropertiesAdapter = new CFilePropertiesAdapter(this,R.layout.fileproperties,propEmpty,true);
		filePropertiesList.setAdapter(filePropertiesAdapter);

		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// Normal-size screens use 12/10 text; every other size class (small, large, xlarge) uses
		// 18/13.
		if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			filePropertiesAdapter.setPropTextSize(12);
			filePropertiesAdapter.setValueTextSize(10);

		}
		else{
			filePropertiesAdapter.setPropTextSize(18);
			filePropertiesAdapter.setValueTextSize(13);
		}

		filePropertiesList.setVisibility(View.INVISIBLE);
	}

	private void initializeDocumentsList(){

		documentList = (ListView) findViewById(R.id.documentsList);
		documentList.setVisibility(View.INVISIBLE);

		documentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File outDocumentsDir;
				try {
					// Clicking a document copies it into documentsPath and then opens that copy. A
					// failed copy is only printed, and showDocument still runs.
					outDocumentsDir = new File(documents.get(position).getPath());
					CNativeFileHelper.copyFile(outDocumentsDir, new File(C3dMainActivity.documentsPath));
				} catch (IOException e) {
					e.printStackTrace();
				}
				showDocument(position);
			}
		});
	}

	private void getPropertiesList(){

		filePropertiesList.setVisibility(View.VISIBLE);
		// Each project value defaults to a single space when the key is missing, so the adapter
		// never receives null.
		String fileDescription = sharedPreferences.getString("pi_file_description", " ");
		String projectOwner = sharedPreferences.getString("pi_username", " ");
		String usersProjectRole = sharedPreferences.getString("pi_user_role", " ");
		String version = sharedPreferences.getString("pi_file_version", " ");
		String lastModifiedDate = sharedPreferences.getString("pi_file_date", " ");

		// Converts the Date.toString-style text into day, month and year with a 12-hour clock and
		// an AM/PM marker; text that fails to parse is shown unchanged.
		SimpleDateFormat sdfSource = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
		SimpleDateFormat sdfDest = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a z");
		Date date;
		try {
			date = sdfSource.parse(lastModifiedDate);
			lastModifiedDate = sdfDest.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String currentUser = sharedPreferences.getString("currentUser", " ");
		boolean isOwner = false;
		if (projectOwner.equalsIgnoreCase(currentUser)){
			isOwner = true;
		}
		else{
			isOwner = false;
		}


		// The order must match the adapter's rows: description, owner, role, date, version.
		String[] properties = {fileDescription, projectOwner, usersProjectRole, lastModifiedDate, version};
		filePropertiesAdapter.setData(properties,isOwner);
		filePropertiesAdapter.notifyDataSetChanged();
		
		setCurrentUserRole();
	}
	
	/**
	 * Derives pi_current_user_role. With no currentUser (the " " default), the role is READ ONLY.
	 * If currentUser matches the file's pi_username, the role is EDITOR when the stored role is
	 * EDITOR or OWNER, and VIEW ONLY otherwise. Any other user gets READ ONLY. The authenticated
	 * user's id and email are stored too, or placeholder values when there is none.
	 */
	private void setCurrentUserRole()
	{
		String sharedBy = sharedPreferences.getString("pi_username", " ");
		String usersProjectRole = sharedPreferences.getString("pi_user_role", " ");
		String currentUser = sharedPreferences.getString("currentUser", " ");
		LucasUserModelV1 userModelObject = ((ICASRestClient)lucasAuthenticationClient.getObject()).getAuthenticatedUser();
		
		String current_user_id = "defaultUser"; 
		String current_user_email = "defaultEmail";
		String author_id = "defaultUser";
		
		if(userModelObject != null) {
			author_id = (userModelObject.getPrimaryEmail()).split("@")[0];
			current_user_id = userModelObject.getUserId();
			current_user_email = userModelObject.getPrimaryEmail();
		} 
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("pi_author_id", author_id);
		editor.putString("pi_lucas_user_id", current_user_id);
		editor.putString("pi_lucas_user_email", current_user_email);
		
		if(currentUser.equalsIgnoreCase(" "))
		{
			editor.putString("pi_current_user_role", "READ ONLY");
		}
		else {
			if(currentUser.equalsIgnoreCase(sharedBy))
			{
				if(usersProjectRole.equalsIgnoreCase("EDITOR") || 
						usersProjectRole.equalsIgnoreCase("OWNER")) {
					editor.putString("pi_current_user_role", "EDITOR");
				} else {
					editor.putString("pi_current_user_role", "VIEW ONLY");
				}
			} else {
				editor.putString("pi_current_user_role", "READ ONLY");
			}
		}

		editor.commit();
	}

	/**
	 * Builds a content URI through CFileProvider, with authority "selveria.c3d.android", for the
	 * copy in documentsPath. Only names ending in ".pdf" are opened; read permission is granted to
	 * the viewer, and when no installed activity handles PDF a toast is shown. Other file types do
	 * nothing.
	 */
	private void showDocument(int clickPosition){
		Uri fileUri;

		CFileProvider cfp = new CFileProvider();
		fileUri = cfp.getUriForFile(C3dMainActivity.this, "selveria.c3d.android",
				new File(C3dMainActivity.documentsPath + "/" + documents.get(clickPosition).getName()));

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		if(documents.get(clickPosition).getName().endsWith(".pdf")){
			intent.setDataAndType(fileUri, "application/pdf");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			final PackageManager packageManager = getPackageManager();

			List<ResolveInfo> list = packageManager.queryIntentActivities(
					intent, 0);

			if (list.size() > 0) {

				startActivity(intent);
			}

			else {
				Toast.makeText(
						C3dMainActivity.this,
						"No Viewer Application Found",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void getDocumentsList() {

		String pathTmp = CNativeFileHelper.cacheLocation;
		// The last character of the cache location is removed before "/Documents" is added, so
		// "/x/cache/" becomes "/x/cache/Documents".
		String pathDocument = pathTmp.substring(0, pathTmp.length() - 1) + "/Documents";
		File root = new File(pathDocument);
		File[] docFilesInDir = root.listFiles();

		// When the folder is missing or empty, the method returns early and the documents list
		// stays hidden.
		if (docFilesInDir == null || docFilesInDir.length == 0)
			return;
		documents = new ArrayList<File>();
		for(int i = 0; i < docFilesInDir.length; i++)
			documents.add(docFilesInDir[i]);

		if (documents.size() <1)
			return;

		documentNames = new String[documents.size()];

		for (int i = 0; i< documents.size(); i++){
			documentNames[i] = documents.get(i).getName();
		}
		documentsAdapter = new CDocumentsAdapter(this, R.layout.documentsproperties, documentNames);
		documentList.setAdapter(documentsAdapter);
		documentsAdapter.notifyDataSetChanged();
		documentList.setVisibility(View.VISIBLE);
	}
	
	private void updatePropertiesList() {
		// Acts only while a file's properties are visible: after a sign-in change it recomputes
		// the owner flag and the derived role.
		if(filePropertiesList != null && filePropertiesList.getVisibility() == View.VISIBLE)
		{
			String sharedBy = sharedPreferences.getString("pi_username", " ");
			boolean isOwner = false;
			String currentUser = sharedPreferences.getString("currentUser", " ");
			if (sharedBy.equalsIgnoreCase(currentUser)){
				isOwner = true;
			}
			else{
				isOwner = false;
			}
			
			filePropertiesAdapter.setUserStatus(isOwner);
			filePropertiesAdapter.notifyDataSetChanged();
			
			setCurrentUserRole();
		}
	}

	/**
	 * onPreExecute runs on the UI thread and puts the buttons in a busy state. Hiding the lists
	 * and clearing openedFile happen later, under CLOSE_FILE in onActivityResult. onPostExecute
	 * leaves only the open button enabled.
	 */
	private class CloseFileTask extends AsyncTask<String, Void, Void> {
		@Override
		protected void onPreExecute() {
			openFileBtn.setEnabled(false);
			showSceneBtn.setEnabled(false);
			openIboxBtn.setEnabled(false);
			CNativeFileHelper.deleteFiles(new File(C3dMainActivity.documentsPath));
			progressBar.setVisibility(View.VISIBLE);
			iboxNames = null;
			documentNames = null;
		}

		@Override
		protected Void doInBackground(String... params) {
			Intent unloadIntent = new Intent(C3dMainActivity.this,C3DUnloadActivity.class);
			startActivityForResult(unloadIntent, CLOSE_FILE);
			return null;

		}

		@Override
		protected void onPostExecute(Void value) {

			progressBar.setVisibility(View.INVISIBLE);
			openFileBtn.setEnabled(true);
			closeFileBtn.setEnabled(false);
		}
	}

	/**
	 * Hides the file buttons while the IBox screen starts. doInBackground returns 1, so
	 * onPostExecute shows the buttons again.
	 */
	private class ShowTableTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			showSceneBtn.setVisibility(View.INVISIBLE);
			openIboxBtn.setVisibility(View.INVISIBLE);
			closeFileBtn.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... selection) {
			Intent intent = new Intent(C3dMainActivity.this, CMobileIboxActivity.class);
			intent.putExtra("iboxName", selection[0]);
			startActivity(intent);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer value) {
			if(value == 1) {
			progressBar.setVisibility(View.INVISIBLE);
			showSceneBtn.setVisibility(View.VISIBLE);
			openIboxBtn.setVisibility(View.VISIBLE);
			closeFileBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns true when a table named "planner_tasks_properties" exists, ignoring case; a lookup
	 * error gives false. As a side effect, iboxNames is overwritten with the unfiltered table
	 * list.
	 */
	private boolean isPlanner() {
		try {
			iboxNames = ((IDBAndroidConnection) connectionManager
					.getObject()).returnConnection()
					.getConnectionTableNames(null, IConnection.TABLES);

			if (iboxNames != null && iboxNames.length > 0) {

				for (int i2 = 0; i2 < iboxNames.length; i2++) {
					if (iboxNames[i2].equalsIgnoreCase("planner_tasks_properties")) {
						return true;
					}
				}
			}

		}
		catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return false;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change to the host, port or URL signs out a signed-in user, removes currentUser and
		// resets the view, using the same messages as the sign-out button.
		if (key.equalsIgnoreCase(getString(R.string.host)) || 
			key.equalsIgnoreCase(getString(R.string.port)) || 
			key.equalsIgnoreCase(getString(R.string.url))) {
			
			if(signedInUser()){
				int responseCode = userManager.signOut(isNetworkConnected);

				if(responseCode == -1) {
					Log.e(TAG, "Error logging out. Response status: "+responseCode);
					if(!isNetworkConnected)
					{
						Toast.makeText(getApplicationContext(),
								"No Network Connection. Signed out locally", Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getApplicationContext(),
								"An error occured while signing out.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(),
							"Signed Out", Toast.LENGTH_SHORT).show();
				}

				sharedPreferences.edit().remove("currentUser").commit();

				updateView(null, !isNetworkConnected);
			}
		}
		
		// A new notification duration reschedules the repeating alarm right away.
		if (key.equalsIgnoreCase(getString(R.string.notificationDuration))) 
		{
			notificationTimer = sharedPreferences.getString(getString(R.string.notificationDuration),"");
			
			setAlarm(notificationTimer);
		}
	}
}
