/*
 * Keeps the inherited set of loadable objects in step with project and scenario changes. init
 * resolves the project kernel and the scenario list manager from the context and fails if either
 * is missing; it also looks up an optional exception manager. start then registers listeners on
 * the kernel and the scenario list manager, so init must finish before start. Serialized
 * aggregate, container delete and container edit kernel events, scenario removal and scenario
 * recalculation each trigger setLoadableObjects. A CLoadManagerException from that refresh goes to
 * the exception manager when one was found, and is otherwise dropped.
 */
package selveria.c3d.core.load.admin;

import selveria.c3d.core.kernel.admin.base.CProjectKernelEvent;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import selveria.c3d.core.kernel.admin.base.IProjectKernelListener;
import selveria.c3d.core.load.manager.CLoadManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.load.CLoadManagerException;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.CScenarioListEvent;
import com.selveria.c3d.core.scenario.IScenarioListListener;
import com.selveria.c3d.core.scenario.IScenarioListManager;

public class CAdminLoadManager extends CLoadManager
{
    /**
     * Optional: may stay null after init, in which case refresh failures caught in the listeners
     * and in scenarioUpdated are not reported anywhere.
     */
    private IContextObject exceptionManager;

    /**
     * Required context object; init throws if it is absent, so start can dereference it without a
     * null check.
     */
    private IContextObject projectKernel;

    /**
     * Required like the project kernel; start registers a listener on the object it wraps.
     */
    private IContextObject scenarioListManager;

    public CAdminLoadManager()
    {
        // Replaces the inherited relation table name and table, set in the constructor so they are
        // already in place when the inherited init and start run.
        loadRelationsTableName = "project_load_relations";
        loadManagerRelations = new RelationTable();
    }

    public void init() throws Exception
    {
        // Inherited initialisation runs before the extra context lookups below.
        super.init();

        // A missing kernel is fatal, and the exception carries the object's name so the failure
        // shows what was not registered.
        projectKernel = getContextObject("PROJECT_KERNEL");
        if (projectKernel == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("Project Kernel");
            throw ome;
        }

        scenarioListManager = getContextObject("SCENARIO_LIST_MANAGER");
        if (scenarioListManager == null)
        {
            CObjectMissingException ome = new CObjectMissingException();
            ome.setObjectName("Scenario List Manager");
            throw ome;
        }

        // No null check here: unlike the two lookups above, the exception manager is optional.
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
    }

    public void start() throws Exception
    {
        // Listeners are added only after the inherited start, and they rely on init having filled
        // both required fields.
        super.start();

        ((IProjectKernel) projectKernel.getObject())
                .addProjectKernelListener(new IProjectKernelListener()
                {

                    public void relationsDataChanged(CProjectKernelEvent e)
                    {
                        // Only three kernel actions cause a refresh; any other action leaves the
                        // switch without doing anything.
                        switch (e.getAction())
                        {
                        case CProjectKernelEvent.AGGREGATE:
                            // AGGREGATE refreshes only when the event reports it is serialized; an
                            // unserialized aggregate is ignored.
                            if (e.isSerialized())
                                try
                                {
                                    setLoadableObjects();
                                }
                                catch (CLoadManagerException lme)
                                {
                                    if (exceptionManager != null)
                                    {
                                        ((IExceptionManager) exceptionManager
                                                .getObject())
                                                .throwException(lme);
                                    }
                                }
                            break;
                        // Delete and edit share one refresh through case fall-through.
                        case CProjectKernelEvent.DELETE_CONTAINER:
                        case CProjectKernelEvent.EDIT_CONTAINER:
                            try
                            {
                                setLoadableObjects();
                            }
                            catch (CLoadManagerException lme)
                            {
                                if (exceptionManager != null)
                                {
                                    ((IExceptionManager) exceptionManager.getObject())
                                            .throwException(lme);
                                }
                            }
                            break;
                        }
                    }
                });
        ((IScenarioListManager) scenarioListManager.getObject())
                .addScenarioListListener(new IScenarioListListener()
                {
                    public void scenarioListChanged(CScenarioListEvent e)
                    {
                        // Only the SCENARIO_REMOVED type refreshes; every other list event type is
                        // ignored.
                        switch (e.getType())
                        {
                        case CScenarioListEvent.SCENARIO_REMOVED:
                            try
                            {
                                setLoadableObjects();
                            }
                            catch (CLoadManagerException lme)
                            {
                                if (exceptionManager != null)
                                {
                                    ((IExceptionManager) exceptionManager
                                            .getObject())
                                            .throwException(lme);
                                }
                            }
                            break;
                        }
                    }
                });

    }

    /**
     * Rebuilds the loadable objects only for RECALCED scenario events; other types do nothing, and
     * failures follow the same report-or-drop rule as the listeners.
     */
    protected void scenarioUpdated(CScenarioEvent e)
    {
        switch (e.getType())
        {
        case CScenarioEvent.RECALCED:
            try
            {
                setLoadableObjects();
            }
            catch (CLoadManagerException lme)
            {
                if (exceptionManager != null)
                {
                    ((IExceptionManager) exceptionManager.getObject())
                            .throwException(lme);
                }
            }
            break;
        }
    }
}
