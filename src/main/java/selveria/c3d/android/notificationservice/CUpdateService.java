/*
 * Runs one background pass that notifies the user of shared .c3dm cloud files created or revised
 * since the last pass. onCreate borrows the main activity's authenticated client or, if there is
 * none, boots its own framework through CDummyActivity. onStartCommand starts a single worker
 * thread, which signs in if needed, lists the shared files and raises one notification per changed
 * file. It then releases any session it opened itself and stops the service. The pass time and a
 * notification counter persist in default shared preferences between runs.
 */
package selveria.c3d.android.notificationservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.android.resources.CAndroidResourceManager;
import selveria.c3d.android.streamer.common.CLucasSetupHelper;
import selveria.c3d.cloud.common.client.api.projectcontent.base.ICloudProjectContentService;
import selveria.c3d.cloud.common.client.model.CCloudSharedFile;
import selveria.c3d.cloud.common.exception.CCloudException;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.session.IContextLauncher;
import com.selveria.c3d.launcher.C3dMobileLauncher;

import java.util.Calendar;
import java.util.Date;

import jogamp.common.os.android.StaticContext;

/*
 * Checks each new or recently modified file in the users cloud account.
 * Notifies user through Android Notification Bar.
 */
public class CUpdateService extends Service {

    /**
     * The worker body; stopSelf ends the service once the check is done, so each start yields one
     * pass.
     */
    private Runnable myTask = new Runnable() {
        public void run() {
            updateServiceFileCheck();
            stopSelf();
        }
    };
    /**
     * Handle to the CAS REST client, either borrowed from C3dMainActivity or filled in by
     * CDummyActivity; while it is null no pass reaches the cloud.
     */
    private IContextObject lucasClient;
    private ICloudProjectContentService cloudProjectContentService;
    private Context context;
    /**
     * Guards the worker thread, since a Thread can be started only once and repeated start
     * commands on one instance must not start it again.
     */
    private boolean isRunning;
    private Thread backgroundThread;
    String TAG = "UpdateService";
    private CSecureApplicationPreferences secureSharedPreferences;

    public void onCreate() {
        context = this;
        isRunning = false;
        lucasClient = C3dMainActivity.lucasAuthenticationClient;

        // A failed launcher init returns null, which leaves lucasClient null so the check skips
        // the cloud.
        if (lucasClient == null) {
            C3dMobileLauncher launcher = this.initC3dMobileFramework(CUpdateService.this.context);
            if (launcher != null) {
                new CDummyActivity(launcher);
            }
        }

        // Created here but started only from onStartCommand.
        this.backgroundThread = new Thread(myTask);
    }

    private void updateServiceFileCheck() {
        try {
            //check if user logged in
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            secureSharedPreferences = new CSecureApplicationPreferences(getApplicationContext(), sharedPrefs,
                    getString(R.string.ENCRYPTION_KEY), true);
            String user = secureSharedPreferences.getString(getString(R.string.USERNAME));
            String password = secureSharedPreferences.getString(getString(R.string.PASSWORD));
            // Both a stored user name and a client are required; otherwise nothing is fetched,
            // though the finally block still runs.
            if (!(user.equals("")) && lucasClient != null) {
                try {
                    // Only a client this service set up itself needs signing in; the main
                    // activity's client is used as already authenticated.
                    if (C3dMainActivity.lucasAuthenticationClient == null) {
                        ICASRestClient lucasRestClient = (ICASRestClient) this.lucasClient.getObject();
                        lucasRestClient.authenticateUser(user, password);
                    }
                    this.cloudProjectContentService = ((ICASRestClient) this.lucasClient.getObject())
                            .getCloudService(ICloudProjectContentService.class);
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                    // Any failure to reach the cloud service ends the check here. The finally
                    // block below still releases the session.
                    return;
                }
                // A missing timestamp reads as 0, the epoch, which the checks below treat as a
                // first run.
                Date lastUpdated = new Date(PreferenceManager.getDefaultSharedPreferences(context)
                        .getLong(CAndroidBrowserActivity.ALARM_DATE_LAST_UPDATED, 0));
                CCloudSharedFile[] fileList = this.cloudProjectContentService.listAllSharedFiles(0, "*.c3dm", null);
                // The stamp is written right after the list is fetched and before notifying, so
                // the next pass compares against this fetch. On a first run (stamp 0) no file is
                // notified and only this stamp is stored.
                updateTime();
                for (int i = 0; i < fileList.length; i++) {
                    CCloudSharedFile f = fileList[i];
                    String extraDetails = "";
                    // A file created after the last pass is reported as NEW, and only otherwise is
                    // a later revision reported as REVISED, so one file yields at most one
                    // notification per pass. Example: lastUpdated 10:00, created 09:00 and revised
                    // 10:15 gives REVISED.
                    if (f.getCreatedDate().after(lastUpdated) && !lastUpdated.equals(new Date(0))) {
                        updateNotificationId();
                        // Reads back the counter just bumped, so each notification in a pass gets
                        // a distinct id and none replaces another.
                        int notificationId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getInt(getString(R.string.notificationsCounter), 0);
                        extraDetails = f.getDescription() + ": " + f.getName();
                        displayNotification(f.getAuthorId() + " Has Shared A NEW FILE:", notificationId,
                                extraDetails);
                    } else if (f.getLatestRevisionDate().after(lastUpdated) && !lastUpdated.equals(new Date(0))) {
                        updateNotificationId();
                        int notificationId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getInt(getString(R.string.notificationsCounter), 0);
                        extraDetails = f.getDescription() + ": " + f.getName();
                        displayNotification(f.getAuthorId() + " Has Shared A REVISED FILE:", notificationId,
                                extraDetails);
                    }
                }
            }
        } catch (CCloudException e) {
            Log.e(TAG, "Error getting shared files from cloud.");
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                // Runs after success, after the early return and after a cloud error alike.
                releaseOwnSession();
            } catch (CCloudException e) {
                Log.e(TAG, "Error ending the cloud session.");
            }
        }
    }

    private void releaseOwnSession() throws CCloudException {
        // A null main-activity client means this service owns the session, so it logs out and
        // clears the static context set up in initC3dMobileFramework. A borrowed session is left
        // alone.
        if (C3dMainActivity.lucasAuthenticationClient == null) {
            if (this.lucasClient != null) {
                ICASRestClient lucasRestClient = (ICASRestClient) this.lucasClient.getObject();
                lucasRestClient.logout();
            }
            StaticContext.clear();
            Log.d(TAG, "Clearing Static Context");
        }
    }

    // Keeps track of notification ID
    private void updateNotificationId() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Editor e = sp.edit();
        int currentID = sp.getInt(getString(R.string.notificationsCounter), -1);
        // With no counter stored the first id is 0, then 1, 2 and so on. commit writes
        // synchronously, so the caller's read sees the new value.
        if (currentID == -1) {
            e.putInt(getString(R.string.notificationsCounter), 0);
        } else {
            e.putInt(getString(R.string.notificationsCounter), ++currentID);
        }
        e.commit();
    }

    private void updateTime() {
        Date date = Calendar.getInstance().getTime();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Editor e = sp.edit();
        e.putLong(CAndroidBrowserActivity.ALARM_DATE_LAST_UPDATED, date.getTime());
        e.commit();
    }

    private void displayNotification(String title, int notificationID, String extraDetails) {
        Notification.InboxStyle notificationStyle = new Notification.InboxStyle();
        notificationStyle.addLine(title);
        notificationStyle.addLine(extraDetails);
        Intent intent = new Intent(CUpdateService.this, CNotificationActivity.class);
        intent.putExtra(this.getString(R.string.notificationPress), true);
        intent.putExtra(this.getString(R.string.notificationID), notificationID);
        // These extras travel through CNotificationActivity to the main app.
        intent.putExtra(this.getString(R.string.notificationFileName), extraDetails);
        // The request code is the notification id, so each notification gets its own
        // PendingIntent with its own extras.
        PendingIntent pIntent = PendingIntent.getActivity(CUpdateService.this, notificationID, intent,
                0);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.logo_c3d);
        // Auto-cancel is off, so tapping leaves the notification in the bar; the inbox style shows
        // title and file text as two lines.
        Notification n = new Notification.Builder(context)
                .setContentText(title)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.c3dicon)
                .setLargeIcon(largeIcon)
                .setContentIntent(pIntent)
                .setTicker(title)
                .setStyle(notificationStyle)
                .setSound(notification)
                .build();
        NotificationManager notificationManager = (NotificationManager)
                CUpdateService.this
                        .getSystemService(NOTIFICATION_SERVICE);
        // Posting again with an existing id would replace that notification.
        notificationManager.notify(notificationID, n);
    }

    public void onDestroy() {
        // Only resets the flag; a worker already running is not stopped.
        isRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!this.isRunning) {
            this.isRunning = true;
            this.backgroundThread.start();
        }
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    private C3dMobileLauncher initC3dMobileFramework(Context context) {
        // Paired with StaticContext.clear in releaseOwnSession.
        StaticContext.init(context.getApplicationContext());
        String configName = "-c3dconf:config/mobile/appconf-android.xml";
        String configPropsName = "-c3dconfprop:configuration-mobile.properties";
        // The two arguments name the framework's configuration file and properties file for
        // launcher.init.
        String[] args = new String[2];
        args[0] = configName;
        args[1] = configPropsName;

        System.out.println("RESSOURCES " + context.getResources());
        AssetManager resources = context.getResources().getAssets();
        CAndroidResourceManager resourceManager = new CAndroidResourceManager(resources);
        C3dMobileLauncher launcher = new C3dMobileLauncher(resourceManager);

        try {
            launcher.init(args);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            // Any init failure is logged and reported as null, which onCreate takes as no
            // framework.
            return null;
        }

        return launcher;
    }

    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Never shown on screen; constructing it wires the launched framework context into the
     * service.
     */
    private class CDummyActivity extends C3DBaseAppActivity {
        public CDummyActivity(C3dMobileLauncher launcher) {
            IContextObject contextLauncherHandle = launcher.getContextManager().getContextObject("CONTEXTLAUNCHER");
            IContextLauncher contextLauncher = (IContextLauncher) contextLauncherHandle.getObject();
            this.setContextManager(contextLauncher.getLaunchedContext());
            // Stores the framework's CAS REST client in the service field that
            // updateServiceFileCheck and releaseOwnSession read.
            CUpdateService.this.lucasClient = this.getContextObject("CAS_REST_CLIENT");

            CLucasSetupHelper.setupNotificationLucas(CUpdateService.this.context, CUpdateService.this.lucasClient);
        }
    }
}
