/*
 * Hosts the app's settings screen, showing preferences inflated from R.xml.preferences inside a
 * fragment and logging a screen view to Google Analytics each time it starts. The fragment wires
 * handlers that clear the cache directory, delete the directory stored under "TransactionPath" and
 * switch analytics opt-out. Results are reported through one shared toast.
 */
package selveria.c3d.android.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

public class CApplicationPreferences extends PreferenceActivity {

	/**
	 * Static so repeated clicks reuse one toast and replace its text instead of stacking toasts.
	 */
	static Toast toast;
	public static String SCREEN_NAME = "selveria.c3d.android.preference.CApplicationPreferences";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new Prefs1Fragment()).commit();

	}

	@Override
	public void onStart() {
		super.onStart();

		Tracker t = CAnalyticsTrackers.getGoogleAnalyticsTracker();
		t.setScreenName(SCREEN_NAME);
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// Pushes the queued hit out now instead of waiting for the next scheduled dispatch.
		GoogleAnalytics.getInstance(this).dispatchLocalHits();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public static class Prefs1Fragment extends PreferenceFragment {

		private Activity callingActivity;

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Kept for the click handlers, which need a context after onCreate returns.
			this.callingActivity = this.getActivity();

			// Initiates values for preferences.
			addPreferencesFromResource(R.xml.preferences);

			// ZOOM PREFERENCE UPDATER
			CheckBoxPreference zoomPref = (CheckBoxPreference) getPreferenceManager()
					.findPreference("pref_zoomOnSelect");
			zoomPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the framework save the new checkbox value; no other
					// action is taken.
					return true;
				}
			});

			Preference cachePref = getPreferenceManager().findPreference("clear_chache_preference");
			cachePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {

					// Remove Cached files
					File dir = callingActivity.getCacheDir();
					DeleteRecursive(dir);

					// The toast appears only when the cache directory is found empty after the
					// delete.
					if (callingActivity.getCacheDir().listFiles().length == 0) {
						showToast("Cache Cleared");
					}
					return true;
				}
			});

			Preference transPref = getPreferenceManager().findPreference(
					"clear_transactionFiles_preference");
			transPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					// Remove transactions
					String transactionsDir = PreferenceManager
							.getDefaultSharedPreferences(callingActivity.getApplicationContext()).getString(
									"TransactionPath", "");
					File dir = new File(transactionsDir);
					DeleteRecursive(dir);

					// listFiles returns null once the directory itself is gone, so both a deleted
					// and an emptied directory count as cleared.
					if ((dir.listFiles() == null) || (dir.listFiles().length == 0)) {
						showToast("Transactions Cleared");
					}
					return true;
				}
			});

			CheckBoxPreference analyticsPref = (CheckBoxPreference) getPreferenceManager()
					.findPreference("analyticsPref");
			analyticsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A checked box means opt out: true stops analytics collection, false resumes
					// it.
					Boolean dontTrack = (Boolean) newValue;
					GoogleAnalytics.getInstance(callingActivity.getApplicationContext()).setAppOptOut(dontTrack);
					return true;
				}
			});

		}

		public void showToast(String toastMessage) {

			try {
				// Probe: if no toast exists yet, the null access throws and the catch builds one;
				// otherwise the existing toast just gets the new text.
				CApplicationPreferences.toast.getView().isShown();
				CApplicationPreferences.toast.setText(toastMessage);
			} catch (Exception e) {
				CApplicationPreferences.toast = Toast.makeText(this.callingActivity.getApplicationContext(), toastMessage,
						Toast.LENGTH_SHORT);
			}

			CApplicationPreferences.toast.show();
		}

		/**
		 * Depth-first: children are deleted before their directory because File.delete fails on a
		 * non-empty directory. The directory passed in is removed as well.
		 */
		private void DeleteRecursive(File fileOrDirectory) {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					DeleteRecursive(child);

			fileOrDirectory.delete();
		}

	}

}
