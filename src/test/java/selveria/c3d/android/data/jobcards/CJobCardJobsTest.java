package selveria.c3d.android.data.jobcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CStubCloud;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.testdata.CPlannerModel;
import selveria.c3d.android.testdata.CTestModels;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;
import selveria.c3d.security.cas.common.ICASRestClient;
import server.CStubData;

import com.selveria.c3d.core.geometry.CComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cct.lucas.client.LucasTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job J17 (issue 14): the job cards of a Planner file (CPlannerModel), from the main screen
 * signed in to the cloud stand-in, through C3DSceneActivity's explorer.
 */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CJobCardJobsTest {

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

	@Before
	public void openThePlannerFile() throws Exception {
		arch = CTestModels.onDevice();
		CStubCloud.signedIn("ann@mail.example", "pw1");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("DownloadSampleFiles", false).commit();
		// the main screen signs in at its start (and waits for it)
		main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		ShadowPausedAsyncTask.overrideExecutor(background);
		File planner = CPlannerModel.write(new File(Environment.getExternalStorageDirectory(), "c3dDirectory"), "Works", FILE_ID);
		main.findViewById(R.id.openFileBtn).performClick();
		IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("browserPath", planner.getPath()));
		run(main);
		main.findViewById(R.id.showSceneBtn).performClick();
		Intent show = shadowOf(main).getNextStartedActivityForResult().intent;
		scene = Robolectric.buildActivity(C3DSceneActivity.class, show).setup().get();
		settle();
		// the explorer's "JobCards"
		scene.findViewById(R.id.explorer_bottom_item).performClick();
		settle();
	}

	@After
	public void closeTheFile() {
		main.onBackPressed();
		if (shadowOf(main).peekNextStartedActivityForResult() != null)
			run(main);
		System.setProperty("os.arch", arch);
	}

	@Test
	public void theListShowsTheCardsAndATapShowsOneWithItsObject() {
		ExpandableListView list = (ExpandableListView) scene.findViewById(R.id.exp_ann_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			names.add(name(list, i).getText().toString());
		Collections.sort(names);
		assertEquals(Arrays.asList("T1", "T2"), names);

		name(list, position(list, "T1")).performClick();
		settle();
		CJobCardInfoFragment info = (CJobCardInfoFragment) scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout);
		assertTrue(((Button) info.getView().findViewById(R.id.jobcard_info_name)).getText().toString().startsWith("Pour slab"));
		assertEquals("Sam", info.siteEngineer.getText().toString());
		CComponent[] highlighted = ((I3DHighlightManager) scene.getContextObject("GRAPHIC_HIGHLIGHT_MANAGER").getObject()).getHighlightedObjects();
		assertEquals(1, highlighted.length);
		assertEquals("1", highlighted[0].getComponentId());
	}

	private static Button name(ExpandableListView list, int group) {
		return (Button) list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(R.id.ann_name_tv);
	}

	private static int position(ExpandableListView list, String taskId) {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			if (((CJobCard) list.getExpandableListAdapter().getGroup(i)).getTaskId().equals(taskId))
				return i;
		return -1;
	}

	private void run(Activity caller) {
		settle();
		IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull(next);
		Activity started = build(next.intent).setup().get();
		settle();
		while (!started.isFinishing() && shadowOf(started).peekNextStartedActivityForResult() != null)
			run(started);
		assertTrue(started.isFinishing());
		shadowOf(caller).receiveResult(next.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
		settle();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> build(Intent intent) {
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void settle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
