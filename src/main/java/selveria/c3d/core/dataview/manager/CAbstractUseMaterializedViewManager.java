/*
 * Base for managers that track which views are in use, tying their persistence to the catalog's
 * lifecycle. init finds the catalog in the context. start then registers an anonymous catalog
 * handler that routes the catalog's read, write, free and delete events to the readData, saveData,
 * reset and deleteTimelineObjects hooks. Those hooks do nothing here and are left for subclasses
 * to override. start must follow init, because addCatalogHandler dereferences the catalog
 * reference that init stores.
 */
package selveria.c3d.core.dataview.manager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataview.IUseMaterializedViewManager;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;

/**
 * Abstract class that implements the IUseMaterializedViewManager interface.
 * Work with views names and from this names reference the real views.
 */
public abstract class CAbstractUseMaterializedViewManager extends CAppObject implements IUseMaterializedViewManager {

    /**
     * Reference to the Catalog
     */
    protected IContextObject catalog;

    @Override
    public void init() throws Exception {

        super.init();
        // Failing here stops the object before start could try to register a handler on a missing
        // catalog.
        catalog = getContextObject("CATALOG");
        if (catalog == null) {
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Catalog");
            throw exception;
        }
    }

    @Override
    public void start() throws Exception {

        super.start();
        // The handler is registered only after the base start has completed.
        addCatalogHandler();
    }

    /**
     * Hooks the catalog read, write, free and delete events to this manager.
     */
    protected void addCatalogHandler() {

        ((ICatalog) catalog.getObject()).addCatalogHandler(new ICatalogHandler() {

            @Override
            public void read() throws Exception {

                readData();
            }

            @Override
            public void write() throws Exception {

                saveData();
            }

            @Override
            public void free() throws Exception {

                reset();
            }

            @Override
            public void delete(String projectName) throws Exception {

                deleteTimelineObjects(projectName);
            }

            // The pre- and post- hooks are empty, so only the read, write, free and delete events
            // have any effect.
            @Override
            public void preRead() throws Exception {

            }

            @Override
            public void postRead() throws Exception {

            }

            @Override
            public void preWrite() throws Exception {

            }

            @Override
            public void postWrite() throws Exception {

            }

            @Override
            public void preFree() throws Exception {

            }

            @Override
            public void postFree() throws Exception {

            }
        });
    }

    /**
     * The default hooks are no-ops, and a subclass overrides only the ones it needs; the runtime
     * manager, for example, overrides readData, saveData and reset but not deleteTimelineObjects.
     */
    protected void readData() throws Exception {

    }

    protected void saveData() throws Exception {

    }

    protected void reset() {

    }

    protected void deleteTimelineObjects(String projectName) throws Exception {

    }
}
