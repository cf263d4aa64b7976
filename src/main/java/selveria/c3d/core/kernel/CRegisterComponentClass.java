/*
 * Registers a system class named "Component" with the class manager when a scenario is about to
 * open. Once the scenario has opened, it asks the use manager to handle that class's related
 * components, and after the scenario closes it unregisters the class. init looks up the four
 * managers from the context and must run before start, which subscribes to scenario events only
 * when both the scenario and class managers exist. The doRegisterClass flag limits registering and
 * unregistering to once per open and close cycle and gates the related-components step.
 */
package selveria.c3d.core.kernel;

import selveria.c3d.core.projectsession.base.IUseManager;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;

public class CRegisterComponentClass extends CAppObject {
    /**
     * True only between a successful register call and a successful unregister call.
     */
    private boolean doRegisterClass;
    private IContextObject exceptionManager;
    private IContextObject scenarioManager;
    private IContextObject classManager;
    private IContextObject useManager;

    public void init() throws Exception {
        super.init();
        scenarioManager = getContextObject("SCENARIO_MANAGER");
        classManager = getContextObject("CLASS_MANAGER");
        exceptionManager = getContextObject("EXCEPTION_MANAGER");
        useManager = getContextObject("USE_MANAGER");
    }

    public void start() throws Exception {
        super.start();
        if (scenarioManager != null && classManager != null) {
            ((IScenarioManager)scenarioManager.getObject()).addScenarioListener(new IScenarioListener() {
                public void scenarioUpdate(CScenarioEvent event) {
                    scenarioUpdated(event);
                }
            }, 8);
        }
    }

    /**
     * Event types other than these three are ignored.
     */
    protected void scenarioUpdated(CScenarioEvent event) {
        if (event.getType() == CScenarioEvent.PRE_OPENED) {
            registerComponentClass();
        } else if (event.getType() == CScenarioEvent.OPENED) {
            saveRelatedComponents();
        } else if (event.getType() == CScenarioEvent.POST_CLOSED) {
            unregisterComponentClass();
        }
    }

    private void registerComponentClass() {
        if (doRegisterClass) {
            return;
        }
        try {
            ((IClassManager)classManager.getObject()).registerSystemClass("Component", null, null);
            doRegisterClass = true;
        } catch (Exception e) {
            // Without an exception manager the failure is dropped; the flag stays false, so the
            // next PRE_OPENED event tries again.
            if (exceptionManager != null)
                ((IExceptionManager)exceptionManager.getObject()).throwException(e);
        }
    }

    /**
     * Runs only after a successful registration. Failures are passed to the exception manager, or
     * printed when there is none.
     */
    private void saveRelatedComponents() {
        if (!(doRegisterClass) || (useManager == null))
            return;

        // classManager is non-null here because the flag is only set after a successful call on
        // it.
        IClassManager classMan = (IClassManager)classManager.getObject();
        CClass class_ = classMan.getClass("Component");

        try {
            ((IUseManager)useManager.getObject()).useClassRelatedComponents(class_);
        } catch (Exception e) {
            if (exceptionManager != null)
                ((IExceptionManager)exceptionManager.getObject()).throwException(e);
            else
                e.printStackTrace();
        }
    }

    private void unregisterComponentClass() {
        if (!(doRegisterClass))
            return;
        try {
            ((IClassManager)classManager.getObject()).unregisterSystemClass("Component");
            // The flag is cleared only on success, so after a failed unregister the class still
            // counts as registered.
            doRegisterClass = false;
        } catch (Exception e) {
            if (exceptionManager != null)
                ((IExceptionManager)exceptionManager.getObject()).throwException(e);
        }
    }
}
