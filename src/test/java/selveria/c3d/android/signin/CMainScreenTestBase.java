/*
 * Gives sign-in tests a main screen that talks to a CStubServer running in this JVM. One server
 * per test class is started with a single user, whose picture is copied from the app's own
 * drawable into the directory CStubData reads. Each test calls startMainScreen, which writes the
 * host, port and path into the default preferences before C3dMainActivity is built, and the
 * activity is destroyed after the test. The helpers open CSecureApplicationPreferences with the
 * app's key, store sign-in credentials, and read the welcome text and the client's authenticated
 * user.
 */
package selveria.c3d.android.signin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import cct.lucas.client.LucasTestRunner;
import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.security.cas.common.ICASRestClient;
import cct.lucas.client.v1.model.LucasUserModelV1;
import server.CStubData;
import server.CStubServer;

/**
 * Starts the app's main screen as the launcher does, with the host and port preferences pointing at
 * the stand-in server on this machine (user ann@mail.test, password pw1, with a picture).
 */
@RunWith(LucasTestRunner.class)
// the stand-in server runs in this JVM on the JDK's own TLS
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class CMainScreenTestBase {

	protected static CStubServer server;
	private ActivityController<C3dMainActivity> controller;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("stub").toFile();
		// The copy must carry the file name given as the last field of the user's properties row,
		// inside the directory handed to CStubData.
		Files.copy(new File("src/main/res/drawable/c3dicon.png").toPath(), new File(dir, "ann.png").toPath());
		Properties p = new Properties();
		p.setProperty("user.u1", "ann@mail.test|pw1|Ann|Lee|ann.png");
		server = new CStubServer(new CStubData(p, dir));
		// The port the server ends up on is read back through ports() in startMainScreen, not
		// fixed here.
		server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeMainScreen() {
		// controller is only set by startMainScreen, so every test must call it before this runs.
		controller.destroy();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	protected static CSecureApplicationPreferences secure() {
		// A new instance on each call; all instances share the default preferences and key, so
		// what one writes the next reads.
		return new CSecureApplicationPreferences(app(), prefs(), app().getString(R.string.ENCRYPTION_KEY), true);
	}

	/** The credentials a sign-in keeps. */
	protected static void storeCredentials() {
		secure().put(app().getString(R.string.USERNAME), "ann@mail.test");
		secure().put(app().getString(R.string.PASSWORD), "pw1");
		secure().put(app().getString(R.string.FIRSTNAME), "Ann");
	}

	protected C3dMainActivity startMainScreen() {
		// commit writes synchronously, so the host, port and url are in place before the
		// activity's setup reads them. DownloadSampleFiles false keeps the sample download out of
		// the start.
		prefs().edit().putString(app().getString(R.string.host), "127.0.0.1")
				.putString(app().getString(R.string.port), String.valueOf(server.ports()[0]))
				.putString(app().getString(R.string.url), "c3dserver").putBoolean("DownloadSampleFiles", false).commit();
		// setup takes the activity through create, start and resume. idle then runs whatever those
		// steps posted to the main looper, so sign-in done at start has finished when this
		// returns.
		controller = Robolectric.buildActivity(C3dMainActivity.class).setup();
		idle();
		return controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String welcome(C3dMainActivity main) {
		return ((TextView) main.findViewById(R.id.gotAnAccount)).getText().toString();
	}

	protected static LucasUserModelV1 signedInUser() {
		// Reads the user from the client the main screen registers statically; null means no
		// server sign-in has taken place.
		return ((ICASRestClient) C3dMainActivity.lucasAuthenticationClient.getObject()).getAuthenticatedUser();
	}
}
