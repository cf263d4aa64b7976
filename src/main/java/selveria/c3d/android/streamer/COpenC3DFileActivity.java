/*
 * Takes a model file path from the launching intent, extracts the model into the app's cache on a
 * background task, then starts C3DLoadActivity with the extracted path and passes that activity's
 * result back to its own caller. Control runs from onCreate to OpenC3DFileTask, which calls
 * loadToCache off the UI thread. onPostExecute then starts the load activity under request code
 * LOADPATH. onActivityResult copies the returned root nodes and two flags into this activity's
 * result and finishes. The inner task shares the fileLocation and cacheLocation fields with the
 * activity.
 */
package selveria.c3d.android.streamer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.streamer.common.CNativeFileHelper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class COpenC3DFileActivity extends Activity {

	/**
	 * Canonical class name, reported to Google Analytics as the screen name on every onStart.
	 */
	public static String SCREEN_NAME = COpenC3DFileActivity.class.getCanonicalName();
	private static final String TAG = COpenC3DFileActivity.class.getSimpleName();
	private String cacheLocation;
	private String fileLocation;
	/**
	 * The only request code onActivityResult acts on; any other code is ignored.
	 */
	private final int LOADPATH = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// Extraction starts only when the intent has extras; if the "path" key is missing,
		// fileLocation is null and is passed to the extractor as it is.
		if (extras != null) {
			fileLocation = extras.getString("path");
			Log.d(TAG, " file location bl open " + fileLocation);
			new OpenC3DFileTask().execute();
		}
	}
	
	public void onStart() {
		super.onStart();
		Tracker tracker = CAnalyticsTrackers.getGoogleAnalyticsTracker();
	    tracker.setScreenName(SCREEN_NAME);
	    tracker.send(new HitBuilders.ScreenViewBuilder().build());
	    // Sends queued hits now instead of waiting for the periodic dispatch.
	    GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}
	
	public void onStop() {
		super.onStop();
	}

	private String loadToCache(String filepath, String cachepath) throws Exception {
		return CNativeFileHelper.extractC3DModelFile(filepath, cachepath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		switch (requestCode) {
		case LOADPATH:
			if (resultCode == Activity.RESULT_OK) {
				Intent output = new Intent();
				// The root node list is forwarded unchanged; both flags fall back to false when
				// the load activity did not set them.
				output.putStringArrayListExtra("root_nodes", resultData.getStringArrayListExtra("root_nodes"));
				output.putExtra("IsDrawing", resultData.getBooleanExtra("IsDrawing", false));
				output.putExtra("isCombined", resultData.getBooleanExtra("isCombined", false));
				setResult(Activity.RESULT_OK, output);
				finish();
			} else {
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
			break;
		}
	}

	class OpenC3DFileTask extends AsyncTask<String, Void, Intent> {

		private Intent loadActivityIntent = null;

		protected void onPreExecute() {
			// Runs on the UI thread, so it can touch the main activity's static progress bar
			// before extraction begins.
			C3dMainActivity.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Intent doInBackground(String... params) {

			try {

				// Runs off the UI thread, so extracting a large model does not block the screen.
				cacheLocation = getCacheDir().getAbsolutePath();
				Log.i(TAG, "cache location: " + cacheLocation);
				loadActivityIntent = new Intent(COpenC3DFileActivity.this, C3DLoadActivity.class);

				// extract the model to cache
				String loadableModelpath = loadToCache(fileLocation, cacheLocation);
				loadActivityIntent.putExtra("path", loadableModelpath);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				Log.e(TAG, "EXCEPTION");
				e.printStackTrace();
				// Any exception during extraction makes the task return null, which onPostExecute
				// treats as nothing to launch.
				loadActivityIntent = null;
			}
			return loadActivityIntent;
		}

		protected void onPostExecute(Intent intent) {
			if (intent == null) {
				Log.e(TAG, "Intent is null");
			} else {
				// This is the same object as intent, because doInBackground returns this field.
				startActivityForResult(loadActivityIntent, LOADPATH);
			}
		}
	}
}
