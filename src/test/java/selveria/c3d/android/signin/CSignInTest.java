/*
 * Exercises sign-in through the main screen's real dialogs. The sign-in button opens a dialog
 * fragment that is found by its tag. Text is typed into its fields, and clicking its button starts
 * work off the UI thread; each test waits for that work by polling until the fragment is gone.
 * After each step the stored credentials are checked in the secure preferences. Registration runs
 * through a second dialog opened from the sign-in dialog, and the new user is then looked up in
 * the server's data and signed in.
 */
package selveria.c3d.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static selveria.c3d.android.browser.CStubCloud.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import server.CStubData;

/**
 * Sign in and out from the main screen's sign-in button, the stored credentials at start and when
 * connectivity returns, and the registration dialog, against the stand-in server.
 */
public class CSignInTest extends CMainScreenTestBase {

	private static Dialog dialog(C3dMainActivity main, String tag) {
		// When no fragment has the tag, the cast of null passes and getDialog throws
		// NullPointerException.
		return ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static Dialog signInDialog(C3dMainActivity main) {
		main.findViewById(R.id.signInBtn).performClick();
		idle();
		return dialog(main, "CSignInDialogFrag");
	}

	/** The user's picture in place of the sign-in image. */
	private static boolean showsAvatar(C3dMainActivity main) {
		// Any drawable not created from signin_user counts as the avatar, so a picture loaded from
		// the server makes this true.
		return shadowOf(((ImageButton) main.findViewById(R.id.signInBtn)).getDrawable()).getCreatedFromResId() != R.drawable.signin_user;
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void signIn(C3dMainActivity main, String user, String password) throws InterruptedException {
		Dialog dialog = signInDialog(main);
		type(dialog, R.id.username_signin_txt, user);
		type(dialog, R.id.password_signin_txt, password);
		// The first test shows this button disabled while the password field is empty, so both
		// fields must be filled before the click.
		assertTrue(dialog.findViewById(R.id.signin_btn).isEnabled());
		dialog.findViewById(R.id.signin_btn).performClick();
		// the sign-in runs off the UI thread and closes its dialog when done
		waitFor(() -> main.getFragmentManager().findFragmentByTag("CSignInDialogFrag") == null);
	}

	@Test
	public void signInWithGoodAndWrongCredentialsThenSignOut() throws Exception {
		C3dMainActivity main = startMainScreen();
		Dialog dialog = signInDialog(main);
		type(dialog, R.id.username_signin_txt, "ann@mail.test");
		assertFalse(dialog.findViewById(R.id.signin_btn).isEnabled()); // no password yet
		dialog.dismiss();

		// A wrong password ends in a toast and stores nothing, so the username still reads as
		// empty.
		signIn(main, "ann@mail.test", "wrong");
		assertEquals("Invalid credentials", ShadowToast.getTextOfLatestToast());
		assertEquals("", secure().getString(app().getString(R.string.USERNAME)));

		signIn(main, "ann@mail.test", "pw1");
		assertEquals("Welcome Ann!", welcome(main));
		assertTrue(showsAvatar(main));
		// The password reads back through the secure preferences, but it never appears in the raw
		// preference map.
		assertEquals("pw1", secure().getString(app().getString(R.string.PASSWORD)));
		assertFalse(prefs().getAll().toString().contains("pw1"));

		// While signed in, the same button asks to confirm sign-out instead of opening the sign-in
		// dialog.
		main.findViewById(R.id.signInBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ann, are you sure you want to sign out?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle runs the sign-out posted by the positive button. After it the client has no user,
		// the stored username is cleared and the default image returns.
		idle();
		assertNull(signedInUser());
		assertEquals("", secure().getString(app().getString(R.string.USERNAME)));
		assertEquals(app().getString(R.string.got_an_account), welcome(main));
		assertFalse(showsAvatar(main));
	}

	@Test
	public void storedCredentialsSignInLocallyOfflineThenWhenConnectivityReturns() {
		storeCredentials();
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so that it can be restored after the screen has started
		// offline.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the stored credentials only sign in locally. The welcome text
		// shows and a "Local Sign in" alert appears, but the client holds no user and no picture
		// is shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		C3dMainActivity main = startMainScreen();
		assertEquals("Welcome Ann!", welcome(main));
		assertEquals("Local Sign in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(signedInUser());

		assertFalse(showsAvatar(main));
		shadowOf(cm).setActiveNetworkInfo(network);
		// The connectivity broadcast, with EXTRA_NO_CONNECTIVITY false and the network restored,
		// leads to a server sign-in with the stored credentials. That sign-in sets the user and
		// the picture.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		idle();
		assertEquals("Ann", signedInUser().getFirstName());
		assertTrue(showsAvatar(main));
	}

	@Test
	public void storedCredentialsSignInAtStart() {
		// With the network up, the stored credentials sign in against the server during
		// startMainScreen, before it returns.
		storeCredentials();
		C3dMainActivity main = startMainScreen();
		assertEquals("Welcome Ann!", welcome(main));
		assertEquals("Ann", signedInUser().getFirstName());
		assertTrue(showsAvatar(main));
	}

	/** The register dialog from the sign-in dialog, its form filled with the email, New User and pw. */
	private static Dialog registerDialog(C3dMainActivity main, String email) {
		// The register link lives in the sign-in dialog, so that dialog is opened first.
		signInDialog(main).findViewById(R.id.register_txt).performClick();
		idle();
		Dialog register = dialog(main, "CRegisterNewUserActivity");
		type(register, R.id.register_email, email);
		type(register, R.id.register_firstname, "New");
		type(register, R.id.register_lastname, "User");
		type(register, R.id.register_password, "pw");
		type(register, R.id.register_password2, "pw");
		return register;
	}

	/** Registers with the form and waits for the message that the registration, off the UI thread, ends with. */
	private static String register(Dialog register) throws InterruptedException {
		// The alert showing before the click is kept, so the wait ends only on a new alert and not
		// on an older one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		register.findViewById(R.id.register_button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void registerChecksItsFieldsRegistersThenTheNewUserSignsIn() throws Exception {
		C3dMainActivity main = startMainScreen();
		Dialog register = registerDialog(main, "new.user@mail");
		View button = register.findViewById(R.id.register_button);
		TextView notification = (TextView) register.findViewById(R.id.register_notification_txt);
		// The notification updates as fields change. It first rejects the email typed by
		// registerDialog, then, once the email is fixed, reports the differing second password,
		// and the button stays disabled until both passwords match.
		assertEquals("Wrong email format", notification.getText().toString());
		type(register, R.id.register_email, "new.user@mail.test");
		type(register, R.id.register_password2, "px");
		assertEquals("Password Mismatch", notification.getText().toString());
		assertFalse(button.isEnabled());
		type(register, R.id.register_password2, "pw");
		assertTrue(button.isEnabled());
		// The country is whatever the spinner selects by default; the server must store it with
		// the names.
		String country = ((Spinner) register.findViewById(R.id.register_country_spinner)).getSelectedItem().toString();

		String message = register(register);
		// Looks the new user up in the server's data by the login and password the form sent.
		CStubData.User user = server.data().userByLogin("new.user@mail.test", "pw");
		assertEquals("New User " + country, user.firstName + " " + user.lastName + " " + user.country);
		assertTrue(message.startsWith("Congratulations!"));
		signIn(main, "new.user@mail.test", "pw");
		assertEquals("Welcome New!", welcome(main));
	}

	@Test
	public void registerWithAnEmailTheServerHoldsShowsTheError() throws Exception {
		C3dMainActivity main = startMainScreen();
		// Registering an email the server already holds ends in the generic error message.
		assertEquals("An error occured. Please try again later.", register(registerDialog(main, "ann@mail.test")));
	}
}
