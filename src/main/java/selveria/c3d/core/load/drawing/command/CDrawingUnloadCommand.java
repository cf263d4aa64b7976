/*
 * Defines the DrawingUnload command, the counterpart of DrawingLoad: it reads the same
 * DRAWING_LOAD_OBJECTS parameter and calls unload instead of load on the drawing load manager.
 * init resolves that manager under DRAWING_LOAD_MANAGER and throws an object-missing error when it
 * is absent, so execute depends on init having succeeded. getCaption lists the objects' component
 * IDs under an Un-Load label.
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

/**
 * This is the command implementation for drawing unload.
 */
public class CDrawingUnloadCommand extends CCommand {

    /**
     * Context handle to the manager; null until init runs.
     */
    IContextObject loadManager;

    public CDrawingUnloadCommand() {
        setCommandName("DrawingUnload");
    }

    /**
     * Initializes the command.
     *
     * @throws Exception Exception
     */
    public void init()
        throws Exception {

        super.init();

        loadManager = getContextObject("DRAWING_LOAD_MANAGER");

        if (loadManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Drawing Load Manager");
            throw e;
        }
    }

    /**
     * Executes the unloading command.
     *
     * @param command Command Info
     * @throws CCommandException CCommandException
     * @return Object
     */
    public Object execute(CCommandInfo command)
        throws CCommandException {

        ArrayList unloadObjects = (ArrayList) command.getParameter("DRAWING_LOAD_OBJECTS");

        // With nothing to unload, null is returned without touching the manager.
        if ((unloadObjects == null) || (unloadObjects.size() == 0)) {
            return null;
        }

        // The typed array is both the manager's argument and execute's return value.
        CLoadableObject[] drawings = (CLoadableObject[])
                                     unloadObjects.toArray(new CLoadableObject[unloadObjects.size()]);
        // Any exception from unload is rethrown as a command exception carrying the original as
        // its previous exception.
        try {
            ((IDrawingLoadManager) loadManager.getObject()).unload(drawings);
        } catch (Exception e) {
            CCommandException e1 = new CCommandException();
            e1.setMessage("Error Unloading drawing objects");
            e1.setPreviousException(e);
            throw e1;
        }

        return drawings;
    }

    /**
     * Get the command caption.
     *
     * @param command Command Info
     * @return Caption
     */
    public String getCaption(CCommandInfo command) {
        if (command == null) {
            return null;
        }
        ArrayList unloadObjects = (ArrayList) command.getParameter("DRAWING_LOAD_OBJECTS");

        if ((unloadObjects == null) || (unloadObjects.size() == 0)) {
            // An absent or empty list gives the generic caption "Un-Load Drawings".
            return "Un-Load Drawing" + "s";
        }
        String caption = "Un-Load Drawing";
        caption = caption + " [";
        CLoadableObject unloadable;
        // For IDs X, Y, Z the caption is "Un-Load Drawing [X;Y;Z]"; a null entry stops the scan,
        // keeping only the IDs before it.
        for (int i = 0; i < unloadObjects.size(); i++) {
            unloadable = (CLoadableObject) unloadObjects.get(i);
            if (unloadable == null) {
                break;
            }
            if (i != 0) {
                caption = caption + ";";
            }
            caption = caption + unloadable.getComponentID();
        }
        caption = caption + "]";
        return caption;
    }
}
