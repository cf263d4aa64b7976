/*
 * Runs the main screen's file jobs end to end under Robolectric, on files that CTestModels writes
 * into c3dDirectory on external storage. Activities the main screen starts for a result are never
 * launched by the framework. The helpers take each queued intent, build that activity from it, run
 * it and any activities it starts in turn, and hand its result back to the caller. AsyncTasks go
 * to a paused executor that settle drains together with the main looper, so each step completes
 * before the next assertion. Engine state is then read through the main screen's context objects,
 * such as the project, model, drawing and load managers.
 */
package selveria.c3d.android.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.CAnalyticsTrackers;
import selveria.c3d.android.CDocumentsAdapter;
import selveria.c3d.android.R;
import selveria.c3d.android.association.CFileAssociationActivity;
import selveria.c3d.android.browser.CAndroidBrowserActivity;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.testdata.CTestModels;
import selveria.c3d.graphics.core.drawing.manager.C3DHyperDrawingManager;
import selveria.c3d.graphics.core.model.manager.C3DHyperModelManager;

import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.project.IProjectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Browsing, opening a model or drawing, the hand-over, documents and closing, from the main screen,
 * through the real activities and the engine booted from the assets, on files made by CTestModels
 * in the app's c3dDirectory.
 */
@RunWith(RobolectricTestRunner.class)
public class COpenFileJobsTest {

	/**
	 * AsyncTasks queue here and run only when settle calls runAll, so background work happens at
	 * known points between UI steps.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	private String arch;
	private File c3dDirectory;
	private C3dMainActivity main;

	@Before
	public void setUp() {
		// onDevice hands back the previous os.arch value, and tearDown writes it back.
		arch = CTestModels.onDevice();
		// Must be in place before any activity starts an AsyncTask, or that task would bypass the
		// paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		c3dDirectory = new File(Environment.getExternalStorageDirectory(), "c3dDirectory");
		// no first-run download prompt
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("DownloadSampleFiles", false).commit();
	}

	@After
	public void tearDown() {
		// main stays null in tests that never build it, such as the adapter test. The back press
		// and the settle after it let any closing work finish before the next test.
		if (main != null)
			main.onBackPressed();
		settle();
		System.setProperty("os.arch", arch);
	}

	@Test
	public void browseFoldersFindAndPickAModel() throws Exception {
		CTestModels.model(c3dDirectory, "Office");
		File plan = CTestModels.drawing(new File(c3dDirectory, "projects"), "Plan");
		new File(c3dDirectory, "transactions").mkdirs();
		// An empty transactions folder and a plain file sit next to the models, yet the listing
		// below shows only the .c3dm file and the projects folder.
		Files.write(new File(c3dDirectory, "notes.txt").toPath(), new byte[] { 1 });
		// Granted before the main screen is built, ahead of browsing external storage.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();

		main.findViewById(R.id.openFileBtn).performClick();
		// The browser is started with request code 1.
		CAndroidBrowserActivity browser = (CAndroidBrowserActivity) start(main, CAndroidBrowserActivity.class, 1);
		ListView list = browser.getListView();
		// Listing order is not asserted, so the rows are sorted before comparing.
		assertEquals(Arrays.asList("Office.c3dm", "projects"), sorted(rows(list)));

		// The item is clicked by its position in the adapter with a null view and id 0; here only
		// the position matters.
		list.performItemClick(null, rows(list).indexOf("projects"), 0);
		assertEquals(Arrays.asList("Plan.c3dm"), rows(list));
		// back goes up one level. home returns to c3dDirectory from any depth, shown by clicking
		// it from inside projects.
		browser.findViewById(R.id.back_button).performClick();
		assertEquals(Arrays.asList("Office.c3dm", "projects"), sorted(rows(list)));
		list.performItemClick(null, rows(list).indexOf("projects"), 0);
		browser.findViewById(R.id.home_button).performClick();
		assertEquals(Arrays.asList("Office.c3dm", "projects"), sorted(rows(list)));

		((EditText) browser.findViewById(R.id.search_edittext)).setText("Plan");
		// The matches are listed in an alert dialog. Clicking the first one picks it, and the
		// browser finishes with RESULT_OK and the file's path in browserPath.
		browser.findViewById(R.id.search_button).performClick();
		AlertDialog found = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Plan.c3dm", found.getListView().getAdapter().getItem(0).toString());
		shadowOf(found).clickOnItem(0);
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(plan.getPath(), shadowOf(browser).getResultIntent().getStringExtra("browserPath"));

		// Once the browser's result reaches the main screen, the main screen starts
		// COpenC3DFileActivity with the picked path.
		finish(main, browser);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(COpenC3DFileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(plan.getPath(), open.getStringExtra("path"));
	}

	@Test
	public void openAModelAndSeeItsProperties() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// open covers browsing, the pick and the whole open chain, so the file is fully loaded
		// before the checks below.
		open(CTestModels.model(c3dDirectory, "Office"));

		assertTrue(main.findViewById(R.id.showSceneBtn).isEnabled());
		assertTrue(main.findViewById(R.id.openIboxBtn).isEnabled());
		assertTrue(main.findViewById(R.id.closeFileBtn).isEnabled());
		// While a file is open, opening another one is disabled.
		assertFalse(main.findViewById(R.id.openFileBtn).isEnabled());
		List<String> properties = properties();
		// The fourth row is the file date. Its time depends on the default time zone, so only the
		// date prefix is checked, and the row is removed so the others can be compared in order.
		assertTrue(properties.get(3), properties.remove(3).startsWith("02 Mar 2026 "));
		assertEquals(Arrays.asList("Office floor", "ann@example.com", "OWNER", "3"), properties);
		assertEquals(Arrays.asList(CTestModels.DOCUMENT), rows((ListView) main.findViewById(R.id.documentsList)));
		assertNotNull(((IProjectManager) main.getContextObject("PROJECT_MANAGER").getObject()).getActiveProject());
		C3DHyperModelManager models = (C3DHyperModelManager) main.getContextObject("3D_HYPER_MODEL_MANAGER").getObject();
		assertEquals(1, models.getModelCount());
		// The model is registered under Model_ plus the file's name.
		assertEquals(2, models.getModel("Model_Office").getNumComponents());
		IClassManager classes = (IClassManager) main.getContextObject("CLASS_MANAGER").getObject();
		for (String c : new String[] { "Building", "Floor", "Room", "Component", "Annotation" })
			assertNotNull(c, classes.getClass(c));

		Intent scene = showScene();
		assertEquals(Arrays.asList("Building"), scene.getStringArrayListExtra("root_nodes"));
		// The getter's default is true, so reading false proves the extra was explicitly set to
		// false.
		assertFalse(scene.getBooleanExtra("IsDrawing", true));
	}

	@Test
	public void aComponentStoredHiddenKeepsItsColour() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// The extra row marks component 1 of class Component with visible 0.
		open(new CTestModels.Builder("Office", false).info(CTestModels.MODEL_INFO)
				.sql("INSERT INTO project_visual_properties (class, component, visible) VALUES (?, ?, ?)", "Component", "1", 0)
				.write(c3dDirectory));

		IComponentPropertyManager properties = (IComponentPropertyManager) main.getContextObject("COMPONENT_PROPERTY_MANAGER").getObject();
		CComponent one = ((ISearchEngine) main.getContextObject("SEARCH_ENGINE").getObject()).getComponent("Component", "1");
		// Stored hidden, the component loads invisible with no colour and no transparency set.
		assertFalse(properties.isVisible(one));
		assertNull(properties.getColor(one));
		assertFalse(properties.isTransparent(one));
	}

	@Test
	public void anAfternoonFileDateIsShownWithItsPM() throws Exception {
		// A copy, so changing the date leaves the shared MODEL_INFO untouched for other tests.
		Map<String, String> info = new LinkedHashMap<String, String>(CTestModels.MODEL_INFO);
		info.put("file.date", "Mon Mar 02 15:15:00 UTC 2026");
		TimeZone zone = TimeZone.getDefault();
		// With UTC as the default zone, the file date's 15:15 UTC formats as 03:15:00 PM UTC. The
		// finally block restores the zone so later tests keep their own.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
			open(new CTestModels.Builder("Office", false).info(info).write(c3dDirectory));

			assertEquals("02 Mar 2026 03:15:00 PM UTC", properties().get(3));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void openADrawing() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		open(CTestModels.drawing(c3dDirectory, "Plan"));

		assertTrue(main.findViewById(R.id.showSceneBtn).isEnabled());
		C3DHyperDrawingManager drawings = (C3DHyperDrawingManager) main.getContextObject("HYPER_DRAWING_MANAGER").getObject();
		assertEquals(1, drawings.getDrawingCount());
		Intent scene = showScene();
		assertEquals(Arrays.asList("Floor"), scene.getStringArrayListExtra("root_nodes"));
		// The default passed here is false, so reading true proves the extra was set.
		assertTrue(scene.getBooleanExtra("IsDrawing", false));
	}

	@Test
	public void aDrawingOpenedAgainShowsAllItsShapes() throws Exception {
		// room for the two squares' 8 vertices, not for 12
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("vertexLoad", "10").commit();
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// The drawing is opened, closed through C3DUnloadActivity with request code 4, and opened
		// again; the second load must still hold both shapes.
		File plan = new CTestModels.Builder("Plan", true).info(CTestModels.MODEL_INFO).shapes(2).write(c3dDirectory);
		open(plan);
		main.findViewById(R.id.closeFileBtn).performClick();
		// settle runs the close work so that the unload activity has been started before run looks
		// for it.
		settle();
		run(main, C3DUnloadActivity.class, 4);

		open(plan);

		C3DHyperDrawingManager drawings = (C3DHyperDrawingManager) main.getContextObject("HYPER_DRAWING_MANAGER").getObject();
		assertEquals(1, drawings.getDrawingCount());
		assertEquals(2, drawings.getDrawing("Drawing_Plan").getShapes().size());
	}

	@Test
	public void aModelThatFailsToLoadIsNotLeftLoaded() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// its database lacks the visual properties read at the end of the load
		open(new CTestModels.Builder("Office", false).info(CTestModels.MODEL_INFO)
				.sql("DROP TABLE project_visual_properties").write(c3dDirectory));

		assertFalse(main.findViewById(R.id.showSceneBtn).isEnabled());
		ILoadManager models = (ILoadManager) main.getContextObject("LOAD_MANAGER").getObject();
		// The load manager is asked by type and name; a load that failed part way must not leave
		// the model marked as loaded.
		assertFalse(models.isLoaded(new CLoadableObject("Model", "Office")));
	}

	@Test
	public void aDrawingThatFailsToLoadIsNotLeftLoaded() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// its database lacks the visual properties read at the end of the load
		open(new CTestModels.Builder("Plan", true).info(CTestModels.MODEL_INFO)
				.sql("DROP TABLE project_visual_properties").write(c3dDirectory));

		assertFalse(main.findViewById(R.id.showSceneBtn).isEnabled());
		IDrawingLoadManager drawings = (IDrawingLoadManager) main.getContextObject("DRAWING_LOAD_MANAGER").getObject();
		assertFalse(drawings.isLoaded(new CLoadableObject("Drawing", "Plan")));
	}

	@Test
	public void openAModelHandedOverByAnotherApp() throws Exception {
		File office = CTestModels.model(c3dDirectory, "Office");
		// another app starts this one's process at the hand-over screen: no tracker yet
		java.lang.reflect.Field tracker = CAnalyticsTrackers.class.getDeclaredField("sInstance");
		// The static tracker field is cleared to null through reflection, so the association
		// screen runs as it would in a fresh process.
		tracker.setAccessible(true);
		tracker.set(null, null);
		Activity association = Robolectric.buildActivity(CFileAssociationActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(office))).setup().get();
		// The association screen does not open the file itself; it forwards the file to the main
		// screen.
		Intent toMain = shadowOf(association).getNextStartedActivity();
		assertEquals(C3dMainActivity.class.getName(), toMain.getComponent().getClassName());

		main = Robolectric.buildActivity(C3dMainActivity.class, toMain).setup().get();
		// peek leaves the intent queued, so run can still take it with request code 2.
		IntentForResult open = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(office.getPath(), open.intent.getStringExtra("path"));
		run(main, COpenC3DFileActivity.class, 2);

		assertTrue(main.findViewById(R.id.closeFileBtn).isEnabled());
		assertEquals("Office floor", properties().get(0));
		assertEquals(1, ((C3DHyperModelManager) main.getContextObject("3D_HYPER_MODEL_MANAGER").getObject()).getModelCount());
	}

	@Test
	public void openADocumentThroughTheFileProvider() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		open(CTestModels.model(c3dDirectory, "Office"));
		// a PDF viewer on the device
		Intent viewPdf = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
		// A viewer registered with a filter for ACTION_VIEW, CATEGORY_DEFAULT and application/pdf
		// lets the document's view intent resolve.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);

		ListView documents = (ListView) main.findViewById(R.id.documentsList);
		// Position 0 is the model's only document row.
		documents.performItemClick(null, 0, 0);

		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The document is shared as a content URI under the app's authority with read permission
		// granted, not as a file path.
		assertEquals("content", view.getData().getScheme());
		assertEquals("selveria.c3d.android", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The document is first copied into documentsPath. The provider's query then reports the
		// copy's display name and byte size.
		File copied = new File(C3dMainActivity.documentsPath, CTestModels.DOCUMENT);
		assertTrue(copied.exists());
		Cursor shared = main.getContentResolver().query(view.getData(), null, null, null, null);
		assertTrue(shared.moveToFirst());
		assertEquals(CTestModels.DOCUMENT, shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		assertEquals(copied.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
		shared.close();
	}

	@Test
	public void aShorterDocumentListReplacesTheRows() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CDocumentsAdapter adapter = new CDocumentsAdapter(activity, R.layout.documentsproperties, new String[] { "A.pdf", "B.pdf" });
		// setData replaces the rows instead of adding to them: the count drops from 2 to 1, and
		// row 0 shows the new name.
		adapter.setData(new String[] { "C.pdf" });
		assertEquals(1, adapter.getCount());
		assertEquals("C.pdf", ((TextView) adapter.getView(0, null, null).findViewById(R.id.docTitle)).getText().toString());
	}

	@Test
	public void closeTheFile() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		open(CTestModels.model(c3dDirectory, "Office"));

		main.findViewById(R.id.closeFileBtn).performClick();
		settle();
		// Closing runs through C3DUnloadActivity with request code 4, and afterwards the screen
		// and the engine return to their state with no file.
		run(main, C3DUnloadActivity.class, 4);

		assertEquals(View.INVISIBLE, main.findViewById(R.id.projectPropertiesList).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.documentsList).getVisibility());
		assertTrue(main.findViewById(R.id.openFileBtn).isEnabled());
		assertFalse(main.findViewById(R.id.closeFileBtn).isEnabled());
		assertFalse(main.findViewById(R.id.showSceneBtn).isEnabled());
		assertNull(((IProjectManager) main.getContextObject("PROJECT_MANAGER").getObject()).getActiveProject());
		assertEquals(0, ((C3DHyperModelManager) main.getContextObject("3D_HYPER_MODEL_MANAGER").getObject()).getModelCount());
		// Closing also removes the pi_file_id preference.
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("pi_file_id", null));
	}

	@Test
	public void aDamagedFileFailsWithoutACrash() throws Exception {
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// Two kinds of damage: a file that is not a zip, and one with no database. Each must leave
		// the screen as it was before the open, with only opening enabled and the properties list
		// and progress bar hidden.
		for (File damaged : new File[] { CTestModels.notAZip(c3dDirectory, "Broken"),
				CTestModels.withoutDatabase(c3dDirectory, "Empty") }) {
			open(damaged);
			assertFalse(damaged.getName(), main.findViewById(R.id.showSceneBtn).isEnabled());
			assertFalse(damaged.getName(), main.findViewById(R.id.closeFileBtn).isEnabled());
			assertTrue(damaged.getName(), main.findViewById(R.id.openFileBtn).isEnabled());
			assertEquals(damaged.getName(), View.INVISIBLE, main.findViewById(R.id.projectPropertiesList).getVisibility());
			// Visibility is read directly because properties() fails when the list is hidden.
			assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar1).getVisibility());
		}
	}

	/** The browser's pick handed to the main screen, as browsing ends, then the open chain. */
	private void open(File c3dm) {
		main.findViewById(R.id.openFileBtn).performClick();
		// Taking the intent removes it from the queue. The browser itself is never built; its
		// result is handed back directly.
		IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CAndroidBrowserActivity.class.getName(), browse.intent.getComponent().getClassName());
		shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("browserPath", c3dm.getPath()));
		// The open activity is started with request code 2.
		run(main, COpenC3DFileActivity.class, 2);
	}

	private Intent showScene() {
		main.findViewById(R.id.showSceneBtn).performClick();
		// The scene activity is never built; only the intent that would start it is checked.
		Intent scene = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(C3DSceneActivity.class.getName(), scene.getComponent().getClassName());
		return scene;
	}

	/**
	 * Starts the activity the caller asked for, runs it with its background tasks and the
	 * activities it starts in turn, and hands its result back to the caller.
	 */
	private void run(Activity caller, Class<? extends Activity> expected, int requestCode) {
		// settle first, so any pending work that starts the expected activity has run.
		settle();
		Activity started = start(caller, expected, requestCode);
		// Child activities run depth first until the started activity is finishing or has started
		// nothing more. Each recursive run removes its intent from the queue through start, so the
		// loop always moves on.
		while (!started.isFinishing() && shadowOf(started).peekNextStartedActivityForResult() != null) {
			IntentForResult next = shadowOf(started).peekNextStartedActivityForResult();
			run(started, classOf(next.intent), next.requestCode);
		}
		// If the loop stopped because nothing more was started while the activity is still open,
		// finish fails with "still open".
		finish(caller, started);
	}

	private Activity start(Activity caller, Class<? extends Activity> expected, int requestCode) {
		// A null here means the caller started nothing, which fails with the expected class name
		// in the message.
		IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("nothing started " + expected.getSimpleName(), next);
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		// Built from the very intent the caller queued, so the activity sees the same extras.
		Activity started = Robolectric.buildActivity(expected, next.intent).setup().get();
		settle();
		return started;
	}

	private void finish(Activity caller, Activity started) {
		assertTrue(started.getClass().getSimpleName() + " still open", started.isFinishing());
		// The started activity's own intent, with its component set, goes back with the result, so
		// receiveResult can match it to the caller's pending request.
		shadowOf(caller).receiveResult(started.getIntent().setComponent(started.getComponentName()),
				shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		settle();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// An unknown class becomes an AssertionError, so it fails the test instead of being a
			// checked exception.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the AsyncTasks' background work and the main looper until both are idle. */
	private void settle() {
		// The looper is idled first so posted work can queue tasks. The loop repeats while runAll
		// ran anything, since a finished task posts its result to the looper and that result may
		// start another task. The final idle delivers what the last task posted.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> properties() {
		ListView list = (ListView) main.findViewById(R.id.projectPropertiesList);
		// Fails if the list is hidden, so this helper is only used once a file is open.
		assertEquals(View.VISIBLE, list.getVisibility());
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			values.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.propertiesText)).getText().toString());
		return values;
	}

	private static List<String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(String.valueOf(adapter.getItem(i)));
		return rows;
	}

	private static List<String> sorted(List<String> rows) {
		// Sorts a copy, leaving the caller's list in adapter order.
		List<String> copy = new ArrayList<String>(rows);
		java.util.Collections.sort(copy);
		return copy;
	}
}
