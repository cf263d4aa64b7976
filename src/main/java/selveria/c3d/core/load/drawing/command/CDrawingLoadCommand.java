/*
 * Defines the DrawingLoad command, which passes the loadable objects in a command's
 * DRAWING_LOAD_OBJECTS list to the drawing load manager. init must run first: it resolves the
 * manager from the context under DRAWING_LOAD_MANAGER and throws an object-missing error if none
 * is registered. execute hands the list, as an array, to the manager's load, and getCaption builds
 * a label from the same list's component IDs.
 */
package selveria.c3d.core.load.drawing.command;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;

import java.util.ArrayList;

/** This is the command implementation for drawing load.
 */
public class CDrawingLoadCommand extends CCommand {

    /**
     * Set by init; execute dereferences it on every call.
     */
    IContextObject loadManager;
    
    public CDrawingLoadCommand() {
        setCommandName ("DrawingLoad");
    }

    /** Initializes the command.
     * @throws Exception Exception
     */
    public void init() throws Exception {
        super.init();

        loadManager = getContextObject ("DRAWING_LOAD_MANAGER");

        if (loadManager == null) {
            CObjectMissingException e = new CObjectMissingException ();
            e.setObjectName ("Drawing Load Manager");
            throw e;
        }
    }

    /** Executes the loading command.
     * @param command Command Info
     * @throws CCommandException CCommandException
     * @return Object
     */
    public Object execute (CCommandInfo command) throws CCommandException {
        ArrayList loadObjects = (ArrayList) command.getParameter ("DRAWING_LOAD_OBJECTS");
        // A missing or empty list is a no-op: the manager is not called and null is returned.
        if ((loadObjects == null) || (loadObjects.size () == 0)) {
            return null;
        }

        // Only the manager call is inside the try, so only its failures are wrapped, with the
        // original kept as the previous exception.
        CLoadableObject[] drawings = (CLoadableObject[]) loadObjects.toArray (new CLoadableObject[loadObjects.size ()]);
        try {
            ((IDrawingLoadManager) loadManager.getObject ()).load (drawings);
        } catch (Exception e) {
            CCommandException e1 = new CCommandException ();
            e1.setMessage ("Error loading drawing objects");
            e1.setPreviousException (e);
            throw e1;
        }

        return drawings;
    }

    /** Get the command caption.
     * @param command Command Info
     * @return Caption
     */
    public String getCaption (CCommandInfo command) {
        if (command == null) {
            return null;
        }
        ArrayList loadObjects = (ArrayList) command.getParameter ("DRAWING_LOAD_OBJECTS");

        if ((loadObjects == null) || (loadObjects.size () == 0)) {
            return "Load Drawing" + "s";
        }
        String caption = "Load Drawing";
        caption = caption + " [";
        CLoadableObject loadable;
        // IDs are joined by semicolons, so A and B give "Load Drawing [A;B]"; a null entry ends
        // the loop and later entries are left out.
        for (int i = 0; i < loadObjects.size (); i++) {
            loadable = (CLoadableObject) loadObjects.get (i);
            if (loadable == null) {
                break;
            }
            if (i != 0) {
                caption = caption + ";";
            }
            caption = caption + loadable.getComponentID ();
        }
        caption = caption + "]";
        return caption;
    }
}
