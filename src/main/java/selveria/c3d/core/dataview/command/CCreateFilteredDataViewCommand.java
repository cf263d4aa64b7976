/*
 * Implements the "CreateFilteredDataView" command, which derives a new view from an existing
 * parent view plus a filter constraint. init stores the data view manager from the context.
 * execute checks the view name and the parent name, confirms through the manager's findView that
 * the parent exists, and then asks the manager to create the view from the parent, the materialize
 * flag and a static constraint built from the filter text. getCaption labels the command from the
 * view-name parameter.
 */
package selveria.c3d.core.dataview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataview.IDataViewManager;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;

/**
 * Command to Create a Filtered Data View
 * This class extends CCommand.
 */
public class CCreateFilteredDataViewCommand extends CCommand {

    /**
     * Reference to the Data View Manager
     */
    IContextObject dataViewManager;

    /**
     * Constructor.
     * Registers the Command Name.
     */
    public CCreateFilteredDataViewCommand() {

        setCommandName("CreateFilteredDataView");
    }

    /**
     * Inherited Method.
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
     * Inherited Method.
     * @see CCommand
     */
    @Override
    public Object execute(CCommandInfo parameter) throws CCommandException {

        CCommandException e = new CCommandException();
        String viewName = null;
        String parentView = null;
        String filterString = null;

        viewName = (String) parameter.getParameter("DATA_VIEW_NAME");
        parentView = (String) parameter.getParameter("PARENT_VIEW_NAME");
        // All four parameters are read before any check. MATERIALIZE and FILTER_STRING are
        // optional and are not validated here.
        Boolean materializeObject = (Boolean) parameter.getParameter("MATERIALIZE");
        filterString = (String) parameter.getParameter("FILTER_STRING");

        if (viewName == null) {
            e.setMessage(CI18n.getString("Missing View Name Parameter"));
            throw e;
        }

        if (parentView == null) {
            e.setMessage(CI18n.getString("Missing Parent View Parameter"));
            throw e;
        }

        // The parent is looked up before creation, so an unknown parent is reported as "Invalid
        // Parent View" rather than as a generic creation error.
        if (((IDataViewManager) dataViewManager.getObject()).findView(parentView) == null) {
            e.setMessage(CI18n.getString("Invalid Parent View"));
            throw e;
        }

        // A null flag means false; for example, leaving MATERIALIZE out gives a view that is not
        // materialized.
        boolean materialize = (materializeObject == null) ? false : materializeObject.booleanValue();

        try {
            // FILTER_STRING is passed to CSQLConstraintStatic as it is, even when null. Because
            // the constraint is built inside the try, a failure while building it is also reported
            // as "Error Creating Data View".
            return ((IDataViewManager) dataViewManager.getObject()).createDataView(viewName, parentView, materialize, new CSQLConstraintStatic(filterString));
        } catch (Exception exception) {
            e.setMessage(CI18n.getString("Error Creating Data View"));
            e.setPreviousException(exception);
            throw e;
        }
    }

    /**
     * Inherited Method.
     * @see CCommand
     */
    @Override
    public String getCaption(CCommandInfo info) {

        // A null info gives null, and info without a view name gives the plain label; otherwise
        // the name fills the bracketed pattern.
        if (info == null) {
            return null;
        }
        String viewName = (String) info.getParameter("DATA_VIEW_NAME");

        if (viewName == null) {
            return CI18n.getString("Create Filtered Data View");
        }

        return CI18n.getString("Create Filtered Data View [{0}]", viewName);
    }

}
