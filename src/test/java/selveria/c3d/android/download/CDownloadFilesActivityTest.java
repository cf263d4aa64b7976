package selveria.c3d.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selveria.c3d.android.browser.CStubCloud.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

import cct.lucas.client.LucasTestRunner;
import jogamp.common.os.android.StaticContext;
import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.android.browser.CStubCloud;

/** J6: the first start's offer of the sample file, downloaded by Android's DownloadManager (Robolectric's); a cloud file's failed download. */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = CDownloadFilesActivityTest.LegacyStorageRequest.class)
public class CDownloadFilesActivityTest {

	@BeforeClass
	public static void startServer() throws Exception {
		CStubCloud.start();
	}

	@AfterClass
	public static void stopServer() {
		CStubCloud.server.stop();
	}

	/**
	 * Robolectric's request takes only Android's standard folders, as Android 10 does for apps that
	 * target it; this app targets 25, for which the device creates any folder asked for, under its
	 * external storage as Environment.getExternalStoragePublicDirectory puts it.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			dir.mkdirs();
			setDestinationFromBase(dir, subPath);
			return request;
		}
	}

	@Test
	public void sampleIsRequestedAndItsResultReachesTheMainScreen() throws Exception {
		StaticContext.clear();
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download sample files?", shadowOf(offer).getMessage());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent toDownload = shadowOf(main).getNextStartedActivity();

		ActivityController<CDownloadFilesActivity> download = Robolectric.buildActivity(CDownloadFilesActivity.class, toDownload).setup();
		waitFor(() -> download.get().isFinishing());
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		android.database.Cursor queued = downloads.query(new DownloadManager.Query());
		assertEquals(1, queued.getCount());
		queued.moveToFirst();
		DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
		assertEquals("http://samples.example/Office-Sample.c3dm", shadowOf(request).getUri().toString());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "c3dDirectory/samples-2.1/Office-Sample.c3dm").getPath(),
				shadowOf(request).getDestination().getPath());

		// the main screen's progress dialog reached the end and closed
		assertEquals(100, C3dMainActivity.downloadProgressDialog.getProgress());
		assertFalse(C3dMainActivity.downloadProgressDialog.isShowing());
		assertEquals(Activity.RESULT_OK, shadowOf(download.get()).getResultCode());
	}

	@Test
	public void downloadAnswered530EndsAsAFailureWithItsReason() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		main.findViewById(R.id.openFileBtn).performClick();
		CAndroidBrowserActivity browser = Robolectric.buildActivity(CAndroidBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		browser.findViewById(R.id.cloud_button).performClick();
		waitFor(() -> browser.getListView().getAdapter().getCount() == 1);
		// removed from the server after the list was fetched: the server answers 530
		assertTrue(CStubCloud.model.delete());
		shadowOf(browser.getListView()).performItemClick(0);
		Intent toDownload = shadowOf(browser).getNextStartedActivity();
		ActivityController<CDownloadServerFilesActivity> download = Robolectric.buildActivity(CDownloadServerFilesActivity.class, toDownload).setup();
		waitFor(() -> download.get().isFinishing() && !CAndroidBrowserActivity.downloadProgressDialog.isShowing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(download.get()).getResultCode());
		assertEquals("Error creating files", shadowOf(download.get()).getResultIntent().getStringExtra("Reason"));

		shadowOf(browser).receiveResult(toDownload, Activity.RESULT_CANCELED, shadowOf(download.get()).getResultIntent());
		assertTrue(ShadowLog.getLogsForTag("C3D Mobile Browser").stream().anyMatch(l -> l.msg.equals("REASON: Error creating files")));
	}
}
