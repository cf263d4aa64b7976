package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.kernel.admin.base.CProjectKernelException;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import com.selveria.c3d.core.aggregation.IAggregationManager;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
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
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CProjectKernel extends CAppObject implements IProjectKernel {
	private CSQLType sqlType;
	private IContextObject dbEngine;
	private IContextObject exceptionManager;

	private IContextObject timelineManager;
	private IContextObject viewComposer;
	private IContextObject aggregationManager;

	private CSQLTable relationTable;
	
	/**
	 * Splits the objects into drawings and everything else. Non-drawings lose their has_a
	 * relations to Component through a temp-table join. Drawings are resolved round by round into
	 * the set of relations to delete.
	 */
	private void deleteDrawingProjectRelation(String[][] theObjectsToDelete)throws CProjectKernelException {
		try{
			IViewComposer composer = (IViewComposer) viewComposer.getObject();
			CSQLTable relTable = composer.handleTable("project_relations", new CSQLTableName("project_relations", false));
			
			List nonDrawings = new ArrayList();
			List drawings = new ArrayList();
			for(int i = 0;i< theObjectsToDelete.length;i++){
				// Only the class and component columns are kept. Extra columns are ignored, and
				// rows shorter than two throw and are wrapped below.
				String[] obj = new String[]{theObjectsToDelete[i][0], theObjectsToDelete[i][1]};
				// The comparison is exact and case-sensitive. A null class throws and surfaces as
				// CProjectKernelException.
				if (!theObjectsToDelete[i][0].equals("Drawing"))
					nonDrawings.add(obj);
				else
					drawings.add(obj);
			}
			
			// delete non drawings
			String[][] delObjects = (String[][]) nonDrawings.toArray((String[][])Array.newInstance(String.class, new int[] { 0, 0 }));
			// With no non-drawings, no temp table is created.
			if (delObjects.length>0){
				// create a temporary table holding the objects to delete
				String tableNameStr = "temp_aggregations"+System.currentTimeMillis();
				CSQLCreateTable tCreate = new CSQLCreateTable(new CSQLTableName(tableNameStr, false));
				tCreate.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(200), false, null));
				tCreate.addField(new CSQLCreateTableField("component", CSQLType.createVarChar(200), false, null));
				CSQLTable tempTable = ((IViewComposer)viewComposer.getObject()).createTable(tableNameStr, tCreate);
				
				CSQLField tempClassField = tempTable.getSQLField("class");
				CSQLField tempComponentField = tempTable.getSQLField("component");
				
				CSQLInsert insert = new CSQLInsert(tempTable);
				insert.addFieldValue(tempClassField, new CSQLPlaceholderValue());
				insert.addFieldValue(tempComponentField, new CSQLPlaceholderValue());
				
				// Each params row follows the placeholder order above: class, then component.
				Object[][] params = new Object[delObjects.length][2];
				for(int i=0;i<delObjects.length;i++){
					params[i][0] = delObjects[i][0];
					params[i][1] = delObjects[i][1];
				}
				CSQLBatchStatement bStatement = new CSQLBatchStatement(insert);
				bStatement.setParams(params);
				((IDBEngine)dbEngine.getObject()).executeUpdate(bStatement);
				
				// Indexes are enabled only after the bulk insert and before the join delete reads
				// the table.
				CSQLEnableAllIndexs enableIndexes = new CSQLEnableAllIndexs(tempTable, false);
				((IDBEngine)dbEngine.getObject()).executeUpdate(enableIndexes);
				
				// Build Where
				CSQLCompareConstraint constraint = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("component")),CSQLComparisonOperator.EQUALS,new CSQLFieldExpression(tempComponentField));
	            // A row is removed only if class and component match a temp row, relationname is
	            // has_a and relatedclass is Component.
	            CSQLCompareConstraint c1 = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("class")),CSQLComparisonOperator.EQUALS,new CSQLFieldExpression(tempClassField));
	            CSQLAndConstraint constraint2 = new CSQLAndConstraint(constraint, c1);
	            CSQLCompareConstraint c2 = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("relationname")),CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "has_a")));
	    		CSQLCompareConstraint c3 = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("relatedclass")),CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "Component")));
	    		CSQLAndConstraint theAndConstraint = new CSQLAndConstraint(constraint2, c2);
	    		theAndConstraint = new CSQLAndConstraint(theAndConstraint, c3);
				
				CSQLCompositeDelete delete = new CSQLCompositeDelete(relTable, tempTable, theAndConstraint);				
				((IDBEngine)dbEngine.getObject()).executeUpdate(delete);
				
				// Clean the temp table
				CSQLDropTable dropTableObj = new CSQLDropTable();
				dropTableObj.setTable(tempTable);
				// A failed drop is ignored so the completed delete and the drawing pass still go
				// ahead.
				try{
					((IDBEngine) dbEngine.getObject()).executeUpdate(dropTableObj);
				}catch(Exception e){
					// ignore, it is just trash
				}
			}

			// delete drawings
			String[][] drawObjects = (String[][]) drawings.toArray((String[][])Array.newInstance(String.class, new int[] { 0, 0 }));
			// A null result returns early, so neither event 7 nor the aggregation sync runs for
			// this call.
			CSQLTable allUniqueObjects = insertLoadableObject(relTable, drawObjects);
			if (allUniqueObjects == null)
				return;
			
			// Seeds the instances table with the child_class and child_id columns of the starting
			// objects.
			CSQLTable instancesTable = addToInstancesTable(null, allUniqueObjects, "child_class", "child_id", null);
			
			CSQLTable leftRelations;
			CSQLTable uniqueObjects;
			
			CSQLSelect select = new CSQLSelect();
			// The has_a rows are renamed to object_class, object_id, child_class, child_id and
			// relationid, the names the loop helpers work with.
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class"), "object_class"));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component"), "object_id"));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedclass"), "child_class"));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"), "child_id"));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id"), "relationid"));
			CSQLFieldExpression d1 = new CSQLFieldExpression (new CSQLFieldString("relationname"));
			CSQLConstantExpression d2 = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "has_a"));
			CSQLCompareConstraint c = new CSQLCompareConstraint(d1, CSQLComparisonOperator.EQUALS, d2);
			select.addFrom(relTable);
			select.setWhere(c);
			CSQLSelectTableSource relations_select = new CSQLSelectTableSource("relations_select", select);
			
			HashSet tempTables = new HashSet();
			
			CSQLTable orgObjectToView = allUniqueObjects; 
			CSQLView relationsToView = relations_select;
			// Each round computes the relations left over from the current view against the
			// current object set, takes the objects those leftovers no longer cover as this
			// round's unique objects, records them in the instances table, and feeds their
			// relations into the next round.
			while(true){
				leftRelations =
					createTableExceptSelect (
							new CSQLTableName("left_relations_"+System.currentTimeMillis(), true),
							relationsToView,
							orgObjectToView);
				uniqueObjects = getObjectFileredByRelations (
							new CSQLTableName("unique_objects_"+System.currentTimeMillis(), true),
							orgObjectToView, leftRelations, true);
				// add the unique objects to the instances table
				addToInstancesTable(instancesTable, uniqueObjects, "object_class", "object_id", null);
				// the relations of those objects are the input of the next round
				tempTables.add(orgObjectToView = getRelationsForObject(uniqueObjects, leftRelations));
				
				// The row count must be read before the table is dropped on the next line.
				int sum = getRowCount (uniqueObjects);
				dropTable(uniqueObjects);

				// stop once no unique objects are left
				if (sum <= 0) break;

				addToRelationsTable(allUniqueObjects, orgObjectToView);

				// The first view is the relations_select subquery, not a table, so only
				// leftRelations tables from later rounds are dropped; the one still held when the
				// loop breaks is dropped after the delete.
				if (relationsToView instanceof CSQLTable)
					dropTable((CSQLTable)relationsToView);
	
				relationsToView = leftRelations;
			}
			
			dropTable(leftRelations);

			// delete the selected elements from the relations table
			CSQLTable relationsFields = changeToRelationFields(allUniqueObjects);
			// Deletes every relation row whose five key columns all equal a row in
			// relationsFields, through an EXISTS subquery.
			CSQLDelete delCommand = new CSQLDelete(relTable);
			CSQLSelect subSelect = new CSQLSelect(relationsFields);

			CSQLCompareConstraint testEqual_1
			= new CSQLCompareConstraint(new CSQLFieldExpression(relTable
					.getSQLField("class")), CSQLComparisonOperator.EQUALS,
					new CSQLFieldExpression(relationsFields.getSQLField("class")));
			CSQLCompareConstraint testEqual_2 = new CSQLCompareConstraint(
					new CSQLFieldExpression(relTable
							.getSQLField("component")),
							CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(
									relationsFields.getSQLField("component")));
			CSQLCompareConstraint testEqual_3 = new CSQLCompareConstraint(
					new CSQLFieldExpression(relTable
							.getSQLField("relationname")),
							CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(
									relationsFields.getSQLField("relationname")));
			CSQLCompareConstraint testEqual_4 = new CSQLCompareConstraint(
					new CSQLFieldExpression(relTable
							.getSQLField("relatedclass")),
							CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(
									relationsFields.getSQLField("relatedclass")));
			CSQLCompareConstraint testEqual_5 = new CSQLCompareConstraint(
					new CSQLFieldExpression(relTable
							.getSQLField("relatedcomponent")),
							CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(
									relationsFields.getSQLField("relatedcomponent")));
			CSQLAndConstraint andClause = new CSQLAndConstraint(
					testEqual_1, testEqual_2);
			CSQLAndConstraint andClause2 = new CSQLAndConstraint(
					testEqual_4, testEqual_5);
			CSQLAndConstraint andClause3 = new CSQLAndConstraint(andClause,
					testEqual_3);
			andClause = new CSQLAndConstraint(andClause2, andClause3);
			subSelect.setWhere(andClause);
			delCommand.setWhereClause(new CSQLExistsConstraint(subSelect));
			subSelect.setDistinct(true);
			((IDBEngine)dbEngine.getObject()).executeUpdate(delCommand);

			dropTable(relationsFields);
			
			java.util.Iterator itera = tempTables.iterator();
			while(itera.hasNext()){
				dropTable((CSQLTable) itera.next());
			}
			
			if (relationsToView instanceof CSQLTable)
				 dropTable((CSQLTable) relationsToView);
			
			dropTable(instancesTable);
			dropTable(allUniqueObjects);
			
			// The event fires and the aggregation manager syncs only after every delete and drop
			// has succeeded.
			this.fireEvent(7);
			((IAggregationManager) aggregationManager.getObject()).syncWithProjectRelations();
		}catch (Exception e){
    		// Any failure is wrapped with the original exception kept as the previous one and its
    		// message copied.
    		CProjectKernelException projExeceoption = new CProjectKernelException();
    		projExeceoption.setPreviousException(e);
    		projExeceoption.setMessage(e.getMessage());
        	throw projExeceoption;
    	}
	}
	
	/**
	 * A null or empty list returns without touching the database or firing the event.
	 */
	public void deleteDrawingProjectRelation(ArrayList<String[]> list)throws CProjectKernelException {
		if (list == null || list.size() == 0)
			return;
		
		// The n by 2 array has the list's size, so toArray fills it in place. Each row becomes the
		// list's own String[], whatever its length.
		String[][] stuff = (String[][])list.toArray((String[][])Array.newInstance(String.class, new int[] { list.size(), 2 }));
		deleteDrawingProjectRelation(stuff);
	}
	
	/**
	 * Read operations and removeChild only delegate to the wrapped engine. The add operations also
	 * write a row to relationTable, stamped with the current timeline id.
	 */
	public class ProjectContainerRelationEngine implements IContainerRelationEngine{

		private IContainerRelationEngine oldContainerRelationEngine;
		
		public ProjectContainerRelationEngine(IContainerRelationEngine oldContainerRelationEngine) {
			this.oldContainerRelationEngine = oldContainerRelationEngine;
		}

		public CComponent[] getChildren(CContainer theParentContainer) {
			return oldContainerRelationEngine.getChildren(theParentContainer);
		}

		public CComponent[] getChildren(CContainer theParentContainer, CClass theRelation) {
			return oldContainerRelationEngine.getChildren(theParentContainer, theRelation);
		}

		public CComponent[] getChildren(String theClassId, String theComponentId) {
			return oldContainerRelationEngine.getChildren(theClassId, theComponentId);
		}

		public CComponent[] getChildren(String theClassId, String theComponentId, String theRelationId) {
			return oldContainerRelationEngine.getChildren(theClassId, theComponentId, theRelationId);
		}

		public CContainer[] getParents(CComponent theComponent) {
			return oldContainerRelationEngine.getParents(theComponent);
		}

		public CContainer[] getParents(CComponent theComponent, CClass theRelation) {
			return oldContainerRelationEngine.getParents(theComponent, theRelation);
		}

		public CContainer[] getParents(String theClassId, String theComponentId) {
			return oldContainerRelationEngine.getParents(theClassId, theComponentId);
		}

		public CContainer[] getParents(String theClassId, String theComponentId, String theRelationId) {
			return oldContainerRelationEngine.getParents(theClassId, theComponentId, theRelationId);
		}

		public boolean contains(CContainer theContainer, CComponent theComponent) {
			return oldContainerRelationEngine.contains(theContainer, theComponent);
		}

		public boolean removeChild(CContainer theContainer, CComponent theComponent) {
			return oldContainerRelationEngine.removeChild(theContainer, theComponent);
		}

		public void addExternalRelation(
				CContainer theParentContainer, String theRelation, CComponent theChildComponent) {
			// The wrapped engine is updated first, so its relation exists even when the database
			// insert below fails.
			oldContainerRelationEngine.addExternalRelation(theParentContainer, theRelation, theChildComponent);
			
			try{
				CSQLType varcharType = CSQLType.createVarChar(200);
				
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				
				// Fields are filled by position: 0 parent class, 1 parent component, 2 relation, 3
				// child class, 4 child component, 5 timeline id. The relation table's column order
				// must match this.
				CSQLField[] fields = relationTable.getSQLFields();
				
				CSQLInsert insert = new CSQLInsert(relationTable);
				insert.addFieldValue(fields[0], new CSQLVarcharValue(varcharType, theParentContainer.getClassId()));
				insert.addFieldValue(fields[1], new CSQLVarcharValue(varcharType, theParentContainer.getComponentId()));
				insert.addFieldValue(fields[2], new CSQLVarcharValue(varcharType, theRelation));
				insert.addFieldValue(fields[3], new CSQLVarcharValue(varcharType, theChildComponent.getClassId()));
				insert.addFieldValue(fields[4], new CSQLVarcharValue(varcharType, theChildComponent.getComponentId()));
				String currentTimeLineId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();				
				insert.addFieldValue(fields[5], new CSQLVarcharValue(varcharType, currentTimeLineId));
				
				((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
				
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			}catch(Exception e){
				// With no exception manager, the error is swallowed. A rollback is attempted after
				// reporting, and a failing rollback reports the original exception again, not its
				// own.
				if(exceptionManager != null){
					((IExceptionManager) exceptionManager.getObject()).throwException(e);					
				}
				try{
					((IDBEngine) dbEngine.getObject()).rollback();
				}catch(Exception e2){
					if(exceptionManager != null){
						((IExceptionManager) exceptionManager.getObject()).throwException(e);					
					}					
				}
			}
		}

		public void addExternalRelation(String theParentClass, String theParentComponent, String theRelation,
				String theChildClass, String theChildComponent) {
			oldContainerRelationEngine.addExternalRelation(theParentClass, theParentComponent, theRelation, theChildClass, theChildComponent);
			
			try{
				CSQLType varcharType = CSQLType.createVarChar(200);
				
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				
				CSQLField[] fields = relationTable.getSQLFields();
				
				CSQLInsert insert = new CSQLInsert(relationTable);
				insert.addFieldValue(fields[0], new CSQLVarcharValue(varcharType, theParentClass));
				insert.addFieldValue(fields[1], new CSQLVarcharValue(varcharType, theParentComponent));
				insert.addFieldValue(fields[2], new CSQLVarcharValue(varcharType, theRelation));
				insert.addFieldValue(fields[3], new CSQLVarcharValue(varcharType, theChildClass));
				insert.addFieldValue(fields[4], new CSQLVarcharValue(varcharType, theChildComponent));
				String currentTimeLineId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();				
				insert.addFieldValue(fields[5], new CSQLVarcharValue(varcharType, currentTimeLineId));  
				
				((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
				
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			}catch(Exception e){
				if(exceptionManager != null){
					((IExceptionManager) exceptionManager.getObject()).throwException(e);					
				}
				try{
					((IDBEngine) dbEngine.getObject()).rollback();
				}catch(Exception e2){
					if(exceptionManager != null){
						((IExceptionManager) exceptionManager.getObject()).throwException(e);					
					}					
				}
			}
		}

		/**
		 * Parents and children are paired by index, and the parent count sets the row count. A
		 * shorter child array throws inside the try and is reported like any other error.
		 */
		public void addExternalRelations(CContainer[] theParentContainers, String theRelation, CComponent[] theChildComponents) {
			oldContainerRelationEngine.addExternalRelations(theParentContainers, theRelation, theChildComponents);
			
			try{
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				
				CSQLField[] fields = relationTable.getSQLFields();
				
				CSQLInsert insert = new CSQLInsert(relationTable);
				for(int i=0;i<fields.length;i++){
					insert.addFieldValue(fields[i], new CSQLPlaceholderValue());
				}
				
				String currentTimeLineId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();				
				
				Object[][] params = new Object[theParentContainers.length][fields.length];
				
				int i=0;
				ArrayList paramList = new ArrayList();
				for(i=0;i<theParentContainers.length;i++){
					// Only the first six slots are filled. Any further fields stay null.
					Object[] param = new Object[fields.length];
					int j=0;
					param[j++] = theParentContainers[i].getClassId();
					param[j++] = theParentContainers[i].getComponentId();
					param[j++] = theRelation;
					param[j++] = theChildComponents[i].getClassId();
					param[j++] = theChildComponents[i].getComponentId();
					param[j++] = currentTimeLineId;
					paramList.add(param);
				}
				
				// params has exactly paramList.size() rows, so toArray copies into it in place,
				// replacing the preallocated inner arrays.
				paramList.toArray(params);
				
				CSQLBatchStatement bStatement = new CSQLBatchStatement(insert);
				bStatement.setParams(params);
				((IDBEngine) dbEngine.getObject()).executeUpdate(bStatement);
				
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			}catch(CDBEngineException e){
				if(exceptionManager != null){
					((IExceptionManager) exceptionManager.getObject()).throwException(e);					
				}
			}catch(Exception e){
				if(exceptionManager != null){
					((IExceptionManager) exceptionManager.getObject()).throwException(e);					
				}						
			}
		}		
		
	}

}
