/*
 * Keeps named property values in a table and tells registered listeners about each change. Until
 * the context's post-init event fires, the manager runs in silent mode: writes are staged in
 * tempTable, reads come from tempTable, and no listener is called. The callback registered in
 * postInit turns silent mode off and replays every staged entry through setProperty, so listeners
 * see those entries and they move into propertiesTable. The typed getters and setters wrap values
 * as Integer or Boolean and go through the same getProperty and setProperty paths.
 */
package selveria.c3d.core.property;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.CSessionAdapter;
import com.selveria.c3d.core.project.property.CPropertyEvent;
import com.selveria.c3d.core.project.property.CPropertyException;
import com.selveria.c3d.core.project.property.IPropertyListener;
import com.selveria.c3d.core.project.property.IPropertyManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CPropertyManager extends CAppObject implements IPropertyManager {

    /**
     * Listeners are called in the order they were added, once per change.
     */
    Vector listeners = new Vector(10, 5);
    Hashtable propertiesTable = new Hashtable(50, 0.5f);
    /**
     * Staging table for writes made in silent mode. It is not cleared after the replay, but
     * getProperty no longer reads it once silent mode is off.
     */
    Hashtable tempTable = new Hashtable(50, 0.5f);
    boolean silentMode = true;

    public void postInit() throws Exception {
        super.postInit();
        // postInit must run before the context fires its post-init event, or staged values are
        // never replayed and silent mode stays on.
        context.addContextListener(new CSessionAdapter() {

            public void onPostInit() {
                silentMode = false;
                Enumeration en = tempTable.keys();

                while (en.hasMoreElements()) {
                    Object key = en.nextElement();
                    Object value = tempTable.get(key);
                    // silentMode is already false here, so each replayed entry notifies listeners
                    // and is stored in propertiesTable.
                    setProperty(key.toString(), value);
                }
            }
        });

    }

    public Object getProperty(String name) {
        return silentMode ? tempTable.get(name) : propertiesTable.get(name);
    }

    public void setProperty(String name, Object value) {
        setProperty(name, value, false);
    }

    public synchronized void setProperty(String name, Object newValue, boolean onlyInMemory) {
        IPropertyListener listener;
        CPropertyEvent event;
        int listenerSize = listeners.size();
        // The comparison always uses propertiesTable, which stays empty in silent mode. So in
        // silent mode every non-null write is staged, even one that repeats a value, and a null
        // write is dropped at the null check below.
        Object currentValue = propertiesTable.get(name);

        // An equal value is a no-op: no event and no write. For example, setting "a" to 5 when it
        // already holds 5 returns here.
        if (currentValue != null && currentValue.equals(newValue)) {
            return;
        }
        if (currentValue == null && newValue == null) {
            return;
        }

        event = new CPropertyEvent(name, newValue, currentValue);
        // Listeners run before the table changes, so a listener that calls getProperty still sees
        // the old value. With onlyInMemory set, listeners are told of the change but nothing is
        // stored.
        if (!silentMode) {
            for (int i = 0; i < listenerSize; i++) {
                listener = (IPropertyListener) listeners.get(i);
                listener.propertyChange(event);
            }
        }
        if (!onlyInMemory) {
            if (silentMode) {
                tempTable.put(name, newValue);
            } else if (newValue == null) {
                propertiesTable.remove(name);
            } else {
                propertiesTable.put(name, newValue);
            }
        }
    }

    public synchronized void removeProperty(String name) {
        IPropertyListener listener;
        CPropertyEvent event;
        int listenerSize = listeners.size();
        Object currentValue = propertiesTable.get(name);

        // Only names present in propertiesTable notify listeners; a name staged only in tempTable
        // is dropped from it here.
        if (currentValue == null) {
            tempTable.remove(name);
            return;
        }

        // The removal event carries null as the new value and the stored value as the old one,
        // just as setting null does.
        event = new CPropertyEvent(name, null, currentValue);
        if (!silentMode) {
            for (int i = 0; i < listenerSize; i++) {
                listener = (IPropertyListener) listeners.get(i);
                listener.propertyChange(event);
            }
        }
        tempTable.remove(name);
        propertiesTable.remove(name);
    }

    public int getPropertyInt(String name) throws CPropertyException {
        try {
            // A missing property gives null and a NullPointerException; a non-Integer value gives
            // a ClassCastException. Both are wrapped in CPropertyException with the cause kept.
            return ((Integer) getProperty(name)).intValue();
        } catch (Exception e) {
            CPropertyException ex = new CPropertyException();

            ex.setPreviousException(e);
            ex.setMessage(CI18n.getString("Integer Property Type Mismatch: {0}", name));
            throw ex;
        }
    }

    public void setPropertyInt(String name, int value) {
        setProperty(name, new Integer(value));
    }

    public void setPropertyInt(String name, int value, boolean onlyInMemory) {
        setProperty(name, new Integer(value), onlyInMemory);
    }

    public boolean getPropertyBool(String name) throws CPropertyException {
        try {
            return ((Boolean) getProperty(name)).booleanValue();
        } catch (Exception e) {
            CPropertyException ex = new CPropertyException();

            ex.setPreviousException(e);
            ex.setMessage(CI18n.getString("Boolean Property Type Mismatch: {0}", name));
            throw ex;
        }
    }

    public void setPropertyBool(String name, boolean value) {
        setProperty(name, new Boolean(value));
    }

    public void setPropertyBool(String name, boolean value, boolean onlyInMemory) {
        setProperty(name, new Boolean(value), onlyInMemory);
    }

    /**
     * This is synchronized with setProperty, so the list cannot change from another thread during
     * notification. A listener added from inside a callback is not notified of the current event,
     * because the loop bound was read beforehand.
     */
    public synchronized void addPropertyChangeListener(IPropertyListener listener) {
        listeners.addElement(listener);
    }

    public synchronized void removePropertyChangeListener(IPropertyListener listener) {
        listeners.remove(listener);
    }
}
