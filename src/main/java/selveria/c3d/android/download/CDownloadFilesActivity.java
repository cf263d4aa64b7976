/*
 * Downloads the listed sample files one after another through the Android DownloadManager and
 * reports the outcome to the calling activity with setResult. onCreate starts a background task
 * that enqueues each file with startDownload, then polls every 200 ms by querying that download's
 * id. Each poll turns the cursor into a progress percentage and a "STATUS: REASON" string.
 * downloadManager and downloadReference are set by startDownload and read by getCursor and
 * cancelDownload, so both of those need startDownload to have run first. A failure or exhausted
 * retries ends with RESULT_CANCELED, reaching 100 percent ends with RESULT_OK, and the progress
 * dialog used throughout belongs to C3dMainActivity.
 */
package selveria.c3d.android.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CDownloadFilesActivity extends Activity
{
	private static final String TAG = "CDownloadFilesActivity";
	public static String SCREEN_NAME = "selveria.c3d.android.download.CDownloadFilesActivity";

	public static String downloadVersionName = "2.1";

	String urlIPAddress = "http://samples.example/";

	String storedDirectory = "c3dDirectory";
	/**
	 * Combined with storedDirectory in startDownload, files land under
	 * /c3dDirectory/samples-<downloadVersionName>/ in public external storage.
	 */
	String storedFolder = "samples-" + downloadVersionName;

	private DownloadManager downloadManager;
	private long downloadReference;
	/**
	 * Files are fetched in this order; each name is appended to urlIPAddress to form its source
	 * and is reused as its stored file name.
	 */
	String[] sampleFiles = { "Office-Sample.c3dm" };

	/**
	 * Divisor used to spread overall progress across the files; it is set from sampleFiles in
	 * onCreate.
	 */
	int sampleFilesCount;
	downloadSampleFiles downloadSampleFiles;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		sampleFilesCount = sampleFiles.length;

		downloadSampleFiles = new downloadSampleFiles();
		downloadSampleFiles.execute();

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

	private void startDownload(String fileName)
	{
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(urlIPAddress + fileName);
		DownloadManager.Request request = new DownloadManager.Request(uri);

		// Mobile and Wi-Fi networks are allowed, but roaming is not.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);

		request.setTitle("C3D Mobile Download");
		request.setDescription("Downloading Sample files");

		request.setDestinationInExternalPublicDir("/" + storedDirectory + "/" + storedFolder, fileName);

		// Later queries and the cancel refer to this id; each call overwrites the id of the
		// previous file.
		downloadReference = downloadManager.enqueue(request);
	}

	private void cancelDownload()
	{
		downloadManager.remove(downloadReference);
	}

	@SuppressLint("InlinedApi")
	private int checkCurrentProgress(Cursor cursor)
	{
		// -1 marks an empty cursor. It differs from the 0 that getTotalFileSize returns in the
		// same case, so the polling loop does not mistake an empty cursor for a finished file.
		int bytesRead = -1;
		if (cursor.moveToFirst())
		{
			bytesRead = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

		}
		return bytesRead;
	}

	private Cursor getCursor()
	{
		DownloadManager.Query q = new DownloadManager.Query();
		// Filtering by the stored id limits the query to the current file's download.
		q.setFilterById(downloadReference);
		return downloadManager.query(q);
	}

	@SuppressLint("InlinedApi")
	private int getTotalFileSize(Cursor cursor)
	{
		int totalSize = 0;
		if (cursor.moveToFirst())
		{
			totalSize = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

		}
		return totalSize;
	}

	@SuppressLint("InlinedApi")
	private String checkDownloadStatus(Cursor cursor)
	{
		// Reads the cursor's first row. An empty cursor, as after the download was removed, reads
		// as FAILED.
		if (!cursor.moveToFirst())
		{
			return "FAILED: ";
		}
		int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		int status = cursor.getInt(columnIndex);

		String value = "";
		int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
		String reason = "";
		int reasonValue = 0;
		// The reason column is read for every status but mapped to a name only for FAILED and
		// PAUSED; other statuses, and reason codes not listed below, leave reason empty.
		reasonValue = cursor.getInt(columnReason);

		switch (status)
		{
		case DownloadManager.STATUS_FAILED:
			value = "FAILED";
			switch (reasonValue)
			{
			case DownloadManager.ERROR_CANNOT_RESUME:
				reason = "ERROR_CANNOT_RESUME";
				break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				reason = "ERROR_DEVICE_NOT_FOUND";
				break;
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
				reason = "ERROR_FILE_ALREADY_EXISTS";
				break;
			case DownloadManager.ERROR_FILE_ERROR:
				reason = "ERROR_FILE_ERROR";
				break;
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
				reason = "ERROR_HTTP_DATA_ERROR";
				break;
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
				reason = "ERROR_INSUFFICIENT_SPACE";
				break;
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
				reason = "ERROR_TOO_MANY_REDIRECTS";
				break;
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
				reason = "ERROR_UNHANDLED_HTTP_CODE";
				break;
			case DownloadManager.ERROR_UNKNOWN:
				reason = "ERROR_UNKNOWN";
				break;
			}
			break;
		case DownloadManager.STATUS_PAUSED:
			value = "PAUSED";
			switch (reasonValue)
			{
			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
				reason = "PAUSED_QUEUED_FOR_WIFI";
				break;
			case DownloadManager.PAUSED_UNKNOWN:
				reason = "PAUSED_UNKNOWN";
				break;
			case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
				reason = "PAUSED_WAITING_FOR_NETWORK";
				break;
			case DownloadManager.PAUSED_WAITING_TO_RETRY:
				reason = "PAUSED_WAITING_TO_RETRY";
				break;
			}
			break;
		case DownloadManager.STATUS_PENDING:
			value = "PENDING";
			reason = "";
			break;
		case DownloadManager.STATUS_RUNNING:
			value = "RUNNING";
			reason = "";
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			value = "SUCCESSFUL";
			reason = "";
			break;
		}

		// Example: a download paused while waiting for a network yields "PAUSED:
		// PAUSED_WAITING_FOR_NETWORK"; a status not listed above yields ": ".
		return value + ": " + reason;
	}

	private class downloadSampleFiles extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// The dialog is shown before any file is requested, and doInBackground or
			// onProgressUpdate dismisses it.
			C3dMainActivity.downloadProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			int totalSampleFileCount = sampleFiles.length;
			double progressPercentage = -1;

			String currentDownloadName = "";
			String downloadName = "";
			String downloadReason = "";
			for (int i = 0; i < sampleFiles.length; i++)
			{
				// 400 polls at 200 ms allow about 80 seconds in PAUSED or PENDING per file; polls
				// that see RUNNING do not use retries up.
				int retryCount = 400;
				currentDownloadName = sampleFiles[i];
				try
				{
					startDownload(currentDownloadName);
				}
				catch (Exception e)
				{
					downloadName = "FAILED";
					downloadReason = "Error creating files";
					// A zero count skips polling and leads straight to the cancel-and-finish
					// branch below.
					retryCount = 0;

				}

				// Starting at -1 keeps the loop from ending before the first poll, since bytesRead
				// starts at 0.
				int totalFileSize = -1;
				int bytesRead = 0;
				// Poll the download until it completes, fails, or runs out of retries
				while (bytesRead != totalFileSize && retryCount > 0)
				{
					try
					{
						Thread.sleep(200);
					}
					catch (InterruptedException e)
					{
						return null;
					}
					Cursor cursor = getCursor();
					totalFileSize = getTotalFileSize(cursor);

					bytesRead = checkCurrentProgress(cursor);

					double downloaded = (double) bytesRead;
					double dTotal = (double) totalFileSize;
					double percentage = (downloaded / dTotal) * 100;
					// Example with two files, halfway through the second (i = 1): percentage is 50
					// / 2 = 25, and the base is (100 / 2) * 1 = 50, giving 75. 100 /
					// sampleFilesCount is integer division, so with three files each finished file
					// counts as 33.
					percentage = percentage / sampleFilesCount;

					double totalPercentage = (100 / sampleFilesCount) * i;

					totalPercentage = totalPercentage + percentage;

					// Only increases are published, so the dialog never moves backwards. With an
					// empty cursor, 0 / 0 gives NaN, the comparison is false and nothing is
					// published.
					if (totalPercentage > progressPercentage)
					{
						publishProgress((int) (totalPercentage));
						progressPercentage = totalPercentage;
					}

					String downloadStatus = checkDownloadStatus(cursor);

					// Splits at the last colon: "FAILED: ERROR_UNKNOWN" gives "FAILED" and "
					// ERROR_UNKNOWN", with the reason keeping its leading space.
					downloadName = downloadStatus.substring(0,
							downloadStatus.lastIndexOf(":"));

					downloadReason = downloadStatus.substring(downloadStatus
							.lastIndexOf(":") + 1);

					// A failure ends polling at once, while PAUSED and PENDING each cost one
					// retry.
					if (downloadName.equalsIgnoreCase("FAILED"))
					{
						retryCount = 0;
					}

					if (downloadName.equalsIgnoreCase("PAUSED"))
					{
						retryCount--;
					}

					if (downloadName.equalsIgnoreCase("PENDING"))
					{
						retryCount--;
					}
					// Each poll opens a fresh cursor, which is closed here before the next query.
					cursor.close();
				}

				// Reached after a start error, a FAILED status or exhausted retries. The break
				// means later files are never attempted and totalSampleFileCount stays above zero.
				if (retryCount == 0)
				{
					cancelDownload();;
					
					C3dMainActivity.downloadProgressDialog.dismiss();
					Intent intent = new Intent();
					intent.putExtra("Status", downloadName);
					intent.putExtra("Reason", downloadReason);
					setResult(RESULT_CANCELED, intent);
					finish();
					break;
				}

				// Counts down the finished files; it reaches zero only when no file broke out of
				// the loop.
				totalSampleFileCount = totalSampleFileCount - 1;

			}

			if (totalSampleFileCount == 0)
			{
				// With one file, the poll that sees bytesRead equal the total has already
				// published 100, so completion handling can run before this call.
				publishProgress(100);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);

			C3dMainActivity.downloadProgressDialog.setProgress(values[0]);
			
			// 100 is the completion signal from either the polling loop or the end of
			// doInBackground. It stops the task, closes the dialog and returns RESULT_OK.
			if (values[0] == 100)
			{
				downloadSampleFiles.cancel(true);
				
				C3dMainActivity.downloadProgressDialog.dismiss();
				
				Log.d(TAG, "Download Completed");
				
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back press stops the task, removes the current download and returns RESULT_CANCELED with
		// Status "Cancelled" and no Reason.
		downloadSampleFiles.cancel(true);
		
		// Spins until the task reports itself cancelled before the download is removed.
		while (downloadSampleFiles.isCancelled() != true) {
			
		}
		
		cancelDownload();
		
		C3dMainActivity.downloadProgressDialog.dismiss();
		Intent intent = new Intent();
		intent.putExtra("Status", "Cancelled");
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
