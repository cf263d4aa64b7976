/*
 * Looks up six context objects when initialised and fails at the first one that is missing. After
 * that it does three import tasks: it unloads a Model and deletes its related data, it finds the
 * models that point at a component in project_relations, and it groups model relations by
 * component for the IDs held in a temporary load table. Queries are built as CSQLSelect trees, run
 * on the DB engine and read by column position. init must run first, because the other methods use
 * the fields it sets.
 */
package selveria.c3d.core.kernel.admin;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.CImportHelperException;
import selveria.c3d.core.kernel.admin.base.IImportHelper;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;
import java.util.HashMap;

public class CImportHelper extends CAppObject implements IImportHelper {

    private IContextObject projectKernel;
    private IContextObject deleteModelManager;
    private IContextObject loadManager;
    private IContextObject log;
    private IContextObject dbEngine;
    private IContextObject viewComposer;
    /**
     * The project_relations table. Both queries read its component, class and relatedcomponent
     * columns.
     */
    private CSQLTable relationsTable = new CSQLTableSourceString(new CSQLTableName("project_relations", false));
    // Used for the temp load table
    private final String TEMP_LOAD_COMPONENT_ID = "component_id";
    /**
     * Column names that getRelatedModels expects in the caller's temporary load table. It selects
     * component_id and filters on parent_class and parent_id.
     */
    private final String TEMP_LOAD_PARENT_CLASS = "parent_class";
    private final String TEMP_LOAD_PARENT_ID = "parent_id";

    public CImportHelper() {
    }

    @Override
    public void init() throws Exception {
        super.init();
        this.dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB Engine");
            throw ex;
        }
        this.viewComposer = getContextObject("VIEW_COMPOSER");
        if (viewComposer == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("View Composer");
            throw ex;
        }
        this.projectKernel = getContextObject("PROJECT_KERNEL");
        if (projectKernel == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("PROJECT_KERNEL");
            throw ex;
        }
        // This key comes from IDeleteModelManager.ID rather than from a string literal like the
        // other lookups.
        deleteModelManager = getContextObject(IDeleteModelManager.ID);
        if (this.deleteModelManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName(IDeleteModelManager.ID);
            throw ex;
        }
        this.loadManager = getContextObject("LOAD_MANAGER");
        if (this.loadManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("LOAD_MANAGER");
            throw ex;
        }
        this.log = this.getContextObject("LOG");
        if (this.log == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("LOG");
            throw ex;
        }
    }

    @Override
    public void deleteModelFile(String componentID) throws CImportHelperException {
        try {
            CLoadableObject[] modelObjects = ((ILoadManager) loadManager.getObject()).getLoadedObjects("Model");
            // A null list means nothing is loaded. Unloading is skipped, but the related data is
            // still deleted.
            if (modelObjects != null) {
                for (CLoadableObject modelObject : modelObjects) {
                    if (modelObject.getComponentID().equals(componentID)) {
                        ((ILoadManager) loadManager.getObject()).unload(new CLoadableObject[]{modelObject});
                        // Stops after the first match, so any other loaded object with the same
                        // component ID stays loaded.
                        break;
                    }
                }

            }
            //Delete model related data
            if (deleteModelManager != null) {
                ((IDeleteModelManager) deleteModelManager.getObject()).deleteModelRelatedData(componentID);
            }
        } catch (Exception e) {
            // CImportHelperException is thrown only if logging the first failure also fails, and
            // it wraps that logging failure rather than the original one.
            try {
                ((ILog) log.getObject()).showException(e, ILog.ERROR);
            } catch (Exception e2) {
                CImportHelperException ex = new CImportHelperException();
                ex.setMessage(CI18n.getString("Unable to delete old Model file"));
                ex.setPreviousException(e2);
                throw ex;
            }

        }

    }

    @Override
    public String[] getModelsWithModelFile(String componentID) throws CImportHelperException {
        ArrayList<String> componentIDList = new ArrayList<String>();

        try {
            CSQLSelect select = new CSQLSelect();
            // Models whose relations point at the given ID through "relatedcomponent"; DISTINCT
            // gives each model once.
            select.setDistinct(true);
            // fill select clause
            CSQLFieldExpression fieldExp = new CSQLFieldExpression(new CSQLFieldString("component"));
            select.addSelectExpresssion(fieldExp);
            // fill from clause
            select.addFrom(relationsTable);
            // fill where clause
            CSQLFieldExpression columnExp = new CSQLFieldExpression(new CSQLFieldString("class"));
            // The Model literal is sent as a VARCHAR(100) constant. The componentID literal below
            // uses the same type.
            CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(100));
            value.setValue("Model");
            CSQLConstantExpression constExp = new CSQLConstantExpression(value);
            CSQLCompareConstraint relnConst = new CSQLCompareConstraint(columnExp,
                    CSQLComparisonOperator.EQUALS, constExp);

            CSQLConstantValue value2 = new CSQLVarcharValue(CSQLType.createVarChar(100));
            value2.setValue(componentID);
            CSQLConstantExpression constExp2 = new CSQLConstantExpression(value2);
            CSQLCompareConstraint relnConst2 = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent")),
                    CSQLComparisonOperator.EQUALS, constExp2);
            CSQLAndConstraint andConst = new CSQLAndConstraint(relnConst, relnConst2);

            select.setWhere(andConst);

            // Column 1 of each row is the selected component value.
            IResultSet resultSet = ((IDBEngine) this.dbEngine.getObject()).executeQuery(select);
            while (resultSet.next()) {
                componentIDList.add(resultSet.getString(1));
            }
            resultSet.close();
        } catch (Exception e) {
            // Any failure while building, running or reading the query is wrapped here, so the
            // method never returns a partial list.
            CImportHelperException ex = new CImportHelperException();
            ex.setMessage(CI18n.getString("Unable to retrieve the models from the project relations table"));
            ex.setPreviousException(e);
            throw ex;
        }
        // If no rows match, the result is an empty array, not null.
        return componentIDList.toArray(new String[componentIDList.size()]);
    }

    @Override
    public HashMap<String, ArrayList<String>> getRelatedModels(String parentID, CSQLTable tempLoadTable, String importedParentClass) throws CImportHelperException {
        HashMap<String, ArrayList<String>> componentRelations = new HashMap<String, ArrayList<String>>();

        try {
            // getting content of Model relations
            // SELECT component, relatedcomponent FROM project_relations
            // WHERE 
            // class = 'Model'
            // AND
            // relatedcomponent IN
            //          ( SELECT DISTINCT component_id
            //             FROM   temp_load_table
            //             WHERE  parent_class = importedParentClass
            //             AND    parent_id = parentID)
            CSQLSelect subQuery = new CSQLSelect();
            // The subquery reads component_id, with DISTINCT, from the caller's table. That table
            // must have the three TEMP_LOAD columns.
            CSQLFieldExpression fieldExp = new CSQLFieldExpression(new CSQLFieldString(TEMP_LOAD_COMPONENT_ID));
            subQuery.addFrom(tempLoadTable);
            subQuery.addSelectExpresssion(fieldExp);
            subQuery.setDistinct(true);

            // The filter fields come from tempLoadTable.getSQLField, while the outer query uses
            // plain field strings. The constants here are VARCHAR(40), not 100.
            CSQLCompareConstraint parentClassConst = new CSQLCompareConstraint(new CSQLFieldExpression(tempLoadTable.getSQLField(TEMP_LOAD_PARENT_CLASS)),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), importedParentClass)));
            CSQLCompareConstraint parentIDConst = new CSQLCompareConstraint(new CSQLFieldExpression(tempLoadTable.getSQLField(TEMP_LOAD_PARENT_ID)),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), parentID)));
            subQuery.setWhere(new CSQLAndConstraint(parentClassConst, parentIDConst));

            CSQLSelect select = new CSQLSelect();
            select.addFrom(relationsTable);
            
            // fill select clause
            select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
            
            // class = 'Model'
            CSQLFieldExpression columnExp = new CSQLFieldExpression(new CSQLFieldString("class"));
            CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(100));
            value.setValue("Model");
            CSQLConstantExpression constExp = new CSQLConstantExpression(value);
            CSQLCompareConstraint modelConst = new CSQLCompareConstraint(columnExp,
                    CSQLComparisonOperator.EQUALS, constExp);

            // relatedcomponent IN
            CSQLFieldExpression relatedComponentFieldExp = new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
            // relatedcomponent is added after component, so getString(2) reads it. The same
            // expression object is then used as the left side of the IN constraint.
            select.addSelectExpresssion(relatedComponentFieldExp);
            CSQLInSubQueryConstraint relatedComponentConst = new CSQLInSubQueryConstraint(relatedComponentFieldExp, subQuery);
            
            select.setWhere(new CSQLAndConstraint(modelConst, relatedComponentConst));

            IResultSet resultSet = ((IDBEngine) this.dbEngine.getObject()).executeQuery(select);
            while (resultSet.next()) {
                String forComponentID = resultSet.getString(1);
                String relatedModelID = resultSet.getString(2);
                // A component seen for the first time gets a new list. The outer select has no
                // DISTINCT, so repeated relation rows add repeated entries.
                if (componentRelations.get(forComponentID) == null) {
                    componentRelations.put(forComponentID, new ArrayList<String>());
                }
                componentRelations.get(forComponentID).add(relatedModelID);
            }
            resultSet.close();
        } catch (Exception e) {
            CImportHelperException ex = new CImportHelperException();
            ex.setPreviousException(e);
            ex.setMessage(CI18n.getString("Unable to retrieve the list of related Models"));
            throw ex;
        }
        // Returns an empty map when no rows match. Because it is a HashMap, the order of its keys
        // is not defined.
        return componentRelations;


    }
}
