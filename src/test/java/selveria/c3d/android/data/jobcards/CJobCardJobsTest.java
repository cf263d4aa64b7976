/*
 * Drives the job-card workflow end to end under Robolectric. Before each test the main screen is
 * signed in and started, and a generated Planner model is opened. The scene activity is then built
 * from the intent the main screen starts, and the explorer's job-card list is opened. Each test
 * either taps a list row, or opens the carousel, edits a card through its dialogs and submits it.
 * An online submit is checked through the upload activity and the server's stored transaction. An
 * offline submit, made by clearing the active network, is checked as a new file in the
 * transactions folder. CMainScreen.settle runs after each click that schedules work, so
 * main-looper messages and queued AsyncTasks finish before anything is asserted.
 */
package selveria.c3d.android.data.jobcards;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.net.ConnectivityManager;
import android.os.Environment;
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
import selveria.c3d.android.data.property.CMainScreen;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.testdata.CPlannerModel;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;
import selveria.c3d.security.cas.common.ICASRestClient;
import server.CStubData;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.graphics.core.camera.I3DCamera;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cct.lucas.client.LucasTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The job cards of a Planner file (CPlannerModel), from the main screen
 * signed in to the cloud stand-in, through C3DSceneActivity's explorer.
 */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CJobCardJobsTest {

	/**
	 * The same id is written into the generated model, used to look up transactions on the server,
	 * and expected as the first line of an offline transaction file.
	 */
	private static final String FILE_ID = CStubData.fileId("Office", "Office.c3dm");
	private CMainScreen screen;
	private C3DSceneActivity scene;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the whole class and stopped in @AfterClass, so every test shares one
		// server.
		CStubCloud.start();
	}

	@AfterClass
	public static void stopServer() {
		CStubCloud.server.stop();
	}

	@Before
	public void openThePlannerFile() throws Exception {
		screen = new CMainScreen();
		// The sign-in must be registered before start(), because the main screen signs in while it
		// starts.
		CStubCloud.signedIn("ann@mail.example", "pw1");
		// the main screen signs in at its start (and waits for it)
		screen.start();
		screen.open(CPlannerModel.write(new File(Environment.getExternalStorageDirectory(), "c3dDirectory"), "Works", FILE_ID));
		screen.main.findViewById(R.id.showSceneBtn).performClick();
		// Robolectric records the started intent instead of launching the activity, so the scene
		// is built from that intent and setup() drives its lifecycle.
		Intent show = shadowOf(screen.main).getNextStartedActivityForResult().intent;
		scene = Robolectric.buildActivity(C3DSceneActivity.class, show).setup().get();
		// The scene's loading work must finish before the explorer item exists to be clicked.
		screen.settle();
		// the explorer's "JobCards"
		scene.findViewById(R.id.explorer_bottom_item).performClick();
		screen.settle();
	}

	@After
	public void closeTheFile() throws Exception {
		// Back may start an activity for a result; when it does, run executes it and returns its
		// result, so nothing is left pending when close() empties the transactions folder.
		screen.main.onBackPressed();
		if (shadowOf(screen.main).peekNextStartedActivityForResult() != null)
			screen.run(screen.main);
		screen.close();
	}

	@Test
	public void theListShowsTheCardsAndATapShowsOneWithItsObject() {
		// Confirms that the sign-in done during start() produced an authenticated user before the
		// list content is checked.
		assertNotNull(((ICASRestClient) C3dMainActivity.lucasAuthenticationClient.getObject()).getAuthenticatedUser());
		ExpandableListView list = (ExpandableListView) scene.findViewById(R.id.exp_ann_list);
		List<String> names = new ArrayList<String>();
		// Rows are read by group index, which matches the list's child index only while every row
		// is collapsed and none is scrolled off. Sorting makes the check independent of adapter
		// order.
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			names.add(name(list, i).getText().toString());
		Collections.sort(names);
		assertEquals(Arrays.asList("T1", "T2"), names);

		// The row is found by task id through the adapter, not by its shown text, so the tap hits
		// T1 whatever the order.
		name(list, position(list, "T1")).performClick();
		screen.settle();
		// After the tap, the card's info fragment sits in objectLayout; its name button starts
		// with the card title and siteEngineer shows its engineer.
		CJobCardInfoFragment info = (CJobCardInfoFragment) scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout);
		assertTrue(((Button) info.getView().findViewById(R.id.jobcard_info_name)).getText().toString().startsWith("Pour slab"));
		assertEquals("Sam", info.siteEngineer.getText().toString());
		// The tap also highlights the card's component through the scene's highlight manager:
		// exactly one component, with id "1".
		CComponent[] highlighted = ((I3DHighlightManager) scene.getContextObject("GRAPHIC_HIGHLIGHT_MANAGER").getObject()).getHighlightedObjects();
		assertEquals(1, highlighted.length);
		assertEquals("1", highlighted[0].getComponentId());
		// and the camera zooms to it: component 1 is the unit box at the origin
		assertArrayEquals(new float[] { 0.5f, 0.5f, 0.5f }, ((I3DCamera) scene.getContextObject("3D_CAMERA").getObject()).getCurrentCenter(), 1e-4f);
	}

	@Test
	public void aCardEditedInTheCarouselIsSubmittedAsATransaction() throws Exception {
		CJobCardInfoFragment card = edit(carouselCard("T1"));
		attachPhoto(card);
		card.getView().findViewById(R.id.jobcard_submit_btn).performClick();
		IntentForResult upload = shadowOf(scene).peekNextStartedActivityForResult();
		// Request code 5 and the JobCard extra mark the upload started for a job card. run
		// executes that activity and hands its result back to the scene.
		assertEquals(5, upload.requestCode);
		assertTrue(upload.intent.getBooleanExtra("JobCard", false));
		screen.run(scene);
		// The first transaction stored under FILE_ID must carry each edited value, and the
		// attachment as well.
		String sent = CStubCloud.data.transactions(FILE_ID).get(0).content;
		assertNewValues(sent);
		// the picture, as a PNG in Base64, under the name the scene gave it
		assertTrue(sent, sent.contains("<attachment name=\"JPEG_") && sent.contains("type=\"jpg\"><![CDATA[iVBORw0KGgo"));
		assertEquals("Transaction Successfully Committed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineTheEditedCardGoesIntoATransactionFile() throws Exception {
		CJobCardInfoFragment card = edit(carouselCard("T1"));
		// With a null active network the app sees no connection, so submit writes a file instead
		// of starting the upload.
		ConnectivityManager network = (ConnectivityManager) scene.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		// the folder is fixed when the main screen's class loads
		File folder = screen.transactions();
		// mkdirs makes sure list() returns an array rather than null for the snapshot below.
		folder.mkdirs();
		// Names listed before the submit are removed afterwards, so only files this submit created
		// are counted.
		List<String> queued = new ArrayList<String>(Arrays.asList(folder.list()));
		card.getView().findViewById(R.id.jobcard_submit_btn).performClick();
		// No activity was started, which shows the offline path skipped the upload.
		assertNull(shadowOf(scene).peekNextStartedActivityForResult());
		List<String> added = new ArrayList<String>(Arrays.asList(folder.list()));
		added.removeAll(queued);
		assertEquals(1, added.size());
		String file = new String(Files.readAllBytes(new File(folder, added.get(0)).toPath()), StandardCharsets.UTF_8);
		// The file's first line names the model it belongs to.
		assertTrue(file, file.startsWith("file.id=" + FILE_ID));
		assertNewValues(file);
	}

	@Test
	public void aSecondSaveWithoutChangesQueuesNoSecondTransaction() throws Exception {
		CJobCardInfoFragment card = edit(carouselCard("T1"));
		shadowOf((ConnectivityManager) scene.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		File folder = screen.transactions();
		folder.mkdirs();
		List<String> queued = new ArrayList<String>(Arrays.asList(folder.list()));
		// The second click comes with no further edits, so it must add no file and must show the
		// no-changes toast.
		card.getView().findViewById(R.id.jobcard_submit_btn).performClick();
		card.getView().findViewById(R.id.jobcard_submit_btn).performClick();
		List<String> added = new ArrayList<String>(Arrays.asList(folder.list()));
		added.removeAll(queued);
		assertEquals(1, added.size());
		assertEquals("No Changes has occured! No transaction to submit!", ShadowToast.getTextOfLatestToast());
	}

	/** Comment typed, Status picked from its lookup, Due picked in the date dialog. */
	private CJobCardInfoFragment edit(CJobCardInfoFragment card) {
		((EditText) field(card, "Comment")).setText("checked");
		// The status lookup opens an alert dialog; clickOnItem(1) picks its second entry, which
		// the check below reads as "Done".
		field(card, "Status *").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		field(card, "Due").performClick();
		// The date picker is shown as a DialogFragment, and it can only be found by tag once the
		// pending fragment transaction has run.
		screen.settle();
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) card.getFragmentManager().findFragmentByTag("CDatePickerFrag")).getDialog();
		// DatePicker months are zero-based, so month 5 shows as "06" in the field's year-month-day
		// text.
		date.updateDate(2024, 5, 3);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		screen.settle();
		assertEquals("Done", field(card, "Status *").getText().toString());
		assertEquals("2024-06-03", field(card, "Due").getText().toString());
		return card;
	}

	/** jobcard_attach_img, and a picture picked in the gallery app of the chooser. */
	private void attachPhoto(CJobCardInfoFragment card) throws Exception {
		// One activity with a default-category filter is registered for each action, so both the
		// capture and pick intents resolve and the app builds a chooser. The package names differ
		// by the length of the action string.
		for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, Intent.ACTION_PICK }) {
			ComponentName app = new ComponentName("org.example." + action.length(), "org.example.App");
			shadowOf(scene.getPackageManager()).addActivityIfNotPresent(app);
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(scene.getPackageManager()).addIntentFilterForActivity(app, filter);
		}
		card.getView().findViewById(R.id.jobcard_attach_img).performClick();
		IntentForResult chooser = shadowOf(scene).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The resolver returns the 8x6 PNG encoded here for this URI, so when the scene reads the
		// picked picture it gets real image bytes.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(scene.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		// The result is delivered against the chooser's intent, with the picked URI as its data.
		shadowOf(scene).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent(Intent.ACTION_PICK, picture));
		screen.settle();
		// Exactly one media item confirms that the picture was read and attached to the card.
		assertEquals(1, card.getJobCard().getMedia().size());
	}

	/**
	 * Each edited value must appear as a CDATA newvalue element, both in an uploaded transaction
	 * and in an offline file.
	 */
	private static void assertNewValues(String transaction) {
		for (String value : new String[] { "checked", "Done", "2024-06-03" })
			assertTrue(transaction, transaction.contains("<newvalue><![CDATA[" + value + "]]></newvalue>"));
	}

	@Test
	public void aFieldTheMetaTableMarksReadOnlyDoesNotEdit() {
		CJobCardInfoFragment card = carouselCard("T1");
		EditText ref = (EditText) field(card, "Ref");
		// The meta table marks Ref read-only, so it cannot take focus. setText still changes the
		// text in code, yet submit finds no change: it starts no upload and shows the no-changes
		// toast.
		assertFalse(ref.isFocusable());
		ref.setText("B-9");
		card.getView().findViewById(R.id.jobcard_submit_btn).performClick();
		assertNull(shadowOf(scene).peekNextStartedActivityForResult());
		assertEquals("No Changes has occured! No transaction to submit!", ShadowToast.getTextOfLatestToast());
	}

	/** action_btn opens the carousel; its page of the task. */
	private CJobCardInfoFragment carouselCard(String taskId) {
		// The carousel is opened on every call. Its page is then found among its child fragments
		// by task id, and an AssertionError is thrown when none matches.
		scene.findViewById(R.id.action_btn).performClick();
		screen.settle();
		Fragment carousel = scene.getSupportFragmentManager().findFragmentById(R.id.carouselLayout);
		assertEquals(View.VISIBLE, scene.findViewById(R.id.carouselLayout).getVisibility());
		for (Fragment page : carousel.getChildFragmentManager().getFragments())
			if (page instanceof CJobCardInfoFragment && ((CJobCardInfoFragment) page).getJobCard().getTaskId().equals(taskId))
				return (CJobCardInfoFragment) page;
		throw new AssertionError("no page of " + taskId);
	}

	/** The value box of the card's field with the given label. */
	private static TextView field(CJobCardInfoFragment card, String label) {
		// Each row of jobcard_additional_info has a label and a value view. Matching is by the
		// exact label text, including the " *" of required fields such as "Status *".
		ViewGroup rows = (ViewGroup) card.getView().findViewById(R.id.jobcard_additional_info);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.propertyLabel)).getText().toString().equals(label))
				return (TextView) rows.getChildAt(i).findViewById(R.id.propertyValue);
		throw new AssertionError("no field " + label);
	}

	/** The name button of a card's row in the list (all rows collapsed). */
	private static Button name(ExpandableListView list, int group) {
		// getChildAt counts from the first visible row, so a group index maps to its row only
		// while nothing is collapsed open or scrolled. getChildAt(-1) gives null.
		return (Button) list.getChildAt(group).findViewById(R.id.ann_name_tv);
	}

	/**
	 * Returns -1 when no group has the task id.
	 */
	private static int position(ExpandableListView list, String taskId) {
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++)
			if (((CJobCard) list.getExpandableListAdapter().getGroup(i)).getTaskId().equals(taskId))
				return i;
		return -1;
	}
}
