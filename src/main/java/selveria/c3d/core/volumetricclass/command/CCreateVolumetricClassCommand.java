/*
 * Creates a volumetric class through the volumetric class manager that the context holds, passing
 * it the name given in the command parameters. init must run before execute, because it fetches
 * the manager under the VOLUMETRIC_CLASS_MANAGER key and fails with an object-missing exception
 * when that key is absent. execute rejects a missing name and wraps any failure from the manager
 * in a command exception, carrying over the message and the cause.
 */
package selveria.c3d.core.volumetricclass.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.volumetricclass.IVolumetricClassManager;

public class CCreateVolumetricClassCommand extends CCommand {
    /**
     * Set only by init and never null after it succeeds; execute dereferences it without a check.
     */
    IContextObject volumetricClassManager;

    public CCreateVolumetricClassCommand() {
        setCommandName("CreateVolumetricClass");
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
        // Built up front so that the missing-name path and the manager-failure path both throw the
        // same kind of exception.
        CCommandException e = new CCommandException();
        String vclassName = (String) info.getParameter("VCLASS_NAME");
        String vclassType = (String)info.getParameter("VCLASS_TYPE");

        if (vclassName == null) {
            e.setMessage(CI18n.getString("Missing VClass Name Parameter"));
            throw e;
        }

        try {
            // Returns whatever addVolumetricClass returns; any exception, including a
            // ClassCastException if the context object is not a manager, is rethrown as the
            // command exception.
            return ((IVolumetricClassManager) volumetricClassManager.getObject()).addVolumetricClass(vclassName);
        } catch (Exception ex) {
            e.setMessage(ex.getMessage());
            e.setPreviousException(ex);
            throw e;
        }
    }

    /**
     * A null info gives a null caption; VCLASS_NAME "Rooms" gives "Create VolumetricClass
     * [Rooms]".
     */
    public String getCaption(CCommandInfo info) {
        if (info == null)
            return null;

        String vclassName = (String) info.getParameter("VCLASS_NAME");
        if (vclassName == null)
            return "Create VolumetricClass";
        return "Create VolumetricClass [" + vclassName + "]";
    }
}
