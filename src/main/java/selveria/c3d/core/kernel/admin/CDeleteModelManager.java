/*
 * Deletes every database row tied to one or more named models by building SQL statement objects
 * and handing them to the engine held in the context. init must run first, because every other
 * method casts the three context objects it stores. For a model, cleanComponents runs first, then
 * deleteFromProjectRelations, then deleteFromProjectModelRelations, then a scan of the general
 * tables for rows whose _modelfile column names the model. Each step reads relation rows that a
 * later step deletes, so the order is fixed. Listeners are notified only by the list-based entry
 * points.
 */
package selveria.c3d.core.kernel.admin;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLEnableAllIndexs;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITableManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of IDeleteModelManager interface.
 */
public class CDeleteModelManager extends CAppObject implements IDeleteModelManager {

    /**
     * The Table Manager
     */
    private IContextObject tableManager;
    /**
     * The db engine
     */
    private IContextObject dbEngine;
    /**
     * View Composer object.
     */
    private IContextObject viewComposer;
    /**
     * The name of comlumn containing the model name.
     */
    private String MODEL_FILE = "_modelfile";
    /**
     * Original geometry table name
     */
    private static String ORIGINAL_GEOMETRY_TABLE = "_component_data";
    /**
     * List of listeners.
     */
    private ArrayList<IDeleteModelManagerListener> listeners;
    /**
     * the project_relations table.
     */
    private CSQLTable relationsTable;

    /**
     * Constructor
     */
    public CDeleteModelManager() {
        super();
        listeners = new ArrayList<IDeleteModelManagerListener>();
        // Built from the raw table name rather than resolved through the view composer;
        // cleanComponents uses this field, while deleteFromProjectRelations declares a local of
        // the same name that is resolved through the view composer.
        relationsTable = new CSQLTableSourceString(new CSQLTableName("project_relations", false));
    }

    @Override
    public void init() throws Exception {
        // All three lookups below are mandatory, and each failure stops initialisation with a
        // CObjectMissingException. The object names set on the exceptions are display labels; only
        // the first one matches its lookup key.
        super.init();
        tableManager = getContextObject("TABLE_MANAGER");
        if (tableManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("TABLE_MANAGER");
            throw ex;
        }
        dbEngine = getContextObject("DB_ENGINE");
        if (dbEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("DB Engine");
            throw ex;
        }
        viewComposer = this.getContextObject("VIEW_COMPOSER");
        if (viewComposer == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("View Composer");
            throw ex;
        }
    }

    /**
     * Removes the components entries from the relation tables.
     */
    private void cleanComponents(String modelName) throws Exception {
        //delete entries containing models components.
        CSQLFieldExpression fe1 =
                new CSQLFieldExpression(new CSQLFieldString("class"));
        // First half of the owner filter: relation rows whose class column equals "Model". The
        // variable name does not describe the test, which is an equality check.
        CSQLConstantValue modelClass = new CSQLVarcharValue(CSQLType.createVarChar(100));
        modelClass.setValue("Model");
        CSQLConstantExpression ce1 =
                new CSQLConstantExpression(modelClass);
        CSQLCompareConstraint notNullConstraint =
                new CSQLCompareConstraint(fe1, CSQLComparisonOperator.EQUALS, ce1);
        CSQLFieldExpression fe2 =
                new CSQLFieldExpression(new CSQLFieldString("component"));
        // Second half: component equals the model name, so for model "wing" the filter reads class
        // = 'Model' AND component = 'wing'. The filter is reused unchanged by the final delete of
        // this method.
        CSQLConstantValue modelId = new CSQLVarcharValue(CSQLType.createVarChar(100));
        modelId.setValue(modelName);
        CSQLConstantExpression ce2 =
                new CSQLConstantExpression(modelId);
        CSQLCompareConstraint identityConstraint1 = new CSQLCompareConstraint(fe2, CSQLComparisonOperator.EQUALS, ce2);
        CSQLAndConstraint modelRelatedConstraint =
                new CSQLAndConstraint(notNullConstraint, identityConstraint1);

        // Narrows the sub-select to links that point at components, so links from the model to
        // other classes do not feed the IN lists below.
        CSQLFieldExpression relatedClass =
                new CSQLFieldExpression(new CSQLFieldString("relatedclass"));
        CSQLConstantValue componentClass = new CSQLVarcharValue(CSQLType.createVarChar(100));
        componentClass.setValue("Component");
        CSQLConstantExpression relatedClassConstant =
                new CSQLConstantExpression(componentClass);
        CSQLCompareConstraint compareRelated =
                new CSQLCompareConstraint(relatedClass, CSQLComparisonOperator.EQUALS, relatedClassConstant);
        CSQLFieldExpression fe3 =
                new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
        // The sub-select yields the relatedcomponent ids of the model, for example rows (Model,
        // wing, Component, c1) and (Model, wing, Component, c2) give c1 and c2. It is shared by
        // four deletes and reads project_relations, so it must run before deleteRelations removes
        // those rows; afterwards it would match nothing.
        CSQLSelect subQuery = new CSQLSelect();
        subQuery.addFrom(relationsTable);
        subQuery.addSelectExpresssion(fe3);
        subQuery.setWhere(new CSQLAndConstraint(modelRelatedConstraint, compareRelated));

        //remove entries from components table
        CSQLDelete deleteComponents = new CSQLDelete();
        // Component rows are matched on component_id, while the two property tables below are
        // matched on a column named component.
        deleteComponents.setTable(new CSQLTableSourceString(new CSQLTableName("Components", false)));
        CSQLFieldExpression componentId =
                new CSQLFieldExpression(new CSQLFieldString("component_id"));
        deleteComponents.setWhereClause(new CSQLInSubQueryConstraint(componentId, subQuery));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteComponents);


        //components from project_visual_properties
        CSQLDelete deletePropertiesComponents = new CSQLDelete();
        deletePropertiesComponents.setTable(new CSQLTableSourceString(new CSQLTableName("project_visual_properties", false)));
        CSQLFieldExpression component1 =
                new CSQLFieldExpression(new CSQLFieldString("component"));
        deletePropertiesComponents.setWhereClause(new CSQLInSubQueryConstraint(component1, subQuery));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(deletePropertiesComponents);

        //components from native visual properties
        try {
            // The native properties table is optional: handleTable is used as a probe. A null
            // result or any exception skips this delete silently, and the method continues with
            // the remaining tables.
            CSQLTableName handleProjectNativePropertiesTable =
                    new CSQLTableName("project_native_visual_properties", false);
            CSQLTable handleTable =
                    ((IViewComposer) viewComposer.getObject()).handleTable("project_native_visual_properties", handleProjectNativePropertiesTable);
            if (handleTable != null) {
                //components from project_native_visual_properties
                CSQLDelete deleteNativePropertiesComponents = new CSQLDelete();
                deleteNativePropertiesComponents.setTable(new CSQLTableSourceString(new CSQLTableName("project_native_visual_properties", false)));
                // Reassigning fe1 does not affect notNullConstraint, which already holds the
                // earlier expression object.
                fe1 = new CSQLFieldExpression(new CSQLFieldString("component"));

                deleteNativePropertiesComponents.setWhereClause(new CSQLInSubQueryConstraint(fe1, subQuery));
                ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteNativePropertiesComponents);
            }
        } catch (Exception ex) {
        }

        //components from project_loadable_instances
        CSQLDelete deleteComponentLoadableTable = new CSQLDelete();
        // Unlike the other deletes, this one matches the model name itself in the component column
        // rather than the component ids from the sub-select.
        deleteComponentLoadableTable.setTable(new CSQLTableSourceString(new CSQLTableName("project_loadable_instances", false)));
        CSQLFieldExpression loadableComponent =
                new CSQLFieldExpression(new CSQLFieldString("component"));
        CSQLConstantValue loadableCompVal = new CSQLVarcharValue(CSQLType.createVarChar(100));
        loadableCompVal.setValue(modelName);
        CSQLConstantExpression componentConstant =
                new CSQLConstantExpression(loadableCompVal);
        deleteComponentLoadableTable.setWhereClause(
                new CSQLCompareConstraint(loadableComponent, CSQLComparisonOperator.EQUALS, componentConstant));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteComponentLoadableTable);
        
        //remove components from the original geometry table
        CSQLTableName table = new CSQLTableName(ORIGINAL_GEOMETRY_TABLE, false);
        // Only CViewException is absorbed here, meaning the table has no view; any other failure
        // from handleTable propagates and stops the remaining deletes.
        CSQLTable vtable = null;
        try {
            vtable = ((IViewComposer) viewComposer.getObject()).handleTable(ORIGINAL_GEOMETRY_TABLE, table);
        } catch (CViewException ex) {
            //no view is associated to this database table. noting to change in this table.
        }
        if (vtable != null) {
            //remove components from the original geometry table
            CSQLDelete deleteComponentsFromOriginalGeometryTable =
                    new CSQLDelete(vtable);
            CSQLFieldExpression componentIdExpression =
                    new CSQLFieldExpression(new CSQLFieldString("component_id"));
            deleteComponentsFromOriginalGeometryTable.setWhereClause(
                    new CSQLInSubQueryConstraint(componentIdExpression, subQuery));
            ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteComponentsFromOriginalGeometryTable);
        }

        //remove components entry from relationsTable
        CSQLDelete deleteRelations = new CSQLDelete();
        // Runs last because it removes the rows the sub-select reads. It uses only the owner
        // filter, so it drops every relation of the model, not only the links to components.
        deleteRelations.setTable(relationsTable);
        deleteRelations.setWhereClause(modelRelatedConstraint);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteRelations);
    }

    /**
     * Delete model related data entries from various database tables of the model
     * given as a parameter.
     *
     * @param model the model name to be deleted.
     */
    @Override
    public void deleteModelRelatedData(String model, String modelClass)
            throws Exception {
        // The class match ignores case, so "model" and "MODEL" also take the full cleanup. Any
        // other class, including null, only removes project_loadable_instances rows whose
        // component equals the name. Neither branch notifies listeners.
        if ("Model".equalsIgnoreCase(modelClass)) {
            deleteModelRelatedData(model);
        } else {
            CSQLDelete deleteComponentLoadableTable = new CSQLDelete();
            deleteComponentLoadableTable.setTable(new CSQLTableSourceString(new CSQLTableName("project_loadable_instances", false)));
            CSQLFieldExpression loadableComponent =
                    new CSQLFieldExpression(new CSQLFieldString("component"));
            // Declared as varchar(100), while the table scans further down use varchar(200) for
            // model names.
            CSQLVarcharValue loadableCompVal = new CSQLVarcharValue(CSQLType.createVarChar(100));
            loadableCompVal.setValue(model);
            CSQLConstantExpression componentConstant =
                    new CSQLConstantExpression(loadableCompVal);
            deleteComponentLoadableTable.setWhereClause(
                    new CSQLCompareConstraint(loadableComponent, CSQLComparisonOperator.EQUALS, componentConstant));

            ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteComponentLoadableTable);
        }
    }

    /**
     * Delete models related data entries from various database tables of the models
     * given as a parameter.
     *
     * @param models the models name to be deleted.
     */
    @Override
    public void deleteModelsRelatedData(ArrayList<String> models, String modelClass)
            throws Exception {
        // Same case-insensitive split as the single-model method. The model branch delegates, and
        // the delegate fires the list event itself.
        if ("Model".equalsIgnoreCase(modelClass)) {
            deleteModelsRelatedData(models);
        } else {
            // Issues one delete per name. An empty list runs no deletes but still fires the
            // no-argument event once.
            for (String model : models) {
                CSQLDelete deleteComponentLoadableTable = new CSQLDelete();
                deleteComponentLoadableTable.setTable(new CSQLTableSourceString(new CSQLTableName("project_loadable_instances", false)));
                CSQLFieldExpression loadableComponent =
                        new CSQLFieldExpression(new CSQLFieldString("component"));
                CSQLVarcharValue loadableCompVal = new CSQLVarcharValue(CSQLType.createVarChar(100));
                loadableCompVal.setValue(model);
                CSQLConstantExpression componentConstant =
                        new CSQLConstantExpression(loadableCompVal);
                deleteComponentLoadableTable.setWhereClause(
                        new CSQLCompareConstraint(loadableComponent, CSQLComparisonOperator.EQUALS, componentConstant));

                ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteComponentLoadableTable);
            }
            // Fired only after every delete has succeeded; an exception from any delete skips it.
            fireDeleteEvent();
        }
    }

    /**
     * Delete models related data entries from various database tables of the models
     * given as a parameter.
     *
     * @param models the models name to be deleted.
     */
    @Override
    public void deleteModelsRelatedData(ArrayList<String> models)
            throws Exception {
        // Relation cleanup runs model by model in the required order, before the temporary table
        // exists. A failure here leaves the models already processed deleted, and no event is
        // fired.
        for (String m : models) {
            cleanComponents(m);
            deleteFromProjectRelations(m);
            deleteFromProjectModelRelations(m);
        }

        //Get all tables and delete all entries containing _ModelFile field with a value equals to one of the models
        //names contains in the list of models to be deleted.
        ArrayList<String> tableNames = new ArrayList<String>();
        // The meaning of the false argument is defined by the table manager.
        String tables[] =
                ((ITableManager) tableManager.getObject()).getDatabaseTableNames(false);
        // A null or empty result leaves tableNames empty, so the composite deletes are skipped,
        // but the temporary table is still created and dropped.
        if ((tables != null) && (tables.length != 0)) {
            //keep non project tables and the project_properties table.
            for (int i = 0; i < tables.length; i++) {
                // Keeps tables not starting with "project_", plus project_properties. For example,
                // ["parts", "project_relations", "project_properties"] keeps "parts" and
                // "project_properties". The prefix test is case-sensitive while the exception test
                // is not, so "PROJECT_x" is kept. The list is built before the temporary table
                // exists, so that table is never scanned.
                if (!(tables[i].startsWith("project_")) || tables[i].equalsIgnoreCase("project_properties")) {
                    tableNames.add(tables[i]);
                }
            }
        }

        //create a temporary table and insert in it the list of all models to be deleted.
        String mycompName = "temp" + System.currentTimeMillis();
        CSQLCreateTable ct = new CSQLCreateTable(new CSQLTableName(mycompName, false));
        CSQLCreateTableField modelFileField =
                new CSQLCreateTableField("component", CSQLType.createVarChar(100), false, null);
        ct.addField(modelFileField);

        // Created before the try block, so a failed creation leaves nothing to drop. The returned
        // CSQLTable is the handle used for the insert, the join and the drop.
        CSQLTable tableTemp =
                ((IViewComposer) viewComposer.getObject()).createTable(mycompName, ct);
        // The try block guarantees the drop below runs whether the deletes succeed or fail.
        try {

        // The temporary table holds a single component column declared as varchar(100).
        CSQLField componentField =
                tableTemp.getSQLField("component");
        CSQLInsert insert = new CSQLInsert(tableTemp);
        insert.addFieldValue(componentField, new CSQLPlaceholderValue());
        // Builds a models.size() by 1 parameter grid: ["a", "b"] becomes {{"a"}, {"b"}}, one row
        // per placeholder insert. An empty list gives zero rows.
        int sizes[] = new int[]{models.size(), 1};
        Object testFparams[][] =
                (Object[][]) Array.newInstance(Object.class, sizes);
        for (int i = 0; i < models.size(); i++) {
            testFparams[i][0] = models.get(i);
        }
        // The batch runs the one-placeholder insert once per parameter row.
        CSQLBatchStatement fBatch = new CSQLBatchStatement(insert);
        fBatch.setParams(testFparams);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(fBatch);

        // Issued after the batch insert and before the composite deletes that join against the
        // table.
        CSQLEnableAllIndexs enableAllIndexs =
                new CSQLEnableAllIndexs(tableTemp, true);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(enableAllIndexs);

        //delete models related tuples.
        for (String tbName : tableNames) {
            CSQLTableName tableName =
                    new CSQLTableName(tbName, false);
            CSQLTable table = null;
            try {
                // Tables without a view are skipped, as in the single-model scan.
                table =
                        ((IViewComposer) viewComposer.getObject()).handleTable(tbName, tableName);
            } catch (CViewException ex) {
                //no view is associated to this database table. noting to change in this table.
                continue;
            }

            //Delete models related tuples, ie which contain an entry in MODEL_FILE column.
            CSQLField modelFileSqlField = table.getSQLField(MODEL_FILE);
            // Only tables exposing a _modelfile column take part; all others are skipped.
            if (modelFileSqlField == null) {
                //this table does not contain a MODEL_FILE column. passe to the next table.
                continue;
            }
            CSQLFieldExpression modelFileExpression =
                    new CSQLFieldExpression(modelFileSqlField);
            CSQLFieldExpression componentExpression =
                    new CSQLFieldExpression(componentField);
            // The join condition is table._modelfile = temp.component, so a single composite
            // delete per table removes the rows of every listed model at once, instead of one
            // delete per model per table.
            CSQLCompareConstraint filesConstraint =
                    new CSQLCompareConstraint(modelFileExpression, CSQLComparisonOperator.EQUALS, componentExpression);
            CSQLCompositeDelete deleteModelsRelatedData = new CSQLCompositeDelete(table, tableTemp, filesConstraint);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteModelsRelatedData);
        }
        } finally {
        //remove the temporary table
        CSQLDropTable dropTemp = new CSQLDropTable();
        // The table handle is the one returned by createTable, so the drop targets the table the
        // view composer created.
        dropTemp.setTable(tableTemp);
        try {
            ((IDBEngine) dbEngine.getObject()).executeUpdate(dropTemp);
        } catch (Exception ex) {
        }
        }
        // Runs only when the try block completed, because an exception propagates past this line
        // after the finally block. Listeners receive the same list object that was passed in.
        fireDeleteEvent(models);
    }

    /**
     * Delete models related data entries from various database tables of the model
     * given as a parameter.
     *
     * @param model the model name to be deleted.
     */
    @Override
    public void deleteModelRelatedData(String model)
            throws Exception {
        //Remove from model_relations related entries.
        cleanComponents(model);

        // Must precede deleteFromProjectModelRelations, since its EXISTS test reads the
        // project_model_relations rows that the next call deletes.
        deleteFromProjectRelations(model);

        // The table scan below runs even if either relation step returned early for lack of a
        // view.
        deleteFromProjectModelRelations(model);

        //delete models related tuples.
        ArrayList<String> tableNames = new ArrayList<String>();
        // Same table filter as the list variant: non-"project_" tables plus project_properties.
        // This path fires no listener event.
        String tables[] =
                ((ITableManager) tableManager.getObject()).getDatabaseTableNames(false);
        if ((tables != null) && (tables.length != 0)) {
            //keep non project tables and the project_properties table.
            for (int i = 0; i < tables.length; i++) {
                if (!(tables[i].startsWith("project_")) || tables[i].equalsIgnoreCase("project_properties")) {
                    tableNames.add(tables[i]);
                }
            }
        }

        //delete models related tuples.
        for (String tbName : tableNames) {
            CSQLTableName tableName =
                    new CSQLTableName(tbName, false);
            CSQLTable table = null;
            try {
                table =
                        ((IViewComposer) viewComposer.getObject()).handleTable(tbName, tableName);
            } catch (CViewException ex) {
                //no view is associated to this database table. noting to change in this table.
                continue;
            }

            //Delete models related tuples, ie which contain an entry in MODEL_FILE column.
            CSQLField modelFileSqlField = table.getSQLField(MODEL_FILE);
            if (modelFileSqlField == null) {
                //this table does not contain a MODEL_FILE column. passe to the next table.
                continue;
            }
            // One delete per eligible table, comparing _modelfile with the model name as a
            // varchar(200) constant.
            CSQLDelete deleteModelsRelatedData = new CSQLDelete(table);
            CSQLFieldExpression modelCol =
                    new CSQLFieldExpression(modelFileSqlField);
            CSQLVarcharValue val = new CSQLVarcharValue(CSQLType.createVarChar(200), model);
            CSQLConstantExpression modelVal =
                    new CSQLConstantExpression(val);
            deleteModelsRelatedData.setWhereClause(new CSQLCompareConstraint(modelCol, CSQLComparisonOperator.EQUALS, modelVal));
            ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteModelsRelatedData);
        }
    }

    /**
     * Deletes entry from project_relations table.
     *
     * @param meta the name of the model to be deleted.
     */
    private void deleteFromProjectRelations(String meta) throws Exception {
        //project_relations
        CSQLTableName projectRelationsTable =
                new CSQLTableName("project_relations", false);
        // Both relation tables must resolve; if either has no view, the method returns without
        // deleting anything.
        CSQLTableName projectModelRelationsTable =
                new CSQLTableName("project_model_relations", false);
        // This local relationsTable shadows the field of the same name and holds the view-resolved
        // table.
        CSQLTable relationsTable;
        CSQLTable modelRelationTable;

        try {
            relationsTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_relations", projectRelationsTable);
            modelRelationTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_model_relations", projectModelRelationsTable);
        } catch (CViewException ex) {
            //no view is associated to relations tables.
            return;
        }

        // The selected columns only shape the sub-select; EXISTS depends solely on whether a row
        // matches.
        CSQLSelect modelRelations = new CSQLSelect();
        modelRelations.addSelectExpresssion(new CSQLFieldExpression(modelRelationTable.getSQLField("class")));
        modelRelations.addSelectExpresssion(new CSQLFieldExpression(modelRelationTable.getSQLField("component")));
        modelRelations.addSelectExpresssion(new CSQLFieldExpression(modelRelationTable.getSQLField("relationname")));
        modelRelations.addSelectExpresssion(new CSQLFieldExpression(modelRelationTable.getSQLField("relatedclass")));
        modelRelations.addSelectExpresssion(new CSQLFieldExpression(modelRelationTable.getSQLField("relatedcomponent")));

        modelRelations.addFrom(modelRelationTable);

        // Restricts the correlated sub-select to rows recorded for this model.
        CSQLFieldExpression modelId =
                new CSQLFieldExpression(modelRelationTable.getSQLField("model_id"));
        CSQLConstantExpression meta_val =
                new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(200), meta));
        CSQLCompareConstraint modelConstraint =
                new CSQLCompareConstraint(modelId, CSQLComparisonOperator.EQUALS, meta_val);

        CSQLFieldExpression classGc =
                new CSQLFieldExpression(modelRelationTable.getSQLField("class"));
        CSQLFieldExpression classGt = new CSQLFieldExpression(relationsTable.getSQLField("class"));
        CSQLCompareConstraint classConstraint =
                new CSQLCompareConstraint(classGc, CSQLComparisonOperator.EQUALS, classGt);

        CSQLFieldExpression compGC =
                new CSQLFieldExpression(modelRelationTable.getSQLField("component"));
        CSQLFieldExpression compGt =
                new CSQLFieldExpression(relationsTable.getSQLField("component"));
        CSQLCompareConstraint compConstraint =
                new CSQLCompareConstraint(compGC, CSQLComparisonOperator.EQUALS, compGt);

        CSQLFieldExpression GcrClass =
                new CSQLFieldExpression(modelRelationTable.getSQLField("relatedclass"));
        CSQLFieldExpression GtrClass =
                new CSQLFieldExpression(relationsTable.getSQLField("relatedclass"));
        CSQLCompareConstraint rClassConstraint = new CSQLCompareConstraint(GcrClass, CSQLComparisonOperator.EQUALS, GtrClass);

        CSQLFieldExpression GcrComponent =
                new CSQLFieldExpression(modelRelationTable.getSQLField("relatedcomponent"));
        CSQLFieldExpression GtrComponent =
                new CSQLFieldExpression(relationsTable.getSQLField("relatedcomponent"));
        CSQLCompareConstraint relatedComponentConstraint =
                new CSQLCompareConstraint(GcrComponent, CSQLComparisonOperator.EQUALS, GtrComponent);

        // The nested ANDs require model_id = meta plus equality on class, component, relatedclass
        // and relatedcomponent between the two tables, so only exact copies of the recorded tuples
        // match.
        modelRelations.setWhere(new CSQLAndConstraint(modelConstraint,
                new CSQLAndConstraint(classConstraint,
                new CSQLAndConstraint(compConstraint,
                new CSQLAndConstraint(rClassConstraint, relatedComponentConstraint)))));

        //remove entries from project_relations table
        CSQLDelete deleteGeoRelations = new CSQLDelete(relationsTable);
        // Deletes each project_relations row that has an identical tuple in
        // project_model_relations for this model. For example, a recorded (wing, Model, wing, has,
        // Component, c1) removes the project_relations row (Model, wing, has, Component, c1).
        deleteGeoRelations.setWhereClause(new CSQLExistsConstraint(modelRelations));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteGeoRelations);
    }

    /**
     * Removes entry from project_model_relation table.
     *
     * @param meta the name of the model to delete.
     */
    private void deleteFromProjectModelRelations(String meta) throws Exception {
        //model_relations

        //remove from model_relations table entries with model_id column entry
        //identical to model to be deleted.
        CSQLTableName projectModelRelationsTable =
                new CSQLTableName("project_model_relations", false);
        // Resolved through the view composer; when there is no view, the method returns and leaves
        // the rows in place.
        CSQLTable relationsTable;

        try {
            relationsTable =
                    ((IViewComposer) viewComposer.getObject()).handleTable("project_model_relations", projectModelRelationsTable);
        } catch (CViewException ex) {
            //no view is associated to relations tables.
            return;
        }
        // Both columns are required; if either is missing, the method returns silently without
        // deleting.
        CSQLField typeField =
                relationsTable.getSQLField("model_class");
        CSQLField modelIdField =
                relationsTable.getSQLField("model_id");

        // Checked before typeField, but either null gives the same silent return.
        if (modelIdField == null) {
            return;
        }
        if (typeField == null) {
            return;
        }

        // Removes rows where model_class = 'Model' and model_id = meta. Rows for the same id with
        // another model_class remain.
        CSQLDelete deleteRelationsTable = new CSQLDelete(relationsTable);
        CSQLFieldExpression modelIdCol =
                new CSQLFieldExpression(modelIdField);
        CSQLVarcharValue val1 = new CSQLVarcharValue(CSQLType.createVarChar(200), meta);
        CSQLConstantExpression model_id =
                new CSQLConstantExpression(val1);
        CSQLCompareConstraint constraint1 = new CSQLCompareConstraint(modelIdCol, CSQLComparisonOperator.EQUALS, model_id);

        CSQLFieldExpression typeCol =
                new CSQLFieldExpression(typeField);
        // The class constant is the literal "Model", matched exactly in SQL, unlike the
        // case-insensitive check in the public entry points.
        CSQLVarcharValue back = new CSQLVarcharValue(CSQLType.createVarChar(200), "Model");
        CSQLConstantExpression modelType =
                new CSQLConstantExpression(back);
        CSQLCompareConstraint constraint2 = new CSQLCompareConstraint(typeCol, CSQLComparisonOperator.EQUALS, modelType);

        deleteRelationsTable.setWhereClause(new CSQLAndConstraint(constraint2, constraint1));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteRelationsTable);
    }

    /**
     * Backed by an ArrayList, so adding the same listener twice makes it notified twice.
     */
    @Override
    public void addDeleteModelManagerListener(IDeleteModelManagerListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes only the first occurrence of a listener that was added more than once.
     */
    @Override
    public void removeDeleteModelManagerListener(IDeleteModelManagerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates the live list, so listeners must not add or remove listeners during the callback;
     * the for-each loop would then throw ConcurrentModificationException.
     */
    @Override
    public void fireDeleteEvent(List<String> m) {
        for (IDeleteModelManagerListener listener : listeners) {
            listener.modelsDeleted(m);
        }
    }

    /**
     * Notifies with a single model name through modelDeleted, in registration order.
     */
    @Override
    public void fireDeleteEvent(String model) {
        for (IDeleteModelManagerListener listener : listeners) {
            listener.modelDeleted(model);
        }
    }

    /**
     * The no-argument form carries no names; it is fired by the non-model branch of
     * deleteModelsRelatedData.
     */
    @Override
    public void fireDeleteEvent() {
        for (IDeleteModelManagerListener listener : listeners) {
            listener.modelsDeleted();
        }
    }
}
