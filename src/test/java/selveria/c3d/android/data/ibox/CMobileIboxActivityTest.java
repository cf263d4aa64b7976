/*
 * Drives the table viewer from the main screen under Robolectric: a model with one extra Room row
 * is opened, the first table in the list dialog is chosen, and the viewer and group activities are
 * built from the intents they start. Table contents are read back as one string per row, with
 * cells joined by " | ", so a whole table state can be checked in one comparison. Sorting and
 * grouping both go through tableFunction, which clicks a column heading and then picks an item
 * from the dialog that follows.
 */
package selveria.c3d.android.data.ibox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import selveria.c3d.android.R;
import selveria.c3d.android.data.property.CMainScreen;
import selveria.c3d.android.testdata.CTestModels;

/** From the main screen, a table of the open file listed, shown, sorted by a column and grouped by another. */
@RunWith(RobolectricTestRunner.class)
public class CMobileIboxActivityTest {
	/**
	 * A new driver for each test, closed in tearDown.
	 */
	private final CMainScreen screen = new CMainScreen();

	@After
	public void tearDown() {
		screen.close();
	}

	@Test
	public void aTableOpenedSortedAndGrouped() throws Exception {
		screen.start();
		screen.open(new CTestModels.Builder("Office", false).info(CTestModels.MODEL_INFO)
				.sql("INSERT INTO Room VALUES (?, ?, ?)", "R3", "Atrium", 12.5).write(Files.createTempDirectory("models").toFile()));

		screen.main.findViewById(R.id.openIboxBtn).performClick();
		AlertDialog tables = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter names = tables.getListView().getAdapter();
		// Room comes first, and no table named project_... is offered at all.
		assertEquals("Room", names.getItem(0));
		for (int i = 0; i < names.getCount(); i++)
			assertEquals(false, String.valueOf(names.getItem(i)).startsWith("project_"));
		shadowOf(tables).clickOnItem(0);
		screen.settle();
		CMobileIboxActivity ibox = Robolectric.buildActivity(CMobileIboxActivity.class,
				shadowOf(screen.main).getNextStartedActivity()).setup().get();
		// R1 and R2 come from the CTestModels model, and R3 is added here; an area of 20 is shown
		// with no decimals.
		assertEquals(Arrays.asList("id | name | area", "R1 | Kitchen | 12.5", "R2 | Office | 20", "R3 | Atrium | 12.5"), rows(ibox));

		// Column 1 is name, so sorting gives Atrium, Kitchen, Office.
		tableFunction(ibox, 1, "Sort by");
		assertEquals(Arrays.asList("id | name | area", "R3 | Atrium | 12.5", "R1 | Kitchen | 12.5", "R2 | Office | 20"), rows(ibox));

		// Column 2 is area; its two distinct values, 12.5 and 20, become the groups under the
		// heading row.
		tableFunction(ibox, 2, "Group by");
		CExpandalbeTable groups = Robolectric.buildActivity(CExpandalbeTable.class, shadowOf(ibox).getNextStartedActivity()).setup().get();
		assertEquals(Arrays.asList("area", "12.5", "20"), rows(groups));
		TableLayout grid = (TableLayout) groups.findViewById(R.id.iboxList);
		((TableRow) grid.getChildAt(1)).getChildAt(0).performClick();
		assertEquals(Arrays.asList("area", "12.5", " | id | name | area", " | R3 | Atrium | 12.5", " | R1 | Kitchen | 12.5", "20"), rows(groups));
		((TableRow) grid.getChildAt(1)).getChildAt(0).performClick();
		assertEquals(Arrays.asList("area", "12.5", "20"), rows(groups));
	}

	@Test
	public void aColumnWithAnEmptyCellIsGrouped() throws Exception {
		screen.start();
		screen.open(new CTestModels.Builder("Office", false).info(CTestModels.MODEL_INFO)
				.sql("INSERT INTO Room VALUES (?, ?, ?)", "R3", "Atrium", null).write(Files.createTempDirectory("models").toFile()));
		screen.main.findViewById(R.id.openIboxBtn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		screen.settle();
		CMobileIboxActivity ibox = Robolectric.buildActivity(CMobileIboxActivity.class,
				shadowOf(screen.main).getNextStartedActivity()).setup().get();
		tableFunction(ibox, 2, "Group by");
		CExpandalbeTable groups = Robolectric.buildActivity(CExpandalbeTable.class, shadowOf(ibox).getNextStartedActivity()).setup().get();
		// A null area becomes a group of its own, shown as an empty string after the others.
		assertEquals(Arrays.asList("area", "12.5", "20", ""), rows(groups));
		// the empty value's group opens and closes like the others
		TableLayout grid = (TableLayout) groups.findViewById(R.id.iboxList);
		((TableRow) grid.getChildAt(3)).getChildAt(0).performClick();
		((TableRow) grid.getChildAt(3)).getChildAt(0).performClick();
		assertEquals(Arrays.asList("area", "12.5", "20", ""), rows(groups));
	}

	/** A tap on the heading of the column, then on the item of the list it shows. */
	private static void tableFunction(Activity ibox, int column, String item) {
		TableRow headings = (TableRow) ((TableLayout) ibox.findViewById(R.id.iboxList)).getChildAt(0);
		headings.getChildAt(column).performClick();
		AlertDialog functions = ShadowAlertDialog.getLatestAlertDialog();
		// Sort by is item 0; any other label is looked for at item 1.
		int index = item.equals("Sort by") ? 0 : 1;
		assertEquals(item, functions.getListView().getAdapter().getItem(index));
		shadowOf(functions).clickOnItem(index);
	}

	private static List<String> rows(Activity activity) {
		TableLayout grid = (TableLayout) activity.findViewById(R.id.iboxList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TableRow row = (TableRow) grid.getChildAt(i);
			List<String> cells = new ArrayList<String>();
			for (int j = 0; j < row.getChildCount(); j++)
				cells.add(((TextView) row.getChildAt(j)).getText().toString());
			// Empty cells stay as empty strings, so an expanded row starts with " | ".
			rows.add(String.join(" | ", cells));
		}
		return rows;
	}
}
