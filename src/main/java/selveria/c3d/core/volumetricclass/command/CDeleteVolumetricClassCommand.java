/*
 * Removes a volumetric class by name through the volumetric class manager that the context holds.
 * It follows the same init-then-execute order as the create command. init fails when
 * VOLUMETRIC_CLASS_MANAGER is missing, and execute rejects a missing VCLASS_NAME parameter before
 * calling the manager. The caption is built from the same parameter and goes through CI18n.
 */
package selveria.c3d.core.volumetricclass.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.volumetricclass.IVolumetricClassManager;

public class CDeleteVolumetricClassCommand extends CCommand {
    /**
     * Filled by init; execute assumes init has already run.
     */
    IContextObject volumetricClassManager;

    public CDeleteVolumetricClassCommand() {
        setCommandName("DeleteVolumetricClass");
    }

    public void init() throws Exception {
        super.init();
        volumetricClassManager = getContextObject("VOLUMETRIC_CLASS_MANAGER");
        if (volumetricClassManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Volumetric Class Manager");
            throw e;
        }
    }

    public Object execute(CCommandInfo info) throws CCommandException {
        // Shared by both failure paths below, so callers always receive a CCommandException.
        CCommandException e = new CCommandException();

        String vclassName = (String) info.getParameter("VCLASS_NAME");

        if (vclassName == null) {
            e.setMessage(CI18n.getString("Missing VClass Name Parameter"));
            throw e;
        }

        try {
            // Returns the result of removeVolumetricClass; any exception it throws is wrapped with
            // its message and kept as the previous exception.
            return ((IVolumetricClassManager) volumetricClassManager.getObject()).removeVolumetricClass(vclassName);
        } catch (Exception ex) {
            e.setMessage(ex.getMessage());
            e.setPreviousException(ex);
            throw e;
        }
    }

    /**
     * Returns null for null info; otherwise returns the localized caption, with the class name
     * passed as the argument to the bracketed pattern when one is present.
     */
    public String getCaption(CCommandInfo info) {
        if (info == null)
            return null;

        String vclassName = (String) info.getParameter("VCLASS_NAME");
        if (vclassName == null)
            return CI18n.getString("Delete VolumetricClass");
        return CI18n.getString("Delete VolumetricClass [{0}]", vclassName);
    }
}
