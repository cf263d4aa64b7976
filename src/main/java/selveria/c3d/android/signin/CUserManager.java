/*
 * Starts sign-in either through CSignInDialogFrag or directly, and signs out, using the
 * authentication client held by the main activity. Both sign-in paths first apply
 * CLucasSetupHelper's configuration. The direct calls run an AsyncTask and block on get(), so the
 * caller receives the task's result synchronously. An interruption or execution failure becomes
 * null or STATUS_NOT_OK. Sign-out clears the stored username, first name and password.
 */
package selveria.c3d.android.signin;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import cct.lucas.client.v1.model.LucasUserModelV1;

import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.preference.CSecureApplicationPreferences;
import selveria.c3d.android.streamer.common.CLucasSetupHelper;
import selveria.c3d.security.cas.common.ICASRestClient;

import com.selveria.c3d.core.context.IContextObject;

import java.util.concurrent.ExecutionException;

public class CUserManager {


    private static final String SIGNIN_TAG = "CSignInDialogFrag";
    private IContextObject lucasClient;

    private Context context;

    private static final String TAG = "User Manager";

    private CSecureApplicationPreferences secureSharedPreferences;

    /**
     * Return codes of signOut; its local status also starts at -1.
     */
    public static final int STATUS_NOT_OK = -1;
    public static final int STATUS_OK  = 1;

    public CUserManager(Context context) {
        this.context = context;
        lucasClient = C3dMainActivity.lucasAuthenticationClient;

        SharedPreferences flatPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Built with the same arguments as the sign-in dialog's encrypted store.
        secureSharedPreferences = new CSecureApplicationPreferences(this.context, flatPreferences, this.context.getString(R.string.ENCRYPTION_KEY), true);

    }

    public void startSignInDialog(FragmentManager fragmentManager) {

        CLucasSetupHelper.setupLucasConfiguration(this.context);

        CSignInDialogFrag dialog = new CSignInDialogFrag();
        dialog.show(fragmentManager, SIGNIN_TAG);

    }

    public LucasUserModelV1 signInNoDialog(String username, String password) {

        CLucasSetupHelper.setupLucasConfiguration(this.context);

        String credentials[] = new String[2];
        credentials[0] = username;
        credentials[1] = password;

        LucasUserModelV1 user = null;
        try {

            // get() blocks the calling thread until QuickSignInTask finishes; null means
            // authentication failed or threw.
            user = new QuickSignInTask().execute(credentials).get();

            if(user != null) {
                // Unlike the dialog, this path puts only the first name in the encrypted store,
                // not the username or password.
                secureSharedPreferences.put(context.getString(R.string.FIRSTNAME), user.getFirstName());

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                sharedPref.edit().putBoolean(context.getString(R.string.FRESH_SIGN_IN), true).commit();
                sharedPref.edit().putString("currentUser", username).commit();
            }
        }
        catch ( InterruptedException ie) {
            return null;
        }

        catch (ExecutionException ee) {
            return null;
        }
        return user;
    }

    public int signOut(boolean logout) {

        int status = -1;
        try {

            status = new SignOutTask().execute(logout).get();

        }
        catch ( InterruptedException ie) {
            return STATUS_NOT_OK;
        }

        catch (ExecutionException ee) {
            return STATUS_NOT_OK;
        }
        return status;
    }

    private class SignOutTask extends AsyncTask<Boolean, Void, Integer> {


        @Override
        protected Integer doInBackground(Boolean... boolsToLogOut) {

            // False skips the server logout but still returns STATUS_OK.
            if(boolsToLogOut[0]) {
                try {

                    // Client check
                    ((ICASRestClient) lucasClient.getObject()).logout();

                } catch (Exception e) {

                    return STATUS_NOT_OK;
                }
            }

            return STATUS_OK;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);

            // Runs whatever status the logout produced, so the local credentials are removed even
            // when the server call failed.
            secureSharedPreferences.removeValue(context.getString(R.string.USERNAME));
            secureSharedPreferences.removeValue(context.getString(R.string.FIRSTNAME));
            secureSharedPreferences.removeValue(context.getString(R.string.PASSWORD));
        }
    }


    private class QuickSignInTask extends AsyncTask<String, Void, LucasUserModelV1> {


        @Override
        protected LucasUserModelV1 doInBackground(String... strings) {
            // No network or null checks here, unlike the dialog's task; any exception from the
            // client is logged and yields null.
            String inputUsername = strings[0];
            String inputPassword = strings[1];

            LucasUserModelV1 user = null;
                try {

                    // Client check
                    user = ((ICASRestClient) lucasClient.getObject()).authenticateUser(inputUsername, inputPassword);

                } catch (Exception e) {


                    Log.d(TAG, "Login failed");
                }

            return user;
        }

        @Override
        protected void onPostExecute(LucasUserModelV1 response) {
            super.onPostExecute(response);

        }
    }
}
