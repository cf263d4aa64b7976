/*
 * Configures an authentication REST client with the server host, port and URL from default shared
 * preferences and the app's internal files directory. The two entry points differ only in where
 * the client comes from: the first takes the static client held by C3dMainActivity, the second
 * takes one from its caller. Both store the client in a shared static field, then apply the
 * regular configuration and the cloud configuration in that order. Any exception is printed and
 * swallowed, so callers get no sign of failure.
 */
package selveria.c3d.android.streamer.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.security.cas.common.CCASException;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextObject;

public class CLucasSetupHelper {

	/**
	 * Static and overwritten by each setup call, so the client from the most recent call wins.
	 */
	public static IContextObject lucasAuthenticationClient;

	// The client needs to know what credentials (url, host, port) to access
	// remote service
	private static String serverHost;

	private static String serverPort;

	private static String serverURL;
	private static String applicationFilePaths;

	public static void setupLucasConfiguration(Context context) {
		// permitAll lets the client's configuration calls do disk or network work on the calling
		// thread, even the main thread, without StrictMode violations; the policy stays set on
		// that thread after the method returns.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// assign authentication client instance
			lucasAuthenticationClient = C3dMainActivity.lucasAuthenticationClient;

			// Preference keys come from string resources; a missing preference gives an empty
			// string, which is passed to the client unchanged.
			serverHost = sharedPref.getString(context.getString(R.string.host), "");
			serverPort = sharedPref.getString(context.getString(R.string.port), "");
			serverURL = sharedPref.getString(context.getString(R.string.url), "");
			// sets data directory for lucas configuration files
			applicationFilePaths = context.getFilesDir().getAbsolutePath();

			((ICASRestClient) lucasAuthenticationClient.getObject()).applyConfiguration(serverHost, serverPort, true,
					applicationFilePaths, serverURL);

			((ICASRestClient) lucasAuthenticationClient.getObject()).applyCloudConfiguration(serverHost, serverPort,
					true);

		} catch (CCASException exception) {
			// CCASException is caught before the general Exception, but both paths only print the
			// stack trace.
			exception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * A null cas makes getObject throw NullPointerException, which the general catch prints and
	 * swallows.
	 */
	public static void setupNotificationLucas(Context context, IContextObject cas) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// assign authentication client instance
			lucasAuthenticationClient = cas;

			// Values are read again on every call, so a change in preferences takes effect on the
			// next setup.
			serverHost = sharedPref.getString(context.getString(R.string.host), "");
			serverPort = sharedPref.getString(context.getString(R.string.port), "");
			serverURL = sharedPref.getString(context.getString(R.string.url), "");
			// sets data directory for lucas configuration files
			applicationFilePaths = context.getFilesDir().getAbsolutePath();

			((ICASRestClient) lucasAuthenticationClient.getObject()).applyConfiguration(serverHost, serverPort, true,
					applicationFilePaths, serverURL);

			((ICASRestClient) lucasAuthenticationClient.getObject()).applyCloudConfiguration(serverHost, serverPort,
					true);

		} catch (CCASException exception) {
			exception.printStackTrace();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
