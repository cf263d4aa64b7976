package selveria.c3d.core.log;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.log.CLogEvent;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.log.ILogListener;
import com.selveria.c3d.core.string.IResourceStringManager;

import java.util.ArrayList;
import java.util.List;

/** This is the implementation of the log.
 */
public class CLog extends CAppObject implements ILog {
    /**
     * May stay null if no resource string manager is registered; the id- and key-based printLog
     * overloads then drop their message silently.
     */
    private IContextObject resourceStringManager;
    /**
     * Duplicates are allowed: a listener added twice gets every event twice, and remove takes out
     * only its first occurrence.
     */
    private ArrayList listeners = new ArrayList (10);

    public CLog() {
    }

    /** To pre-Initialize.
     * @param contextMngr Context Manager
     * @throws Exception Exception
     */
    public void preInit (IContextManager contextMngr) throws Exception {
        super.preInit (contextMngr);
        resourceStringManager = getContextObject ("RESOURCE_STRING_MANAGER");
    }

    /** Shows the log exception.
     * @param e Exception
     * @param type Type
     */
    public synchronized void showException (Exception e, int type) {
        // A null exception is ignored and no event is fired.
        if (e == null) {
            return;
        }
        fireEvent (new CLogEvent (e, type));
    }

    /** Prints the Log.
     * @param msg Message
     * @param type Type
     */
    public synchronized void printLog (String msg, int type) {
        // A null message is dropped, so a resolved resource string that comes back null is never
        // passed on.
        if (msg == null) {
            return;
        }
        fireEvent (new CLogEvent (msg, type));
    }

    /**
     * @param str String before print
     * @param params List of parameters
     * @param type Type
     */
    public void printLog (String str, List params, int type) {
        if (resourceStringManager != null) {
            // The resolved text goes through printLog(String, int), so its null check also covers
            // a failed lookup.
            printLog (((IResourceStringManager) resourceStringManager.getObject()).getString (params, str), type);
        }
    }

    /**
     * @param str String before print
     * @param params Object array
     * @param type Type
     */
    public void printLog (String str, Object[] params, int type) {
        if (resourceStringManager != null) {
            printLog (((IResourceStringManager) resourceStringManager.getObject()).getString (str, params), type);
        }
    }

    /**
     * @param id Id
     * @param type Type
     * @param params List of parameters
     */
    public void printLog (int id, List params, int type) {
        if (resourceStringManager != null) {
            printLog (((IResourceStringManager) resourceStringManager.getObject()).getString (params, id), type);
        }
    }

    /**
     * @param id Id
     * @param type Type
     * @param params Parameters
     */
    public void printLog (int id, Object[] params, int type) {
        if (resourceStringManager != null) {
            printLog (((IResourceStringManager) resourceStringManager.getObject()).getString (id, params), type);
        }
    }

    /** To add a log listener.
     * @param logListener ILogListener
     */
    public synchronized void addLogListener (ILogListener logListener) {
        listeners.add (logListener);
    }

    /** To remove a log listener.
     * @param logListener ILogListener
     */
    public synchronized void removeLogListener (ILogListener logListener) {
        listeners.remove (logListener);
    }

    /**
     * Listeners are called in the order they were added. An exception from one listener propagates
     * to the caller, and the listeners after it are skipped.
     */
    private void fireEvent (CLogEvent event) {
        ILogListener listener;
        int size = listeners.size ();
        for (int i = 0; i < size; i++) {
            listener = (ILogListener) listeners.get (i);
            listener.logInvoked (event);
        }
    }
}
