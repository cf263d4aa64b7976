/*
 * Base activity that keeps one context manager in a static field, shared by every activity. A
 * subclass stores the manager with setContextManager, and getContextObject looks up objects
 * through that shared manager.
 */
package selveria.c3d.android.common;

import android.support.v4.app.FragmentActivity;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;

public abstract class C3DBaseAppActivity extends FragmentActivity {

    private static IContextManager context;
    
    public IContextObject getContextObject(String ID) {
        return context.getContextObject(ID);
    }

    protected IContextManager getContextManager() {
        return context;
    }

    /**
     * True once a non-null manager has been stored.
     */
    protected boolean isSessionInitialized() {
        return context != null;
    }

    protected void setContextManager(IContextManager context) {
        C3DBaseAppActivity.context = context;
    }
}
