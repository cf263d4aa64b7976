/*
 * Downloads one shared file from the cloud project content service, writes it into a downloads
 * folder on external storage, and hands the file's project details back to the caller. onCreate
 * reads those details from the intent extras and obtains the service through the authentication
 * client held by C3dMainActivity. It then starts a background task that calls startDownload. An
 * exception ends with RESULT_CANCELED plus Status and Reason; otherwise progress 100 is published,
 * and the UI thread returns RESULT_OK with every received extra copied back. The progress dialog
 * shown and dismissed here belongs to CAndroidBrowserActivity.
 */
package selveria.c3d.android.download;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.cloud.common.client.api.CCloudBaseService;
import selveria.c3d.cloud.common.client.api.projectcontent.base.ICloudProjectContentService;
import selveria.c3d.cloud.common.exception.CCloudException;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.client.Response;

public class CDownloadServerFilesActivity extends Activity
{
	/**
	 * Same tag as CDownloadFilesActivity, so log lines from both activities appear under one
	 * filter.
	 */
	private static final String TAG = "CDownloadFilesActivity";
	public static final String URL_NAME = "URL";
	
	public static String SCREEN_NAME = "selveria.c3d.android.download.CDownloadServerFilesActivity";

	private String projectName;
	private String projectId;
	private String fileName;
	private String fileId;
	private String fileVersion;
	private String authorId;
	private String authorName;
	private String userRole;
	private String username;
	private String description;
	private String mobileFileName;

	/**
	 * Resolved once per instance from the external storage root; startDownload creates the folder
	 * when it is missing.
	 */
	private String storedDirectory = Environment.
			getExternalStorageDirectory().getAbsolutePath() + "/c3dDirectory/downloads";
	public static final String PASSWORD = "password";

	private String URL;
	private String password;
	private IContextObject lucasClient;
	ICloudProjectContentService cloudProjectContentService;

	DownloadServerFiles downloadServerFiles;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Each detail is read by its "pi_" key, and the same keys are used when copying it back
		// into the result intent.
		Bundle extras = getIntent().getExtras();
		projectName = extras.getString("pi_project_name");
		projectId = extras.getString("pi_project_id");
		fileName = extras.getString("pi_file_name");
		fileId = extras.getString("pi_file_id");
		fileVersion = extras.getString("pi_file_version");
		authorId = extras.getString("pi_author_id");
		authorName = extras.getString("pi_author_name");
		userRole = extras.getString("pi_user_role");
		username = extras.getString("pi_username");
		description = extras.getString("pi_file_description");
		mobileFileName = extras.getString("pi_mobile_file_name");

		password = extras.getString(PASSWORD);
		// The static client must already be set by C3dMainActivity, because CDummyActivity casts
		// its object to ICASRestClient.
		lucasClient = C3dMainActivity.lucasAuthenticationClient;

		// Constructing the helper sets up cloudProjectContentService
		new CDummyActivity();

		downloadServerFiles = new DownloadServerFiles();
		downloadServerFiles.execute();

	}

	/**
	 * Being an inner class, its constructor can assign the outer activity's
	 * cloudProjectContentService; onCreate discards the instance right away.
	 */
	private class CDummyActivity extends C3DBaseAppActivity
	{
		public CDummyActivity()
		{
			cloudProjectContentService = ((ICASRestClient) lucasClient.getObject()).
					getCloudService(ICloudProjectContentService.class);
		}
	}

	private class DownloadServerFiles extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			CAndroidBrowserActivity.downloadProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			String downloadName = "";
			String downloadReason = "";
			// Serves only as a failure flag here: nothing is polled, and 0 means startDownload
			// threw.
			int retryCount = 400;

			try
			{
				// startDownload catches and logs its own cloud errors. Write errors are rethrown
				// and end up here, along with exceptions thrown outside its try blocks.
				startDownload();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				downloadName = "FAILED";
				downloadReason = "Error creating files";
				retryCount = 0;

			}

			if (retryCount == 0)
			{
				CAndroidBrowserActivity.downloadProgressDialog.dismiss();

				Intent intent = new Intent();
				intent.putExtra("Status", downloadName);
				intent.putExtra("Reason", downloadReason);
				setResult(RESULT_CANCELED, intent);
				finish();
				return null;
			}
			// Success goes through publishProgress, so the result intent is built and finish is
			// called in onProgressUpdate on the UI thread.
			publishProgress(100);

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);

			if (values[0] == 100)
			{
				downloadServerFiles.cancel(true);

				CAndroidBrowserActivity.downloadProgressDialog.dismiss();

				Log.d(TAG, "File Download Completed");
				Intent intent = new Intent();
				// Hands back every value received in onCreate under the same keys.
				intent.putExtra("pi_project_name",projectName);
				intent.putExtra("pi_project_id",projectId);
				intent.putExtra("pi_file_name",fileName);
				intent.putExtra("pi_file_id",fileId);
				intent.putExtra("pi_file_version",fileVersion);
				intent.putExtra("pi_author_id",authorId);
				intent.putExtra("pi_author_name",authorName);
				intent.putExtra("pi_user_role",userRole);
				intent.putExtra("pi_username",username);
				intent.putExtra("pi_file_description",description);
				intent.putExtra("pi_mobile_file_name",mobileFileName);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void onStart()
	{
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

	private void startDownload()
	{
		
		Response response = null;
		try
		{
			// On a CCloudException only the detail message is logged, and response stays null for
			// the conversion below.
			response = cloudProjectContentService.downloadSharedFile(fileId);
		}
		catch (CCloudException e)
		{
			Log.d(TAG, e.getDetailMessage());
		}

		byte[] fileContent = CCloudBaseService.convertResponseToByteArray(response);

		byte bytesArrray[] = fileContent;

		File sdDir = new File(storedDirectory);

		if (!sdDir.exists())
		{
			sdDir.mkdirs();
		}

		// mobileFileName from the extras becomes the file name inside storedDirectory.
		String filePath = storedDirectory + "/" + mobileFileName;
		try
		{
			File file = new File(filePath);
			// Appending the separator stops a sibling folder such as .../downloads2/x from
			// matching the .../downloads prefix.
			String basePath = sdDir.getCanonicalPath() + File.separator;
			// Rejects names such as "../x" that resolve outside storedDirectory. The IOException
			// is caught below and rethrown as a failure, so no file is written.
			if (!file.getCanonicalPath().startsWith(basePath))
			{
				throw new IOException("file name resolves outside the download folder");
			}
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				fos.write(bytesArrray);
			}
			finally
			{
				// Closing in finally releases the stream even when write throws.
				fos.close();
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "error writing downloaded file");
			// The original exception is kept as the cause of the RuntimeException.
			throw new RuntimeException(e);
		}

	}


	@Override
	public void onBackPressed()
	{
		// Back press stops the task and returns RESULT_CANCELED with Status "Cancelled"; unlike
		// the sample downloader, there is no DownloadManager entry to remove.
		downloadServerFiles.cancel(true);

		while (downloadServerFiles.isCancelled() != true)
		{
		
		}

		CAndroidBrowserActivity.downloadProgressDialog.dismiss();
		Intent intent = new Intent();
		intent.putExtra("Status", "Cancelled");
		setResult(RESULT_CANCELED, intent);
		finish();

	}
}
