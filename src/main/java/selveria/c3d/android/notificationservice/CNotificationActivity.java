/*
 * Handles a tap on a file notification and routes its extras. When the static context is unset,
 * the app is taken as not running: it clears the opened-file flag and launches C3dMainActivity
 * with the extras. Otherwise it refuses while a file is open, or broadcasts the extras under the
 * "NOTIFICATION" action to the running app.
 */
package selveria.c3d.android.notificationservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;

import jogamp.common.os.android.StaticContext;

public class CNotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// Without extras nothing is routed.
		if (b != null) {
			if (StaticContext.getContext() == null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Editor e = sp.edit();
				// The flag is reset so the fresh main activity does not start out treating a file
				// as open.
				e.putBoolean(getString(R.string.openedFile), false);
				e.commit();
				Intent intent = new Intent(this, C3dMainActivity.class);
				intent.putExtras(b);
				startActivity(intent);
				finish();
			} else {
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				if (sp.getBoolean(getString(R.string.openedFile), false)) {
					// OK only finishes this activity, and the notification's extras are dropped.
					new AlertDialog.Builder(this).setTitle("File Already Opened")
							.setMessage("Please close current file before accessing this file")
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
				} else {
					// The extras are copied unchanged, so the receiver gets the notificationPress,
					// notificationID and notificationFileName values set in CUpdateService.
					Intent camera = new Intent("NOTIFICATION");
					camera.putExtras(b);
					sendBroadcast(camera);
					finish();
				}
			}
		}
	}
}
