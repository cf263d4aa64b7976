/*
 * Presents a frameless sign-in dialog whose button turns on only when the username looks like an
 * email address and the password is non-empty. Clicking the button, or pressing Enter in the
 * password field, packs both fields into an array for SignInTask. That task checks connectivity
 * and calls the shared authentication client off the main thread, then turns any error into a
 * toast before onSignInResult runs. On success the credentials go into encrypted preferences and
 * the plain preferences record the last and current user. Either way the host activity is told the
 * result and the dialog closes.
 */
package selveria.c3d.android.signin;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cct.lucas.client.v1.model.LucasUserModelV1;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextObject;

import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSignInDialogFrag extends DialogFragment {

    private static String TITLE = "Sign in";
    private static final String TAG = "CSignInDialogFrag";
    private final static String REGISTER_TAG = "CRegisterNewUserActivity";
    private TextView registerText;

    private EditText usernameText, passwordText;
    private Button signInButton;
    private static final String ERROR_CAUSE_NO_NETWORK = "NO_NETWORK";
    /**
     * Validity flags kept current by the text watchers; the sign-in button and the Enter shortcut
     * both need both flags true.
     */
    private boolean isUsernameValid = false, isPasswordValid = false;

    private static final String ERROR_CAUSE_MISSING_CREDENTIALS = "MISSING_CREDENTIALS";
    /**
     * Encrypted store built in onCreateView; onSignInResult writes the signed-in username, first
     * name and password into it.
     */
    private CSecureApplicationPreferences secureSharedPreferences;

    private Context context;

    /**
     * Shared authentication client taken from the main activity; SignInTask unwraps it to an
     * ICASRestClient.
     */
    private IContextObject lucasClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Client for authentication check.

        lucasClient = C3dMainActivity.lucasAuthenticationClient;
        context = getActivity().getApplicationContext();
        SharedPreferences flatPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Wraps the default preferences with the key from resources, built with the same arguments
        // CUserManager uses.
        secureSharedPreferences = new CSecureApplicationPreferences(context, flatPreferences, getString(R.string.ENCRYPTION_KEY), true);

        View v = inflater.inflate(R.layout.login_fragment, container);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c3d_box_background_trans)));
        getDialog().setTitle(TITLE);

        // Views must be bound before listeners are attached, because both listener setup methods
        // dereference these fields.
        initializeViews(v);
        setClickListeners();
        setTextEntryListeners();

        // The password flag is still false here, so the button stays disabled until the password
        // watcher sees at least one character.
        signInButton.setEnabled(false);

        usernameText.requestFocus();

        // Shows the soft keyboard with the dialog, since focus is on the username field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return v;
    }

    private void initializeViews(View v) {

        usernameText = (EditText) v.findViewById(R.id.username_signin_txt);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // A single space is the default when nothing is stored, so only a real stored username
        // prefills the field.
        String lastUsername = sharedPref.getString(getString(R.string.LAST_LOGGED_USER), " ");

        if(!lastUsername.equalsIgnoreCase(" ")) {
            usernameText.setText(lastUsername);
        }

        passwordText = (EditText) v.findViewById(R.id.password_signin_txt);
        registerText = (TextView) v.findViewById(R.id.register_txt);
        signInButton = (Button) v.findViewById(R.id.signin_btn);
    }

    /**
     * Wires three triggers: the button signs in with the current text, the register link opens
     * registration, and Enter in the password field signs in when both fields are valid.
     */
    public void setClickListeners() {
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameText.getText().toString();
                String password = passwordText.getText().toString();
                signIn(username, password);
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // registerNewUser shows the registration dialog and dismisses this one; reset then
                // clears the view references and flags.
                registerNewUser();
                reset();
            }
        });

        passwordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only Enter with both flags set is consumed; any other key returns false so the
                // field handles it normally.
                if (keyCode == KeyEvent.KEYCODE_ENTER && isUsernameValid && isPasswordValid) {
                    String username = usernameText.getText().toString();
                    String password = passwordText.getText().toString();
                    signIn(username, password);

                    reset();
                    return true;

                }

                return false;
            }
        });
    }

    public void setTextEntryListeners() {
        // Checks a prefilled username once up front, because the watcher below fires only on later
        // edits.
        String username = usernameText.getText().toString();

        isUsernameValid = isEmailValid(username);
        signInButton.setEnabled(isUsernameValid && isPasswordValid);

        usernameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                isUsernameValid = isEmailValid(usernameText.getText().toString());
                signInButton.setEnabled(isUsernameValid && isPasswordValid);
            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Any non-empty password counts as valid; no other format rule is applied.
                isPasswordValid = passwordText.getText().length() > 0;
                signInButton.setEnabled(isUsernameValid && isPasswordValid);
                // Toasts after each password edit while either field is invalid; with a valid
                // username and an emptied password field the password message is shown.
                if (!isUsernameValid) {
                    Toast.makeText(getActivity(), "Invalid username format",
                            Toast.LENGTH_SHORT).show();
                } else if (!isPasswordValid) {
                    Toast.makeText(getActivity(), "Invalid password format",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public boolean isEmailValid(String email) {
        String regExpn = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        CharSequence inputStr = email;

        // The pattern is compiled on every call, which happens on each edit of the username field.
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches()) {
            return true;
        } else {

            return false;
        }
    }

    /**
     * Index 0 holds the username and 1 the password; SignInTask reads them by these positions.
     */
    public void signIn(String username, String password) {
        String credentials[] = new String[2];
        credentials[0] = username;
        credentials[1] = password;

        new SignInTask().execute(credentials);
    }

    /**
     * Runs on the main thread from SignInTask.onPostExecute; user is null on any failure, in which
     * case nothing is stored but the listener is still notified.
     */
    private void onSignInResult(LucasUserModelV1 user, String username, String password) {
        if(user != null) {

            secureSharedPreferences.put(getString(R.string.USERNAME), username);
            secureSharedPreferences.put(getString(R.string.FIRSTNAME),user.getFirstName());
            secureSharedPreferences.put(getString(R.string.PASSWORD), password);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Each edit is committed separately and synchronously; the last-user key is what
            // initializeViews reads to prefill the field next time.
            sharedPref.edit().putString(getString(R.string.LAST_LOGGED_USER), username).commit();

            sharedPref.edit().putBoolean(getString(R.string.FRESH_SIGN_IN), true).commit();
            sharedPref.edit().putString("currentUser", username).commit();
            Context context = getActivity().getApplicationContext();
            Toast toast = Toast.makeText(context, "Signed In", Toast.LENGTH_SHORT);
            toast.show();
        }

        // The host activity must implement CUserLoginDialogListener or this cast throws
        // ClassCastException.
        CUserLoginDialogListener activity = (CUserLoginDialogListener) getActivity();
        activity.onSignInDialogDismissed(user);
        dismiss();

    }

    public void registerNewUser() {

        // Shows the registration dialog on the same fragment manager before this dialog dismisses
        // itself.
        FragmentManager fm = getFragmentManager();
        CRegisterNewUserDialogFrag registerDialog = new CRegisterNewUserDialogFrag();

        registerDialog.show(fm, REGISTER_TAG);
        dismiss();
    }

    private void reset() {
        usernameText = null;
        passwordText = null;
        registerText = null;
        signInButton = null;
        isPasswordValid = isUsernameValid = false;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports connected only when there is an active network and it says it is connected; no
        // active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * errorCause and credentials are set in doInBackground on the worker thread and read in
     * onPostExecute on the main thread.
     */
    private class SignInTask extends AsyncTask<String, Void, LucasUserModelV1> {

        /**
         * An empty string means no error was recorded; a caught exception without a message sets
         * it to null.
         */
        String errorCause = "";
        String[] credentials;

        @Override
        protected LucasUserModelV1 doInBackground(String... strings) {
            credentials = strings;
            String inputUsername = strings[0];
            String inputPassword = strings[1];

            // Connectivity is checked before the client is touched, so an offline attempt returns
            // null with the no-network cause.
            if (!isNetworkAvailable()) {
                errorCause = ERROR_CAUSE_NO_NETWORK;
                return null;
            }

            LucasUserModelV1 user = null;
            // Null fields skip the call and count as missing credentials; empty strings are still
            // sent to the client.
            if (inputUsername != null && inputPassword != null) {
                try {

                    // Client check
                    user = ((ICASRestClient) lucasClient.getObject()).authenticateUser(inputUsername, inputPassword);

                    // If authenticateUser returned null, this dereference throws and the catch
                    // records that exception's message.
                    System.out.println("authenticated user: "+ user.getFirstName() +" " + user.getLastName());

                } catch (Exception e) {

                    errorCause = e.getMessage();

                    Log.d(TAG, "Login failed");
                }
            } else {
                errorCause = ERROR_CAUSE_MISSING_CREDENTIALS;
            }

            return user;
        }

        @Override
        protected void onPostExecute(LucasUserModelV1 response) {
            super.onPostExecute(response);
            // Stops if the fragment is no longer attached, so neither the toast nor onSignInResult
            // runs.
            if (getActivity() == null) return;
            String errorMessage = "";
            if(response == null) {
                // Known invalid-credential texts are matched case-insensitively as substrings of
                // the exception message, so a message containing "status: 400 error: invalid
                // credentials" yields "Invalid credentials". Other non-empty causes give "Sign in
                // error", and a null or empty cause gives "Unknown Sign in Error".
                if(errorCause != null && !errorCause.equals("")) {
                    if (errorCause.equals(ERROR_CAUSE_NO_NETWORK)) {
                        errorMessage = "No Network available";
                    }  else if (errorCause.equals(ERROR_CAUSE_MISSING_CREDENTIALS)
                            || errorCause.toLowerCase().contains("Status: 400 Error: Invalid credentials".toLowerCase())
                            || errorCause.toLowerCase().contains("Authentication failed : Invalid credentials".toLowerCase())
                    ) {
                        errorMessage = "Invalid credentials";
                    } else {
                        errorMessage = "Sign in error";
                    }

                } else {
                    errorMessage = "Unknown Sign in Error";
                }

            }

            // A successful response leaves errorMessage empty, so no error toast appears.
            if(!errorMessage.equals("")) {
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
            // Called for success and failure alike, with the credentials array captured in
            // doInBackground.
            onSignInResult(response, credentials[0], credentials[1]);
        }
    }
}
