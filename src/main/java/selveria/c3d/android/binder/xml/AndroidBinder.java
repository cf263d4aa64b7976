/*
 * Implements IBinder with marshal and unmarshal methods that log the argument and return null; the
 * name passed to the constructor is not kept.
 */
package selveria.c3d.android.binder.xml;

import android.os.Binder;
import android.util.Log;

import com.selveria.c3d.core.binder.xml.IBinder;

public class AndroidBinder implements IBinder {
    private static final String TAG = "AndroidBinder";

    public AndroidBinder(String name) {
        new Binder();
    }

    @Override
    public Object marshal(Object object) throws Exception {
        // A null argument throws NullPointerException at toString before anything is logged.
        Log.d(TAG, "marshal: " + object.toString());
        return null;
    }

    @Override
    public Object unmarshal(Object object) throws Exception {
        Log.d(TAG, "unmarshal: " + object.toString());

        return null;
    }
}
