/*
 * Builds an HTTP Basic Authorization value: "Basic " followed by Base64 of username:password, with
 * no line wrapping.
 */
package selveria.c3d.android.common;

import android.util.Base64;

public class CHelper {

    public static String getHTTPAuthorizationHeader(String username, String password) {
        String temp = username + ":" + password;
        return "Basic " + Base64.encodeToString(temp.getBytes(), Base64.NO_WRAP);
    }
}
