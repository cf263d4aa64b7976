/*
 * Drives the file browser from the main screen against a stub cloud server that one class-wide
 * setup starts and stops for all tests. Robolectric records the activities a screen starts without
 * running them, so each test builds the started activity from the recorded intent and, where a
 * result is expected, hands it back with receiveResult, as run does recursively. Work that runs in
 * the background is awaited with waitFor on a condition it makes true. Analytics hits are read
 * back as log lines tagged GAv4, and signedIn sets the user each test starts with.
 */
package selveria.c3d.android.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selveria.c3d.android.browser.CStubCloud.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cct.lucas.client.LucasTestRunner;
import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.common.CFileEventHandler;
import selveria.c3d.android.download.CDownloadServerFilesActivity;
import selveria.c3d.android.streamer.COpenC3DFileActivity;
import selveria.c3d.android.testdata.CTestModels;

/** From the main screen, the cloud list of the signed-in user, a file downloaded and opened, a failed download; the analytics opt-out. */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CAndroidBrowserActivityTest {

	/**
	 * One server serves every test in the class, so a test that changes its shared file must put
	 * the file back.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		CStubCloud.start();
	}

	@AfterClass
	public static void stopServer() {
		CStubCloud.server.stop();
	}

	@Test
	public void listsDownloadsAndOpensASharedFile() throws Exception {
		// The returned value is put back into os.arch afterwards, so later tests see the property
		// as it was.
		String arch = CTestModels.onDevice();
		try {
			listDownloadAndOpen();
		} finally {
			System.setProperty("os.arch", arch);
		}
	}

	private void listDownloadAndOpen() throws Exception {
		// The "Office" model is built in the directory of the stub's shared file before the
		// browser lists anything.
		CTestModels.model(CStubCloud.model.getParentFile(), "Office");
		CStubCloud.signedIn("ann@mail.example", "pw1");
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// a list seen before the file was shared
		PreferenceManager.getDefaultSharedPreferences(main).edit().putLong(CAndroidBrowserActivity.DATE_LAST_UPDATED, 1).commit();
		// The main screen starts the browser itself; the intent is taken from the shadow and built
		// here.
		main.findViewById(R.id.openFileBtn).performClick();
		Intent toBrowser = shadowOf(main).getNextStartedActivity();
		CAndroidBrowserActivity browser = Robolectric.buildActivity(CAndroidBrowserActivity.class, toBrowser).setup().get();
		// Opening the browser records a hit named after its screen.
		assertTrue(hits().contains(CAndroidBrowserActivity.SCREEN_NAME));

		browser.findViewById(R.id.cloud_button).performClick();
		ListView list = browser.getListView();
		// The cloud list loads in the background; exactly one row means the one shared file.
		waitFor(() -> list.getAdapter().getCount() == 1);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Office.c3dm:  Office.c3dm", ((TextView) row.findViewById(R.id.name_view)).getText().toString());
		// "NEW!" follows from the last-updated stamp of 1 set above, which makes the shared file
		// newer than the list last seen.
		assertEquals("NEW!", ((TextView) row.findViewById(R.id.new_view)).getText().toString());

		// Clicking the row starts the download activity rather than downloading in the browser.
		shadowOf(list).performItemClick(0);
		Intent toDownload = shadowOf(browser).getNextStartedActivity();
		assertEquals(CDownloadServerFilesActivity.class.getName(), toDownload.getComponent().getClassName());
		ActivityController<CDownloadServerFilesActivity> download = Robolectric.buildActivity(CDownloadServerFilesActivity.class, toDownload).setup();
		ShadowActivity downloadShadow = shadowOf(download.get());
		// The download activity finishes itself once its background work ends.
		waitFor(() -> download.get().isFinishing());
		assertEquals(Activity.RESULT_OK, downloadShadow.getResultCode());
		// The file lands in c3dDirectory/downloads on external storage under the name the
		// pi_mobile_file_name extra gives.
		File downloaded = new File(android.os.Environment.getExternalStorageDirectory(),
				"c3dDirectory/downloads/" + toDownload.getStringExtra("pi_mobile_file_name"));
		assertArrayEquals(Files.readAllBytes(CStubCloud.model.toPath()), Files.readAllBytes(downloaded.toPath()));

		// The browser gets the download's result as the system would hand it, and answers with a
		// dialog.
		shadowOf(browser).receiveResult(toDownload, downloadShadow.getResultCode(), downloadShadow.getResultIntent());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// OK is pressed only once the downloaded file, read as a zip, holds project.info, since
		// the properties checked later come from it.
		waitFor(() -> hasProjectInfo(downloaded));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

		shadowOf(main).receiveResult(toBrowser, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
		// Peeked, not taken, so that run below can still take the same intent.
		Intent toOpen = shadowOf(main).peekNextStartedActivity();
		assertEquals(COpenC3DFileActivity.class.getName(), toOpen.getComponent().getClassName());
		assertEquals(downloaded.getPath(), toOpen.getStringExtra("path"));
		run(main);
		// The open succeeded only if the show-scene button became enabled.
		assertTrue(main.findViewById(R.id.showSceneBtn).isEnabled());
		// the file's properties as the download recorded them: the user and role on the server
		ListView properties = (ListView) main.findViewById(R.id.projectPropertiesList);
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < properties.getAdapter().getCount(); i++)
			values.add(((TextView) properties.getAdapter().getView(i, null, properties).findViewById(R.id.propertiesText)).getText().toString());
		assertTrue(values.toString(), values.containsAll(Arrays.asList("ann@mail.example", "EDITOR")));
	}

	/** Runs the activity the caller started for a result, and those it starts in turn, and hands its result back. */
	@SuppressWarnings("unchecked")
	private static void run(Activity caller) throws Exception {
		// Takes the intent off the caller's queue; with none there, next is null and the line
		// below throws.
		Intent next = shadowOf(caller).getNextStartedActivity();
		Activity started = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		// A started activity may itself start another first; e.g. the browser starts the download
		// and finishes only after the download's result comes back, so the child is run before
		// waiting for this one to finish.
		waitFor(() -> started.isFinishing() || shadowOf(started).peekNextStartedActivity() != null);
		if (!started.isFinishing())
			run(started);
		waitFor(started::isFinishing);
		shadowOf(caller).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
	}

	@Test
	public void optingOutRecordsNoHit() throws Exception {
		// With analyticsPref set to true the browser is opened and no GAv4 line may be logged.
		CStubCloud.signedIn("ann@mail.example", "pw1");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("analyticsPref", true).commit();
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		main.findViewById(R.id.openFileBtn).performClick();
		Robolectric.buildActivity(CAndroidBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertEquals("", hits());
	}

	@Test
	public void signingInAtTheBrowsersPromptListsTheUsersFiles() throws Exception {
		// Empty credentials leave no one signed in, so the cloud button asks first; its positive
		// answer brings up the sign-in dialog, found by its fragment tag once the looper has run.
		CStubCloud.signedIn("", "");
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		main.findViewById(R.id.openFileBtn).performClick();
		CAndroidBrowserActivity browser = Robolectric.buildActivity(CAndroidBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		browser.findViewById(R.id.cloud_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog signIn = ((DialogFragment) browser.getFragmentManager().findFragmentByTag("CSignInDialogFrag")).getDialog();
		((EditText) signIn.findViewById(R.id.username_signin_txt)).setText("ann@mail.example");
		((EditText) signIn.findViewById(R.id.password_signin_txt)).setText("pw1");
		signIn.findViewById(R.id.signin_btn).performClick();
		ListView list = browser.getListView();
		// Signing in at that dialog is enough for the cloud list to load the one shared file.
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void afterThePermissionIsGrantedAtThePromptTheButtonsWork() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		// A folder to step into and back out of.
		new File(CFileEventHandler.HOME_DIR, "plans").mkdirs();
		// Denied at launch so the browser asks for the permission; granted before the answer is
		// delivered, as when the user accepts the prompt.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		main.findViewById(R.id.openFileBtn).performClick();
		CAndroidBrowserActivity browser = Robolectric.buildActivity(CAndroidBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.PermissionsRequest prompt = shadowOf(browser).getLastRequestedPermission();
		browser.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		TextView path = (TextView) browser.findViewById(R.id.path_label);
		// Each of the two buttons is tried from inside plans, so the row click re-enters plans
		// before every press.
		for (int button : new int[] { R.id.back_button, R.id.home_button }) {
			shadowOf(browser.getListView()).performItemClick(((CFileEventHandler.TableRow) browser.getListAdapter()).getPosition("plans"));
			assertEquals(CFileEventHandler.HOME_DIR + "/plans", path.getText().toString());
			browser.findViewById(button).performClick();
			assertEquals(CFileEventHandler.HOME_DIR, path.getText().toString());
		}
	}

	@Test
	public void withoutThePermissionASearchAndASavedStateDoNotCrash() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		// With the permission denied and left unanswered, searching and saving state must not
		// throw; the test passes if nothing does.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		main.findViewById(R.id.openFileBtn).performClick();
		ActivityController<CAndroidBrowserActivity> browser = Robolectric.buildActivity(CAndroidBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		assertNotNull(shadowOf(browser.get()).getLastRequestedPermission());
		((EditText) browser.get().findViewById(R.id.search_edittext)).setText("Office");
		browser.get().findViewById(R.id.search_button).performClick();
		// e.g. the screen turned while the prompt is up
		browser.saveInstanceState(new Bundle());
	}

	@Test
	public void aDownloadAnswered530EndsAsAFailureWithItsReason() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		main.findViewById(R.id.openFileBtn).performClick();
		CAndroidBrowserActivity browser = Robolectric.buildActivity(CAndroidBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		browser.findViewById(R.id.cloud_button).performClick();
		// The list is fetched while the file still exists.
		waitFor(() -> browser.getListView().getAdapter().getCount() == 1);
		// removed from the server after the list was fetched: the server answers 530
		byte[] shared = Files.readAllBytes(CStubCloud.model.toPath());
		// Deleting the file makes the download that follows fail, answered 530 per the note above.
		assertTrue(CStubCloud.model.delete());
		try {
			shadowOf(browser.getListView()).performItemClick(0);
			// run carries the failed download's result back to the browser, which shows the toast
			// checked below.
			run(browser);
			assertEquals("Error creating files", ShadowToast.getTextOfLatestToast());
		} finally {
			// The file is written back even on failure, since later tests share the same server.
			Files.write(CStubCloud.model.toPath(), shared);
		}
	}

	/** What the analytics stand-in has dispatched. */
	private static String hits() {
		// Each log message tagged GAv4 counts as a dispatched hit; none yields the empty string.
		StringBuilder hits = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4"))
			hits.append(item.msg);
		return hits.toString();
	}

	private static boolean hasProjectInfo(File file) {
		// Any failure to open the file as a zip, such as while it is missing or unreadable, counts
		// as false, so waitFor keeps waiting.
		try (ZipFile zip = new ZipFile(file)) {
			return zip.getEntry("project.info") != null;
		} catch (Exception e) {
			return false;
		}
	}
}
