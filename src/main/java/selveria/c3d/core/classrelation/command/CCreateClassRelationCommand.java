/*
 * Command "CreateClassRelation". It reads relation parameters from a CCommandInfo, resolves the
 * names to classes, class views, SQL constraints and key expressions, then calls one of five
 * createRelation overloads on the class relation manager. Which overload runs depends on which
 * parameters are non-null, tested in the same order as CClassRelationData.generateRelationType.
 * init must run before execute: it fetches the managers from the context and throws
 * CObjectMissingException for each missing one except the object permissions manager, which is
 * optional. Every failure in execute is thrown as the same CCommandException instance.
 */
package selveria.c3d.core.classrelation.command;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.command.CCommand;
import com.selveria.c3d.core.command.CCommandException;
import com.selveria.c3d.core.command.info.CCommandInfo;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.objectpermissions.manager.IObjectPermissionsManager;
import com.selveria.c3d.core.sql.constraint.CSQLConstraintStatic;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;

/*
 *
 *
 * Parameter Name           Type           Optional                 Description
 *-----------------------------------------------------------------------------------------------
 *
 * CLASS_RELATION_NAME       String             No        The name of the class relation
 *
 * JOIN_CONSTRAINT_STRING    String            Yes        String used to join two views [ON CLAUSE]
 *
 * SOURCE_CLASS_VIEW_NAME    String            Yes        The name of the source class view [FROM CLAUSE]
 *
 * DESTINATION_CLASS_VIEW_NAME String          Yes        The name of dest class view
 *
 * SOURCE_CONSTRAINT_STRING or
 * DESTINATION_CONSTRAINT_STRING String        Yes        Constraint class views at their own
 *                                                        requiring Intermediate Table
 *
 * TRANS_SQL_SELECT_STRING   String            Yes        Select statement params to create
 *                                                        Transforming table/view
 *
 * SOURCE_CLASS_NAME         String             YES       The name of the source class
 *
 * DESTINATION_CLASS_NAME    String             YES       The name of the destination class
 *
 * SOURCE_KEY_STRING         String             YES       The SQL String used to uniquely identify
 *                                                        source class objects in trans table
 *
 * DESTINATION_KEY_STRING    String             YES       The SQL String used to uniquely identify
 *                                                        destination class objects in trans table                              
 *
 */
public class CCreateClassRelationCommand extends CCommand{

    /**
     * Each field holds the context wrapper, not the manager; execute unwraps with getObject on
     * every call.
     */
    IContextObject viewComposer;
    IContextObject classRelationManager;
    IContextObject objectPermissionsManager;
    IContextObject classViewManager;
    IContextObject classManager;

    public CCreateClassRelationCommand(){
        super();
        this.setCommandName("CreateClassRelation");
    }

    public void init() throws Exception{
        super.init();

        // The checks run in order, so only the first missing manager is named in the exception.
        classRelationManager = this.getContextObject("CLASS_RELATION_MANAGER");
        if(classRelationManager == null){
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Class Relation Manager");
            throw exception;
        }

        classViewManager = this.getContextObject("CLASS_VIEW_MANAGER");
        if(classViewManager == null){
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Class View Manager");
            throw exception;
        }

        classManager = this.getContextObject("CLASS_MANAGER");
        if(classManager == null){
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("Class Manager");
            throw exception;
        }

        // Required here even though execute never reads it.
        viewComposer = this.getContextObject("VIEW_COMPOSER");

        if(viewComposer == null){
            CObjectMissingException exception = new CObjectMissingException();
            exception.setObjectName("View Composer");
            throw exception;
        }

        // May stay null; in that case execute skips the reserved-name check.
        objectPermissionsManager = this.getContextObject("OBJECT_PERMISSIONS_MANAGER");
    }

    public Object execute(CCommandInfo commandInfo) throws CCommandException{

        // One exception object serves every failure path; the catch block below recognises the
        // missing-parameter case by identity.
        CCommandException exception = new CCommandException();

        // Any of these may be null; null means the parameter is absent for the branch tests below.
        String relationName = (String) commandInfo.getParameter("CLASS_RELATION_NAME");
        String sourceClassViewName = (String) commandInfo.getParameter("SOURCE_CLASS_VIEW_NAME");
        String destClassViewName = (String) commandInfo.getParameter("DESTINATION_CLASS_VIEW_NAME");
        String sourceClassName = (String) commandInfo.getParameter("SOURCE_CLASS_NAME");
        String destClassName = (String) commandInfo.getParameter("DESTINATION_CLASS_NAME");
        String sourceConstraint = (String) commandInfo.getParameter("SOURCE_CONSTRAINT_STRING");
        String destConstraint =  (String) commandInfo.getParameter("DESTINATION_CONSTRAINT_STRING");
        String joinConstraintString = (String) commandInfo.getParameter("JOIN_CONSTRAINT_STRING");
        String sourceKeyString =(String) commandInfo.getParameter("SOURCE_KEY_STRING");
        String destinationKeyString = (String) commandInfo.getParameter("DESTINATION_KEY_STRING");
        String transSQLSelectString = (String) commandInfo.getParameter("TRANS_SQL_SELECT_STRING");

        // The relation name is the only parameter every branch needs.
        if(relationName == null){
            exception.setMessage(CI18n.getString("Missing Relation Name Parameter"));
            throw exception;
        }

        // Runs only when a permissions manager was found in init.
        if(objectPermissionsManager != null && ((IObjectPermissionsManager)objectPermissionsManager.getObject()).
            isReserved(relationName,IObjectPermissionsManager.Types.CClassRelation) == true){
                exception.setMessage(CI18n.getString("Relation name is reserved"));
                throw exception;
        }

        IClassRelationManager classRelationManagerS = (IClassRelationManager)classRelationManager.getObject();
        IClassManager classManagerS = (IClassManager)classManager.getObject();
        IClassViewManager classViewManagerS = (IClassViewManager)classViewManager.getObject();
        CClassView sourceClassView;

        if(sourceClassViewName != null){
            // Names are resolved only when given. The value the manager returns goes to
            // createRelation unchecked.
            sourceClassView = classViewManagerS.getClassView(sourceClassViewName);
        }
        else{
            sourceClassView = null;
        }

        CClassView destinationClassView;

        if(destClassViewName != null){
            destinationClassView = classViewManagerS.getClassView(destClassViewName);
        }
        else{
            destinationClassView = null;
        }

        CClass sourceClass;

        if(sourceClassName != null){
            sourceClass = classManagerS.getClass(sourceClassName);
        }
        else{
            sourceClass = null;
        }

        CClass destinationClass;

        if(destClassName != null){
            destinationClass = classManagerS.getClass(destClassName);
        }
        else{
            destinationClass = null;
        }

        CSQLConstraintStatic sourceConstraintS;

        if(sourceConstraint != null){
            // Raw constraint strings are wrapped as static SQL constraints before being passed on.
            sourceConstraintS = new CSQLConstraintStatic(sourceConstraint);
        }
        else{
            sourceConstraintS = null;
        }

        CSQLConstraintStatic destinationConstraintS;

        if(destConstraint != null){
            destinationConstraintS = new CSQLConstraintStatic(destConstraint);
        }
        else{
            destinationConstraintS = null;
        }

        CSQLConstraintStatic joinConstraint;

        if (joinConstraintString != null){
            joinConstraint = new CSQLConstraintStatic(joinConstraintString);
        }
        else{
            joinConstraint = null;
        }

        CSQLExpression sourceKey;

        if (sourceKeyString != null){
            // The aliases "source_key" and "destination_key" label the key columns of the
            // transforming table or view.
            sourceKey = new CSQLExpressionStatic(sourceKeyString);
            sourceKey.setAlias("source_key");
        }
        else{
            sourceKey = null;
        }

        CSQLExpression destinationKey;

        if (destinationKeyString != null){
            destinationKey = new CSQLExpressionStatic(destinationKeyString);
            destinationKey.setAlias("destination_key");
        }
        else{
            destinationKey = null;
        }

        try{

            //Check to see that class relation is
            //between class and class
            Object result = null;
            // Class-to-class branch. It is also taken when neither class name is given; for
            // example, with only CLASS_RELATION_NAME set, createRelation receives null classes and
            // null keys.
            if(sourceClassViewName == null && destClassViewName == null){
                result = classRelationManagerS.createRelation(
                    relationName, sourceClass, sourceKey,
                    transSQLSelectString, destinationClass, destinationKey
                );
            }
            else if(sourceClassViewName != null && destClassName != null){
                // The source class name and source key are ignored in this branch.
                result = classRelationManagerS.createRelation(
                    relationName, sourceClassView, destinationClass,
                    destinationKey
                );
            }
            else if(destClassViewName != null && sourceClassName != null){
                // The destination class name and destination key are ignored in this branch.
                result = classRelationManagerS.createRelation(
                    relationName, sourceClass, sourceKey,
                    destinationClassView
                );
            }
            else if(sourceClassViewName != null && destClassViewName != null && joinConstraintString != null){
                // When both a join string and a select string are given, this branch wins and the
                // select string is ignored.
                result = classRelationManagerS.createRelation(
                    relationName, sourceClassView, destinationClassView,
                    joinConstraint
                );
            }
            else if(sourceClassViewName != null && destClassViewName != null && transSQLSelectString != null){
                // The source and destination constraint wrappers may be null here if their strings
                // were not given.
                result = classRelationManagerS.createRelation(
                    relationName, sourceClassView, sourceConstraintS,
                    transSQLSelectString, destinationClassView, destinationConstraintS
                );
            }
            else{
                // Reached when a view is named without a partner, e.g. only
                // SOURCE_CLASS_VIEW_NAME, or two views with neither join nor select string.
                exception.setMessage(CI18n.getString("Missing Parameters"));
                throw exception;
            }
            return result;
        }
        catch(Exception ex){
            // The missing-parameter case keeps its own message; every other failure in the
            // branches above is reported under this message.
            if(ex == exception){
                throw exception;
            }
            // The original exception is kept as the cause, so the manager's own error stays
            // available to callers.
            exception.setMessage(CI18n.getString("Error Creating Class Relation"));
            exception.setPreviousException(ex);
            throw exception;
        }

    }

    /**
     * Returns null for a null command info; the caption text is not passed through CI18n.
     */
    public String getCaption(CCommandInfo commandInfo){
        if(commandInfo == null){
            return null;
        }
        String relationName = (String) commandInfo.getParameter("CLASS_RELATION_NAME");

        if(relationName == null){
            return "Create Class Relation";
        }
        else{
            return "Create Class Relation [" + relationName + "]";
        }

    }
}
