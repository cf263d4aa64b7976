package selveria.c3d.core.common.utils;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.resource.IAppVariableConfiguration;

import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public class CAppUtilities {

    /**
     * One instance per context. Weak keys let an entry go once its context is no longer referenced
     * elsewhere.
     */
    static private Map<IContextManager, CAppUtilities> utilsMap = new WeakHashMap<IContextManager, CAppUtilities>();
    private IContextManager context;

    private CAppUtilities(IContextManager context) {
        this.context = context;
    }

    public static CAppUtilities getInstance(IContextManager context) {
        if (utilsMap.get(context) == null) {
            synchronized (CAppUtilities.class) {
                // Looked up again under the class lock so two callers that both saw no entry do
                // not each put a new instance.
                if (utilsMap.get(context) == null)
                    utilsMap.put(context, new CAppUtilities(context));
            }
        }
        return utilsMap.get(context);
    }

    /**
     * Returns the "flavor" property when set, otherwise "appname". Any exception while reading the
     * configuration yields null instead of propagating.
     */
    public String getApplicationName() {
        try {
            Properties properties = context.getObject(IAppVariableConfiguration.class).getProperties();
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
