/*
 * Creates a class view from the parameters in a CCommandInfo. init looks up three managers from
 * the command context and throws CObjectMissingException if any is absent, so init must run before
 * execute. execute validates the parameters and turns a key given as SQL text or as a field name
 * into a CSQLExpression. It then hands everything to the class view manager and returns its
 * result. Every failure surfaces as a CCommandException with a localized message, and a manager
 * error is wrapped as the previous exception.
 */
package selveria.c3d.core.classview.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;

public class CCreateClassViewCommand extends CCommand
{
    IContextObject classViewManager;

    IContextObject typeManager;
    
    IContextObject dataViewManager;

    public CCreateClassViewCommand()
    {
        setCommandName("CreateClassView");
    }

    /**
     * The managers are checked in the order class view, data view, type. The first missing one is
     * named in the thrown exception, and the remaining lookups are skipped.
     */
    public void init() throws Exception 
    {
        super.init();
        // -- Get Manager --
        this.classViewManager = getContextObject("CLASS_VIEW_MANAGER");
        if(classViewManager == null)
        {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Class View Manager");
            throw e; 
        }
        // -- Get Manager --
        this.dataViewManager = getContextObject("DATA_VIEW_MANAGER");
        if(dataViewManager == null)
        {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Data View Manager");
            throw e; 
        }
        // -- Get Manager --
        this.typeManager = getContextObject("TYPE_MANAGER");
        if(typeManager == null)
        {
            CObjectMissingException e = new CObjectMissingException();
            e.setObjectName("Type Manager");
            throw e; 
        }   
    }

    public Object execute(CCommandInfo info) throws CCommandException 
    {
        // -- Exception --
        CCommandException e = new CCommandException();
        // -- Class View Name Parameter --
        String classViewName = (String)info.getParameter("CLASS_VIEW_NAME");
        // One exception instance is reused on every error path, with each path setting its own
        // message. The name and class are the only parameters required unconditionally.
        if(classViewName == null)
        {
            e.setMessage(CI18n.getString("Missing Class View Name Parameter"));
            throw e;
        }
        // -- Class Parameter --
        CClass cls = (CClass)info.getParameter("CLASS");
        if(cls == null)
        {
            e.setMessage(CI18n.getString("Missing Class Parameter"));
            throw e;
        }
        // -- View Parameter --
        IView view = (IView)info.getParameter("VIEW");
        // -- Parent Class View Parameter --
        CClassView parentcv = (CClassView)info.getParameter("PARENT_CLASS_VIEW");
        // -- Key Expression String Parameter --
        String keyExpressionString = (String)info.getParameter("SQL_EXPRESSION_STRING");
        // -- Key Field Name Parameter --
        String keyFieldName = (String)info.getParameter("SQL_FIELD_NAME");
        // A view with a key, or a parent class view, is required
        if((view == null || (keyExpressionString == null && keyFieldName == null)) && parentcv == null)
        {
            // Reached when there is no parent class view and either no view or no key at all. For
            // example, VIEW given with both key parameters null and no PARENT_CLASS_VIEW fails
            // here, while a lone PARENT_CLASS_VIEW passes with a null view and null key.
            e.setMessage(CI18n.getString("Missing Parameters"));
            throw e;
        }
        // -- Key Expression --
        CSQLExpression keyExpression = null;
        // The expression string takes precedence, so a field name given alongside it is ignored.
        // With neither, keyExpression stays null, which is reachable only when a parent class view
        // was supplied.
        if(keyExpressionString != null)
            keyExpression = new CSQLExpressionStatic(keyExpressionString);
        else if(keyFieldName != null)
            keyExpression = new CSQLFieldExpression(new CSQLFieldString(keyFieldName));
        // -- Inheritance Constraint --
        String inheritanceConstraintString = (String)info.getParameter("INHERITANCE_CONSTRAINT_STRING");
        try
        {
            // Manager retrieval sits inside the try, so a failure here is also reported as an
            // error creating the class view.
            IClassViewManager manager = (IClassViewManager)(classViewManager.getObject());
            return manager.createClassView(classViewName, cls, view, keyExpression, parentcv, inheritanceConstraintString);
        }
        catch(Exception e1)
        {
            e.setMessage(CI18n.getString("Error Creating Class View"));
            e.setPreviousException(e1);
            throw e;
        }       
    }
    
    /**
     * Returns null for a null info, otherwise a localized caption that includes the class view
     * name when that parameter is present.
     */
    public String getCaption(CCommandInfo info)
    {
        if(info == null)
            return null;
        String classViewName = (String)info.getParameter("CLASS_VIEW_NAME");
        if(classViewName == null)
            return CI18n.getString("Create Class View");
        else
            return CI18n.getString("Create Class View [{0}]", classViewName);
    }
}
