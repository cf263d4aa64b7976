/*
 * A dialog fragment that collects a new user's email, first and last name, country and a password
 * typed twice, and submits them to a Lucas registration REST service. onCreateView sets everything
 * up in a fixed order: it reads preferences, inflates the layout, binds the views, fills the
 * country spinner, attaches the click and text listeners, and leaves the register button disabled.
 * Every text change re-runs isFieldEntryComplete and isPasswordMatching, which both write to the
 * same notification label, and the button is enabled only when both pass. Submitting hands the
 * field values to RegisterUserTask, which makes the network call off the UI thread and reports the
 * outcome to the hosting activity through CUserLoginDialogListener, while the dialog itself is
 * dismissed at once.
 */
package selveria.c3d.android.signin;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cct.lucas.client.LucasClient;
import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.v1.api.LucasUserRestApiV1;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.preference.CSecureApplicationPreferences;

import com.selveria.c3d.core.context.IContextObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CRegisterNewUserDialogFrag extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the dialog with no frame, using the light Holo theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    /** The system calls this to get the DialogFragment's layout, regardless of whether it's being displayed as a dialog or an embedded fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout to use as dialog or embedded fragment

        userServiceManager = C3dMainActivity.lucasAuthenticationClient;
        securityServiceManager = C3dMainActivity.securityServiceManager;
        // The application context outlives this dialog, which matters because the background task
        // and its toasts still use it after dismiss().
        context = getActivity().getApplicationContext();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Wraps the default shared preferences, using the encryption key taken from the string
        // resources.
        secureSharedPreferences = new CSecureApplicationPreferences(context,settings, getString(R.string.ENCRYPTION_KEY), true);

        View view = inflater.inflate(R.layout.register_new_user_fragment, container);

        this.getDialog().setTitle(TITLE);

        // Views must be bound before the spinner and the listeners below, since those steps
        // dereference the fields set here.
        initializeViews(view);

        populateCountriesSpinner();

        setClickListeners();

        setTextEntryListeners();

        // Starts disabled; only a text watcher can enable it, once both validation checks pass.
        registerButton.setEnabled(false);

        email.requestFocus();

        return view;
    }

    /**
     * Initialize the EditText views and the buttons.
     */
    private void initializeViews(View view)
    {
        email = (EditText) view.findViewById(R.id.register_email);

        firstName = (EditText) view.findViewById(R.id.register_firstname);

        lastName = (EditText) view.findViewById(R.id.register_lastname);

        countriesSpinner = (Spinner) view.findViewById(R.id.register_country_spinner);

        password = (EditText) view.findViewById(R.id.register_password);

        password2 = (EditText) view.findViewById(R.id.register_password2);

        registerButton = (Button) view.findViewById(R.id.register_button);

        backToSignInButton = (Button) view.findViewById(R.id.register_back);

        notification = (TextView) view.findViewById(R.id.register_notification_txt);
    }

    /**
     * Adds all the country names to the spinner.
     */
    private void populateCountriesSpinner()
    {
        //Get all the locales
        Locale[] numerousLocales = Locale.getAvailableLocales();
        //Contain all the countries
        List<String> countries = new ArrayList<>();

        //Get all the countries
        for (Locale locale : numerousLocales) {

            // Locales that carry only a language give an empty display country, and many locales
            // share a country, so both cases are skipped.
            String countryName = locale.getDisplayCountry();

            if (countryName.trim().length()>0 && !countries.contains(countryName)) {

                countries.add(countryName);
            }
        }

        // Sorted alphabetically by the display names, which come out in the device's default
        // language.
        Collections.sort(countries);

        ArrayAdapter<String> adapter =  new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_item,countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        countriesSpinner.setAdapter(adapter);

        // The lookup is by display string, so it selects that entry only when the country names
        // are rendered in English.
        int spinnerPosition = adapter.getPosition("United States");
        countriesSpinner.setSelection(spinnerPosition);
    }

    /**
     * Responds to clicks on the buttons
     */
    public void setClickListeners()
    {
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Because of short-circuiting, the password check and its messages run only after
                // the name and email fields pass.
                if(isFieldEntryComplete() && isPasswordMatching())
                {
                    register();
                    reset();
                }
            }
        });

        backToSignInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                backToSignIn();
                reset();
            }
        });

        password2.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down event of Enter submits; the matching key-up, and every other
                // key, fall through with false so normal handling continues.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if(isFieldEntryComplete() && isPasswordMatching())
                    {
                        register();
                        reset();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Responds to text editing changes
     */
    public void setTextEntryListeners()
    {
        email.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // The same enable rule is repeated in each watcher, so an edit to any field
                // re-evaluates the whole form.
                registerButton.setEnabled(isFieldEntryComplete() && isPasswordMatching());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        firstName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                registerButton.setEnabled(isFieldEntryComplete() && isPasswordMatching());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                registerButton.setEnabled(isFieldEntryComplete() && isPasswordMatching());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        password.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                registerButton.setEnabled(isFieldEntryComplete() && isPasswordMatching());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        password2.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                registerButton.setEnabled(isFieldEntryComplete() && isPasswordMatching());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Checks if the email address entered is in the form 'name@mail.example.com'.
     *
     * @param email the email address entered
     */
    public boolean isEmailValid(String email)
    {
        boolean isValid = false;
        Pattern pattern;
        Pattern regex = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",Pattern.CASE_INSENSITIVE);
        pattern = regex;
        Matcher matcher = pattern.matcher(email);

        if(matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Checks if the phone number entered is a single digit.
     *
     * @param phoneNumber the phone number entered
     */
    public boolean isPhoneValid(String phoneNumber)
    {
        boolean isValid = false;
        Pattern pattern;
        // Accepts exactly one digit: "5" passes, while "55" or an empty string fail.
        Pattern regex = Pattern.compile("^[0-9]$",Pattern.CASE_INSENSITIVE);
        pattern = regex;
        Matcher matcher = pattern.matcher(phoneNumber);

        if(matcher.matches())
        {
            isValid = true;
        }
        return isValid;
    }

    public boolean isFieldEntryComplete()
    {
        String emailText = email.getText().toString();
        String firstNameText = firstName.getText().toString();
        String lastNameText = lastName.getText().toString();

        // Emptiness is checked before format, so a blank email reports missing fields rather than
        // a bad format.
        if(firstNameText.length()==0 || lastNameText.length()==0 || emailText.length()==0)
        {
            notification.setText("Fill the empty field(s)");
            notification.setVisibility(View.VISIBLE);
            return false;
        }
        if(!isEmailValid(emailText))
        {
            notification.setText("Wrong email format");
            notification.setVisibility(View.VISIBLE);
            return false;
        }
        // Hides the label on success, though isPasswordMatching may show it again right after.
        notification.setVisibility(View.INVISIBLE);
        return true;
    }

    public boolean isPasswordMatching()
    {
        // isOnefieldful is true when the first password is empty, and isFilled is true when the
        // confirmation is empty.
        boolean isOnefieldful = false;
        boolean isFilled = false;
        if(password.getText().toString().length()==0)
        {
            isOnefieldful = true;
        }
        if(password2.getText().toString().length()==0)
        {
            isFilled = true;
        }
        boolean matching = password.getText().toString().equals(password2.getText().toString());

        // Both fields filled and equal is the only case that returns true.
        if(!isOnefieldful && !isFilled && matching)
        {
            notification.setVisibility(View.INVISIBLE);
            return true;
        }
        if(!isOnefieldful && !isFilled)
        {
            if(!matching)
            {
                notification.setText("Password Mismatch");
                notification.setVisibility(View.VISIBLE);
                return false;
            }
        }
        // Both empty shows a message; if just one field is empty the method returns false without
        // changing the label.
        if(isOnefieldful && isFilled)
        {
            notification.setText("Empty password fields");
            notification.setVisibility(View.VISIBLE);
        }
        return false;
    }

    public void register()
    {
        String emailText = email.getText().toString();
        String firstNameText = firstName.getText().toString();
        String lastNameText = lastName.getText().toString();
        // Mobile, work, city and address are not asked for in this form, so empty strings are sent
        // for them.
        String mobile = "";
        String work = "";
        // Sends the displayed country name, not a country code.
        String country = countriesSpinner.getSelectedItem().toString();
        String city = "";
        String address = "";
        String passwordText = password.getText().toString();

        //We pass the result back to the activity that created this dialog
		/*The activity(C3DMainActivity) must implement CUserLoginDialogListener to be notified when the dialog
		 *is dismissed
		 */
        CUserLoginDialogListener activity = (CUserLoginDialogListener)getActivity();

        // The argument order here must match the indices read in doInBackground: email first,
        // password ninth.
        new RegisterUserTask(activity).execute(emailText,firstNameText,lastNameText,mobile,work,country,city,address,passwordText );

        //We end the dialog
        CRegisterNewUserDialogFrag.this.dismiss();
    }

    /**
     * Performs the registration off the main UI thread.
     */
    private class RegisterUserTask extends AsyncTask<String,Void,Boolean> {
        private final CUserLoginDialogListener listener;

        RegisterUserTask(CUserLoginDialogListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Without an active connection the task reports failure, and onPostExecute shows the
            // error toast.
            if(!isNetworkAvailable())
            {
                return false;
            }
            String username = params[0];
            String firstname = params[1];
            String lastname = params[2];
            String mobile = params[3];
            String work = params[4];
            String country = params[5];
            String city = params[6];
            String address = params[7];
            String password = params[8];

            // The sign-in's server (its host and port settings), through a client of its own: a
            // registering user has no ticket.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            try {
                // Host and port come from the default preferences; an empty or non-numeric port
                // makes Integer.valueOf throw, which the catch below turns into false.
                LucasClientConfiguration configuration = new LucasClientConfiguration(sharedPref.getString(context.getString(R.string.host), ""),
                        Integer.valueOf(sharedPref.getString(context.getString(R.string.port), "")), true);
                // The trust store is expected as trustedStore.jks in the app's private files
                // directory.
                configuration.setTrustedStorePath(context.getFilesDir().getAbsolutePath() + "/trustedStore.jks");
                configuration.setLucasRestApiVersion(1);
                // Registration counts as successful whenever the service returns a non-null
                // result.
                return new LucasClient(configuration).getLucasDashboardRestAPI(LucasUserRestApiV1.class)
                        .register(firstname, lastname, username, password, null, address, city, country, work, mobile) != null;
            } catch (Exception e) {
                // Any failure in configuration, connection or the call itself is reported only as
                // false.
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {

            // onPostExecute runs on the UI thread, so the toast and the listener call below are
            // made there.
            if(result)
            {
                Toast.makeText(context, "Congratulations! you are now registered.",Toast.LENGTH_LONG).show();

            }
            else
            {
                Toast.makeText(context, "An error occured. Please try again later",Toast.LENGTH_LONG).show();
            }

            // The listener receives the same flag that chose the toast message.
            listener.onRegisterDialogDismissed(result);

            super.onPostExecute(result);
        }

    }

    public void backToSignIn()
    {
        final String SIGNIN_TAG = "CSignInDialogFrag";
        FragmentManager manager = getFragmentManager();

        CSignInDialogFrag signInDialogFrag = new CSignInDialogFrag();  //Create a new instance of CSignInDialogFrag dialog

        // The sign-in dialog is shown before this one is dismissed, so there is no moment with
        // neither dialog on screen.
        signInDialogFrag.show(manager, SIGNIN_TAG); //We set this fragment to be a dialog and show it

        CRegisterNewUserDialogFrag.this.dismiss(); //we end this dialog
    }

    public void reset()
    {
        // Clears the email, name, spinner and first-password references; password2, the buttons
        // and the notification label keep theirs.
        email = null;
        firstName = null;
        lastName = null;
        countriesSpinner = null;
        password = null;
    }
    /**
     * Check if network connectivity is available
     */
    public boolean isNetworkAvailable() {
        // The application context supplies the system service.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Requires an active network that also reports being connected; no active network at all
        // gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private EditText email,firstName,lastName,password,password2;
    private Spinner countriesSpinner;
    private Button registerButton, backToSignInButton;
    private TextView notification;
    /**
     * Title set on the dialog in onCreateView.
     */
    private static String TITLE = "Register New User";
    private CSecureApplicationPreferences secureSharedPreferences;
    private IContextObject userServiceManager;
    private IContextObject securityServiceManager;

    private Context context; //needed for the application preferences
}
