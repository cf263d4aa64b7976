/*
 * Removes the database records tied to one or more drawings, building each statement as an SQL
 * object tree and running it through the DB engine held as a context object. init must run first
 * to fetch the table manager, DB engine and view composer, which every other method casts and
 * uses. A drawing delete runs cleanShapes, then the project_relations and
 * project_drawing_relations cleanups, then deletes rows whose _drawingfile column names the
 * drawing in every table not prefixed "project_". For a list of drawings, the ids are loaded into
 * a temporary table once and each such table is cleaned with a composite delete against it. For a
 * class other than Drawing, only the loadable-instance rows go. Only the list-based deletes notify
 * the registered listeners.
 */
package selveria.c3d.core.kernel.admin.drawing;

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
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITableManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an implementation of the IDeleteDrawingManager.
 **/

public class CDeleteDrawingManager extends CAppObject implements IDeleteDrawingManager{

	/**
	 * Context handles set by init; each use calls getObject() and casts the result to IDBEngine,
	 * ITableManager or IViewComposer, so every method here fails with a NullPointerException if
	 * init has not run.
	 */
	private IContextObject dbEngine;
	private IContextObject tableManager;
	private IContextObject viewComposer;
	
	/**
	 * Column that marks which drawing a row in a non-project table belongs to; both the single and
	 * the list cleanup loops skip any table that lacks it.
	 */
	private String DRAWING_FILE = "_drawingfile";

	
	 /**
	  * Notified in insertion order by the fireDeleteEvent overloads; duplicates are kept, so a
	  * listener added twice is called twice, and ArrayList.remove takes out only its first
	  * occurrence.
	  */
	 private ArrayList<IDeleteDrawingManagerListener> listeners = new ArrayList<IDeleteDrawingManagerListener>();
	 
	/**
	 * Shared by cleanShapes, both as the source of its subquery and as the target of its last
	 * delete.
	 */
	private CSQLTable relationsTable = new CSQLTableSourceString(new CSQLTableName("project_relations", false));
	/**
	 * Initialization of the CDeleteDrawingManager
	 *
	 * @throws Exception
	 */
	@Override
	public void init() throws Exception{
		super.init();
		// Get interfaces
		this.tableManager = getContextObject("TABLE_MANAGER");
		// Each missing dependency aborts init with a CObjectMissingException naming it, so once
		// init returns all three handles are non-null.
		if (this.tableManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("TABLE_MANAGER");
			throw ex;
		}
		this.dbEngine = getContextObject("DB_ENGINE");
		if (this.dbEngine == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("DB Engine");
			throw ex;
		}
		this.viewComposer = getContextObject("VIEW_COMPOSER");
		if (this.viewComposer == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("View Composer");
			throw ex;
		}
	}
	
	/**
	 * Clean shapes for these drawings.
	 * project_relations, Shapes, project_visual_properties
	 * @param component
	 * @throws Exception 
	 *
	 */
	
	private void cleanShapes(String component) throws Exception {
		// DELETE FROM Shapes2d
		// WHERE shape2d_id IN (
		// SELECT relatedcomponent
		// FROM [project_relations]
		// WHERE class = 'Drawing' AND relatedclass = 'Shape2d' AND component =
		// <component>)
		//

		// The records to be delete in relations table.
		CSQLFieldExpression leftExpression = new CSQLFieldExpression(new CSQLFieldString("class"));
		// The filter is built as class = 'Drawing' AND component = <component>; andConstraint1 is
		// that pair alone and is reused at the end to delete the drawing's relation rows, while
		// the subquery adds relatedclass = 'Shape2d'.
		CSQLVarcharValue rightValue = new CSQLVarcharValue(CSQLType.createVarChar(100));
		rightValue.setValue("Drawing");
		CSQLConstantExpression rightExpression = new CSQLConstantExpression(rightValue);
		CSQLCompareConstraint compartConstraint = new CSQLCompareConstraint(leftExpression,
				CSQLComparisonOperator.EQUALS, rightExpression);
		// conditions
		CSQLFieldExpression leftExpression1 = new CSQLFieldExpression(new CSQLFieldString("component"));
		CSQLVarcharValue rightValue1 = new CSQLVarcharValue(CSQLType.createVarChar(100));
		rightValue1.setValue(component);
		CSQLConstantExpression rightExpression1 = new CSQLConstantExpression(rightValue1);
		CSQLCompareConstraint compartConstraint1 = new CSQLCompareConstraint(leftExpression1,
				CSQLComparisonOperator.EQUALS, rightExpression1);
		CSQLAndConstraint andConstraint1 = new CSQLAndConstraint(compartConstraint, compartConstraint1);
		// conditions
		CSQLFieldExpression leftExpression2 = new CSQLFieldExpression(new CSQLFieldString("relatedclass"));
		CSQLVarcharValue rightValue2 = new CSQLVarcharValue(CSQLType.createVarChar(100));
		rightValue2.setValue("Shape2d");
		CSQLConstantExpression rightExpression2 = new CSQLConstantExpression(rightValue2);
		CSQLCompareConstraint compartConstraint2 = new CSQLCompareConstraint(leftExpression2,
				CSQLComparisonOperator.EQUALS, rightExpression2);
		// select relatedcomponent
		CSQLFieldExpression selectExpression = new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
		// This one select serves as the IN subquery for three deletes and reads project_relations
		// each time, so the relation rows must be deleted last; deleting them first would empty
		// every subquery and leave the shapes and their properties behind.
		CSQLSelect select = new CSQLSelect();
		select.addFrom(relationsTable);
		select.addSelectExpresssion(selectExpression);
		select.setWhere(new CSQLAndConstraint(andConstraint1, compartConstraint2));

		CSQLDelete delete = new CSQLDelete();
		CSQLTableSourceString table = new CSQLTableSourceString(new CSQLTableName("Shapes2d", false));
		delete.setTable(table);
			// SELECT relatedcomponent
			// FROM [project_relations]
			// WHERE class = 'Drawing' AND relatedclass = 'Shape2d'
			// AND component = <component>;
		// conditions
		CSQLFieldExpression leftExpression3 = new CSQLFieldExpression(new CSQLFieldString("shape2d_id"));
		// For example, a drawing D1 whose relations list the Shape2d components S5 and S7 loses
		// the Shapes2d rows with shape2d_id S5 and S7.
		CSQLInSubQueryConstraint iq = new CSQLInSubQueryConstraint(leftExpression3, select);
		delete.setWhereClause(iq);
		//Execute
		((IDBEngine) this.dbEngine.getObject()).executeUpdate(delete);
		
		
		CSQLDelete delete2 = new CSQLDelete();
		CSQLTableSourceString table2 = new CSQLTableSourceString(new CSQLTableName("project_visual_properties", false));
		delete2.setTable(table2);
			// SELECT relatedcomponent
			// FROM [project_relations]
			// WHERE class = 'Drawing' AND relatedclass = 'Shape2d'
			// AND component = <component>;
		// conditions
		CSQLFieldExpression leftExpression4 = new CSQLFieldExpression(new CSQLFieldString("component"));
		// Visual property rows are keyed by their component column, which is matched here against
		// the shape ids, not the drawing id.
		CSQLInSubQueryConstraint iq2 = new CSQLInSubQueryConstraint(leftExpression4, select);
		delete2.setWhereClause(iq2);
		//Execute
		((IDBEngine) this.dbEngine.getObject()).executeUpdate(delete2);
		
		
		// delete the native visual properties of the drawing shapes, if that table exists
		try{
			CSQLTableName nativevisual = new CSQLTableName("project_native_visual_properties", false);
			// The table is resolved through the view composer; a CViewException is swallowed below
			// and a null result is skipped, so a project without this table goes on to the
			// remaining deletes.
			CSQLTable nv = ((IViewComposer) this.viewComposer.getObject()).handleTable("project_native_visual_properties", nativevisual);
			if (nv != null) {
				CSQLDelete delete4 = new CSQLDelete();
				CSQLTableSourceString table4 = new CSQLTableSourceString(new CSQLTableName(
						"project_native_visual_properties", false));
				delete4.setTable(table4);
				// SELECT relatedcomponent
				// FROM [project_relations]
				// WHERE class = 'Drawing' AND relatedclass = 'Shape2d'
				// AND component = <component>;
				// conditions
				CSQLFieldExpression leftExpression5 = new CSQLFieldExpression(new CSQLFieldString("component"));
				CSQLInSubQueryConstraint iq3 = new CSQLInSubQueryConstraint(leftExpression5, select);
				delete4.setWhereClause(iq3);
				// Execute
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(delete4);
			}
		}
		catch(CViewException ex){
		}


		// loadable instances of the drawing
		CSQLDelete activeDrawings = new CSQLDelete();
		// Loadable-instance rows are keyed directly by the drawing id rather than through the
		// relations subquery.
		CSQLTableSourceString aldrwaTable = new CSQLTableSourceString(new CSQLTableName("project_drawing_loadable_instances", false));
		activeDrawings.setTable(aldrwaTable);
		// conditions
		CSQLFieldExpression leftExpression6 = new CSQLFieldExpression(new CSQLFieldString("component"));
		CSQLVarcharValue rightValue3 = new CSQLVarcharValue(CSQLType.createVarChar(100));
		rightValue3.setValue(component);
		CSQLConstantExpression rightExpression3 = new CSQLConstantExpression(rightValue3);
		CSQLCompareConstraint compartConstraint3 = new CSQLCompareConstraint(leftExpression6,
				CSQLComparisonOperator.EQUALS, rightExpression3);
		activeDrawings.setWhereClause(compartConstraint3);
		//Execute
		((IDBEngine) this.dbEngine.getObject()).executeUpdate(activeDrawings);
		
		
		//relations
		CSQLDelete drawingRelations = new CSQLDelete();
		// Only class and component are filtered here, so every relation row of the drawing goes,
		// not just the Shape2d ones.
		drawingRelations.setTable(relationsTable);
		drawingRelations.setWhereClause(andConstraint1);
		((IDBEngine) this.dbEngine.getObject()).executeUpdate(drawingRelations);
		
	}
	
	/**
	 * 
	 * This method will delete all the drawing
	 * related data in all the tables.
	 *
	 * @param component
	 * 			The drawing that is going to delete.
	 * @param classid
	 * 			The class of the component.
	 */

	@Override
	public void deleteDrawingRelatedData(String component, String classid)throws Exception {
		// The class match ignores case, so "drawing" or "DRAWING" takes the full cleanup; any
		// other class, including null, only loses its loadable-instance rows, and no listener is
		// notified either way.
		if("Drawing".equalsIgnoreCase(classid)){
			deleteDrawingRelatedData(component);
		}
		else{
			CSQLDelete drawingRelations = new CSQLDelete();
			
			CSQLTableSourceString aldrwaTable = new CSQLTableSourceString(new CSQLTableName("project_drawing_loadable_instances", false));
			drawingRelations.setTable(aldrwaTable);
			CSQLFieldExpression leftExpression1 = new CSQLFieldExpression(new CSQLFieldString("component"));
			CSQLVarcharValue rightValue = new CSQLVarcharValue(CSQLType.createVarChar(100));
			rightValue.setValue(component);
			CSQLConstantExpression rightExpression = new CSQLConstantExpression(rightValue);
			CSQLCompareConstraint compartConstraint = new CSQLCompareConstraint(leftExpression1,
					CSQLComparisonOperator.EQUALS, rightExpression);
			drawingRelations.setWhereClause(compartConstraint);
			((IDBEngine) this.dbEngine.getObject()).executeUpdate(drawingRelations);
			
		}
	}

	/**
	 * 
	 * Deletes the project relations that are also listed
	 * in the drawing relations of the given model.
	 *
	 * @param component
	 * 			The model id of the drawing relations.
	 */
	
	private void deleteFromProjectRelations(String component) throws Exception{
		//DELETE FROM [project_relations]
		//WHERE EXISTS (
		//SELECT R2.class, R2.component, R2.relationname, R2.relatedclass, R2.relatedcomponent
		//FROM [project_drawing_relations] R2
		//WHERE R2.model_id = 'D801' AND R2.class = [project_relations].class AND 
		//R2.component = [project_relations].component AND R2.relatedclass = [project_relations].relatedclass
		//AND R2.relatedcomponent = [project_relations].relatedcomponent)
		CSQLTableName projrelTableName = new CSQLTableName("project_relations", false);
		// Both tables are resolved through the view composer so their field references carry the
		// table qualifiers that the correlated EXISTS needs; if either lookup throws, the method
		// returns without deleting anything.
		CSQLTableName drawrelTableName = new CSQLTableName("project_drawing_relations", false);
		CSQLTable srcTable = null;
		CSQLTable drawTable = null;
		try {
			srcTable = ((IViewComposer)this.viewComposer.getObject()).handleTable("project_relations", projrelTableName);
			drawTable = ((IViewComposer)this.viewComposer.getObject()).handleTable("project_drawing_relations", drawrelTableName);
		} catch (CViewException e1) {
			return;
		}
		// The selected columns do not affect EXISTS, which depends only on whether the WHERE
		// clause matches a row.
		CSQLSelect select = new CSQLSelect();
		select.addSelectExpresssion(new CSQLFieldExpression(drawTable.getSQLField("class")));
		select.addSelectExpresssion(new CSQLFieldExpression(drawTable.getSQLField("component")));
		select.addSelectExpresssion(new CSQLFieldExpression(drawTable.getSQLField("relationname")));
		select.addSelectExpresssion(new CSQLFieldExpression(drawTable.getSQLField("relatedclass")));
		select.addSelectExpresssion(new CSQLFieldExpression(drawTable.getSQLField("relatedcomponent")));
		select.addFrom(drawTable);
		
		// model_id = component picks this model's drawing relations; c2 to c5 tie each one to the
		// outer project_relations row on class, component, relatedclass and relatedcomponent.
		// relationname is selected but not compared, so rows differing only in relation name still
		// match.
		CSQLFieldExpression  leftExpr = new CSQLFieldExpression(drawTable.getSQLField("model_id"));
		CSQLConstantExpression   rightExpr = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(200), component));
		CSQLCompareConstraint c1 = new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);
		
		CSQLFieldExpression  leftExpr1 = new CSQLFieldExpression(drawTable.getSQLField("class"));
		CSQLFieldExpression   rightExpr1 = new CSQLFieldExpression(srcTable.getSQLField("class"));
		CSQLCompareConstraint c2 = new CSQLCompareConstraint(leftExpr1, CSQLComparisonOperator.EQUALS, rightExpr1);
		
		CSQLFieldExpression  leftExpr2 = new CSQLFieldExpression(drawTable.getSQLField("component"));
		CSQLFieldExpression   rightExpr2 = new CSQLFieldExpression(srcTable.getSQLField("component"));
		CSQLCompareConstraint c3 = new CSQLCompareConstraint(leftExpr2, CSQLComparisonOperator.EQUALS, rightExpr2);
		
		CSQLFieldExpression  leftExpr3 = new CSQLFieldExpression(drawTable.getSQLField("relatedclass"));
		CSQLFieldExpression   rightExpr3 = new CSQLFieldExpression(srcTable.getSQLField("relatedclass"));
		CSQLCompareConstraint c4 = new CSQLCompareConstraint(leftExpr3, CSQLComparisonOperator.EQUALS, rightExpr3);
		
		CSQLFieldExpression  leftExpr4 = new CSQLFieldExpression(drawTable.getSQLField("relatedcomponent"));
		CSQLFieldExpression   rightExpr4 = new CSQLFieldExpression(srcTable.getSQLField("relatedcomponent"));
		CSQLCompareConstraint c5 = new CSQLCompareConstraint(leftExpr4, CSQLComparisonOperator.EQUALS, rightExpr4);
		// The nesting yields c1 AND (c2 AND (c3 AND (c4 AND c5))), so all five equalities must
		// hold.
		CSQLAndConstraint andc = new CSQLAndConstraint(c4, c5);
		CSQLAndConstraint andc1 = new CSQLAndConstraint(c3, andc);
		CSQLAndConstraint andc2 = new CSQLAndConstraint(c2, andc1);
		CSQLAndConstraint andc3 = new CSQLAndConstraint(c1, andc2);
		
		select.setWhere(andc3);
		
		// The delete targets the same srcTable object whose fields appear in the subquery, so the
		// correlation refers to the row being deleted.
		CSQLDelete delete = new CSQLDelete(srcTable);
		CSQLExistsConstraint econ = new CSQLExistsConstraint(select);
		delete.setWhereClause(econ);
		((IDBEngine) this.dbEngine.getObject()).executeUpdate(delete);
	}
	
	/**
	 * Deletes the project_drawing_relations rows whose model_class is 'Model' and whose model_id
	 * is the given id. It runs after deleteFromProjectRelations, which reads these rows to find
	 * its matches, so swapping the two calls would leave the matching project_relations rows in
	 * place.
	 */
	private void deleteFromProjectDrawingRelations(String component) throws Exception{
		
		//delete from project_drawing_relations where (model_id = '11' AND model_class = 'Model')
		CSQLTableName drawrelTableName = new CSQLTableName("project_drawing_relations", false);
		CSQLTable drawTable = null;
		try {
			drawTable = ((IViewComposer)this.viewComposer.getObject()).handleTable("project_drawing_relations", drawrelTableName);
		} catch (CViewException e1) {
			return;
		}
		CSQLField field = drawTable.getSQLField("model_class");
		CSQLField fieldId = drawTable.getSQLField("model_id");
		// If the table is missing either column, nothing is deleted and no error is raised.
		if(fieldId!=null&&field!=null){
			CSQLDelete delete = new CSQLDelete(drawTable);
			CSQLFieldExpression  leftExpr = new CSQLFieldExpression(fieldId);
			CSQLConstantExpression   rightExpr = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(200), component));
			CSQLCompareConstraint c1 = new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);
			
			CSQLFieldExpression  leftExpr1 = new CSQLFieldExpression(field);
			CSQLConstantExpression   rightExpr1 = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(200), "Model"));
			CSQLCompareConstraint c2 = new CSQLCompareConstraint(leftExpr1, CSQLComparisonOperator.EQUALS, rightExpr1);
			
			CSQLAndConstraint andc = new CSQLAndConstraint(c2, c1);
			delete.setWhereClause(andc);
			((IDBEngine) this.dbEngine.getObject()).executeUpdate(delete);
		}
	}
	@Override
	public void deleteDrawingsRelatedData(ArrayList<String> component, String classid)throws Exception{
		// Same case-insensitive class rule as the single-id overload; here each id gets its own
		// loadable-instance delete and then one no-argument event, which fires even for an empty
		// list.
		if("Drawing".equalsIgnoreCase(classid)){
			deleteDrawingsRelatedData(component);
		}else{
			for(String componentId:component){
				CSQLDelete drawingRelations = new CSQLDelete();
				CSQLTableSourceString aldrwaTable = new CSQLTableSourceString(new CSQLTableName("project_drawing_loadable_instances", false));
				drawingRelations.setTable(aldrwaTable);
				CSQLFieldExpression leftExpression1 = new CSQLFieldExpression(new CSQLFieldString("component"));
				CSQLVarcharValue rightValue = new CSQLVarcharValue(CSQLType.createVarChar(100));
				rightValue.setValue(componentId);
				CSQLConstantExpression rightExpression = new CSQLConstantExpression(rightValue);
				CSQLCompareConstraint compartConstraint = new CSQLCompareConstraint(leftExpression1,
						CSQLComparisonOperator.EQUALS, rightExpression);
				drawingRelations.setWhereClause(compartConstraint);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(drawingRelations);
			}
			fireDeleteEvent();
		}
	}
	@Override
	public void deleteDrawingsRelatedData(ArrayList<String> component) throws Exception{
		// Shape, relation and drawing-relation cleanup runs per id before the bulk delete through
		// the temporary table.
		for(String componentId:component){
			cleanShapes(componentId);
			deleteFromProjectRelations(componentId);
			deleteFromProjectDrawingRelations(componentId);
		}
		
		// Only tables whose names lack the "project_" prefix are candidates; for example
		// {"project_relations", "Walls"} yields ["Walls"]. A null or empty name array leaves the
		// list empty and skips the per-table deletes.
		ArrayList<String> tbNames = new ArrayList<String>();
		
		String[] tableNames = ((ITableManager) this.tableManager.getObject()).getDatabaseTableNames(false);
		if ((tableNames != null) && (tableNames.length != 0)) {
			for (int j = 0; j < tableNames.length; j++) {
				if (!tableNames[j].startsWith("project_")) {
					tbNames.add(tableNames[j]);
				}
			}
		}
		
		//Create temp table.
		String tempTable = "temp"+System.currentTimeMillis();
		// The table name is "temp" followed by the current millisecond count, with one
		// VARCHAR(100) column holding the drawing ids.
		CSQLCreateTable createTable = new CSQLCreateTable(new CSQLTableName(tempTable, false));
		CSQLCreateTableField field = new CSQLCreateTableField("component", CSQLType.createVarChar(100), false, null);
		createTable.addField(field);
		// Created through the view composer so the returned CSQLTable supplies the field used by
		// the insert and the join. It is created before the try block, so the finally block always
		// has a table to drop; if creation itself throws, the exception passes straight out.
		CSQLTable table = ((IViewComposer)this.viewComposer.getObject()).createTable(tempTable, createTable);
		try {
		CSQLField fieldComponent = table.getSQLField("component");
		
		
		CSQLInsert insertStatement = new CSQLInsert(table);
		// The placeholder is bound once per batch row from the parameter array below.
		insertStatement.addFieldValue(fieldComponent, new CSQLPlaceholderValue());
	
		// The parameter array is component.size() by 1; ids ["D1", "D2"] give {{"D1"}, {"D2"}},
		// one insert each, and an empty list gives a 0-by-1 array.
		int[] dimensions = {component.size(), 1 };
        Object[][] values = (Object[][]) Array.newInstance(Object.class, dimensions);
		for(int i=0;i<component.size();i++){
	        values[i][0] = component.get(i);
		}

		
		CSQLBatchStatement batchStatement = new CSQLBatchStatement(insertStatement);
		batchStatement.setParams(values);
		((IDBEngine) this.dbEngine.getObject()).executeUpdate(batchStatement);
		
		// Indexes on the temporary table are enabled after the batch insert and before the joins
		// that read it.
		CSQLEnableAllIndexs indexs = new CSQLEnableAllIndexs(table, true);
		((IDBEngine) this.dbEngine.getObject()).executeUpdate(indexs);
		
		// Each candidate table that resolves and has a _drawingfile column loses every row whose
		// value equals any id in the temporary table, in one statement per table.
		for(String tb:tbNames){
			CSQLTableName delTableName = new CSQLTableName(tb, false);
			CSQLTable deltable = null;
			try {
				deltable = ((IViewComposer)this.viewComposer.getObject()).handleTable(tb, delTableName);
			} catch (CViewException e1) {
				continue;
			}
			CSQLField drawField = deltable.getSQLField(DRAWING_FILE);
			if(drawField==null){
				continue;
			}
			CSQLCompareConstraint deleteCon = new CSQLCompareConstraint(
					new CSQLFieldExpression(drawField),
					CSQLComparisonOperator.EQUALS,
					new CSQLFieldExpression(fieldComponent));
			
			// The composite delete removes rows of deltable that match the temporary table under
			// deleteCon.
			CSQLCompositeDelete deletefromTable = new CSQLCompositeDelete(deltable, table, deleteCon);
			((IDBEngine) this.dbEngine.getObject()).executeUpdate(deletefromTable);
		}
		
		} finally {
		// A failure to drop the temp table is ignored. An exception in any earlier step still drops
		// the temp table but skips the event.
		CSQLDropTable dropTable = new CSQLDropTable();
		// The drop runs whether or not the steps above threw; any error from it is swallowed, so
		// an earlier exception is the one the caller sees.
		dropTable.setTable(table);
		try {
			((IDBEngine) this.dbEngine.getObject()).executeUpdate(dropTable);
		} catch (Exception err) {
			// Do nothing;
		}
		}
		// Reached only when every step inside the try succeeded; listeners receive the same list
		// object that was passed in.
		fireDeleteEvent(component);	
	}
	
	/**
	 * 
	 * This method will delete all the drawing
	 * related data in all the tables.
	 *
	 * @param component
	 * 			The drawing that is going to delete.
	 */
	@Override
	public void deleteDrawingRelatedData(String component)throws Exception {
		// Same order as the list overload: shapes and relations first, then
		// project_drawing_relations, then the per-table deletes, and no event is fired.
		cleanShapes(component);
		deleteFromProjectRelations(component);
		deleteFromProjectDrawingRelations(component);
		ArrayList<String> tbNames = new ArrayList<String>();
		
		String[] tableNames = ((ITableManager) this.tableManager.getObject()).getDatabaseTableNames(false);
		if ((tableNames != null) && (tableNames.length != 0)) {
			for (int j = 0; j < tableNames.length; j++) {
				if (!tableNames[j].startsWith("project_")) {
					tbNames.add(tableNames[j]);
				}
			}
		}
		
		for(String tb:tbNames){
			CSQLTableName delTableName = new CSQLTableName(tb, false);
			CSQLTable table = null;
			try {
				table = ((IViewComposer)this.viewComposer.getObject()).handleTable(tb, delTableName);
			} catch (CViewException e1) {
				continue;
			}
			CSQLField field = table.getSQLField(DRAWING_FILE);
			if(field==null){
				continue;
			}
			CSQLDelete delete = new CSQLDelete(table);
			CSQLFieldExpression  leftExpr = new CSQLFieldExpression(field);
			// Each table gets its own delete comparing _drawingfile to the id as a constant,
			// instead of joining a temporary table as the list overload does.
			CSQLConstantExpression   rightExpr = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(200), component));
			CSQLCompareConstraint c1 = new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);
			delete.setWhereClause(c1);
			((IDBEngine) this.dbEngine.getObject()).executeUpdate(delete);
		}
	}
	
	@Override
	public void addDeleteDrawingManagerListener(IDeleteDrawingManagerListener listener){
        // No null check is made here; a null entry is later dereferenced by each fireDeleteEvent
        // loop.
        listeners.add(listener);
    }
    
    @Override
    public void removeDeleteDrawingManagerListener(IDeleteDrawingManagerListener listener){
        listeners.remove(listener);
    }

    /**
     * Every fire overload iterates the list directly, so a listener that registers or unregisters
     * during a callback causes the ArrayList iterator to throw ConcurrentModificationException.
     */
    @Override
    public void fireDeleteEvent(List<String> components){
    	for (IDeleteDrawingManagerListener l : listeners) {
    		l.drawingsDeleted(components);
        }
    }

    @Override
    public void fireDeleteEvent(String component){
    	for (IDeleteDrawingManagerListener l : listeners) {
    		l.drawingDeleted(component);
        }
    }
    
    /**
     * Fired after the per-id loadable-instance deletes for a class other than Drawing.
     */
    @Override
    public void fireDeleteEvent(){
    	for (IDeleteDrawingManagerListener l : listeners) {
    		l.drawingsDeleted();
        }
    }
}
