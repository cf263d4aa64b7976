/*
 * Opens the main screen through the shared base class, clicks its about button, and checks the
 * dialog that the fragment tagged "DIALOG" shows: its title, its two rows, and the text of each
 * row, the first being the app's name from resources.
 */
package selveria.c3d.android.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.signin.CMainScreenTestBase;

/** The main screen's about button shows the about dialog with its rows. */
public class CAboutDialogFragmentTest extends CMainScreenTestBase {

	@Test
	public void aboutShowsTheApplicationAndItsVersion() {
		C3dMainActivity main = startMainScreen();
		main.findViewById(R.id.about).performClick();
		// The about click's dialog fragment is looked up only after this, since the lookup by tag
		// depends on the click's work having run.
		idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("DIALOG")).getDialog();
		assertTrue(dialog.isShowing());
		assertEquals("ABOUT", shadowOf(dialog).getTitle().toString());
		// The dialog's custom view is taken to be the ListView of rows; any other view makes this
		// cast throw.
		ListView rows = (ListView) shadowOf(dialog).getView();
		assertEquals(2, rows.getAdapter().getCount());
		// getView with a null convertView builds each row anew, and each row has to hold an
		// aboutText view.
		assertEquals(main.getString(R.string.app_name), ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.aboutText)).getText().toString());
		assertEquals("Version 2.1", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.aboutText)).getText().toString());
	}
}
