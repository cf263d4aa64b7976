/*
 * Removes a class view by name. init fetches the class view manager from the context and throws
 * CObjectMissingException if it is absent. execute then resolves CLASS_VIEW_NAME to a CClassView
 * through that manager, passes it to dropClassView and returns whatever that call returns. A
 * missing name, a name that resolves to nothing and a drop failure each raise a CCommandException
 * with a localized message.
 */
package selveria.c3d.core.classview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CRemoveClassViewCommand extends CCommand
{
    IContextObject classViewManager;

    public CRemoveClassViewCommand()
    {
        setCommandName("RemoveClassView");
    }
    
    public void init() throws Exception 
    {
        super.init();
        // Get Manager
        this.classViewManager = getContextObject("CLASS_VIEW_MANAGER");
        if(classViewManager == null)
        {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Class View Manager");
            throw e; 
        }       
    }

    public Object execute(CCommandInfo info) throws CCommandException 
    {
        // -- Exception --
        CCommandException e = new CCommandException();
        // -- Class View Name --
        String classViewName = (String)info.getParameter("CLASS_VIEW_NAME");
        if(classViewName == null)
        {
            e.setMessage(CI18n.getString("Missing Class View Parameter"));
            throw e;
        }
        // -- Class View --
        IClassViewManager manager = (IClassViewManager)(classViewManager.getObject());
        // The lookup runs outside the try, so an unchecked exception from getClassView propagates
        // unwrapped rather than as a removal error.
        CClassView classView = manager.getClassView(classViewName);
        if(classView == null)
        {
            e.setMessage(CI18n.getString("Invalid Class View Parameter"));
            throw e;
        }
        // -- Remove --
        try
        {
            return manager.dropClassView(classView);
        }
        catch(Exception e1)
        {
            // The manager's exception is kept as the previous exception so its cause stays
            // available to the caller.
            e.setMessage(CI18n.getString("Error Removing Class View"));
            e.setPreviousException(e1);
            throw e;
        }       
    }
    
    /**
     * Same caption logic as the create command: null for a null info, otherwise a localized
     * caption with the name when it is given.
     */
    public String getCaption(CCommandInfo info)
    {
        if(info == null)
            return null;
        String classViewName = (String)info.getParameter("CLASS_VIEW_NAME");
        if(classViewName == null)
            return CI18n.getString("Delete Class View");
        else
            return CI18n.getString("Delete Class View [{0}]", classViewName);
    }   
}
