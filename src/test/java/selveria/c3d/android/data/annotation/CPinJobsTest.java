/*
 * Drives the pin screens of the 3D scene under Robolectric against the local server that
 * CStubCloud starts once for the class. Each test calls showPins, which signs a user in and builds
 * a model with two pins and their additional properties. It then opens that model from the main
 * screen, builds the scene from the intent the main screen fires, and switches the explorer to the
 * pin list. Clicks go to real views, with screen.settle after each step so posted work runs, and
 * upload() runs any started upload by hand and hands its result back to the scene. Online saves
 * are checked in the server's recorded transactions for the file, offline saves in the main
 * screen's transaction folder.
 */
package selveria.c3d.android.data.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cct.lucas.client.LucasTestRunner;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CStubCloud;
import selveria.c3d.android.data.property.CMainScreen;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.android.testdata.CTestModels;
import selveria.c3d.android.transaction.CUploadDataActivity;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;
import server.CStubData;

import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.kernel.ISearchEngine;

/**
 * Punch-list pins of a model shown from the main screen, created, updated
 * and verified, each change sent to the cloud stand-in or queued in a transaction file.
 */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CPinJobsTest {
	/**
	 * Used both as the model's file.id and as the key for the server's transaction lookup in
	 * sent(), so it must name the folder and file that CStubCloud.start writes
	 * (Office/Office.c3dm).
	 */
	private static final String FILE_ID = CStubData.fileId("Office", "Office.c3dm");
	/**
	 * JUnit makes a new instance for each test, so each test gets its own main-screen driver,
	 * closed in tearDown.
	 */
	private final CMainScreen screen = new CMainScreen();
	/**
	 * Set only by showPins, and every helper reads it, so showPins must be the first step of each
	 * test.
	 */
	private C3DSceneActivity scene;

	/**
	 * The server lives for the whole class, so transactions from earlier tests stay recorded; this
	 * is why sent() reads only the newest one.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		CStubCloud.start();
	}

	@AfterClass
	public static void stopServer() {
		CStubCloud.server.stop();
	}

	/**
	 * Clearing the provider cache after the screen closes means the next test's new storage
	 * folders are resolved again rather than taken from the cache.
	 */
	@After
	public void tearDown() {
		screen.close();
		forgetFileProviderRoots();
	}

	/** The file provider keeps the folders of its first use in a static cache; each test has its own. */
	private static void forgetFileProviderRoots() {
		// Reads FileProvider's private static field sCache by reflection; if the field cannot be
		// found or read, the test fails with an AssertionError instead of running with the
		// previous test's folders.
		try {
			java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void createAPinOnline() throws Exception {
		// Signed in as the same user the file is shared with as editor, so creating a pin is
		// allowed.
		showPins("ann@mail.example", "pw1", "ann@mail.example");
		// The rows were inserted with Leaking tap first, but the list shows Cracked tile first, so
		// the expected order is the list's own order.
		assertEquals(Arrays.asList("Cracked tile", "Leaking tap"), pins());
		// The action button puts the create panel into objectLayout, and panel() reads it from
		// there after settle.
		scene.findViewById(R.id.action_btn).performClick();
		screen.settle();
		CCreatePinFragment create = (CCreatePinFragment) panel();
		// Places the pin on component 2 directly, because a real tap picks the object from
		// GPU-rendered colours.
		tap(create, "2");
		((EditText) create.getView().findViewById(R.id.ann_desc_edittext)).setText("Loose handle");
		// Saving while online starts the upload activity for result rather than writing a queued
		// transaction file.
		create.getView().findViewById(R.id.pin_save_btn).performClick();
		screen.settle();

		CUploadDataActivity upload = upload();
		// The Type extra is what tells the upload activity which kind of change it sends.
		assertEquals("Create", upload.getIntent().getStringExtra("Type"));
		String sent = sent();
		assertTrue(sent, sent.contains("<annotation action=\"insert\""));
		assertTrue(sent, sent.contains("<description>Loose handle</description>"));
		// the object the pin was placed on
		assertTrue(sent, sent.contains("<relatedobject class=\"Component\" component=\"2\"/>"));
		// The new pin joins the list only after upload() has returned the upload's result to the
		// scene.
		assertEquals(Arrays.asList("Cracked tile", "Leaking tap", "Loose handle"), pins());
	}

	@Test
	public void updateAPinOffline() throws Exception {
		showPins("ann@mail.example", "pw1", "ann@mail.example");
		// With no active network the app counts as offline, so the save below writes a transaction
		// file instead of starting an upload.
		shadowOf((ConnectivityManager) scene.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Leaking tap is P1, which annotation_relations ties to component 1, and that is the
		// component checked as highlighted.
		select("Leaking tap");
		CComponent[] highlighted = ((I3DHighlightManager) scene.getContextObject("GRAPHIC_HIGHLIGHT_MANAGER").getObject()).getHighlightedObjects();
		assertEquals("1", highlighted[0].getComponentId());
		CPinAnnotationInfoFragment info = (CPinAnnotationInfoFragment) panel();
		info.getView().findViewById(R.id.edit_img_btn).performClick();
		ViewGroup properties = (ViewGroup) info.getView().findViewById(R.id.pin_additional_info);
		// Row 0 is the trade property, filled from P1's pin_additional_properties row; the row
		// order follows pin_additional_metadata.
		assertEquals("Plumbing", ((EditText) properties.getChildAt(0).findViewById(R.id.propertyValue)).getText().toString());
		// Row 1 is due_date, whose lookup type is date, so a click on its value opens the picker
		// fragment tagged CDatePickerFrag.
		properties.getChildAt(1).findViewById(R.id.propertyValue).performClick();
		screen.settle();
		CDatePickerFrag picker = (CDatePickerFrag) scene.getSupportFragmentManager().findFragmentByTag("CDatePickerFrag");
		// Picker months are zero-based, so month 0 with day 15 gives a value ending in -01-15,
		// which the regex below expects.
		picker.onDateSet(null, 2027, 0, 15);
		info.getView().findViewById(R.id.pin_save_btn).performClick();
		screen.settle();

		// The transaction folder belongs to this test's screen, so one offline save must leave
		// exactly one file.
		File[] queued = screen.transactions().listFiles();
		assertEquals(1, queued.length);
		String transaction = new String(Files.readAllBytes(queued[0].toPath()), "UTF-8");
		// The first line, file.id=..., ties the queued change to its file.
		assertTrue(transaction, transaction.startsWith("file.id=" + FILE_ID + "\n"));
		assertTrue(transaction, transaction.contains("<annotation action=\"update\""));
		// (?s) lets .* match across the line breaks of the XML.
		assertTrue(transaction, transaction.matches("(?s).*<field name=\"due_date\">\\s*<newvalue><!\\[CDATA\\[2027-01-15]]>.*"));
	}

	@Test
	public void anEditLeftWithoutSavingIsDropped() throws Exception {
		showPins("ann@mail.example", "pw1", "ann@mail.example");
		// This test stays online, but no save is made, so nothing is sent.
		select("Leaking tap");
		CPinAnnotationInfoFragment info = (CPinAnnotationInfoFragment) panel();
		info.getView().findViewById(R.id.edit_img_btn).performClick();
		ViewGroup properties = (ViewGroup) info.getView().findViewById(R.id.pin_additional_info);
		properties.getChildAt(1).findViewById(R.id.propertyValue).performClick();
		screen.settle();
		((CDatePickerFrag) scene.getSupportFragmentManager().findFragmentByTag("CDatePickerFrag")).onDateSet(null, 2027, 0, 15);
		// the edit icon again leaves edit mode without saving
		info.getView().findViewById(R.id.edit_img_btn).performClick();
		// P1's due_date is NULL in the model, so once edit mode is left the field shows the stored
		// empty value and not the picked date.
		assertEquals("", ((EditText) properties.getChildAt(1).findViewById(R.id.propertyValue)).getText().toString());
	}

	@Test
	public void verifyAPinOnline() throws Exception {
		showPins("ann@mail.example", "pw1", "ann@mail.example");
		// Cracked tile is P2, marked DONE and listed in pin_verification_table for the signed-in
		// user, which is why its panel is the verify one.
		select("Cracked tile");
		CVerifyPinFragment verify = (CVerifyPinFragment) panel();
		verify.getView().findViewById(R.id.pin_verify_btn).performClick();
		// Verifying asks for confirmation first; only the positive button goes on to the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		screen.settle();

		CUploadDataActivity upload = upload();
		assertEquals("Verify", upload.getIntent().getStringExtra("Type"));
		// The verification value is today's date in the yyyy-MM-dd form shown by this pattern.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String sent = sent();
		// Punch is the class column of P2's pin_verification_table row, and the date is sent as
		// that class's new value.
		assertTrue(sent, sent.matches("(?s).*<class name=\"Punch\">.*<newvalue><!\\[CDATA\\[" + today + "]]>.*"));
		// After the upload result comes back, the button label changes to mark the pin as
		// verified.
		assertEquals("Verified", ((Button) verify.getView().findViewById(R.id.pin_verify_btn)).getText().toString());
	}

	@Test
	public void aReadOnlyOrSignedOutUserCreatesNoPin() throws Exception {
		// the file as it was shared with ann: bob reads it only
		showPins("bob@mail.example", "pw2", "ann@mail.example");
		// The viewer user is signed in, while the model's info names the editor user with role
		// EDITOR, so the action only shows a toast and leaves objectLayout empty.
		scene.findViewById(R.id.action_btn).performClick();
		screen.settle();
		assertEquals("You don't have Access to Update this file.", ShadowToast.getTextOfLatestToast());
		assertNull(panel());

		// Writes an empty username under the same preference store and encryption key that
		// CStubCloud.signedIn used, so the next action sees no signed-in user.
		new CSecureApplicationPreferences(scene, PreferenceManager.getDefaultSharedPreferences(scene),
				scene.getString(R.string.ENCRYPTION_KEY), true).put(scene.getString(R.string.USERNAME), "");
		scene.findViewById(R.id.action_btn).performClick();
		screen.settle();
		assertEquals("Cannot perform action because you are not signed in.", ShadowToast.getTextOfLatestToast());
		assertNull(panel());
	}

	@Test
	public void aPickedImageIsScaledAndAttachedToTheNewPin() throws Exception {
		showPins("ann@mail.example", "pw1", "ann@mail.example");
		// a gallery and a camera app on the device
		shadowOf(scene.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), app("org.example.gallery"));
		// With both a gallery and a camera registered, the attach button builds a chooser that
		// offers both.
		shadowOf(scene.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app("org.example.camera"));
		scene.findViewById(R.id.action_btn).performClick();
		screen.settle();
		CCreatePinFragment create = (CCreatePinFragment) panel();
		// the form asks for the model's additional pin properties
		assertEquals(2, ((ViewGroup) create.getView().findViewById(R.id.pin_additional_info)).getChildCount());

		// Attaching starts a chooser for result with the scene's PICTURE_REQUEST_CODE, which the
		// result below is matched against.
		create.getView().findViewById(R.id.pin_attach_img).performClick();
		IntentForResult chooser = shadowOf(scene).getNextStartedActivityForResult();
		assertEquals(scene.PICTURE_REQUEST_CODE, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		// The chooser's main intent is the camera; its EXTRA_OUTPUT is a content URI under the
		// app's provider authority, which is why each test clears the provider's root cache.
		Intent camera = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("selveria.c3d.android", photo.getAuthority());
		// The gallery pick is offered as an extra initial intent next to the camera.
		Parcelable[] others = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(Intent.ACTION_PICK, ((Intent) others[0]).getAction());

		// the gallery app hands back a 1280x960 photo
		File picked = new File(scene.getCacheDir(), "picked.png");
		// Writes a real 1280x960 PNG to the cache and returns its file Uri as the chooser's
		// result, as a gallery app would.
		Bitmap image = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		java.io.FileOutputStream out = new java.io.FileOutputStream(picked);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(scene).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		screen.settle();

		ImageView thumb = (ImageView) create.getView().findViewById(R.id.imageToSave);
		assertNotNull(thumb);
		Bitmap attached = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
		// The thumbnail is scaled to a width of 350; its height is not checked.
		assertEquals(350, attached.getWidth());
		// One image is the limit here, so a second attach only shows a toast and starts no
		// activity.
		create.getView().findViewById(R.id.pin_attach_img).performClick();
		assertEquals("Maximum Number of Images Attached Reached", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(scene).getNextStartedActivityForResult());
		// saved offline, the pin keeps the photo
		shadowOf((ConnectivityManager) scene.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Places the new pin on component 1 before saving.
		tap(create, "1");
		((EditText) create.getView().findViewById(R.id.ann_desc_edittext)).setText("Stained wall");
		create.getView().findViewById(R.id.pin_save_btn).performClick();
		screen.settle();
		ExpandableListAdapter adapter = ((ExpandableListView) scene.findViewById(R.id.exp_ann_list)).getExpandableListAdapter();
		// Finds the saved pin by its summary; its media list holds the attached image as bytes,
		// and decoding them checks they are still a valid bitmap.
		List<byte[]> media = ((CAnnotation) adapter.getGroup(pins().indexOf("Stained wall"))).getPinAnnotation().getMedia();
		assertEquals(1, media.size());
		assertNotNull(BitmapFactory.decodeByteArray(media.get(0), 0, media.get(0).length));
	}

	/**
	 * Gives the package manager just enough, a package and an activity name, to resolve the intent
	 * it is registered for.
	 */
	private static ResolveInfo app(String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		return info;
	}

	// ------------------------------------------------------------------ helpers

	/** The pin's object as a tap on the model picks it (the pick reads the colours the GPU renders). */
	private void tap(CCreatePinFragment create, String component) throws Exception {
		// Finds the component through the scene's search engine by its id; placePin is private, so
		// it is called by reflection.
		CComponent object = ((ISearchEngine) scene.getContextObject("SEARCH_ENGINE").getObject()).getComponent(component);
		Method place = CCreatePinFragment.class.getDeclaredMethod("placePin", CComponent.class);
		place.setAccessible(true);
		place.invoke(create, object);
	}

	/** What the stand-in server took last for the file (the server lives through the class's tests). */
	private static String sent() {
		// Transactions for the file collect over all of the class's tests; the last entry is the
		// one from the current test.
		List<CStubData.Transaction> all = CStubCloud.data.transactions(FILE_ID);
		return all.get(all.size() - 1).content;
	}

	/** The summaries in the pin list, in its order. */
	private List<String> pins() {
		// Reads summaries from the adapter's groups, so the result matches what the list shows, in
		// the same order.
		ExpandableListAdapter adapter = ((ExpandableListView) scene.findViewById(R.id.exp_ann_list)).getExpandableListAdapter();
		List<String> pins = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++)
			pins.add(((CAnnotation) adapter.getGroup(i)).getSummary());
		return pins;
	}

	private void select(String pin) {
		ExpandableListView list = (ExpandableListView) scene.findViewById(R.id.exp_ann_list);
		// Builds the pin's group view from the adapter and clicks its name label, so the click
		// does not depend on the list having laid out its rows.
		list.getExpandableListAdapter().getGroupView(pins().indexOf(pin), false, null, list).findViewById(R.id.ann_name_tv).performClick();
		screen.settle();
	}

	private Fragment panel() {
		// Returns null when nothing occupies objectLayout, which the read-only test relies on.
		return scene.getSupportFragmentManager().findFragmentById(R.id.objectLayout);
	}

	/** Signed in as the user, the model shared with the given one as editor opened and shown, the explorer's Pins. */
	private void showPins(String user, String password, String sharedWith) throws Exception {
		// Clears the cache before the first provider use too, since the signed-in setup below uses
		// this test's new storage.
		forgetFileProviderRoots();
		CStubCloud.signedIn(user, password);
		// A copy, so changing it leaves the shared CTestModels.MODEL_INFO as it was; LinkedHashMap
		// keeps its order.
		Map<String, String> info = new LinkedHashMap<String, String>(CTestModels.MODEL_INFO);
		info.put("file.id", FILE_ID);
		// The role is always EDITOR, but it belongs to sharedWith, which can differ from the
		// signed-in user, as in the read-only test.
		info.put("user.role", "EDITOR");
		info.put("user.name", sharedWith);
		// pins(Builder) adds the pin tables and rows before the model is written to a new
		// temporary folder.
		File c3dm = pins(new CTestModels.Builder("Office", false).info(info)).write(Files.createTempDirectory("models").toFile());
		screen.start();
		screen.open(c3dm);
		screen.main.findViewById(R.id.showSceneBtn).performClick();
		// The scene is built from the intent that the main screen started for result, so it opens
		// the same model.
		scene = Robolectric.buildActivity(C3DSceneActivity.class, shadowOf(screen.main).getNextStartedActivityForResult().intent).setup().get();
		screen.settle();
		// The explorer's bottom item swaps in the pin list that every test works on.
		scene.findViewById(R.id.explorer_bottom_item).performClick();
		screen.settle();
		assertTrue(scene.getSupportFragmentManager().findFragmentById(R.id.explorer_frame) instanceof CPinAnnotationListViewFragment);
	}

	/** Two pins, ann's verification of one, their additional properties (a list and a date) and lookups. */
	static CTestModels.Builder pins(CTestModels.Builder b) {
		b.sql("INSERT INTO project_classes (id, name, description) VALUES ('Annotation', 'Annotation', 'Annotation Class')");
		b.sql("CREATE TABLE annotation_properties (id VARCHAR(200), type VARCHAR(100), author VARCHAR(100), summary VARCHAR(100), text VARCHAR(200), status VARCHAR(100), classification VARCHAR(100), timeline_id VARCHAR(100))");
		b.sql("CREATE TABLE annotation_details (id VARCHAR(200), lx FLOAT, ly FLOAT, lz FLOAT, rx FLOAT, ry FLOAT, rz FLOAT, size INTEGER, sizef FLOAT, timeline_id VARCHAR(100))");
		b.sql("CREATE TABLE annotation_relations (class VARCHAR(100), component VARCHAR(200), relationname VARCHAR(100), relatedclass VARCHAR(300), relatedcomponent VARCHAR(300), timeline_id VARCHAR(100))");
		// the camera view each pin was saved with, as the app stores it
		b.sql("CREATE TABLE project_mobile_cameraviews (id VARCHAR(255), fov FLOAT, viewAngle FLOAT, prx FLOAT, pry FLOAT, prz FLOAT, "
				+ "vpx FLOAT, vpy FLOAT, vpz FLOAT, vupx FLOAT, vupy FLOAT, vupz FLOAT, description VARCHAR(255))");
		// P1 on component 1, new; P2 on component 2, done and waiting for ann's verification
		String[][] pins = { { "P1", "Leaking tap", "NEW", "A", "1" }, { "P2", "Cracked tile", "DONE", "B", "2" } };
		for (String[] p : pins) {
			b.sql("INSERT INTO annotation_properties VALUES (?, 'Pin', 'ann', ?, ?, ?, ?, '')", p[0], p[1], p[1], p[2], p[3]);
			// Sets lx and rx to 0.5 for the pin on component 1 and to 2.5 for the pin on component
			// 2.
			b.sql("INSERT INTO annotation_details VALUES (?, ?, 0.5, 1, ?, 0.5, 1, 1, 0.5, '')", p[0], p[4].equals("1") ? 0.5 : 2.5, p[4].equals("1") ? 0.5 : 2.5);
			b.sql("INSERT INTO annotation_relations VALUES ('Annotation', ?, 'annotates', 'Component', ?, '')", p[0], p[4]);
			// Camera view ids take the form Annotation.<pin id>, with the pin's summary as the
			// description.
			b.sql("INSERT INTO project_mobile_cameraviews VALUES (?, 35, 0, 1.5, 0.5, 0.5, 5, 3, 2, 0, 0, 1, ?)", "Annotation." + p[0], p[1]);
		}
		b.sql("CREATE TABLE pin_verification_table (id VARCHAR(300), username VARCHAR(300), status VARCHAR(100), class VARCHAR(300), class_id VARCHAR(300), variable VARCHAR(300))");
		// P2's row has a NULL status for the signed-in user, which is what makes its panel the
		// verify panel.
		b.sql("INSERT INTO pin_verification_table VALUES ('P2', 'ann@mail.example', NULL, 'Punch', 'punch_7', 'verified')");
		b.sql("CREATE TABLE pin_additional_properties (pin_id VARCHAR(180), trade VARCHAR(180), due_date VARCHAR(180))");
		b.sql("CREATE TABLE pin_additional_metadata (variable VARCHAR(300), label VARCHAR(300), read_only BIT, required BIT, class VARCHAR(300), pin_id VARCHAR(300))");
		b.sql("CREATE TABLE pin_additional_lookup (variable VARCHAR(300), value VARCHAR(300), type VARCHAR(50))");
		// P1 gets trade Plumbing and no due date; P2 has no row.
		b.sql("INSERT INTO pin_additional_properties VALUES ('dummy', NULL, NULL), ('P1', 'Plumbing', NULL)");
		// Two metadata rows give the two property rows the tests expect, trade at index 0 and
		// due_date at index 1.
		b.sql("INSERT INTO pin_additional_metadata VALUES ('trade', 'Trade', 0, 0, 'Punch', 'punch_id'), ('due_date', 'Due date', 0, 0, 'Punch', 'punch_id')");
		// trade is a list of two values; due_date has type date, which makes its row open a date
		// picker.
		b.sql("INSERT INTO pin_additional_lookup VALUES ('trade', 'Plumbing', 'list'), ('trade', 'Tiling', 'list'), ('due_date', NULL, 'date')");
		return b;
	}

	/** Runs the upload the scene started as screen.run does, waiting for it to finish (it talks to the stand-in server). */
	private CUploadDataActivity upload() throws Exception {
		screen.settle();
		IntentForResult next = shadowOf(scene).getNextStartedActivityForResult();
		assertNotNull(next);
		// Builds whatever activity the scene started, using its class name from the intent, then
		// casts it to the upload activity.
		CUploadDataActivity upload = (CUploadDataActivity) Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName())
				.asSubclass(Activity.class), next.intent).setup().get();
		screen.settle();
		// waitFor tries up to 600 times, 50 ms apart (about 30 s), and runs the main looper
		// between tries while the upload talks to the server.
		CStubCloud.waitFor(() -> upload.isFinishing());
		// Hands the upload's result code and data back to the scene as the framework would, so the
		// scene updates its list.
		shadowOf(scene).receiveResult(next.intent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
		screen.settle();
		return upload;
	}
}
