package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.kernel.admin.base.CProjectKernelException;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import com.selveria.c3d.core.aggregation.IAggregationManager;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLEnableAllIndexs;
import com.selveria.c3d.core.sql.CSQLExceptSelect;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * Keeps the project_relations table and the aggregation data in step. Its collaborators are held
 * as context objects and looked up again on each use.
 */
public class CProjectKernel extends CAppObject implements IProjectKernel {
    private IContextObject aggregationManager;
    private IContextObject dbEngine;
    private IContextObject viewComposer;
    private CSQLType sqlType;

	/**
     * Deletes the given components from project_relations. Models are deleted
     * recursively together with their aggregated children.
     * 
	 * @param componentsToDelete pairs of class and component id
	 * @throws CProjectKernelException
	 */
    private void deleteProjectRelation(String[][] componentsToDelete) throws CProjectKernelException {
        try {
    	   IViewComposer composer = (IViewComposer)viewComposer.getObject();
           CSQLTable projectRelations = composer.handleTable("project_relations", new CSQLTableName("project_relations", false));
           
           // Separate the input into simple delete and recursive delete
           List<String[]> simpleDeleteComponents = new ArrayList<String[]>();
           List<String[]> recursiveDeleteComponents = new ArrayList<String[]>();
           // Every entry needs at least two elements: the class, then the component id. The class
           // is compared case-sensitively with "Model", and only exact "Model" entries go down the
           // recursive path.
           for (int i = 0; i < componentsToDelete.length; i++) {
               String[] c = new String[]{componentsToDelete[i][0], componentsToDelete[i][1]};
               if (componentsToDelete[i][0].equals("Model")) {
                   recursiveDeleteComponents.add(c);
               } else {
                   simpleDeleteComponents.add(c);
               }
           }
           String[][] inputs = simpleDeleteComponents.toArray(new String[0][0]);
           // Run simple delete
           if (inputs.length > 0) {
        	   // The name comes only from the current millisecond, so two calls within the same
        	   // millisecond would pick the same table name.
        	   String tableName = "temp_aggregations" + System.currentTimeMillis();
        	   CSQLCreateTable createStatement = new CSQLCreateTable(new CSQLTableName(tableName, false));
        	   CSQLCreateTableField field = new CSQLCreateTableField("class", CSQLType.createVarChar(200), false, null);
        	   createStatement.addField(field);
        	   field = new CSQLCreateTableField("component", CSQLType.createVarChar(200), false, null);
        	   createStatement.addField(field);
        	   CSQLTable temp = ((IViewComposer)viewComposer.getObject()).createTable(tableName, createStatement);
        	   CSQLField clz = temp.getSQLField("class");
        	   CSQLField component = temp.getSQLField("component");
        	   CSQLInsert insert = new CSQLInsert(temp);
        	   insert.addFieldValue(clz, new CSQLPlaceholderValue());
        	   insert.addFieldValue(component, new CSQLPlaceholderValue());
        	   Object[][] data = new Object[inputs.length][2];
        	   for (int i = 0; i < inputs.length; i++) {
        	       data[i][0] = inputs[i][0];
        	       data[i][1] = inputs[i][1];
        	   }
        	   CSQLBatchStatement batchStatement = new CSQLBatchStatement(insert);
        	   batchStatement.setParams(data);
        	   ((IDBEngine)dbEngine.getObject()).executeUpdate(batchStatement);
        	   
        	   // Enable all index on temp
        	   CSQLEnableAllIndexs statement = new CSQLEnableAllIndexs(temp, false);
        	   ((IDBEngine)dbEngine.getObject()).executeUpdate(statement);
        	   
        	   // Construct the constraint
               CSQLCompareConstraint c1 = new CSQLCompareConstraint(
            		   new CSQLFieldExpression(projectRelations.getSQLField("component")), 
            		   CSQLComparisonOperator.EQUALS, 
            		   new CSQLFieldExpression(component));
               CSQLCompareConstraint c2 = new CSQLCompareConstraint(
            		   new CSQLFieldExpression(projectRelations.getSQLField("class")), 
            		   CSQLComparisonOperator.EQUALS,
            		   new CSQLFieldExpression(clz));
               // The delete matches a row only if class and component equal a temp row,
               // relationname is "has_a" and relatedclass is "Component". For example, input
               // ("Part", "42") removes only the has_a rows of Part 42 that point to a Component.
               CSQLAndConstraint c = new CSQLAndConstraint(c1, c2);
               c1 = new CSQLCompareConstraint(
            		   new CSQLFieldExpression(projectRelations.getSQLField("relationname")), 
            		   CSQLComparisonOperator.EQUALS, 
            		   new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "has_a")));
               c2 = new CSQLCompareConstraint(
            		   new CSQLFieldExpression(projectRelations.getSQLField("relatedclass")), 
            		   CSQLComparisonOperator.EQUALS,
            		   new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "Component")));
               CSQLAndConstraint innerc = new CSQLAndConstraint(c, c1);
               c = new CSQLAndConstraint(innerc, c2);
               CSQLCompositeDelete deleteStatement = 
            	   new CSQLCompositeDelete(projectRelations, temp, c);
               ((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
        	   // Drop temp
           	   CSQLDropTable drop = new CSQLDropTable();
           	   // The delete has already run at this point, so a failed drop only leaves the temp
           	   // table behind.
           	   drop.setTable(temp);
           	   // Failure to drop the temp table is ignored
           	   try {
           	       ((IDBEngine)dbEngine.getObject()).executeUpdate(drop);
           	   } catch (Exception e) {}
           }
    
           inputs = recursiveDeleteComponents.toArray(new String[0][0]);        
    	   // Returns here when no aggregation table comes back. In that case the temp tables are
    	   // not created, and event 7 and the aggregation sync do not run.
    	   CSQLTable models = insertLoadableObject(projectRelations, inputs);
    	   if (models == null) return;

    	   // loadObjects starts from the child columns of models; each round then adds its unique
    	   // objects to it.
    	   CSQLTable loadObjects = addToInstancesTable(null, models, "child_class", "child_id", null);
    	   // This view renames project_relations columns to the object/child names used by the
    	   // level walk, and keeps only has_a rows.
    	   CSQLSelect select = new CSQLSelect();
    	   select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class"), "object_class"));
    	   select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component"), "object_id"));
    	   select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedclass"), "child_class"));
    	   select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"), "child_id"));
    	   select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id"), "relationid"));
    	   CSQLFieldExpression l = new CSQLFieldExpression(
        	new CSQLFieldString("relationname"));
    	   CSQLConstantExpression r = new CSQLConstantExpression(
    		    new CSQLVarcharValue(sqlType, "has_a"));
           CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(
        		l, CSQLComparisonOperator.EQUALS, r);
           select.addFrom(projectRelations);
           select.setWhere(compareConstraint);
           CSQLSelectTableSource relations = new CSQLSelectTableSource(
        	   "relations_select", select);
    	   // Walk the relations level by level until no more objects are found
           HashSet<CSQLTable> temporaryTables = new HashSet<CSQLTable>();
    	   CSQLView relationsToBeConsidered = relations;
    	   CSQLTable parents = models;
    	   CSQLTable exceptRelations;
    	   // Each round works on sets. exceptRelations is the relations still under consideration
    	   // minus the rows already in parents. uniqueObjects is the distinct parent objects that
    	   // no longer appear as object_class/object_id in those remaining relations. The next
    	   // parents are the remaining relations whose child is one of those objects.
    	   do {
        	    CSQLTableName exceptRelationsName = new CSQLTableName("left_relations_" + System.currentTimeMillis(), true);
        	    exceptRelations = createTableExceptSelect(exceptRelationsName, relationsToBeConsidered, parents);
        	    CSQLTableName uniqueObjectName = new CSQLTableName("unique_objects_" + System.currentTimeMillis(), true);
        	    CSQLTable uniqueObjects = getObjectFileredByRelations(uniqueObjectName, parents, 
        	    	exceptRelations, true);
        	    // add uniqueObjects to loadable object tables
        	    addToInstancesTable(loadObjects, uniqueObjects, "object_class", "object_id", null);
        	    parents = getRelationsForObject(uniqueObjects, exceptRelations);
        	    temporaryTables.add(parents);
        	    // uniqueObjects is dropped before the break, so it is removed on every path. In
        	    // the last round, parents is found but never added to models; it is still dropped
        	    // later because it was put in temporaryTables.
        	    boolean finished = getRowCount(uniqueObjects) <= 0;
        	    dropTable(uniqueObjects);
        	    if (finished) break;
        	    addToRelationsTable(models, parents);
        	    // In the first round this is the relations_select view over project_relations, not
        	    // a table, so it must not be dropped. From the second round on it is the previous
        	    // exceptRelations table.
        	    if (relationsToBeConsidered instanceof CSQLTable) {
        	        dropTable((CSQLTable)relationsToBeConsidered);
        	    }
        	    relationsToBeConsidered = exceptRelations;
    	   } while (true);
    	   // The last exceptRelations never became relationsToBeConsidered, so it is dropped here.
    	   // The one from the round before is dropped after the delete.
    	   dropTable(exceptRelations);
    	   // The rows accumulated in models are turned into project_relations columns so that the
    	   // delete can compare them directly.
    	   CSQLTable relationsToBeDeleted = changeToRelationFields(models);
		   // Delete records from relationsToBeDeleted
		   CSQLDelete deleteStatement = new CSQLDelete(projectRelations);
		   CSQLSelect existsSelect = new CSQLSelect(relationsToBeDeleted);
		   CSQLCompareConstraint a1 = new CSQLCompareConstraint(
				   new CSQLFieldExpression(projectRelations.getSQLField("class")),
				   CSQLComparisonOperator.EQUALS,
				   new CSQLFieldExpression(relationsToBeDeleted.getSQLField("class")));
		   CSQLCompareConstraint a2 = new CSQLCompareConstraint(
				   new CSQLFieldExpression(projectRelations.getSQLField("component")),
				   CSQLComparisonOperator.EQUALS,
				   new CSQLFieldExpression(relationsToBeDeleted.getSQLField("component")));
		   CSQLCompareConstraint a3 = new CSQLCompareConstraint(
				   new CSQLFieldExpression(projectRelations.getSQLField("relationname")),
				   CSQLComparisonOperator.EQUALS,
				   new CSQLFieldExpression(relationsToBeDeleted.getSQLField("relationname")));
		   CSQLCompareConstraint a4 = new CSQLCompareConstraint(
				   new CSQLFieldExpression(projectRelations.getSQLField("relatedclass")),
				   CSQLComparisonOperator.EQUALS,
				   new CSQLFieldExpression(relationsToBeDeleted.getSQLField("relatedclass")));
		   CSQLCompareConstraint a5 = new CSQLCompareConstraint(
				   new CSQLFieldExpression(projectRelations.getSQLField("relatedcomponent")),
				   CSQLComparisonOperator.EQUALS,
				   new CSQLFieldExpression(relationsToBeDeleted.getSQLField("relatedcomponent")));
		   CSQLAndConstraint crossPart = new CSQLAndConstraint(a1, a2);
		   CSQLAndConstraint relationPart = new CSQLAndConstraint(a4, a5);
		   CSQLAndConstraint allEqualPart = new CSQLAndConstraint(crossPart, a3);
		   allEqualPart = new CSQLAndConstraint(relationPart, allEqualPart);
		   existsSelect.setWhere(allEqualPart);
		   // A project_relations row is deleted only when all five columns equal one row of
		   // relationsToBeDeleted.
		   deleteStatement.setWhereClause(new CSQLExistsConstraint(existsSelect));
		   existsSelect.setDistinct(true);
		   ((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
		   dropTable(relationsToBeDeleted);
    	    // Drop all tmp tables that have been created
    	    for (CSQLTable table: temporaryTables) {
    	        dropTable(table);
    	    }
    	    // This drops the exceptRelations from the second-to-last round. In the first round it
    	    // is still the view, which is skipped.
    	    if (relationsToBeConsidered instanceof CSQLTable) {
    	        dropTable((CSQLTable)relationsToBeConsidered);
    	    }
    	    dropTable(loadObjects);
    	    dropTable(models);
    	    // The event fires only after the delete and all temp drops have finished, and before
    	    // the aggregation sync.
    	    fireEvent(7);
    	    // sync with aggregation
    	    IAggregationManager manager = (IAggregationManager)aggregationManager.getObject();
    	    // The aggregation data is synced only after project_relations has changed.
    	    manager.syncWithProjectRelations();
        } catch (Exception e) {
           // Any failure, including a bad input entry, is rethrown as CProjectKernelException. The
           // original exception is kept as the previous exception, and its message is copied.
           CProjectKernelException exception = new CProjectKernelException();
           exception.setPreviousException(e);
           exception.setMessage(e.getMessage());
           throw exception;
        }
    }

    /**
     * Copies the object/child rows of the given table into a new table with
     * the columns of project_relations and relation name "has_a".
     * 
     * @param relationTable
     * @return the new table
     * @throws Exception
     */
    private CSQLTable changeToRelationFields(CSQLTable relationTable) throws Exception {
        // The relation name is the constant "has_a". This matches because the relations view
        // selected only has_a rows. For example, (Model, m1, Part, p7, r3) becomes (Model, m1,
        // has_a, Part, p7); the relation id is not carried over.
        CSQLTableName tableName = new CSQLTableName("relations_to_be_deleted_" + System.currentTimeMillis(), true);
        CSQLSelect select = new CSQLSelect();
        select.setIntoTableName(tableName);
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class"), "class"));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id"), "component"));
        CSQLVarcharValue value = new CSQLVarcharValue(CSQLType.createVarChar(100));
        value.setValue("has_a");
        select.addSelectExpresssion(new CSQLConstantExpression(value, "relationname"));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_class"), "relatedclass"));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_id"), "relatedcomponent"));
        select.addFrom(relationTable);
        ((IDBEngine)dbEngine.getObject()).executeUpdate(select);
        return ((IViewComposer)viewComposer.getObject())
                .handleTable(tableName.getTableName(), tableName);
    }
    /**
     * The select lists no columns, so the columns of newRelationship must line up by position with
     * those of relationTable.
     */
    private CSQLTable addToRelationsTable(CSQLTable relationTable, CSQLTable newRelationship) throws Exception {
        CSQLSelect select = new CSQLSelect();
        select.addFrom(newRelationship);
        CSQLInsertSelect insertSelect = new CSQLInsertSelect(relationTable, select);
        ((IDBEngine)dbEngine.getObject()).executeUpdate(insertSelect);
        return relationTable;
    }
     
    /**
     * @param uniqueObjects
     * @param relations
     * @return the relations whose child is one of the unique objects
     * @throws Exception
     */
    private CSQLTable getRelationsForObject(CSQLTable uniqueObjects, CSQLTable relations) throws Exception {
        // The unique objects are renamed to c/id so that they can be compared against
        // child_class/child_id of the relations.
        CSQLSelect join = new CSQLSelect();
        join.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class"), "c"));
        join.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id"), "id"));
        join.addFrom(uniqueObjects);
        CSQLCompareConstraint c1 = new CSQLCompareConstraint(
                new CSQLFieldExpression(new CSQLFieldString("c")), CSQLComparisonOperator.EQUALS,
                new CSQLFieldExpression(new CSQLFieldString("child_class")));
        CSQLCompareConstraint c2 = new CSQLCompareConstraint(
                new CSQLFieldExpression(new CSQLFieldString("id")), CSQLComparisonOperator.EQUALS,
                new CSQLFieldExpression(new CSQLFieldString("child_id")));
        CSQLJoin componentTable = new CSQLJoin(relations, new CSQLSelectTableSource("relations_for_objects", join), 1, new CSQLAndConstraint(c1, c2));
        // The random suffix (0 to 99) is added to the millisecond time. Several of these tables
        // are created within one delete and all stay alive until it ends.
        CSQLTableName tableName = new CSQLTableName("relations_for_objects_" + System.currentTimeMillis() + new Random().nextInt(100), true);
        CSQLSelect select = new CSQLSelect();
        select.setIntoTableName(tableName);
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class")));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id")));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_class")));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_id")));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relationid")));
        select.addFrom(componentTable);
        ((IDBEngine)dbEngine.getObject()).executeUpdate(select);
        return ((IViewComposer)viewComposer.getObject()).handleTable(tableName.getTableName(), tableName);
    }
    
    /**
     * Get objects that do not exist in objectSubSet
     * 
     * @param result
     * @param objectTable
     * @param objectSubSet
     * @param withParent
     * @return
     * @throws Exception
     */
    private CSQLTable getObjectFileredByRelations(CSQLTableName result, CSQLView objectTable, CSQLView objectSubSet, boolean withParent) throws Exception {
        // Returns the distinct (object_class, object_id) pairs of objectTable that are not in
        // objectSubSet. For example, objects {A, B} minus {B} gives {A}.
        CSQLSelect selectFrom = new CSQLSelect();
        selectFrom.setDistinct(true);
        selectFrom.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class")));
        selectFrom.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id")));
        selectFrom.addFrom(objectTable);
        CSQLSelect selectSubSet = new CSQLSelect();
        selectSubSet.setDistinct(true);
        // With withParent, the subset is compared by its object columns. Without it, the subset's
        // child columns are renamed to object_class/object_id and compared instead.
        if (withParent) {
            selectSubSet.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class")));
            selectSubSet.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id")));
        } else {
            selectSubSet.addSelectExpresssion(new CSQLFieldExpression(
                    new CSQLFieldString("child_class"), "object_class"));
            selectSubSet.addSelectExpresssion(new CSQLFieldExpression(
                    new CSQLFieldString("child_id"), "object_id"));
        }
        selectSubSet.addFrom(objectSubSet);
        CSQLSelect exceptSelect = new CSQLSelect();
        exceptSelect.setDistinct(true);
        exceptSelect.setIntoTableName(result);
        CSQLSelectTableSource parents = new CSQLSelectTableSource("parents_relations", new CSQLExceptSelect(selectFrom, selectSubSet));
        exceptSelect.addFrom(parents);
        ((IDBEngine)dbEngine.getObject()).executeUpdate(exceptSelect);
        return ((IViewComposer)viewComposer.getObject())
                .handleTable(result.getTableName(), result);
    }
    
    /**
     * @param tableName
     * @param child
     * @param parents
     * @return
     * @throws Exception
     */
    private CSQLTable createTableExceptSelect(CSQLTableName tableName, CSQLView child, CSQLView parents) throws Exception {
        // Takes the whole rows of child except the whole rows of parents, so both must have
        // compatible column lists. Only the five relation columns are kept in the new table.
        CSQLSelect select = new CSQLSelect();
        select.addFrom(child);
        CSQLSelect objects = new CSQLSelect();
        objects.addFrom(parents);
        CSQLSelect exceptSelect = new CSQLSelect();
        exceptSelect.setIntoTableName(tableName);
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class")));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id")));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_class")));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_id")));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relationid")));
        exceptSelect.addFrom(new CSQLSelectTableSource("except_relations", 
                new CSQLExceptSelect(select, objects)));
        ((IDBEngine)dbEngine.getObject()).executeUpdate(exceptSelect);
        return ((IViewComposer)viewComposer.getObject())
                .handleTable(tableName.getTableName(), tableName);  
    }
    
    /**
     * Insert loadableObject into a temp table and builds the aggregation table
     * of relationTable from it.
     * 
     * @param relationTable
     * @param loadableObject class and id of the object
     * @return the aggregation table, or null
     * @throws Exception
     */
    private CSQLTable insertLoadableObject(CSQLTable relationTable, String[] loadableObject) throws Exception {
        // Create temp table
        String tempTableName = "models_to_delete_" + System.currentTimeMillis()
        	    + new Random().nextInt(100);
           CSQLTableName tableName = new CSQLTableName(tempTableName, true);
           CSQLCreateTable createTable = new CSQLCreateTable(tableName);
           CSQLType type = CSQLType.createVarChar(1000);
           createTable.addField(new CSQLCreateTableField("object_class", type, false, null));
           createTable.addField(new CSQLCreateTableField("object_id", type, false, null));
           IViewComposer vc = (IViewComposer)viewComposer.getObject();
           CSQLTable tempTable = vc.createTable(tempTableName, createTable);
           CSQLInsert insert = new CSQLInsert(tempTable);
           // Element 0 is stored as object_class and element 1 as object_id, both as
           // varchar(1000).
           CSQLVarcharValue c1 = new CSQLVarcharValue(type, loadableObject[0]);
           insert.addFieldValue(tempTable.getSQLField("object_class"), c1);
           c1 = new CSQLVarcharValue(type, loadableObject[1]);
           insert.addFieldValue(tempTable.getSQLField("object_id"), c1);
           ((IDBEngine)dbEngine.getObject()).executeUpdate(insert);
           CSQLTable aggregationTableName = createAggregationTable(relationTable, tempTable, true, true);
           // The temp table is dropped before the null check, so it is removed whether or not an
           // aggregation table was built.
           dropTable(tempTable);
           if (aggregationTableName != null) {
               CSQLFieldExpression l = new CSQLFieldExpression(
               	new CSQLFieldString("class"));
               CSQLConstantExpression r = new CSQLConstantExpression(
               	new CSQLVarcharValue(type, "Model"));
               // Add the aggregation rows of relationTable to the aggregation table
               CSQLSelect select = createAggregationSelect(relationTable, aggregationTableName, 
                       "child_class", "child_id", "relatedclass", "relatedcomponent", null);
               CSQLInsertSelect insertSelect = new CSQLInsertSelect(aggregationTableName, select);
               ((IDBEngine)dbEngine.getObject()).executeUpdate(insertSelect);
           }
           // Null when createAggregationTable returns null; the caller then stops without the
           // recursive delete.
           return aggregationTableName;
    }
}
