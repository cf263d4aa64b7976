/*
 * Implements the "RemoveDataView" command. init stores the data view manager found under
 * DATA_VIEW_MANAGER in the context. execute, which needs init to have run, checks that a view name
 * was given and that the manager's findView knows it, then calls removeView and returns its
 * result. getCaption builds a label from the same name parameter.
 */
package selveria.c3d.core.dataview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataview.IDataViewManager;

/**
 * Command to Remove a Data View
 * This class extends CCommand.
 */
public class CRemoveDataViewCommand extends CCommand {

    /**
     * Reference to the Data View Manager
     */
    IContextObject dataViewManager;

    /**
     * Constructor.
     * Registers the Command Name.
     */
    public CRemoveDataViewCommand() {

        setCommandName("RemoveDataView");
    }

    /**
     * Inherited Method
     */
    @Override
    public void init() throws Exception {

        super.init();
        dataViewManager = getContextObject("DATA_VIEW_MANAGER");
        if (dataViewManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Data View Manager");
            throw e;
        }
    }

    /**
     * Inherited Method
     * @see CCommand
     */
    @Override
    public Object execute(CCommandInfo parameter) throws CCommandException {

        // A single exception instance serves every failure path below, each with its own message.
        CCommandException e = new CCommandException();
        String viewName;

        viewName = (String) parameter.getParameter("DATA_VIEW_NAME");

        if (viewName == null) {
            e.setMessage(CI18n.getString("Missing View Parameter"));
            throw e;
        }

        // The view's existence is checked first, so an unknown name is reported as "Invalid View";
        // only errors thrown by removeView itself reach the catch block below.
        if (((IDataViewManager) dataViewManager.getObject()).findView(viewName) == null) {
            e.setMessage(CI18n.getString("Invalid View"));
            throw e;
        }

        try {
            return ((IDataViewManager) dataViewManager.getObject()).removeView(viewName);
        } catch (Exception exception) {
            e.setMessage(CI18n.getString("Can't remove data view"));
            e.setPreviousException(exception);
            throw e;
        }
    }

    /**
     * Inherited Method
     * @see CCommand
     */
    @Override
    public String getCaption(CCommandInfo info) {

        // A null info gives null. The labels are built by string concatenation, so the name
        // "sales" gives "Delete Data View [sales]".
        if (info == null) {
            return null;
        }
        String viewName = (String) info.getParameter("DATA_VIEW_NAME");

        if (viewName == null) {
            return "Delete Data View";
        }

        return "Delete Data View [" + viewName + "]";
    }
}
