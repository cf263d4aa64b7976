/*
 * Edits the server host, port and URL, which are stored as strings in the app's default
 * SharedPreferences. The constructors set the dialog layout and open the preferences. Binding the
 * dialog loads the stored values, or resource defaults, into three text fields. Closing the dialog
 * with a positive result writes the field contents back under the same keys.
 */
package selveria.c3d.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import selveria.c3d.android.R;

public class ServerSettingsPreference extends DialogPreference {

	/**
	 * These fields are assigned only in onBindDialogView, so onDialogClosed depends on that call
	 * having happened first.
	 */
	TextView serverHost, serverPort, serverURL;
	SharedPreferences sharedPreferences;

	public ServerSettingsPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public ServerSettingsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		serverHost = (TextView) view.findViewById(R.id.server_host_Name);
		serverPort = (TextView) view.findViewById(R.id.server_port_Name);
		serverURL = (TextView) view.findViewById(R.id.server_URL_Name);

		// Both the keys and the fallback values come from string resources, so the same key
		// strings must be used when writing.
		String host = sharedPreferences.getString(getContext().getString(
				R.string.host), getContext().getString(R.string.defaultHost));
		String port = sharedPreferences.getString(getContext().getString(
				R.string.port), getContext().getString(R.string.defaultPort));
		String url = sharedPreferences.getString(getContext().getString(
				R.string.url), getContext().getString(R.string.defaultURL));
		serverHost.setText(host);
		serverPort.setText(port);
		serverURL.setText(url);

		// The port is shown but cannot be edited, so saving writes back the value it was loaded
		// with.
		serverPort.setEnabled(false);
		serverURL.setEnabled(true);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// A cancelled dialog leaves all stored values unchanged.
		if (positiveResult) {
			updateServerSettings(serverHost.getText().toString(), serverPort
					.getText().toString(), serverURL.getText().toString());
		}
	}

	private void init() {
		// Persistence is off because this class stores its three keys itself rather than through
		// the preference's own key.
		setPersistent(false);
		setDialogLayoutResource(R.layout.server_preference);
	}

	/**
	 * Each key is saved in its own synchronous commit, so the three values are not written as one
	 * unit.
	 */
	private void updateServerSettings(String host, String port, String url) {
		sharedPreferences
				.edit()
				.putString(getContext().getString(R.string.host), host).commit();
		sharedPreferences
				.edit()
				.putString(getContext().getString(R.string.port), port).commit();
		sharedPreferences
				.edit()
				.putString(getContext().getString(R.string.url), url).commit();
	}
}
