/*
 * Uploads pending transaction content to a cloud project-content service and reports the outcome
 * to the calling activity through its result. onCreate picks the source: files in a transaction
 * folder named in shared preferences, or content handed over in the intent or taken from job-card
 * and pin fragments. It then resolves the service and starts an AsyncTask whose doInBackground
 * calls startUpload with retries. startUpload fills the static fileId, content and description
 * from a file when one is read, then commits them. Status codes travel through publishProgress to
 * onProgressUpdate, which sets the result and calls cancelUpload to close the dialogs and finish.
 */
package selveria.c3d.android.transaction;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.data.annotation.CCreatePinFragment;
import selveria.c3d.android.data.annotation.CPinAnnotationInfoFragment;
import selveria.c3d.android.data.annotation.CVerifyPinFragment;
import selveria.c3d.android.data.jobcards.CJobCardInfoFragment;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.streamer.common.CNativeFileHelper;
import selveria.c3d.cloud.common.client.api.projectcontent.base.ICloudProjectContentService;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CUploadDataActivity extends Activity {

	public static String SCREEN_NAME = "selveria.c3d.android.transaction."
			+ CUploadDataActivity.class.getSimpleName();
	private static final String TAG = "CUploadFilesActivity";
	/**
	 * Static, so getStringFromFile can overwrite fileId, content and description before each
	 * commit.
	 */
	private static String fileId;
	private static String content = "";
	private static String description = "Update";
	ICloudProjectContentService cloudProjectContentService;
	private IContextObject lucasClient;
	private String path;
	private SharedPreferences sharedPreferences;
	ArrayList<String> files = new ArrayList<String>();
	String[] transFiles;
	uploadFiles uploadFiles;
	/**
	 * Three modes: fileUpload alone means no extras, so folder files are uploaded with the
	 * main-activity progress bar; fileUploads alone means extras with empty content, so folder
	 * files are uploaded under the scene dialog; both false means a single upload of the given
	 * content.
	 */
	private boolean fileUpload = true;
	private boolean fileUploads = false;
	/**
	 * Sentinels sent through publishProgress beside file indexes (0 to length-1), so MIN_VALUE,
	 * MAX_VALUE, -5 and -6 cannot be mistaken for an index.
	 */
	private int uploadError = Integer.MIN_VALUE;
	private int uploadSuccess = Integer.MAX_VALUE;
	private int uploadSuccessStatus = 200;
	private int uploadMissingProject = -5;
	private int uploadNoAccessProject = -6;
	/**
	 * Compared with equalsIgnoreCase against the whole cause message, so the trailing space must
	 * match too.
	 */
	private String uploadMissingProjectForId = "530 ";
	private String forbiddenAccess = "403 Forbidden";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		path = sharedPreferences.getString("TransactionPath",
				"");

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			fileId = bundle.getString("fileId");
			// A missing key reads as false.
			if (Boolean.valueOf(bundle.getBoolean("JobCard"))) {
				content = CJobCardInfoFragment.content;
			} else if (Boolean.valueOf(bundle.getBoolean("Pin"))) {
				String type = bundle.getString("Type");
				// Type must be present whenever Pin is set.
				if (type.equalsIgnoreCase("Create"))
					content = CCreatePinFragment.content;
				else if (type.equalsIgnoreCase("Update"))
					content = CPinAnnotationInfoFragment.content;
				else
					content = CVerifyPinFragment.content;
			} else {
				content = bundle.getString("content");
			}
			description = bundle.getString("description");
			// Content must not be null here; an empty string switches to uploading the folder
			// files.
			if (content.isEmpty()) {
				fileUploads = true;
				fileUpload = false;
				File transDir = new File(path);
				transFiles = transDir.list();
			} else {
				fileUploads = false;
				fileUpload = false;
			}
		} else {
			File transDir = new File(path);
			transFiles = transDir.list();
			fileUpload = true;
		}

		// lucasClient must be set before CDummyActivity is built, because its constructor reads it
		// to resolve the service that the task needs.
		lucasClient = C3dMainActivity.lucasAuthenticationClient;
		new CDummyActivity();
		uploadFiles = new uploadFiles();
		uploadFiles.execute();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Get tracker.
		Tracker t = CAnalyticsTrackers
				.getGoogleAnalyticsTracker();

		// Set screen name.
		t.setScreenName(SCREEN_NAME);

		// Send a screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());

		GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private class CDummyActivity extends C3DBaseAppActivity {

		public CDummyActivity() {
			try {

				// If this fails, cloudProjectContentService stays null and every startUpload
				// returns -1.
				cloudProjectContentService = ((ICASRestClient) lucasClient
						.getObject())
						.getCloudService(ICloudProjectContentService.class);
			} catch (Exception e) {
				Log.e(TAG, "Network does not exist");
			}

		}
	}

	/**
	 * Returns the commit status, -1 when the file could not be parsed or no service exists, or
	 * -5/-6 mapped from the exception cause.
	 */
	private int startUpload(final String file) {

		boolean parserResult = true;
		int transactionResult = -1;

		
			try {
				// In single mode no file is read, so the content set in onCreate is committed.
				if (fileUpload || fileUploads)
					parserResult = getStringFromFile(path + "/" + file);
			} catch (Exception e1) {
				e1.printStackTrace();
				parserResult = false;
			}
		
			
			
		if (parserResult) {
			try {
				if (cloudProjectContentService != null) {
					transactionResult = cloudProjectContentService
							.commitTransaction(fileId, content, description)
							.getStatus();
				}

			} catch (Exception e) {
				/*
				 * if file in transaction folder is not found on server
				 * transaction result = 530
				 */
				String errorMessageCompare;
				Throwable cause = e.getCause();
				errorMessageCompare = (cause != null && cause.getMessage() != null) ? cause
						.getMessage() : "";
				// Any other failure leaves -1, which the caller treats as retryable.
				if (errorMessageCompare
						.equalsIgnoreCase(uploadMissingProjectForId))
					transactionResult = uploadMissingProject;
				if (errorMessageCompare.equalsIgnoreCase(forbiddenAccess))
					transactionResult = uploadNoAccessProject;
			}
			return transactionResult;

		} else
			return transactionResult;

	}

	private class uploadFiles extends AsyncTask<Void, Integer, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (fileUpload) {
				C3dMainActivity.uploadProgressDialog.show();
				C3dMainActivity.uploadProgressDialog.setProgress(0);
			} else
				C3DSceneActivity.uploadProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (fileUpload || fileUploads) {
				// Files are handled in list order; a fatal code stops the batch and leaves the
				// later files in the folder.
				for (int i = 0; i < transFiles.length; i++) {
					String file = transFiles[i];
					int transactionRet = 0;
					// Up to 10 attempts per file; for example statuses -1, -1, 200 end the loop
					// with retryCount 7.
					int retryCount = 10;
					try {
						while (transactionRet != uploadSuccessStatus
								&& retryCount != 0) {
							transactionRet = startUpload(file);
							--retryCount;
							if (transactionRet == uploadMissingProject) {
								Log.d(TAG,
										"Project File does not exist on server");
								break;
							}
							if (transactionRet == uploadNoAccessProject) {
								Log.d(TAG, "Forebidden Access");
								break;
							}
						}
						// retryCount reaches 0 only after every attempt failed without a -5 or -6
						// break.
						if (retryCount == 0 && transactionRet != uploadSuccessStatus
								&& transactionRet != uploadMissingProject
								&& transactionRet != uploadNoAccessProject)
							Log.d(TAG, "No More Upload Trials Allowed");
					} catch ( Exception e) {
						retryCount = 0;
						Log.d(TAG, "Failed! Error uploading files");
					}
					// if 200, means 1 transaction is successful and delete it
					// from transaction folder
					if (transactionRet == uploadSuccessStatus) {
						delete(file);
						// The last file sends its index and then uploadSuccess, so the bar reaches
						// 100% before the activity finishes.
						if (i == transFiles.length - 1) {
							publishProgress(i);
							publishProgress(uploadSuccess);
						} else
							publishProgress(i);
					}

					// if trnsaction returns 530, means the necessary file is
					// not
					// found on the server
					if (transactionRet == uploadMissingProject) {
						// The file is deleted because its project is missing on the server and a
						// retry cannot succeed.
						delete(file);
						publishProgress(uploadMissingProject);
						return null;
					} 
					
					// Forbidden access keeps the file so it can be retried later.
					if (transactionRet == uploadNoAccessProject) {
						publishProgress(uploadNoAccessProject);
						return null;
					}
					
					if (retryCount == 0 && transactionRet != uploadSuccessStatus) {
						publishProgress(uploadError);
						return null;
					}
				}
			}

			else {
				int transactionRet = 0;
				// Single content gets only 2 attempts.
				int retryCount = 2;
				try {
					while (transactionRet != uploadSuccessStatus
							&& retryCount != 0) {
						// startUpload does not read the file in this mode, so null is never used
						// as a path.
						String file = null;
						transactionRet = startUpload(file);
						--retryCount;
						if (transactionRet == uploadMissingProject) {
							Log.d(TAG, "Project File does not exist on server");
							break;
						}
						if (transactionRet == uploadNoAccessProject) {
							Log.d(TAG, "Forebidden Access");
							break;
						}
					}
					if (retryCount == 0 && transactionRet != uploadSuccessStatus
							&& transactionRet != uploadMissingProject
							&& transactionRet != uploadNoAccessProject)
						Log.d(TAG, "No More Upload Trials Allowed");
				} catch (Exception e) {
					retryCount = 0;
					Log.d(TAG, "Failed! Error uploading files");

				}
				if (transactionRet == uploadSuccessStatus)
					publishProgress(uploadSuccess);
				if (transactionRet == uploadMissingProject)
					publishProgress(uploadMissingProject);
				if (transactionRet == uploadNoAccessProject)
					publishProgress(uploadNoAccessProject);
				if (retryCount == 0 && transactionRet != uploadSuccessStatus)
					publishProgress(uploadError);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Each publishProgress call carries one value: either a file index or a sentinel.
			int count = values[0];
			if (fileUpload || fileUploads) {
				if (count == uploadError || count == uploadMissingProject
						|| count == uploadNoAccessProject) {
					Intent result = new Intent();
					if (count == uploadError)
						result.putExtra("Reason", R.string.connectionIssue);
					else if (count == uploadNoAccessProject)
						result.putExtra("Reason", R.string.forbiddenAccess);
					else
						result.putExtra("Reason", R.string.missingProjectFile);

					// Reason holds a string resource id that the caller resolves.
					setResult(Activity.RESULT_CANCELED, result);
					cancelUpload();
				}
				else if (count == uploadSuccess) {
					setResult(Activity.RESULT_OK);
					cancelUpload();
				}

				else if (fileUpload) {
					// Converts the zero-based index to a completed count; with 4 files, index 1
					// gives count 2, 50% and 2 transactions left.
					count = count + 1;
					double currentProgress = (double) count
							/ transFiles.length * 100;
					C3dMainActivity.uploadProgressDialog
							.setProgress((int) currentProgress);
					C3dMainActivity
							.setCurrentTransactionsCount(transFiles.length
									- count);
				}
			} else {
				if (count == uploadError || count == uploadMissingProject
						|| count == uploadNoAccessProject) {
					Intent result = new Intent();
					if (count == uploadError)
						result.putExtra("Reason", R.string.connectionIssue);
					else if (count == uploadNoAccessProject)
						result.putExtra("Reason", R.string.forbiddenAccess);
					else
						result.putExtra("Reason", R.string.missingProjectFile);

					// The unsent content is returned so the caller can keep it.
					result.putExtra("Content", content);
					setResult(Activity.RESULT_CANCELED, result);
					cancelUpload();
				}
				if (count == uploadSuccess) {
					setResult(Activity.RESULT_OK);
					cancelUpload();
				}
			}
		}
	}

	/**
	 * Method that cancels the upload, which includes destroying the async tasks
	 * and clearing the Progress Bar.
	 */
	public void cancelUpload() {
		// Waits until the task reports cancelled before dismissing the dialogs; the scene dialog
		// is checked for null, while the main-activity one is dismissed directly.
		uploadFiles.cancel(true);
		while (!uploadFiles.isCancelled())
			;
		C3dMainActivity.uploadProgressDialog.dismiss();
		if (C3DSceneActivity.uploadProgressDialog != null) {
			C3DSceneActivity.uploadProgressDialog.dismiss();
		}
		this.finish();
	}

	@Override
	public void onBackPressed() {
		// Same teardown as cancelUpload, so the back key stops the upload before the activity
		// closes.
		uploadFiles.cancel(true);
		while (!uploadFiles.isCancelled())
			;
		C3dMainActivity.uploadProgressDialog.dismiss();
		if (C3DSceneActivity.uploadProgressDialog != null) {
			C3DSceneActivity.uploadProgressDialog.dismiss();
		}
		this.finish();
	}

	/**
	 * Resets content, then reads the file line by line. A line whose extracted key contains
	 * file.id sets fileId, one containing description.id sets description, and every other line is
	 * appended to content with a newline. Returns false when the file is missing or a read fails.
	 */
	public static boolean getStringFromFile(String fileName) throws Exception {

		content = "";
		String currentLine = null;
		String[] splitArray;

		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));

			currentLine = reader.readLine();
			try {
				while (currentLine != null) {
					splitArray = CNativeFileHelper
							.extractPropertyValue(currentLine);
					if (splitArray != null) {
						if (splitArray[0].contains("file.id")
								|| splitArray[0].contains("description.id")) {
							/* Metadata lines set the file id or the description */
							if (splitArray[0].contains("file.id"))
								fileId = splitArray[1];
							else
								description = splitArray[1];
						} else {
							content += currentLine.toString() + "\n";
						}
					} else {
						content += currentLine.toString() + "\n";
					}
					currentLine = reader.readLine();
				}
				reader.close();

				// fileId keeps its earlier value when the file has no file.id line.
				Log.d(TAG, "fileId is " + fileId);

				return true;
			} catch (IOException e) {
				Log.d("Reader", "Error reading line from file");
				return false;
			}
		} catch (FileNotFoundException fe) {
			Log.d("Reader", "file not found");
			return false;
		}
	}

	public void delete(String path1) {
		// The name is resolved against the transaction folder, and the boolean that delete returns
		// is ignored.
		File file = new File(path + "/" + path1);
		file.delete();
	}
}
