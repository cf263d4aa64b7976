/*
 * Checks CSecureApplicationPreferences over the default shared preferences of the Robolectric
 * application. Values put through one instance read back through another, and the raw preference
 * map shows neither the values nor the key names.
 */
package selveria.c3d.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import selveria.c3d.android.R;

/**
 * The stored credentials are read back under the app's key, are never stored readable, and read
 * as "" when absent or removed.
 */
@RunWith(RobolectricTestRunner.class)
public class CSecureApplicationPreferencesTest {

    @Test
    public void credentialsAreKeptEncrypted() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences flat = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.ENCRYPTION_KEY);
        CSecureApplicationPreferences secure = new CSecureApplicationPreferences(context, flat, key, true);

        assertEquals("", secure.getString("PASSWORD"));
        secure.put("USERNAME", "ann@example.com");
        secure.put("PASSWORD", "s3cret");
        // A second instance built on the same preferences and key reads the password, so the value
        // lives in the shared preferences and not only in the first instance.
        assertEquals("s3cret", new CSecureApplicationPreferences(context, flat, key, true).getString("PASSWORD"));
        assertEquals("ann@example.com", secure.getString("USERNAME"));

        String stored = flat.getAll().toString();
        // The raw map's text is the failure message, so a leak shows exactly what was stored.
        assertFalse(stored, stored.contains("s3cret") || stored.contains("ann@example.com") || stored.contains("PASSWORD"));

        // Removing one key clears only that key; the username put earlier still reads back.
        secure.removeValue("PASSWORD");
        assertEquals("", secure.getString("PASSWORD"));
        assertEquals("ann@example.com", secure.getString("USERNAME"));
    }
}
