package selveria.c3d.android.data.property;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.testdata.CTestModels;

/**
 * For the property and table jobs: the main screen started as on a device, a .c3dm picked in the
 * browser and opened, the AsyncTasks' background work run on demand.
 */
public class CMainScreen {

	public final PausedExecutorService background = new PausedExecutorService();
	public C3dMainActivity main;
	private final String arch;

	public CMainScreen() {
		arch = CTestModels.onDevice();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("DownloadSampleFiles", false).commit();
	}

	public C3dMainActivity start() {
		// the start's sign-in waits for its own task; the later ones run when settle() says
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(background);
		settle();
		emptyTransactions();
		return main;
	}

	/** The folder of the offline transactions, as the main screen sets it (fixed when its class loads). */
	public File transactions() {
		return new File(PreferenceManager.getDefaultSharedPreferences(main).getString("TransactionPath", ""));
	}

	private void emptyTransactions() {
		File[] files = transactions().listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
	}

	public void open(File c3dm) throws Exception {
		main.findViewById(R.id.openFileBtn).performClick();
		IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("browserPath", c3dm.getPath()));
		run(main);
		assertTrue(main.findViewById(R.id.showSceneBtn).isEnabled());
	}

	/** Runs the activity the caller started for a result, and those it starts, and hands the result back. */
	public Activity run(Activity caller) throws Exception {
		settle();
		IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull(next);
		Activity started = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
				.asSubclass(Activity.class), next.intent).setup().get();
		settle();
		while (!started.isFinishing() && shadowOf(started).peekNextStartedActivityForResult() != null)
			run(started);
		assertTrue(started.getClass().getSimpleName() + " still open", started.isFinishing());
		shadowOf(caller).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		settle();
		return started;
	}

	public void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void close() {
		if (main != null)
			emptyTransactions();
		System.setProperty("os.arch", arch);
	}
}
