/*
 * Implements the "CreateDataView" command. init looks up the data view manager in the context and
 * fails if it is absent. execute reads the view name, the SQL text and an optional materialize
 * flag from the command info and asks that manager to build the view. getCaption builds a display
 * label from the same view-name parameter. execute needs init to have run first, because it
 * dereferences the manager reference that init stores.
 */
package selveria.c3d.core.dataview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataview.IDataViewManager;
import com.selveria.c3d.core.sql.CSQLSelectStatic;

/**
 * Command to Create a Data View
 * This class extends CCommand.
 */
public class CCreateDataViewCommand extends CCommand {

    /**
     * Reference to the Data View Manager
     */
    IContextObject dataViewManager;

    /**
     * Constructor.
     * Registers the Command Name.
     */
    public CCreateDataViewCommand() {

        setCommandName("CreateDataView");
    }

    /**
     * Inherited Method
     */
    @Override
    public void init() throws Exception {

        super.init();
        // Looked up once here and reused by every later execute call; if the field were never set,
        // execute would fail with a NullPointerException instead of a command error.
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

        // One exception object is created up front and reused by every failure branch, and each
        // branch sets its own message before throwing it.
        CCommandException e = new CCommandException();
        String viewName;
        String sqlSelect;

        viewName = (String) parameter.getParameter("DATA_VIEW_NAME");
        sqlSelect = (String) parameter.getParameter("SQL_SELECT_STRING");

        if (viewName == null) {
            e.setMessage(CI18n.getString("Missing View Name Parameter"));
            throw e;
        }

        if (sqlSelect == null) {
            e.setMessage(CI18n.getString("Missing SQL Statement Parameter"));
            throw e;
        }

        CSQLSelectStatic selectStatement = new CSQLSelectStatic(sqlSelect);

        // The flag is optional: a missing parameter counts as false, so only an explicit
        // Boolean.TRUE asks for materialization, and a value of another type fails the cast with
        // ClassCastException.
        Boolean materializeObject = (Boolean) parameter.getParameter("MATERIALIZE");
        boolean materialize = (materializeObject == null) ? false : materializeObject.booleanValue();

        try {
            return ((IDataViewManager) dataViewManager.getObject()).createDataView(viewName, selectStatement, materialize);
        } catch (Exception exception) {
            // Any failure from the manager, including a context object that is not an
            // IDataViewManager, is wrapped here and the original exception is kept as the previous
            // exception.
            e.setMessage(CI18n.getString("Error Creating View"));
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

        // A null info yields null rather than a caption. With info but no name the generic label
        // is used; for a name such as "sales", the name is passed as the argument of the bracketed
        // message pattern.
        if (info == null) {
            return null;
        }
        String viewName = (String) info.getParameter("DATA_VIEW_NAME");

        if (viewName == null) {
            return CI18n.getString("Create Data View");
        }

        return CI18n.getString("Create Data View [{0}]", viewName);
    }

}
