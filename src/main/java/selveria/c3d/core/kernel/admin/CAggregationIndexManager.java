/*
 * Builds and maintains the project_aggregation_index table, which records, for each has_a relation
 * reached from a loadable object, the relation id together with that object's class and component
 * id. createAggregationIndex seeds a temporary table with the load manager's objects, then
 * repeatedly joins the current level of reached rows against the has_a rows of project_relations,
 * appending each level to a loaded-relations table before copying the distinct triples into the
 * index. The shared firstSelect flag makes only the first select built after a reset read the seed
 * columns. start registers handlers that drop the index when kernel events or scenario deletion
 * invalidate it.
 */
package selveria.c3d.core.kernel.admin;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.CProjectKernelEvent;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import selveria.c3d.core.kernel.admin.base.IProjectKernelListener;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioListManagerHandlerException;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioListManagerHandler;
import com.selveria.c3d.core.sql.CSQLAlterTable;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.function.CSQLMinFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public class CAggregationIndexManager extends CAppObject implements
		IAggregationIndexManager {

	/**
	 * Context handles are kept and unwrapped with getObject at each use. The DB engine, view
	 * composer and project manager are required by init; the load manager, project kernel and
	 * scenario list manager may be null.
	 */
	private IContextObject scenarioListManager;
	private IContextObject dbEngine;
	private IContextObject viewComposer;
	private IContextObject loadManager;
	private IContextObject projectKernel;
	private IContextObject projectManager;

	/**
	 * Column aliases given to relation ends in every generated aggregation table; objectClass and
	 * objectID are also the two columns of the seed models_to_load table.
	 */
	private static final String objectClass = "object_class";
	private static final String objectID = "object_id";
	private static final String childClass = "child_class";
	private static final String childID = "child_id";
	private static final String relationID = "rid";

	private String projectRelationsTableName = "project_relations";
	private CSQLTable projectRelationsTable;

	/**
	 * Prefixes for temporary table names; a System.currentTimeMillis value is appended to each.
	 */
	private static final String aggregateTableName = "aggregation_";
	private static final String loadedRelationsTableName = "loaded_relations_";
	/**
	 * Type of the 'has_a' constant compared against relationname in createAggregationSelect.
	 */
	private CSQLType sqlType = CSQLType.createVarChar(1000);
	/**
	 * True only until the first select is built after createAggregationIndex resets it; that first
	 * select reads a and b from the seed table's object_class and object_id, and later selects
	 * carry a and b through from their left table.
	 */
	boolean firstSelect = true;

	
	/**
	 * Required lookups throw CObjectMissingException naming the missing object, so start is never
	 * reached without the DB engine, view composer and project manager.
	 */
	public void init() throws Exception {
		super.init();
		projectKernel = getContextObject("PROJECT_KERNEL");
		scenarioListManager = getContextObject("SCENARIO_LIST_MANAGER");
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("DB Engine");
			throw ex;
		}
		viewComposer = getContextObject("VIEW_COMPOSER");
		if (viewComposer == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("View Composer");
			throw ex;
		}
		// Optional; when absent createAggregationIndex collects no objects and returns after
		// recreating an empty index.
		loadManager = getContextObject("LOAD_MANAGER");

		projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Project Manager");
			throw ex;
		}
		
	}

	
	public void start() throws Exception {
		super.start();
		
		((IProjectManager) projectManager.getObject()).addProjectHandler(new IProjectHandler() {
			
			// After a project opens, adds an integer relation_id column to project_relations and
			// marks it as the primary field, if the view composer resolves that table.
			public void postOpenProject(CProject project) throws Exception {
				// Any failure here, including from the ALTER statement, is swallowed, so opening
				// the project is never aborted by this handler.
				try
				{
					CSQLTable retTable = null;
					IViewComposer pComposer = (IViewComposer) viewComposer
							.getObject();
					retTable = pComposer.handleTable(
							projectRelationsTableName, new CSQLTableName(
									projectRelationsTableName, false));
					CSQLAlterTable alterT = null;
					CSQLCreateTableField
					 relId; 
					 if(retTable != null){
		    				alterT = new CSQLAlterTable(new CSQLTableSourceString(projectRelationsTableName));
		    				relId = new CSQLCreateTableField("relation_id",CSQLType.createInteger(),false,null,true);
		    				alterT.add(relId);
		    				alterT.setPrimaryField(relId);
		    				((IDBEngine) dbEngine.getObject())
			 				.executeUpdate(alterT);
		    	} 
				}
				catch(Exception ex)
				{
				}
			}
			
			public void openProject(CProject prog) throws Exception {}
			
			public void postCloseProject(CProject prog) throws Exception {}
			
			public void closeProject(CProject project) throws Exception {}
		});
		// Invalidation listeners are registered only when both the kernel and the scenario list
		// manager exist.
		if(projectKernel != null && scenarioListManager != null){
			((IProjectKernel) projectKernel.getObject())
			.addProjectKernelListener(new IProjectKernelListener() {
				// Each drop only removes the index; it is rebuilt only by a later
				// createAggregationIndex call. Failures are printed rather than propagated out of
				// the listener.
				public void relationsDataChanged(CProjectKernelEvent event) {
					// Actions 1 and 7 invalidate the aggregation index
					if (event.getAction() == CProjectKernelEvent.AGGREGATE) {
						try {
							dropIndexTable();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else if (event.getAction() == CProjectKernelEvent.DELETE_RELATIONS) {
						try {
							dropIndexTable();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
	
				}
			});
		
			((IScenarioListManager) scenarioListManager.getObject())
				.addScenarioListHandler(new IScenarioListManagerHandler() {
					public void deleteScenario(CScenario scen)
						throws CScenarioListManagerHandlerException {
				}
		
				// Returns true even when the drop fails, so scenario deletion is never vetoed by
				// this handler.
				public boolean preDeleteScenario(CScenario scen) {
			
					try {
						dropIndexTable();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return true;
				}
		
				public void postDeleteScenario(CScenario scen)
						throws CScenarioListManagerHandlerException {
			
					}
				});
		}
		
	}

	/**
	 * Creates the index table with relation_id, class and Model columns and two indexes only when
	 * the name lookup finds no table, then registers the table with the view composer either way.
	 */
	protected void createIndexTable() throws Exception {
		try {
			String[] tableNamesList = ((IDBEngine) dbEngine.getObject())
					.getTableNames("project_aggregation_index", 3);

			if (tableNamesList == null || tableNamesList.length == 0) {
				CSQLTableName tName = new CSQLTableName("project_aggregation_index", false);
				CSQLCreateTable cTable = new CSQLCreateTable(tName);
				cTable.addField(new CSQLCreateTableField("relation_id", CSQLType.createInteger(),false,null));
				cTable.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(200),false,null));
				cTable.addField(new CSQLCreateTableField("Model", CSQLType.createVarChar(200),false,null));
				CSQLTable table = ((IViewComposer) viewComposer.getObject())
						.createTable("project_aggregation_index", cTable);
				// One index on relation_id and a composite index on class then Model, matching the
				// two columns filled from a and b.
				CSQLCreateIndex index = new CSQLCreateIndex("project_aggregation_index_relationID_index", table);
				index.addField(table.getSQLField("relation_id"));
				((IDBEngine) dbEngine.getObject()).executeUpdate(index);
				CSQLCreateIndex cIndex = new CSQLCreateIndex("project_aggregation_index_class_model_index", table);
				CSQLField classes = table.getSQLField("class");
				CSQLField models = table.getSQLField("Model");
				cIndex.addField(classes);
				cIndex.addField(models);
				((IDBEngine) dbEngine.getObject()).executeUpdate(cIndex);

			}
			((IViewComposer) viewComposer.getObject()).handleTable(
					"project_aggregation_index", new CSQLTableName(
							"project_aggregation_index", false));
		} catch (Exception ex) {
			// Any failure, including from table creation or index statements, is rethrown as
			// CObjectEngineException carrying the original as its previous exception.
			CObjectEngineException oex = new CObjectEngineException();
			oex.setMessage(CI18n.getString("Object Engine Failed: Creating AggregationIndex Table"));
			oex.setPreviousException(ex);
			throw oex;
		}
	}

	
	/**
	 * Reports only whether the index table exists, not whether it holds rows; a failing lookup
	 * counts as not aggregated.
	 */
	public boolean isAggregated() {
		String[] tableNamesList = null;
		try{
			tableNamesList = ((IDBEngine) dbEngine.getObject()).getTableNames(
				"project_aggregation_index", 3);
		}
		catch(Exception ex){
			
		}
		if (tableNamesList == null || tableNamesList.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * A null table is ignored, so callers may pass an unresolved handleTable result.
	 */
	private void dropTable(CSQLTable table) throws Exception {
		if (table != null) {
			CSQLDropTable dTable = new CSQLDropTable(table);
			((IDBEngine) dbEngine.getObject()).executeUpdate(dTable);
		}
	}

	/**
	 * Counts rows with COUNT over the table's first column, so rows where that column is NULL are
	 * not counted.
	 */
	private int getRowCount(CSQLTable table) throws Exception {
		CSQLSelect statement = null;

		// Stays -1 when the query returns no result set or no row.
		int recordCount = -1;
		statement = new CSQLSelect();
		CSQLFunctionExpression expression = new CSQLFunctionExpression(
				new CSQLCountFunction(new CSQLFieldExpression(
						table.getSQLFields()[0])));
		statement.addSelectExpresssion(expression);
		statement.addFrom(table);
		IResultSet lrs = ((IDBEngine) dbEngine.getObject())
				.executeQuery(statement);
		if (lrs != null && lrs.next()) {
			recordCount = lrs.getInt(1);
		}
		if (lrs != null) {
			lrs.close();
		}
		
		return recordCount;
	}

	
	/**
	 * Does nothing when the index table is absent, so repeated calls from the listeners are
	 * harmless.
	 */
	public void dropIndexTable() throws Exception {
		String[] tableNamesList = ((IDBEngine) dbEngine.getObject())
				.getTableNames("project_aggregation_index", 3);
		if (tableNamesList == null || tableNamesList.length == 0) {
			return;
		}
		CSQLTable targetTable = ((IViewComposer) viewComposer.getObject())
				.handleTable("project_aggregation_index", new CSQLTableName(
						"project_aggregation_index", false));
		dropTable(targetTable);
	}

	
	/**
	 * Rebuilds the index from scratch: resolve project_relations, drop and recreate the index,
	 * seed the reachable set from the load manager, expand it level by level, then copy the
	 * distinct results into the index.
	 */
	public void createAggregationIndex() throws Exception {
		try {
			// Must be reset before any select is built, because the seed join in
			// insertLoadableObject is the only select whose left table has object_class and
			// object_id but no a and b columns.
			firstSelect = true;
			try {
				projectRelationsTable = ((IViewComposer) viewComposer
						.getObject()).handleTable(projectRelationsTableName,
						new CSQLTableName(projectRelationsTableName, false));
			} catch (Exception ex) {
				// An unresolved relations table leaves the field null, and createAggregationSelect
				// then has no relations source to fall back on.
				projectRelationsTable = null;
			}
			dropIndexTable();
			createIndexTable();
			
			CLoadableObject[] loadableObjects = null;
			CLoadableObject[] loadedObjects = null;
			if (loadManager != null) {
				loadableObjects = ((ILoadManager) loadManager.getObject())
						.getLoadableObjects(null);
				loadedObjects = ((ILoadManager) loadManager.getObject())
						.getLoadedObjects(null);
			}

			// Loadable and loaded objects are merged here, and the set drops duplicates by
			// CLoadableObject equality, so an object reported by both lists is seeded once.
			HashSet<CLoadableObject> set = new HashSet<CLoadableObject>();

			if (loadableObjects != null && loadableObjects.length > 0) {
				for (int i = 0; i < loadableObjects.length; i++) {
					// Objects whose class name is exactly Component are never seeded.
					if (loadableObjects[i] != null
							&& !loadableObjects[i].getClassName().equals(
									"Component")) {
						set.add(loadableObjects[i]);
					}
				}
			}

			if (loadedObjects != null && loadedObjects.length > 0) {
				for (int i = 0; i < loadedObjects.length; i++) {
					if (loadedObjects[i] != null
							&& !loadedObjects[i].getClassName()
									.equals("Component")) {
						set.add(loadedObjects[i]);
					}
				}
			}

			// With nothing to seed, the recreated index stays empty, yet isAggregated reports true
			// because the table exists.
			if(set.size() == 0)
				return;
			
			CSQLTable objectsToLoad = insertLoadableObject(null, set);

			if (objectsToLoad == null){
				return;
			}
			
			// Loaded relations, which creates union of all relations loaded during aggregation.
			CSQLTable loadedRelations = null;
			// Each pass appends the current level to loadedRelations and then joins that level
			// against the relations to get the next one. The loop ends when
			// createAggregationTable returns null, or once as many levels as there are relations
			// have been appended, since any shorter path has then been covered.
			int maxLevels = getRowCount(projectRelationsTable);
			int level = 0;
			while (true) {
				CSQLSelect selectObj = new CSQLSelect();
				selectObj.addFrom(objectsToLoad);
				if (loadedRelations == null) {
					// First pass: loadedRelations doesn't exist yet, so it is created from this select.
					CSQLTableName tableName = new CSQLTableName(loadedRelationsTableName + System.currentTimeMillis(), true);
					selectObj.setIntoTableName(tableName);
					((IDBEngine) dbEngine.getObject()).executeUpdate(selectObj);
					loadedRelations = ((IViewComposer) viewComposer.getObject()).handleTable(tableName.getTableName(), tableName);
				}
				else {
					// Later levels have the same column layout, so they are appended by an INSERT
					// of the whole level's rows.
					CSQLInsertSelect select = new CSQLInsertSelect();
					select.setSelect(selectObj);
					select.setTable(loadedRelations);
					((IDBEngine) dbEngine.getObject()).executeUpdate(select);
				}
				// With isObjectKey true and isTopTable false, the join matches a level's
				// object_class and object_id to a relation's relatedclass and relatedcomponent, so
				// the next level holds the relations whose related end is an object reached so
				// far.
				objectsToLoad = createAggregationTable(null, objectsToLoad,
						true, false);
				// Worked example with maxLevels 3: passes one to three append levels and level
				// becomes 1, 2, then 3, which stops the loop, leaving the fourth computed level
				// unappended. A count of -1 or 0 stops after the seed level is appended.
				if (objectsToLoad == null || ++level >= maxLevels)
					break;
			}

			// The index table was recreated above, so handleTable resolves it here.
			CSQLTable finalAggregationTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_aggregation_index", new CSQLTableName("project_aggregation_index", false));
			
			// DISTINCT collapses the same relation reached from the same seed object along several
			// paths or levels into one index row.
			CSQLSelect select = new CSQLSelect();
			select.setDistinct(true);
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("rid")));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("a")));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("b")));
			select.addFrom(loadedRelations);
			
			// Maps rid to relation_id, a (the seed object's class) to class and b (the seed
			// object's component id) to Model.
			CSQLInsertSelect insertSelect = new CSQLInsertSelect();
			insertSelect.setTable(finalAggregationTable);
			insertSelect.addSQLField(finalAggregationTable.getSQLField("relation_id"));
			insertSelect.addSQLField(finalAggregationTable.getSQLField("class"));
			insertSelect.addSQLField(finalAggregationTable.getSQLField("Model"));
			insertSelect.setSelect(select);			
			((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
		} 
		catch (Exception e){
			// The stack trace is printed and the same exception is rethrown to the caller.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Writes each object's class name and component id into a fresh models_to_load table, joins it
	 * against the relations, drops it, and returns the first level or null when no relation
	 * matched.
	 */
	private CSQLTable insertLoadableObject(CSQLTable parentTable,
			HashSet<CLoadableObject> set) throws Exception {
		if (set == null || set.size() == 0)
			return null;

		// The millisecond suffix distinguishes this table from ones created in earlier rebuilds.
		String tableName = "models_to_load_" + System.currentTimeMillis();
		CSQLTableName tName = new CSQLTableName(tableName, true);
		CSQLCreateTable cTable = new CSQLCreateTable(tName);
		CSQLType sqlString = CSQLType.createVarChar(1000);
		cTable.addField(new CSQLCreateTableField(objectClass, sqlString,false, null));
		cTable.addField(new CSQLCreateTableField(objectID, sqlString,false, null));
		CSQLTable objectTables = ((IViewComposer) viewComposer.getObject())
				.createTable(tableName, cTable);

		Iterator<CLoadableObject> iterator = set.iterator();
		while (iterator.hasNext()) {
			CLoadableObject object = iterator.next();
			CSQLInsert insert = new CSQLInsert(objectTables);
			CSQLVarcharValue val = null;
			val = new CSQLVarcharValue(sqlString, object.getClassName());
			insert.addFieldValue(objectTables.getSQLField(objectClass), val);
			val = new CSQLVarcharValue(sqlString, object.getComponentID());
			insert.addFieldValue(objectTables.getSQLField(objectID), val);
			((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
		}

		// With both flags true the join matches object_class and object_id to the relation's class
		// and component ends; being the first select after the reset, it also copies them into a
		// and b.
		CSQLTable aggregationTable = createAggregationTable(parentTable,
				objectTables, true, true);
		// The seed table is no longer needed once the first level has been materialised.
		dropTable(objectTables);
		if (aggregationTable != null) {
			CSQLFieldExpression field = new CSQLFieldExpression(
					new CSQLFieldString("class"));
			CSQLConstantExpression val = new CSQLConstantExpression(
					new CSQLVarcharValue(sqlString, "Model"));

			// Adds relations whose related end equals the related end of a first-level row,
			// keeping that row's a and b, so siblings sharing a child are included in the seed
			// level.
			CSQLSelect select = createAggregationSelect(parentTable,
					aggregationTable, childClass, childID,
					"relatedclass", "relatedcomponent",					
					null);
			// The INSERT lists no columns, relying on createAggregationSelect always producing the
			// same column order as the table it reads.
			CSQLInsertSelect insertStat = new CSQLInsertSelect(
					aggregationTable, select);
			((IDBEngine) dbEngine.getObject()).executeUpdate(insertStat);
		}
		return aggregationTable;
	}

	/**
	 * Materialises one join of the given table against the relations into a new table and returns
	 * it, or drops it and returns null when the join produced no rows.
	 */
	private CSQLTable createAggregationTable(CSQLTable parentTable,
			CSQLTable table, boolean isObjectKey, boolean isTopTable)
			throws Exception {
		String leftKeyClass = null;
		String leftKeyComp = null;
		String rightKeyClass = null;
		String rightKeyComp = null;

		// isObjectKey picks which end of the left rows is matched: object_class and object_id when
		// true, child_class and child_id when false.
		if (!isObjectKey) {
			leftKeyClass = childClass;
			leftKeyComp = childID;
		} else {
			leftKeyClass = objectClass;
			leftKeyComp = objectID;
		}

		// isTopTable picks the relation end being matched: class and component when true,
		// relatedclass and relatedcomponent when false.
		if (!isTopTable) {
			rightKeyClass = "relatedclass";
			rightKeyComp = "relatedcomponent";
		} else {
			rightKeyClass = "class";
			rightKeyComp = "component";
		}

		// Appends a random 0 to 99 to the milliseconds, e.g. "aggregation_" + 12345 + 7 gives
		// "aggregation_123457", so two tables built in the same millisecond usually get different
		// names.
		CSQLTableName tableName = new CSQLTableName(
				aggregateTableName
						+ System.currentTimeMillis()
						+ new Random().nextInt(100), true);
		CSQLTable refernceTable = null;

		CSQLSelect selectObj = createAggregationSelect(parentTable, table,
				leftKeyClass, leftKeyComp, rightKeyClass, rightKeyComp,			
				null);
		selectObj.setIntoTableName(tableName);
		((IDBEngine) dbEngine.getObject()).executeUpdate(selectObj);
		refernceTable = ((IViewComposer) viewComposer.getObject()).handleTable(
				tableName.getTableName(), tableName);
		
		// A count of -1 is treated like zero rows, so the table is dropped and null is returned.
		int rows = getRowCount(refernceTable);
		
		if (rows > 0) {
			return refernceTable;
		} else {
			dropTable(refernceTable);
			return null;
		}
	}

	/**
	 * Builds, without running it, SELECT rid, both relation ends, a and b FROM the distinct rows
	 * of the given table INNER JOIN the distinct has_a relations, matching the chosen left key
	 * pair to the chosen right key pair.
	 */
	private CSQLSelect createAggregationSelect(CSQLTable parentTable,
			CSQLTable table, String leftKeyClass, String leftKeyComp,
			String rightKeyClass, String rightKeyComp,			
			CSQLConstraint whereCondition) throws Exception{
		// A null parent means the project_relations table resolved in createAggregationIndex;
		// every caller in this class passes null.
		parentTable = parentTable == null ? projectRelationsTable : parentTable;
		CSQLSelect leftSelect = new CSQLSelect();
		leftSelect.setDistinct(true);
		leftSelect.addFrom(table);
		CSQLSelectTableSource leftTable = new CSQLSelectTableSource("left_table", leftSelect);
		// Groups by both ends and the relation name so duplicate relations collapse to one row
		// carrying the smallest relation_id, e.g. two identical rows with ids 8 and 3 yield one
		// row with id 3.
		CSQLSelect rightSelect = new CSQLSelect();
		rightSelect.setDistinct(true);
		rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class")));
		rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
		rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedclass")));
		rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent")));
		rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relationname")));
		rightSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLMinFunction(new CSQLFieldExpression(new CSQLFieldString("relation_id"))), "relation_id"));
		rightSelect.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("class")));
		rightSelect.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("component")));
		rightSelect.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("relatedclass")));
		rightSelect.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent")));
		rightSelect.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("relationname")));
		rightSelect.addFrom(parentTable);
		
		CSQLFieldExpression field1 = new CSQLFieldExpression(new CSQLFieldString("relationname"));
		CSQLConstantExpression field2 = new CSQLConstantExpression(new CSQLVarcharValue(sqlType,"has_a"));
		CSQLConstraint constraint = new CSQLCompareConstraint(field1, CSQLComparisonOperator.EQUALS, field2);
		
		// An extra condition, when given, is ANDed with the has_a test; no caller here passes one.
		if(whereCondition != null)
			constraint = new CSQLAndConstraint(constraint, whereCondition);
		
		rightSelect.setWhere(constraint);
		
		CSQLSelectTableSource rightTable = new CSQLSelectTableSource(
				"right_table", rightSelect);
		CSQLFieldExpression field3 = new CSQLFieldExpression(new CSQLFieldString(
				leftKeyClass));
		CSQLFieldExpression field4 = new CSQLFieldExpression(new CSQLFieldString(leftKeyComp));
		CSQLFieldExpression field5 = new CSQLFieldExpression(new CSQLFieldString(
				rightKeyClass));
		CSQLFieldExpression field6 = new CSQLFieldExpression(new CSQLFieldString(rightKeyComp));
		// The key columns are unqualified, so they must exist on only one side of the join: object
		// or child columns on the left, relation ends on the right.
		CSQLCompareConstraint classEq = new CSQLCompareConstraint(field3, CSQLComparisonOperator.EQUALS, field5);
		CSQLCompareConstraint compEq = new CSQLCompareConstraint(field4, CSQLComparisonOperator.EQUALS, field6);
		CSQLAndConstraint whereCond = new CSQLAndConstraint(classEq, compEq);
		
		CSQLJoin join = new CSQLJoin(leftTable, rightTable, CSQLJoin.INNER_JOIN, whereCond);
		CSQLSelect finalSelect = new CSQLSelect();
		// relation_id as rid, the relation's ends as object and child columns, and the originating object as a and b
		CSQLFieldExpression ridField = new CSQLFieldExpression(new CSQLFieldString("relation_id"), relationID);
		CSQLFieldExpression objectClassField = new CSQLFieldExpression(new CSQLFieldString("class"), objectClass);
		CSQLFieldExpression objectIDField = new CSQLFieldExpression(new CSQLFieldString("component"), objectID);
		CSQLFieldExpression childClassField = new CSQLFieldExpression(new CSQLFieldString("relatedclass"), childClass);
		CSQLFieldExpression childIDField = new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"), childID);
		finalSelect.addSelectExpresssion(ridField);
		finalSelect.addSelectExpresssion(objectClassField);
		finalSelect.addSelectExpresssion(objectIDField);
		finalSelect.addSelectExpresssion(childClassField);
		finalSelect.addSelectExpresssion(childIDField);
		
		// The first select after a reset aliases the seed's object_class and object_id as a and b;
		// every later one reads a and b from its left table, so the seed must be built first.
		if(firstSelect){
			CSQLFieldExpression a = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("left_table"), "object_class"), "a");
			CSQLFieldExpression b = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("left_table"), "object_id"), "b");
			finalSelect.addSelectExpresssion(a);
			finalSelect.addSelectExpresssion(b);
			firstSelect = false;
		}
		else{
			CSQLFieldExpression a = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("left_table"), "a"));
			CSQLFieldExpression b = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("left_table"), "b"));
			finalSelect.addSelectExpresssion(a);
			finalSelect.addSelectExpresssion(b);
		}
	
		finalSelect.addFrom(join);		
		return finalSelect;		
	}

}
