/*
 * Returns one AndroidBinder per name, creating it on first request and caching it in map. The
 * argument must be a String. Any failure, such as a ClassCastException, is wrapped in a
 * CBinderException with the cause attached.
 */
package selveria.c3d.android.binder.xml;

import selveria.c3d.core.binder.xml.CXMLBinder;

import com.selveria.c3d.core.binder.CBinderException;
import com.selveria.c3d.core.binder.xml.IBinder;
import com.selveria.c3d.core.binder.xml.IXMLBinder;

import java.util.HashMap;

public class CAndroidXMLBinder extends CXMLBinder implements IXMLBinder {
    HashMap<String, IBinder> map = new HashMap<String, IBinder>(2, 0.5f);

    @Override
    public IBinder getBinder(Object object) throws CBinderException {
        try {
            String name = (String) object;
            IBinder val = map.get(name);
            // A null name is a valid HashMap key, so it also gets a single cached binder.
            if (val == null) {
                val = new AndroidBinder(name);
                map.put(name, val);
            }
            return val;
        } catch (Exception e) {
            CBinderException ex = new CBinderException();
            ex.setMessage("Cant create Binder");
            ex.setPreviousException(e);
            throw ex;
        }
    }
}
