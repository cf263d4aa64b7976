package selveria.c3d.android.browser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import jogamp.common.os.android.StaticContext;
import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.common.CFileEventHandler;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import server.CStubData;
import server.CStubServer;

/**
 * For the cloud job tests: the stand-in server with project Office (Office.c3dm) shared with ann as
 * editor and bob as viewer, the app's settings pointed at it with a user's stored sign-in, as the
 * sign-in screen leaves them, and a wait that runs the main looper while background tasks work.
 */
public class CStubCloud {

	public static final byte[] MODEL = { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static CStubServer server;
	public static CStubData data;
	public static File model;

	public static void start() throws Exception {
		File dir = Files.createTempDirectory("stub").toFile();
		new File(dir, "Office").mkdirs();
		model = new File(dir, "Office/Office.c3dm");
		Files.write(model.toPath(), MODEL);
		Properties p = new Properties();
		p.setProperty("user.u1", "ann@mail.example|pw1|Ann|Lee");
		p.setProperty("user.u2", "bob@mail.example|pw2|Bob|Ray");
		p.setProperty("share.Office", "u1:EDITOR,u2:VIEWER");
		p.setProperty("files.dir", dir.getPath());
		data = new CStubData(p, dir);
		server = new CStubServer(data);
		server.start(0);
	}

	/** Settings of a fresh start signed in as the user; each test runs in a fresh app. */
	public static void signedIn(String user, String password) {
		Context app = RuntimeEnvironment.getApplication();
		StaticContext.clear();
		C3dMainActivity.lucasAuthenticationClient = null;
		// the browser's home, fixed when its class loads (a test's external storage is new each time)
		CFileEventHandler.HOME_DIR = android.os.Environment.getExternalStorageDirectory().getPath() + "/c3dDirectory";
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.host), "127.0.0.1")
				.putString(app.getString(R.string.port), String.valueOf(server.ports()[0])).commit();
		CSecureApplicationPreferences secure = new CSecureApplicationPreferences(app,
				PreferenceManager.getDefaultSharedPreferences(app), app.getString(R.string.ENCRYPTION_KEY), true);
		secure.put(app.getString(R.string.USERNAME), user);
		secure.put(app.getString(R.string.PASSWORD), password);
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
