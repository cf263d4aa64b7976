package selveria.c3d.core.dataview.manager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.dataview.IDataViewManager;

/**
 * Use Materialized View Manager which brings the view used in the application
 * from the Data View Manager.
 * This object extends CAbstractUseMaterializedViewManager.
 */
public class CProjectUseMaterializedViewManager extends CAbstractUseMaterializedViewManager {

    /**
     * Reference to the View Manager.
     */
    private IContextObject viewManager;

    /**
     * Constructor.
     */
    public CProjectUseMaterializedViewManager() {

    }

    /**
     * @see CAppObject
     */
    @Override
    public void init() throws Exception {

        // The parent init requires the catalog first. After that, a missing data view manager
        // fails here.
        super.init();
        viewManager = getContextObject("DATA_VIEW_MANAGER");
        if (viewManager == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("View Manager");
            throw exception;
        }
    }

    /**
     * @see IUseMaterializedViewManager.
     */
    @Override
    public IView getView(String name) {

        // Each call goes straight to the data view manager, and nothing is cached. Unknown names
        // give whatever findView returns.
        return ((IDataViewManager) viewManager.getObject()).findView(name);
    }

    /**
     * @see IUseMaterializedViewManager.
     * Does nothing in reality.
     */
    @Override
    public void useView(IView view) {

    }

}
