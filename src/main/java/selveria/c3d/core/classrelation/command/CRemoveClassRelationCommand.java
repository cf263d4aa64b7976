/*
 * Command "RemoveClassRelation". It finds a relation by its name and by its source and destination
 * classes, then removes it from the class relation manager. Both managers are required and fetched
 * in init, which must run before execute. The name is read from "RELATION_NAME", not from the
 * "CLASS_RELATION_NAME" key that the create command uses. Only class-to-class lookups are possible
 * here, since the lookup takes two CClass objects.
 */
package selveria.c3d.core.classrelation.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;

public class CRemoveClassRelationCommand extends CCommand {

    IContextObject classRelationManager;
    IContextObject classManager;

    public CRemoveClassRelationCommand(){
        super();
        this.setCommandName("RemoveClassRelation");
    }

    /**
     * Each missing manager makes init throw CObjectMissingException naming it.
     */
    public void init() throws Exception {
        super.init();

        classRelationManager = this.getContextObject(
            "CLASS_RELATION_MANAGER");
        if(classRelationManager == null){
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Class Relation Manager");
            throw exception;
        }
        classManager = this.getContextObject("CLASS_MANAGER");
        if(classManager == null){
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Class Manager");
            throw exception;
        }
    }

    public Object execute(CCommandInfo commandInfo)
        throws CCommandException {

        // One exception object is filled with a message and thrown on each failure path.
        CCommandException exception = new CCommandException();
        // The name is read from "RELATION_NAME"; a name sent under "CLASS_RELATION_NAME" leaves
        // this null.
        String relationName = (String)
            commandInfo.getParameter("RELATION_NAME");
        String sourceClassName = (String)
            commandInfo.getParameter("SOURCE_CLASS_NAME");
        String destinationClassName = (String)
            commandInfo.getParameter("DESTINATION_CLASS_NAME");

        // The parameters are checked in the order name, source, destination; only the first
        // missing one is reported.
        if(relationName == null){
            exception.setMessage(CI18n.getString("Missing Relation Parameter"));
            throw exception;
        }

        if(sourceClassName == null){
            exception.setMessage(CI18n.getString("Missing Source Class Parameter"));
            throw exception;
        }

        if(destinationClassName == null){
            exception.setMessage(CI18n.getString("Missing Destination Class Parameter"));
            throw exception;
        }

        // Both class names must resolve before the relation manager is touched. An unknown name
        // fails with its own message and is not wrapped.
        CClass sourceClass = ((IClassManager)classManager.getObject()).
                             getClass(sourceClassName);

        if(sourceClass == null){
            exception.setMessage(CI18n.getString("Invalid Source Class"));
            throw exception;
        }

        CClass destinationClass = ((IClassManager)classManager.getObject()).
                                  getClass(destinationClassName);

        if(destinationClass == null){
            exception.setMessage(CI18n.getString("Invalid Destination Class"));
            throw exception;
        }

        try{
            // The relation is looked up by all three values together, not by name alone.
            CClassRelation relation = ((IClassRelationManager)classRelationManager.getObject()).
                                      findRelation(relationName, sourceClass, destinationClass);

            // A relation that is not found is skipped without error, so removing an unknown
            // relation succeeds silently.
            if(relation != null){
                ((IClassRelationManager)classRelationManager.getObject()).removeRelation(relation);
            }
            // Returns null whether or not a relation was removed.
            return null;
        }
        catch(Exception ex){
            // Failures from the lookup or the removal are wrapped, with the cause kept.
            exception.setMessage(
                CI18n.getString("Error Deleting Class Relation"));
            exception.setPreviousException(ex);
            throw exception;
        }
    }

    /**
     * Returns null for a null command info. The relation name fills the {0} slot of the localized
     * caption.
     */
    public String getCaption(CCommandInfo commandInfo){
        if(commandInfo == null){
            return null;
        }
        String relationName = (String)
            commandInfo.getParameter("RELATION_NAME");

        if(relationName == null){
            return CI18n.getString("Delete Class Relation");
        }
        else{
            return CI18n.getString("Delete Class Relation [{0}]", relationName);
        }

    }
}
