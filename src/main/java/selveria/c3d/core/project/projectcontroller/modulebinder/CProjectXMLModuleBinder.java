/*
 * Binds XML modules to the project timeline controller. init reads the configured timeline ID
 * field name and resolves the PROJECT_TIMELINE_CONTROLLER context object, failing fast if either
 * is absent. register then hands each module's table key and that field name to the controller, so
 * init must run before any register call.
 */
package selveria.c3d.core.project.projectcontroller.modulebinder;

import selveria.c3d.core.enviroment.CObjectAgent;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.common.CInitializationException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.project.projectcontroller.IProjectTimelineController;

public class CProjectXMLModuleBinder extends CObjectAgent {
    private String timelineIdFieldName;
    private IContextObject projectTimelineController;

    @Override
    public void init() throws Exception {
        super.init();
        timelineIdFieldName = getCurrentReaderObject().getAttribute("timelineIDFieldName");
        if (timelineIdFieldName == null) {
            CInitializationException exception = new CInitializationException();

            // The same localized text is used as both message and detail.
            String msg = CI18n.getString("Timeline ID Field Name is Missing");
            exception.setMessage(msg);
            exception.setMessageDetail(msg);

            throw exception;
        }

        // Only the context wrapper is stored here; the controller object itself is fetched on each
        // register call.
        projectTimelineController = getContextObject("PROJECT_TIMELINE_CONTROLLER");

        if (projectTimelineController == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Project Timeline Controller");
            throw ex;
        }
    }

    @Override
    public void register(IBindableModule bindableModule) {
        // The cast assumes the context object is an IProjectTimelineController; anything else
        // throws ClassCastException.
        IProjectTimelineController controller =
                (IProjectTimelineController) projectTimelineController.getObject();
        controller.register(bindableModule.getTableKey(), timelineIdFieldName);
    }
}
