/*
 * Drives the settings screen the way a user reaches it: the main screen's settings button starts
 * CApplicationPreferences, the test builds it from that intent, and taps rows by preference key.
 * The tests check what each action leaves in shared preferences, secure storage, the file system,
 * toasts and dialog views.
 */
package selveria.c3d.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.signin.CMainScreenTestBase;

/**
 * The settings screen opened from the main screen's settings button: a server change signs the user
 * out, and clearing the pending transactions removes their files.
 */
public class CApplicationPreferencesTest extends CMainScreenTestBase {

	private static Activity openSettings(C3dMainActivity main) {
		main.findViewById(R.id.settings).performClick();
		// The click only records the intent; building the activity and idling lets the preference
		// fragment fill its list.
		Activity settings = Robolectric.buildActivity(CApplicationPreferences.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return settings;
	}

	/** Taps the setting with the given key in the list, as a user does. */
	private static void tap(Activity settings, String key) {
		ListView list = (ListView) settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row whose key matches is clicked; a key that matches none clicks nothing and
			// raises no error, so a mistyped key only shows as a later failed assertion.
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		}
		idle();
	}

	@Test
	public void changingTheServerSignsOut() {
		// Stored credentials let the main screen sign in at start, so there is a session for the
		// server change to end.
		storeCredentials();
		C3dMainActivity main = startMainScreen();
		assertEquals("Ann", signedInUser().getFirstName());

		tap(openSettings(main), "serverSettingsPreference");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.server_host_Name)).setText("localhost");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("localhost", prefs().getString(app().getString(R.string.host), null));
		assertNull(signedInUser());
		assertEquals("", secure().getString(app().getString(R.string.USERNAME)));
		assertEquals(app().getString(R.string.got_an_account), welcome(main));
	}

	@Test
	public void clearingTheTransactionFilesRemovesThem() throws Exception {
		C3dMainActivity main = startMainScreen();
		// The folder comes from the app's own preference, and one file is created in it so there
		// is something for the clear to remove.
		File transactions = new File(prefs().getString("TransactionPath", null));
		transactions.mkdirs();
		assertTrue(new File(transactions, "transaction1.xml").createNewFile());

		tap(openSettings(main), "clear_transactionFiles_preference");
		// The folder itself is gone afterwards, not only the file inside it.
		assertFalse(transactions.exists());
		assertEquals("Transactions Cleared", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReusedRowOfTheBackgroundColoursShowsItsOwnColour() {
		tap(openSettings(startMainScreen()), "backgroundColorPreference");
		ListView colours = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		ListAdapter adapter = colours.getAdapter();
		View black = adapter.getView(0, null, colours);
		// Passing the black row as convertView makes the adapter reuse it for white, so these
		// checks catch a reused row that still shows black's name, background or text colour.
		View white = adapter.getView(1, black, colours);
		TextView name = (TextView) white.findViewById(R.id.backgroundColorName);
		assertEquals("White", name.getText().toString());
		assertEquals(Color.WHITE, ((ColorDrawable) white.getBackground()).getColor());
		assertTrue(name.getCurrentTextColor() != Color.WHITE);
	}
}
