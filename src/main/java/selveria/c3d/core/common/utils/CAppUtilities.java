/*
 * Keeps one instance per context manager and reads the application name from that context's
 * variable configuration. Instances are cached in a weak map, so an entry can go away once its
 * context key is no longer strongly held elsewhere. Callers obtain instances only through
 * getInstance, because the constructor is private.
 */
package selveria.c3d.core.common.utils;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.resource.IAppVariableConfiguration;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class CAppUtilities {

    /**
     * Keys are held weakly, and each value refers back to its own key only through a
     * WeakReference, so the cached instance does not keep its context alive.
     */
    static private Map<IContextManager, CAppUtilities> utilsMap = new WeakHashMap<IContextManager, CAppUtilities>();
    private final WeakReference<IContextManager> contextRef;

    private CAppUtilities(IContextManager context) {
        this.contextRef = new WeakReference<IContextManager>(context);
    }

    public static CAppUtilities getInstance(IContextManager context) {
        synchronized (CAppUtilities.class) {
            // Looked up under the class lock so two callers that both see no entry do
            // not each put a new instance.
            CAppUtilities utils = utilsMap.get(context);
            if (utils == null) {
                utils = new CAppUtilities(context);
                utilsMap.put(context, utils);
            }
            return utils;
        }
    }

    /**
     * Returns the "flavor" property when it is present, otherwise "appname". Any exception on the
     * way, such as the one raised when the weakly held context has already been collected, yields
     * null.
     */
    public String getApplicationName() {
        try {
            Properties properties = contextRef.get().getObject(IAppVariableConfiguration.class).getProperties();
            String appName = properties.getProperty("appname");
            String flavor = properties.getProperty("flavor");
            if (flavor != null)
                return flavor;
            return appName;
        } catch (Exception e) {
            return null;
        }
    }
}
