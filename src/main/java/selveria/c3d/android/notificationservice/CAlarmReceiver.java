/*
 * Schedules and serves a repeating wake-up alarm that drives the cloud file check. On boot it
 * reads the user's interval in minutes from default shared preferences and registers an
 * elapsed-time alarm aimed back at this same receiver. Every other broadcast it receives,
 * including those alarm firings, starts CUpdateService.
 */
package selveria.c3d.android.notificationservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import selveria.c3d.android.R;

/*
 * Notification Alarm that updates notifications on time specified by user.
 */
public class CAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Calling equalsIgnoreCase on the constant tolerates a null action, so a broadcast without
		// an action goes to the else branch.
		if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction())) {
			setAlarm(context);
		} else {
			Intent backgroundIntent = new Intent(context, CUpdateService.class);
			context.startService(backgroundIntent);
		}
	}

	private void setAlarm(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());
		String items = sp.getString(context.getString(R.string.notificationDuration), "");
		// With no stored duration, nothing is scheduled or cancelled.
		if (!(items.equalsIgnoreCase(""))) {
			int minutes;
			try {
				minutes = Integer.parseInt(items);
			} catch (Exception e) {
				// A value that is not a whole number becomes -1, which still cancels any old alarm
				// below but registers no new one.
				minutes = -1;
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent updateServiceIntent = new Intent(context, CAlarmReceiver.class);
			PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, 0,
					updateServiceIntent, 0);
			// Cancel old alarm.
			if (PendingIntent.getBroadcast(context, 0, updateServiceIntent,
					PendingIntent.FLAG_NO_CREATE) != null) {
				alarmManager.cancel(pendingUpdateIntent);
			}
			if (minutes != -1) {
				// The first firing is immediate because the start time is now on the elapsed
				// clock. For a stored "30" the period is 30 * 60000 = 1,800,000 ms, and
				// ELAPSED_REALTIME_WAKEUP wakes the device for each firing.
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime(), minutes * 60000, pendingUpdateIntent);
			}
		}
	}
}
