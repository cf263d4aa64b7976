/*
 * Creates a new class through the context's class manager. It reads the CLASS_NAME,
 * CLASS_DESCRIPTION and PARENT_CLASS_NAME parameters. init must run first: it stores the manager's
 * context object and fails if there is none, and execute unwraps that object on each call. Every
 * failure in execute surfaces as a CCommandException with a translated or copied message.
 * getCaption builds its display text from the same class name parameter.
 */
package selveria.c3d.core.cclass.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CCreateClassCommand extends CCommand{
    /**
     * Holds the context wrapper, not the manager itself; each use casts getObject() to
     * IClassManager.
     */
    IContextObject classManager;
    
    public CCreateClassCommand() {
        super();
        this.setCommandName("CreateClass");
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
    
    public Object execute(CCommandInfo info) throws CCommandException {
        // One exception object is built up front and thrown from whichever check fails.
        CCommandException	  exception;
        
        exception	= new CCommandException();
        
        String className = (String)info.getParameter("CLASS_NAME");
        // The description may be null and is passed to createClass as it is.
        String classDesc = (String)info.getParameter("CLASS_DESCRIPTION");
        String parentClassName = (String)info.getParameter("PARENT_CLASS_NAME");
        CClass parentClass = null;
        
        if (className == null) {
            exception.setMessage(CI18n.getString("Missing Class Name Parameter"));
            throw exception;
        }
        
        // A parent name is optional. A name that matches no existing class stops the command
        // before anything is created.
        if (parentClassName != null) {
            parentClass = ((IClassManager)classManager.getObject()).getClass(parentClassName);
            if (parentClass == null) {
                exception.setMessage(CI18n.getString("Invalid Parent Class"));
                throw exception;
            }
        }
        
        try {
            return ((IClassManager)classManager.getObject()).createClass(className,parentClass,classDesc);
        }catch(Exception ex) {
            exception.setMessage(ex.getMessage());
            exception.setPreviousException(ex);
            throw exception;
        }
    }
    
    public String getCaption(CCommandInfo info) {
        if (info == null) {
            return null;
        }
        
        String className = (String)info.getParameter("CLASS_NAME");
        if (className == null) {
            return CI18n.getString("Create Class");
        }
        
        // For example, CLASS_NAME "Pipe" gives the translated "Create Class" followed by "
        // [Pipe]".
        return CI18n.getString("Create Class") + " [" + className + "]";
    }
}
