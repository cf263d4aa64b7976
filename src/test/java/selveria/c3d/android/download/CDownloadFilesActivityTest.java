/*
 * Checks the first start's offer of the sample file. The main screen is started and its download
 * dialog accepted. The test then builds the download activity from the intent the main screen
 * starts and waits until it finishes. It checks that DownloadManager holds one request with the
 * expected source and destination, and that the main screen's progress dialog reached 100 and
 * closed. The Request shadow below lets a non-standard destination folder be used.
 */
package selveria.c3d.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import jogamp.common.os.android.StaticContext;
import selveria.c3d.android.C3dMainActivity;

/** The first start's offer of the sample file, downloaded by Android's DownloadManager (Robolectric's). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CDownloadFilesActivityTest.LegacyStorageRequest.class)
public class CDownloadFilesActivityTest {

	/**
	 * Robolectric's request takes only Android's standard folders, as Android 10 does for apps that
	 * target it; this app targets 25, for which the device creates any folder asked for, under its
	 * external storage as Environment.getExternalStoragePublicDirectory puts it.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		/**
		 * The real Request is returned from the override, so the caller's builder-style chaining
		 * still works.
		 */
		@RealObject
		DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// The destination becomes external storage, then dirType, then subPath, which is the
			// path the test later compares.
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			// The folder is created first, as the device would create it.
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
		// Polls until the main screen has started an activity, since the start may not happen
		// within the click itself.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent toDownload = shadowOf(main).getNextStartedActivity();

		ActivityController<CDownloadFilesActivity> download = Robolectric.buildActivity(CDownloadFilesActivity.class, toDownload).setup();
		// Waits until the download activity has queued its request and is finishing.
		waitFor(() -> download.get().isFinishing());
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		android.database.Cursor queued = downloads.query(new DownloadManager.Query());
		// Exactly one download must be queued.
		assertEquals(1, queued.getCount());
		queued.moveToFirst();
		// The cursor's id column is used to fetch the stored Request from the shadow.
		DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
		assertEquals("http://samples.example/Office-Sample.c3dm", shadowOf(request).getUri().toString());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "c3dDirectory/samples-2.1/Office-Sample.c3dm").getPath(),
				shadowOf(request).getDestination().getPath());

		// the main screen's progress dialog reached the end and closed
		assertEquals(100, C3dMainActivity.downloadProgressDialog.getProgress());
		assertFalse(C3dMainActivity.downloadProgressDialog.isShowing());
		// The download activity must finish with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(download.get()).getResultCode());
	}
}
