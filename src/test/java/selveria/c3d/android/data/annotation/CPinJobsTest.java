package selveria.c3d.android.data.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cct.lucas.client.LucasTestRunner;
import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CStubCloud;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.android.testdata.CTestModels;
import selveria.c3d.android.transaction.CUploadDataActivity;
import server.CStubData;


/**
 * J16 and J18 (issue 13): punch-list pins of a model shown from the main screen, created, updated
 * and verified, each change sent to the cloud stand-in or queued in a transaction file.
 */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CPinJobsTest {
	private static final String FILE_ID = CStubData.fileId("Office", "Office.c3dm");
	private final PausedExecutorService background = new PausedExecutorService();
	private String arch;
	private C3dMainActivity main;
	private C3DSceneActivity scene;

	@BeforeClass
	public static void startServer() throws Exception {
		CStubCloud.start();
	}

	@AfterClass
	public static void stopServer() {
		CStubCloud.server.stop();
	}

	@After
	public void tearDown() {
		System.setProperty("os.arch", arch);
	}

	@Test
	public void aReadOnlyOrSignedOutUserCreatesNoPin() throws Exception {
		// the file as it was shared with ann: bob reads it only
		showPins("bob@mail.example", "pw2", "ann@mail.example");
		scene.findViewById(R.id.action_btn).performClick();
		settle();
		assertEquals("You don't have Access to Update this file.", ShadowToast.getTextOfLatestToast());
		assertNull(panel());

		new CSecureApplicationPreferences(scene, PreferenceManager.getDefaultSharedPreferences(scene),
				scene.getString(R.string.ENCRYPTION_KEY), true).put(scene.getString(R.string.USERNAME), "");
		scene.findViewById(R.id.action_btn).performClick();
		settle();
		assertEquals("Cannot perform action because you are not signed in.", ShadowToast.getTextOfLatestToast());
		assertNull(panel());
	}

	@Test
	public void aPickedImageIsAttachedToTheNewPin() throws Exception {
		showPins("ann@mail.example", "pw1", "ann@mail.example");
		// a gallery and a camera app on the device
		shadowOf(scene.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app("org.example.gallery"));
		shadowOf(scene.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("org.example.camera"));
		scene.findViewById(R.id.action_btn).performClick();
		settle();
		CCreatePinFragment create = (CCreatePinFragment) panel();
		// the form asks for the model's additional pin properties
		assertEquals(2, ((ViewGroup) create.getView().findViewById(R.id.pin_additional_info)).getChildCount());

		create.getView().findViewById(R.id.pin_attach_img).performClick();
		IntentForResult chooser = shadowOf(scene).getNextStartedActivityForResult();
		assertEquals(scene.PICTURE_REQUEST_CODE, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("selveria.c3d.android", photo.getAuthority());
		Parcelable[] others = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(Intent.ACTION_PICK, ((Intent) others[0]).getAction());

		// the gallery app hands back a 1280x960 photo
		File picked = new File(scene.getCacheDir(), "picked.png");
		Bitmap image = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		java.io.FileOutputStream out = new java.io.FileOutputStream(picked);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(scene).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		settle();

		ImageView thumb = (ImageView) create.getView().findViewById(R.id.imageToSave);
		assertNotNull(thumb);
		Bitmap attached = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		assertEquals(350, attached.getWidth());
		create.getView().findViewById(R.id.pin_attach_img).performClick();
		assertEquals("Maximum Number of Images Attached Reached", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(scene).getNextStartedActivityForResult());
	}

	private static ResolveInfo app(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	// ------------------------------------------------------------------ helpers

	private Fragment panel() {
		return scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout);
	}

	/** Signed in as the user, the model shared with the given one as editor opened and shown, the explorer's Pins. */
	private void showPins(String user, String password, String sharedWith) throws Exception {
		arch = CTestModels.onDevice();
		CStubCloud.signedIn(user, password);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("DownloadSampleFiles", false).commit();
		Map<String, String> info = new LinkedHashMap<String, String>(CTestModels.MODEL_INFO);
		info.put("file.id", FILE_ID);
		info.put("user.role", "EDITOR");
		info.put("user.name", sharedWith);
		File c3dm = pins(new CTestModels.Builder("Office", false).info(info)).write(Files.createTempDirectory("models").toFile());
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(background);
		settle();
		main.findViewById(R.id.openFileBtn).performClick();
		IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("browserPath", c3dm.getPath()));
		run(main);
		main.findViewById(R.id.showSceneBtn).performClick();
		scene = Robolectric.buildActivity(C3DSceneActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		settle();
		scene.findViewById(R.id.explorer_bottom_item).performClick();
		settle();
		assertTrue(scene.getSupportFragmentManager().findFragmentById(R.id.explorer_frame) instanceof CPinAnnotationListViewFragment);
	}

	/** The pins' tables: two additional properties (a list and a date) and their lookups. */
	static CTestModels.Builder pins(CTestModels.Builder b) {
		b.sql("CREATE TABLE pin_additional_properties (pin_id VARCHAR(180), trade VARCHAR(180), due_date VARCHAR(180))");
		b.sql("CREATE TABLE pin_additional_metadata (variable VARCHAR(300), label VARCHAR(300), read_only BIT, required BIT, class VARCHAR(300), pin_id VARCHAR(300))");
		b.sql("CREATE TABLE pin_additional_lookup (variable VARCHAR(300), value VARCHAR(300), type VARCHAR(50))");
		b.sql("INSERT INTO pin_additional_properties VALUES ('dummy', NULL, NULL)");
		b.sql("INSERT INTO pin_additional_metadata VALUES ('trade', 'Trade', 0, 0, 'Punch', 'punch_id'), ('due_date', 'Due date', 0, 0, 'Punch', 'punch_id')");
		b.sql("INSERT INTO pin_additional_lookup VALUES ('trade', 'Plumbing', 'list'), ('trade', 'Tiling', 'list'), ('due_date', NULL, 'date')");
		return b;
	}

	/** Runs the activity the caller started for a result, and those it starts, and hands the result back. */
	private Activity run(Activity caller) throws Exception {
		settle();
		IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull(next);
		final Activity started = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
				.asSubclass(Activity.class), next.intent).setup().get();
		settle();
		if (started instanceof CUploadDataActivity)
			CStubCloud.waitFor(() -> started.isFinishing());
		while (!started.isFinishing() && shadowOf(started).peekNextStartedActivityForResult() != null)
			run(started);
		assertTrue(started.getClass().getSimpleName() + " still open", started.isFinishing());
		shadowOf(caller).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		settle();
		return started;
	}

	private void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
