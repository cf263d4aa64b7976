/*
 * Lets the user pick from a spinner in a dialog how often, in minutes, the notification check
 * runs. Binding the dialog shows the saved choice, or first stores "30" as a default. The spinner
 * listener tracks the current pick, and only a positive close writes it under the
 * notificationDuration key, the value CAlarmReceiver reads as minutes.
 */
package selveria.c3d.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import selveria.c3d.android.R;

import java.util.ArrayList;

/*
 * DialogPreference for notifications
 */
public class CNotificationTimePreference extends DialogPreference implements OnItemSelectedListener {

	/**
	 * Last spinner pick, saved only if the dialog closes positively.
	 */
	private String selectedDuration;
	private Context context;
	SharedPreferences sharedPreferences;

	/*
	 * Constructor
	 */
	public CNotificationTimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/*
	 * Constructor
	 */
	public CNotificationTimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/*
	 * Binds data to spinner view and sets the listener for selection.
	 */
	@Override
	protected void onBindDialogView(View dialogView) {
		super.onBindDialogView(dialogView);
		Spinner spinner = (Spinner) dialogView.findViewById(R.id.spinner);
		// setSelection below triggers onItemSelected, so selectedDuration starts as the shown
		// entry.
		spinner.setOnItemSelectedListener(this);
		ArrayList<String> notificationItems = new ArrayList<String>();
		notificationItems.add(this.getContext().getString(R.string.noNotifications));
		// CAlarmReceiver reads these strings as whole minutes, so "5" gives a 5 * 60000 = 300000
		// ms period.
		notificationItems.add("5");
		notificationItems.add("30");
		notificationItems.add("60");
		ArrayAdapter<String> notificationAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, notificationItems);
		notificationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(notificationAdapter);
		String setTimeSetting = sharedPreferences.getString(this.getContext()
				.getString(R.string.notificationDuration), "");
		if (setTimeSetting.equalsIgnoreCase("")) {
			// The default is written as soon as the dialog opens, even if it is then cancelled.
			selectedDuration = "30";
			sharedPreferences.edit().putString(this.getContext().getString(R.string.notificationDuration), "30")
					.commit();
			int loc = notificationAdapter.getPosition(selectedDuration);
			spinner.setSelection(loc);
		} else {
			// The saved text is matched against the spinner entries to show it selected.
			int loc = notificationAdapter.getPosition(setTimeSetting);
			spinner.setSelection(loc);
		}
	}

	/*
	 * Clicks outside dialog do not update the selection.
	 */
	@Override
	protected void onDialogClosed(boolean positive) {
		super.onDialogClosed(positive);
		if (positive)
			updateDuration();
	}

	/*
	 * Updates notification duration in the shared preferences file.
	 */
	private void updateDuration() {
		sharedPreferences.edit().putString(this.getContext().getString(R.string.notificationDuration), selectedDuration)
				.commit();
	}

	/*
	 * Sets settings of dialog.
	 */
	private void init() {
		// Not persistent, so the framework saves nothing for this preference's key; the duration
		// is written by hand under notificationDuration.
		setPersistent(false);
		setDialogLayoutResource(R.layout.notification_duration_spinner);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
		// The entry text itself is stored, not its position.
		selectedDuration = (String) parent.getItemAtPosition(pos);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}
