/*
 * Runs the update check end to end against a stub cloud server started once for the class. Each
 * test prepares a signed-in account whose file changed after the stored last-check time and lets
 * the boot broadcast schedule the alarm. It then fires that alarm, so the receiver starts
 * CUpdateService, which the test runs until the service stops itself. The tests then look at the
 * notifications posted, the stored last-check time, and the screens a tap on the notification
 * starts one after another.
 */
package selveria.c3d.android.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selveria.c3d.android.browser.CStubCloud.waitFor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNotificationManager;

import cct.lucas.client.LucasTestRunner;
import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.android.browser.CStubCloud;
import selveria.c3d.android.download.CDownloadServerFilesActivity;

/** The alarm's check for new cloud files, its notification and the notification's tap. */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CUpdateServiceTest {

	/**
	 * The text line expected for the stub cloud's one revised file; the tests compare it only with
	 * the notification's second text line.
	 */
	private static final String FILE = "Office.c3dm: Office.c3dm";

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test in the class, so each test sets the model's last-modified
		// time again through revisedSinceLastCheck before it checks anything.
		CStubCloud.start();
	}

	@AfterClass
	public static void stopServer() {
		CStubCloud.server.stop();
	}

	/** The file revised a second ago, the last check a minute ago, and the alarm set at boot. */
	private static Context revisedSinceLastCheck() {
		Context app = RuntimeEnvironment.getApplication();
		CStubCloud.signedIn("ann@mail.example", "pw1");
		long now = System.currentTimeMillis();
		// The revision (now - 1 s) falls after the stored last check (now - 60 s), so the next
		// check has exactly this file to report.
		CStubCloud.model.setLastModified(now - 1000);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(CAndroidBrowserActivity.ALARM_DATE_LAST_UPDATED, now - 60000)
				.putString(app.getString(R.string.notificationDuration), "30").commit();
		// Idling the main looper delivers the boot broadcast, so the alarm it schedules exists
		// before alarm() looks for it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return app;
	}

	/** The alarm goes off: the receiver starts the service, which runs its check to the end. */
	private static void alarm(Context app) throws Exception {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Sending the scheduled alarm's PendingIntent fires the alarm as the system would.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric records the service start but does not run the service, so the test builds
		// it from the recorded intent and starts it with start id 1, then polls until it calls
		// stopSelf.
		ServiceController<CUpdateService> service = Robolectric.buildService(CUpdateService.class, started).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void revisedFileGivesOneNotificationAndASecondCheckNone() throws Exception {
		Context app = revisedSinceLastCheck();
		alarm(app);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		// subList(1, 2) compares only the second text line, so the content of the other lines does
		// not affect this assertion.
		assertEquals(Arrays.asList(FILE), Arrays.asList(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).subList(1, 2));
		long checked = PreferenceManager.getDefaultSharedPreferences(app).getLong(CAndroidBrowserActivity.ALARM_DATE_LAST_UPDATED, 0);
		// The 5 ms pause makes the second check's stored time strictly later than the first, which
		// the last assertion depends on.
		Thread.sleep(5);
		alarm(app);
		// The file's revision now falls before the time the first check stored, so the second
		// check posts nothing new and the count stays at one.
		assertEquals(1, notifications.size());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong(CAndroidBrowserActivity.ALARM_DATE_LAST_UPDATED, 0) > checked);
	}

	@Test
	public void tapOpensTheBrowserOnTheFile() throws Exception {
		Context app = revisedSinceLastCheck();
		alarm(app);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(manager).getAllNotifications().get(0);

		// the app isn't running: the tap starts the main screen, which opens the browser
		CNotificationActivity tapped = Robolectric.buildActivity(CNotificationActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		// Each screen in the chain is built by hand from the intent the previous one started,
		// because Robolectric records those starts without launching them.
		Intent toMain = shadowOf(tapped).getNextStartedActivity();
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class, toMain).setup().get();
		Intent toBrowser = shadowOf(main).getNextStartedActivity();
		CAndroidBrowserActivity browser = Robolectric.buildActivity(CAndroidBrowserActivity.class, toBrowser).setup().get();
		assertEquals(0, shadowOf(manager).size());
		// The browser starts the download screen only some time after setup, so the test waits;
		// the extra names the revised file.
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		Intent toDownload = shadowOf(browser).getNextStartedActivity();
		assertEquals(CDownloadServerFilesActivity.class.getName(), toDownload.getComponent().getClassName());
		assertEquals("Office.c3dm", toDownload.getStringExtra("pi_file_name"));
	}

	@Test
	public void theTappedNotificationsScreenClosesOnceTheMainScreenStarts() throws Exception {
		Context app = revisedSinceLastCheck();
		alarm(app);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		CNotificationActivity tapped = Robolectric.buildActivity(CNotificationActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		assertEquals(C3dMainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tapped.isFinishing());
	}
}
