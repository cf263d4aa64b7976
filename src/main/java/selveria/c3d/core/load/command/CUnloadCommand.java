/*
 * Unloads the objects listed under the LOAD_OBJECTS parameter through the context's load manager,
 * and builds a localized caption naming them. init must resolve that manager before execute is
 * called and throws if it is not registered. execute passes the list to unload as an array, while
 * getCaption joins the component IDs.
 */
package selveria.c3d.core.load.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManager;

import java.util.ArrayList;

public class CUnloadCommand extends CCommand
{
    /**
     * Filled by init; execute dereferences it without a null check.
     */
    IContextObject loadManager;

    public CUnloadCommand()
    {
        setCommandName("Unload");
    }

    public void init() throws Exception
    {
        super.init();
        loadManager = getContextObject("LOAD_MANAGER");
        if (loadManager == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("Load Manager");
            throw ome;
        }
    }

    public Object execute(CCommandInfo ci) throws CCommandException
    {
        // Nothing to unload: a null or empty list returns null and the manager is never called.
        ArrayList o = (ArrayList) ci.getParameter("LOAD_OBJECTS");
        if (o == null || o.size() == 0)
            return null;

        // The typed toArray raises ArrayStoreException if an element is not a CLoadableObject.
        CLoadableObject[] theObjects = (CLoadableObject[]) o
                .toArray(new CLoadableObject[o.size()]);
        try
        {
            ((ILoadManager) loadManager.getObject()).unload(theObjects);
        }
        catch (Exception e)
        {
            // Every exception from unload becomes a CCommandException with a translated message,
            // and the cause is chained as the previous exception.
            CCommandException ce = new CCommandException();
            ce.setMessage(CI18n.getString("Error Unloading objects"));
            ce.setPreviousException(e);
            throw ce;
        }
        // The caller gets back the exact array handed to unload.
        return theObjects;
    }

    public String getCaption(CCommandInfo ci)
    {
        if (ci == null)
            return null;
        // The base text goes through CI18n, and the plural "s" is then appended to the translated
        // string.
        String caption = CI18n.getString("Un-Load Model");
        ArrayList selectedObjects = (ArrayList) ci
                .getParameter("LOAD_OBJECTS");
        if (selectedObjects == null || selectedObjects.size() == 0)
            return caption + "s";
        caption += " [";

        for (int i = 0; i < selectedObjects.size(); i++)
        {
            CLoadableObject p = (CLoadableObject) selectedObjects.get(i);
            // A null element stops the loop, so entries after it never appear in the caption.
            if (p == null)
                break;
            // Semicolons separate IDs: x and y produce the translated caption followed by "
            // [x;y]".
            if (i != 0)
                caption += ";";
            caption += p.getComponentID();
        }

        caption += "]";
        return caption;
    }
}
