/*
 * Tests the object properties page of the scene for edit, batch, commit and role rules. Each test
 * registers a sign-in and may clear the active network. It then calls properties(role), which
 * builds a model whose info holds that role, opens it, shows the scene and opens room R1's
 * properties. rows() renders each list row as "title = value" plus "(fixed)" when disabled, so
 * values and editability are checked with one list comparison. An offline commit is checked as one
 * file in the transactions folder. An online commit is checked through the upload activity that
 * screen.run executes and the transactions the server stores.
 */
package selveria.c3d.android.data.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cct.lucas.client.LucasTestRunner;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CStubCloud;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.android.testdata.CTestModels;
import selveria.c3d.android.transaction.CUploadDataActivity;
import server.CStubData;

/**
 * From the main screen, the file opened and shown, the properties of room R1 opened from the
 * hierarchy (as a tap on its node does), its name edited and committed.
 */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CObjectPropertyFragmentTest {
	/**
	 * The same id is put into the model info as file.id, so the offline file's first line and the
	 * server lookup both match it.
	 */
	private static final String FILE_ID = CStubData.fileId("Office", "Office.c3dm");
	/**
	 * JUnit builds a new instance for each test, so each test gets its own screen; start() happens
	 * inside properties.
	 */
	private final CMainScreen screen = new CMainScreen();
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
		// Empties the offline transactions folder once the main screen has started, and restores
		// os.arch, which the constructor saved.
		screen.close();
	}

	@Test
	public void anEditCommittedOfflineIsStoredAndWrittenToATransactionFile() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		Context app = RuntimeEnvironment.getApplication();
		// Clearing the application's active network sends commits down the offline path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		View page = properties("EDITOR");
		// Index 1 is the name row that edit(page, 1, ...) targets. The id row is disabled even for
		// an editor.
		assertEquals(Arrays.asList("id = R1 (fixed)", "name = Kitchen", "area = 12.5"), rows(page));

		edit(page, 1, "Pantry");
		page.findViewById(R.id.commitButton).performClick();
		screen.settle();

		// Exactly one file is expected, because start() emptied the folder.
		File[] files = screen.transactions().listFiles();
		assertEquals(1, files.length);
		String transaction = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertTrue(transaction, transaction.startsWith("file.id=" + FILE_ID + "\n"));
		// (?s) lets .* span lines. The pattern requires an update entry keyed R1 under class Room,
		// with the new value before the old one.
		assertTrue(transaction, transaction.matches("(?s).*<class name=\"Room\">\\s*<entry type=\"update\" key=\"R1\".*"
				+ "<field name=\"name\">\\s*<newvalue><!\\[CDATA\\[Pantry]]></newvalue>\\s*<oldvalue><!\\[CDATA\\[Kitchen]]></oldvalue>.*"));
		// Reopening R1 reads the properties again, so the new name shows that the edit was stored
		// locally as well as queued.
		scene.openObjectRelatedTablesListFromTree("Room", "R1");
		screen.settle();
		assertEquals(Arrays.asList("id = R1 (fixed)", "name = Pantry", "area = 12.5"), rows(page()));
	}

	@Test
	public void editsAddedToTheBatchAreWrittenTogetherOnCommit() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		View page = properties("OWNER");
		edit(page, 1, "Pantry");
		// Add queues the current edit, and the button counts the queued edits as "Add (1)". Commit
		// writes them all into one file and resets the label.
		page.findViewById(R.id.AddButton).performClick();
		screen.settle();
		assertEquals("Add (1)", ((TextView) page.findViewById(R.id.AddButton)).getText().toString());
		edit(page, 2, "13");
		page.findViewById(R.id.AddButton).performClick();
		screen.settle();

		page.findViewById(R.id.commitButton).performClick();
		screen.settle();
		File[] files = screen.transactions().listFiles();
		assertEquals(1, files.length);
		String transaction = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		// The regex requires Pantry before 13, that is, edits written in the order they were
		// added.
		assertTrue(transaction, transaction.matches("(?s).*<newvalue><!\\[CDATA\\[Pantry]]></newvalue>.*<newvalue><!\\[CDATA\\[13]]></newvalue>.*"));
		assertEquals("Add", ((TextView) page.findViewById(R.id.AddButton)).getText().toString());
	}

	@Test
	public void anEditCommittedOnlineReachesTheCloud() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		View page = properties("EDITOR");
		edit(page, 1, "Pantry");
		page.findViewById(R.id.commitButton).performClick();
		screen.settle();

		// run executes the activity the scene started for a result until it finishes and returns
		// it; the cast checks that it is the upload activity.
		CUploadDataActivity upload = (CUploadDataActivity) screen.run(scene);
		assertEquals(FILE_ID, upload.getIntent().getStringExtra("fileId"));
		List<CStubData.Transaction> committed = CStubCloud.server.data().transactions(FILE_ID);
		assertEquals(1, committed.size());
		assertTrue(committed.get(0).content, committed.get(0).content.contains("<newvalue><![CDATA[Pantry]]></newvalue>"));
		String[] offline = screen.transactions().list();
		// list() gives null when the folder does not exist; either null or an empty list means
		// nothing was written offline.
		assertTrue(offline == null || offline.length == 0);
	}

	@Test
	public void aReadOnlyUsersFieldsDoNotEdit() throws Exception {
		CStubCloud.signedIn("bob@mail.example", "pw2");
		View page = properties("VIEWER");
		assertEquals("Properties (VIEW ONLY)", ((TextView) page.findViewById(R.id.propertiesTitle)).getText().toString());
		assertEquals(Arrays.asList("id = R1 (fixed)", "name = Kitchen (fixed)", "area = 12.5 (fixed)"), rows(page));
		// A viewer sees every row fixed, and the commit button is disabled.
		assertEquals(false, page.findViewById(R.id.commitButton).isEnabled());
	}

	@Test
	public void quantitiesStayReadOnlyForAnEditor() throws Exception {
		CStubCloud.signedIn("ann@mail.example", "pw1");
		properties("EDITOR");
		// properties adds a Floor_quantities table and a project_class_relations row that links
		// Floor to it by id, so F1's page shows the quantity 80, read-only even for an editor.
		scene.openObjectRelatedTablesListFromTree("Floor", "F1");
		screen.settle();
		View page = page();
		assertEquals("Quantities (VIEW ONLY)", ((TextView) page.findViewById(R.id.quantityPropertiesTitle)).getText().toString());
		View row = ((ListView) page.findViewById(R.id.quantityListView)).getChildAt(0);
		assertEquals("80", ((TextView) row.findViewById(R.id.qtyValue)).getText().toString());
		assertEquals(false, row.findViewById(R.id.qtyValue).isEnabled());
	}

	/** Opens the file shared with the signed-in user in the given role, shows the scene, and R1's properties. */
	private View properties(String role) throws Exception {
		// The shared MODEL_INFO is copied, so overriding keys never alters it, and LinkedHashMap
		// keeps its key order.
		Map<String, String> info = new LinkedHashMap<String, String>(CTestModels.MODEL_INFO);
		info.put("file.id", FILE_ID);
		info.put("user.role", role);
		// VIEWER is paired with the account the viewer test signs in with; every other role uses
		// the first account.
		info.put("user.name", role.equals("VIEWER") ? "bob@mail.example" : "ann@mail.example");
		screen.start();
		// Each call writes the model to a fresh temporary directory, so tests never share a model
		// file.
		screen.open(new CTestModels.Builder("Office", false).info(info)
				.sql("CREATE TABLE Floor_quantities (id VARCHAR(200), object VARCHAR(200), name VARCHAR(200), qty VARCHAR(50), unit VARCHAR(50), desc VARCHAR(200))")
				.sql("INSERT INTO Floor_quantities VALUES (?, ?, ?, ?, ?, ?)", "F1", "Floor", "area", "80", "m2", "")
				.sql("INSERT INTO project_class_relations VALUES (?, ?, ?, ?)", "Floor", "table", "Floor_quantities", "id")
				.write(Files.createTempDirectory("models").toFile()));
		screen.main.findViewById(R.id.showSceneBtn).performClick();
		Intent toScene = shadowOf(screen.main).getNextStartedActivityForResult().intent;
		scene = Robolectric.buildActivity(C3DSceneActivity.class, toScene).setup().get();
		screen.settle();
		scene.openObjectRelatedTablesListFromTree("Room", "R1");
		screen.settle();
		return page();
	}

	private View page() {
		return scene.findViewById(R.id.objectLayout);
	}

	/**
	 * The row is a ListView child index, which equals the adapter position while the list is not
	 * scrolled.
	 */
	private static void edit(View page, int row, String value) {
		((EditText) ((ListView) page.findViewById(R.id.listView1)).getChildAt(row).findViewById(R.id.txtTitle2)).setText(value);
	}

	/** Each property as "title = value", "(fixed)" added where it can't be edited. */
	private static List<String> rows(View page) {
		ListView list = (ListView) page.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View value = list.getChildAt(i).findViewById(R.id.txtTitle2);
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle1)).getText() + " = "
					+ ((TextView) value).getText() + (value.isEnabled() ? "" : " (fixed)"));
		}
		return rows;
	}
}
