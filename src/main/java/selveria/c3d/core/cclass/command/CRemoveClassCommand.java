/*
 * Drops the class named by the CLASS_NAME parameter through the context's class manager and
 * returns whatever dropClass returns. init must run before execute, because it stores the
 * manager's context object. init throws CObjectMissingException naming "Class Manager" when the
 * context has none.
 */
package selveria.c3d.core.cclass.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CRemoveClassCommand extends CCommand{
    IContextObject classManager;
    
    public CRemoveClassCommand() {
        super();
        
        this.setCommandName("RemoveClass");
    }
    
    public void init() throws Exception {
        super.init();
        
        classManager = getContextObject("CLASS_MANAGER");
        if (classManager == null) {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Class Manager");
            throw e;
        }
    }
    
    /**
     * A missing name fails before the manager is called. Errors from dropClass are rethrown as a
     * CCommandException carrying their message, with the original kept as the previous exception.
     */
    public Object execute(CCommandInfo info) throws CCommandException {
        CCommandException	  exception;
        
        exception	= new CCommandException();
        
        String className = (String)info.getParameter("CLASS_NAME");
        
        if (className == null) {
            exception.setMessage(CI18n.getString("Missing Class Parameter"));
            throw exception;
        }
        
        try {
            return ((IClassManager)classManager.getObject()).dropClass(className);
        }catch(Exception ex) {
            exception.setMessage(ex.getMessage());
            exception.setPreviousException(ex);
            throw exception;
        }
    }
    
    
    /**
     * Null info gives null, and a missing name gives only the translated "Delete Class". Otherwise
     * the name follows in brackets, as in "Delete Class [Pipe]".
     */
    public String getCaption(CCommandInfo info) {
        if (info == null) {
            return null;
        }
        
        String className = (String)info.getParameter("CLASS_NAME");
        if (className == null) {
            return CI18n.getString("Delete Class");
        }
        
        return CI18n.getString("Delete Class") + " [" + className + "]";
    }
}
