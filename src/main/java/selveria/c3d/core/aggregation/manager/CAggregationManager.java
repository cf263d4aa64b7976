/*
 * Keeps a registry of aggregations in memory, each pairing a parent class with a child class, and
 * keeps the SQL rows that tie each aggregation to "has_a" relation rows. A DAO manager persists
 * the aggregation definitions. It feeds this class through load, delete and reset, and every add
 * or removal here goes through it first. Two maps keyed by aggregation name must stay in step: one
 * holds the raw data, the other the CAggregationIMP built from it. Every add or removal fires an
 * event to registered listeners. The isProject flag picks which relations tables the SQL builders
 * use. The shared "has_a" constraint is only built in start, so the SQL-building methods need
 * start to have run.
 */
package selveria.c3d.core.aggregation.manager;

import selveria.c3d.core.aggregation.base.CAggregationData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.aggregation.CAggregationManagerEvent;
import com.selveria.c3d.core.aggregation.CAggregationManagerException;
import com.selveria.c3d.core.aggregation.IAggregationManager;
import com.selveria.c3d.core.aggregation.IAggregationManagerListener;
import com.selveria.c3d.core.aggregation.dao.IAggregationDAOHandler;
import com.selveria.c3d.core.aggregation.dao.IAggregationDAOManager;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classrelation.CClassRelationManagerEvent;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.classrelation.IClassRelationManagerListener;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Serves two roles: the aggregation manager that callers use, and the DAO handler that the DAO
 * manager calls back through load, delete and reset.
 */
public class CAggregationManager extends CAppObject implements IAggregationManager, IAggregationDAOHandler {

	/**
	 * Looked up in init by the id in the "dao" configuration attribute. init calls addDAOHandler
	 * on it with no null check, so that attribute is a precondition.
	 */
	private IAggregationDAOManager aggregationDAOManager;

	private IDBEngine dbEngine;
	private IObjectEngine objectEngine;
	private IViewComposer viewComposer;

	private IClassManager classManager;
	private IClassRelationManager classRelationManager;

	/**
	 * True only when the "directsave" attribute equals "true", ignoring case. It selects
	 * project_relations instead of Relations, and it is passed negated as the flag of the
	 * aggregation_relations table name.
	 */
	private boolean isProject;
	private ISQLComposer sqlComposer;

	/**
	 * fireEvent notifies listeners in the order they were added. Because this is a list, adding
	 * the same listener twice notifies it twice.
	 */
	private ArrayList<IAggregationManagerListener> listeners = new ArrayList<IAggregationManagerListener>();
	private ITableManager tableManager;

	/**
	 * Holds relationname = 'has_a'. It is null until start runs, and almost every SQL statement
	 * built here ANDs it in.
	 */
	private CSQLConstraint relationNameConst;

	/**
	 * Both maps are keyed by aggregation name. load, delete, reset, addInternalAggregation and
	 * updateAggregation always update them together, so a name present in one is expected in the
	 * other.
	 */
	private HashMap<String, CAggregation> aggregationMap = new HashMap<String, CAggregation>();
	private HashMap<String, CAggregationData> aggregationDataMap = new HashMap<String, CAggregationData>();
	/**
	 * Sorts by aggregation name in findAggregationsFromClassRelation.
	 */
	private StringComparator stringComparator = new StringComparator();

	/**
	 * Column name shared by the aggregation_relations table and the constant column in the insert
	 * select.
	 */
	private String AGGREGATION_NAME = "aggregation_name";
	/**
	 * These two aliases name the selected key columns and are passed to objectEngine.aggregate.
	 * getAggregationSelectStatement maps relatedcomponent to PRIMARY_KEY_ALIAS and component to
	 * AGGREGATION_KEY_ALIAS.
	 */
	private String PRIMARY_KEY_ALIAS = "PRIMARY_KEY_ALIAS";
	private String AGGREGATION_KEY_ALIAS = "AGGREGATION_KEY_ALIAS";

	@Override
	public void init() throws Exception {
		super.init();

		dbEngine = getObject(IDBEngine.class);
		objectEngine = getObject(IObjectEngine.class);

		classManager = getObject(IClassManager.class);
		viewComposer = getObject(IViewComposer.class);
		tableManager = getObject(ITableManager.class);
		sqlComposer = getObject(ISQLComposer.class);

		classRelationManager = getObject(IClassRelationManager.class);

		// A missing reader object skips all configuration, which leaves isProject false and the
		// DAO manager unset.
		CReaderObject o = getCurrentReaderObject();

		if (o != null) {

			String id = o.getAttribute("dao");
			if (id != null)
				aggregationDAOManager = getObject(IAggregationDAOManager.class,
						id);

			String directSave = o.getAttribute("directsave");
			isProject = directSave != null
					&& directSave.equalsIgnoreCase("true");

		}

		// Done last, after every collaborator is resolved, because from here on the DAO manager
		// may call load, delete or reset on this object.
		aggregationDAOManager.addDAOHandler(this);
	}

	@Override
	public void start() throws Exception {
		super.start();

		// The Controller registers itself in its constructor, so no reference is kept here.
		addController();
		classRelationManager
				.addClassRelationManagerListener(new IClassRelationManagerListener() {

					@Override
					public void classRelationChanged(
							CClassRelationManagerEvent event) {

						// A real removal does the full delete, covering SQL rows, DAO data, maps
						// and events. Reset events are ignored. Exceptions are printed and
						// swallowed so they never propagate into the class relation manager.
						if (event.getType() == CClassRelationManagerEvent.CLASS_RELATION_REMOVED && !event.isReset()) {

							CClassRelation relation = event.getClassRelation();
							try {
								deleteAggregationsFromClassRelation(relation);
							} catch (CAggregationManagerException e) {
								e.printStackTrace();
							}

						}

						// A security event only drops the aggregations from the maps and fires
						// AGGREGATION_REMOVED. It touches neither the database nor the DAO.
						if (event.getType() == CClassRelationManagerEvent.CLASS_RELATION_SECURITY) {
							CClassRelation relation = event.getClassRelation();
							try {
								silentDeleteAggregationsFromClassRelation(relation);
							} catch (CAggregationManagerException e) {
								e.printStackTrace();
							}

						}

					}
				});

		// Builds the shared constraint relationname = 'has_a' once. Every later query reuses this
		// same object.
		CSQLFieldExpression exp = new CSQLFieldExpression(new CSQLFieldString(
				"relationname"));
		CSQLConstantExpression c = new CSQLConstantExpression(
				new CSQLVarcharValue(CSQLType.createVarChar(1000), "has_a"));

		this.relationNameConst = new CSQLCompareConstraint(exp,
				CSQLComparisonOperator.EQUALS, c);

	}

	private void addController() {

		new Controller();

	}

	/**
	 * Removes each aggregation of the relation from memory only and announces it. Unlike
	 * deleteAggregationsFromClassRelation, no relation rows or DAO records are deleted.
	 */
	private void silentDeleteAggregationsFromClassRelation(
			CClassRelation relation) throws CAggregationManagerException {
		CAggregation[] aggregationArray = findAggregationsFromClassRelation(relation);

		for (CAggregation aggregation : aggregationArray) {
			delete(aggregationDataMap.get(aggregation.getName()));
			fireEvent(CAggregationManagerEvent.AGGREGATION_REMOVED, aggregation);
		}

	}

	/**
	 * The list size is read once before the loop, so a listener added during dispatch is not
	 * notified of this event.
	 */
	private void fireEvent(int type, CAggregation aggregation) {
		CAggregationManagerEvent event = new CAggregationManagerEvent(type,
				aggregation);

		for (int i = 0, size = listeners.size(); i < size; i++)
			listeners.get(i).aggregationEventFired(event);

	}

	/**
	 * Unloads from the object engine the instances whose only aggregation is this one. Step one
	 * copies the qualifying relation rows into a timestamped temporary table via SELECT INTO. Step
	 * two copies their distinct (class, component) pairs into a second table. Both tables are then
	 * handed to unloadContainers. Callers run it before any relation rows are deleted, because the
	 * query reads aggregation_relations.
	 */
	private void unloadInstancesRelations(String aggregationName)
			throws CAggregationManagerException {

		try {

			// The millisecond suffix keeps names apart between calls. The two prefixes differ, so
			// both tables can share the same timestamp.
			CSQLTableName instancesToBedeletedSQLTableName = new CSQLTableName(
					"relations_to_be_deleted_" + System.currentTimeMillis(),
					true);

			CSQLTableName instancesWithoutAggregationSQLTableName = new CSQLTableName(
					"instances_to_be_deleted_" + System.currentTimeMillis(),
					true);

			CSQLSelect select = new CSQLSelect();

			// Is created if missing. Its relation_id column drives both the count and the
			// membership subqueries below.
			CSQLTable rel = getAggregationRelationsTable(isProject);

			// The source is the object engine's own relations table, not the one chosen by
			// isProject.
			select.addFrom(getHashProjectsRelationsTable());

			CSQLFieldExpression relation_id = new CSQLFieldExpression(
					new CSQLFieldString("relation_id"));

			CSQLFieldExpression aggregationNameFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(AGGREGATION_NAME));

			CSQLConstantValue nameValue = CSQLValueFactory
					.createSQLValue(CSQLType.createVarChar(250));
			nameValue.setValue(aggregationName);
			CSQLConstantExpression nameExp = new CSQLConstantExpression(
					nameValue);

			CSQLCompareConstraint aggregationNameConstraint = new CSQLCompareConstraint(
					aggregationNameFieldExp, CSQLComparisonOperator.EQUALS,
					nameExp);

			CSQLConstantValue value = CSQLValueFactory.createSQLValue(CSQLType
					.createInteger());
			value.setValue(1);

			// having count(relation_id) = 1
			CSQLFunctionExpression havingFieldExpression = new CSQLFunctionExpression(
					new CSQLCountFunction(new CSQLFieldExpression(
							rel.getSQLField("relation_id"))));

			CSQLCompareConstraint havingConstraint = new CSQLCompareConstraint(
					havingFieldExpression,
					CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(
							value));
			// The grouping covers all aggregation names, so the count is per relation across every
			// aggregation. For example, relation 7 listed under aggregations A and B has count 2
			// and is kept, while relation 8 listed only under A has count 1 and qualifies.
			CSQLSelect groupBySelect = new CSQLSelect(rel);
			groupBySelect.addSelectExpresssion(relation_id);
			groupBySelect.addGroupBy(relation_id);
			groupBySelect.setHaving(havingConstraint);

			// relations of this aggregation that belong to no other aggregation
			CSQLAndConstraint selectConstraint = new CSQLAndConstraint(
					aggregationNameConstraint, new CSQLInSubQueryConstraint(
							relation_id, groupBySelect));

			CSQLSelect relationSelect = new CSQLSelect(rel);
			relationSelect.addSelectExpresssion(relation_id);
			relationSelect.setWhere(selectConstraint);

			// Only has_a rows whose relation_id passed the filter above are copied.
			select.setWhere(new CSQLAndConstraint(relationNameConst,
					new CSQLInSubQueryConstraint(relation_id, relationSelect)));

			select.setIntoTableName(instancesToBedeletedSQLTableName);

			dbEngine.executeUpdate(select);

			CSQLTable instancesToBedeleted = viewComposer.handleTable(
					instancesToBedeletedSQLTableName.getTableName(),
					instancesToBedeletedSQLTableName);

			CSQLFieldExpression classFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("class"));

			CSQLFieldExpression componentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("component"));
			// Reuses the variable for a second statement. DISTINCT collapses many relations of one
			// container into a single (class, component) row.
			select = new CSQLSelect();
			select.setDistinct(true);
			select.addSelectExpresssion(classFieldExp);
			select.addSelectExpresssion(componentFieldExp);
			select.addFrom(instancesToBedeleted);

			select.setIntoTableName(instancesWithoutAggregationSQLTableName);

			dbEngine.executeUpdate(select);

			CSQLTable instancesToUnload = viewComposer.handleTable(
					instancesWithoutAggregationSQLTableName.getTableName(),
					instancesWithoutAggregationSQLTableName);

			// Gets both the container list and the full relation rows that go with it.
			objectEngine.unloadContainers(instancesToUnload, instancesToBedeleted);

		} catch (Exception e) {
			// Every failure is rethrown as a CAggregationManagerException that carries the
			// original message and cause.
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

	}

	/**
	 * Deletes from the relations table (project_relations or Relations) the has_a rows that belong
	 * to this aggregation and to no other. It uses the same count-equals-one selection as
	 * unloadInstancesRelations. It must run before deleteAggregationRelations: once this
	 * aggregation's rows leave aggregation_relations, the subquery matches nothing and no relation
	 * would be deleted.
	 */
	private void deleteProjectRelations(String aggregationName)
			throws CAggregationManagerException {
		CSQLDelete delete = new CSQLDelete();

		try {

			CSQLTable rel = getAggregationRelationsTable(isProject);

			delete.setTable(getRelationsTable(isProject));

			CSQLFieldExpression relation_id = new CSQLFieldExpression(
					new CSQLFieldString("relation_id"));

			CSQLFieldExpression aggregationNameFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(AGGREGATION_NAME));

			CSQLConstantValue nameValue = CSQLValueFactory
					.createSQLValue(CSQLType.createVarChar(250));
			nameValue.setValue(aggregationName);

			CSQLConstantExpression nameExp = new CSQLConstantExpression(
					nameValue);

			CSQLCompareConstraint aggregationNameConstraint = new CSQLCompareConstraint(
					aggregationNameFieldExp, CSQLComparisonOperator.EQUALS,
					nameExp);

			CSQLConstantValue value = CSQLValueFactory.createSQLValue(CSQLType
					.createInteger());
			value.setValue(1);

			// having count(relation_id) = 1
			CSQLFunctionExpression havingFieldExpression = new CSQLFunctionExpression(
					new CSQLCountFunction(new CSQLFieldExpression(
							rel.getSQLField("relation_id"))));

			CSQLCompareConstraint havingConstraint = new CSQLCompareConstraint(
					havingFieldExpression, CSQLComparisonOperator.EQUALS,
					new CSQLConstantExpression(value));

			CSQLSelect groupBySelect = new CSQLSelect(rel);
			groupBySelect.addSelectExpresssion(relation_id);
			groupBySelect.addGroupBy(relation_id);
			groupBySelect.setHaving(havingConstraint);

			// relations of this aggregation that belong to no other aggregation
			CSQLAndConstraint selectConstraint = new CSQLAndConstraint(
					aggregationNameConstraint, new CSQLInSubQueryConstraint(
							relation_id, groupBySelect));

			CSQLSelect relationSelect = new CSQLSelect(rel);
			relationSelect.addSelectExpresssion(relation_id);
			relationSelect.setWhere(selectConstraint);

			delete.setWhereClause(new CSQLAndConstraint(relationNameConst,
					new CSQLInSubQueryConstraint(relation_id, relationSelect)));

			dbEngine.executeUpdate(delete);

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

	}

	/**
	 * Removes every aggregation_relations row whose aggregation_name equals the given name. The
	 * relation rows themselves are untouched.
	 */
	private void deleteAggregationRelations(String aggregationName)
			throws CAggregationManagerException {
		CSQLDelete delete = new CSQLDelete();

		try {
			CSQLTable rel = getAggregationRelationsTable(isProject);

			CSQLFieldExpression fieldExp = new CSQLFieldExpression(
					new CSQLFieldString(AGGREGATION_NAME));

			CSQLConstantValue value = CSQLValueFactory
					.createSQLValue(CSQLType.createVarChar(250));
			value.setValue(aggregationName);
			CSQLConstantExpression constant = new CSQLConstantExpression(value);

			CSQLCompareConstraint constraint = new CSQLCompareConstraint(
					fieldExp, CSQLComparisonOperator.EQUALS, constant);

			delete.setTable(rel);
			delete.setWhereClause(constraint);

			dbEngine.executeUpdate(delete);

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}
	}

	/**
	 * Does nothing for an unknown name. The DAO record is deleted first, so a DAO failure leaves
	 * both maps and the listeners untouched. The failure is rethrown with a localized message.
	 */
	private void deleteInternalAggregation(String aggregationName)
			throws CAggregationManagerException {
		CAggregationIMP aggregation = (CAggregationIMP) aggregationMap
				.get(aggregationName);

		if (aggregation != null) {

			try {

				CAggregationData data = aggregationDataMap.get(aggregationName);

				aggregationDAOManager.deleteAggregationData(data);
				// Drops the name from both maps before the event fires, so listeners already see
				// the aggregation as gone.
				delete(data);

				fireEvent(CAggregationManagerEvent.AGGREGATION_REMOVED, aggregation);

			} catch (Exception e) {
				CAggregationManagerException cx = new CAggregationManagerException();
				cx.setPreviousException(e);
				cx.setMessage(CI18n.getString("Can't Delete Aggregation:{0}",
						e.getMessage()));
				throw cx;
			}

			aggregationMap.remove(aggregationName);

		}

	}

	/**
	 * Returns aggregation_relations, creating it when handleTable throws a CException. It has two
	 * columns: aggregation_name varchar(150) and relation_id integer. Exceptions of any other kind
	 * propagate without creating anything.
	 */
	private CSQLTable getAggregationRelationsTable(boolean isProject)
			throws Exception {

		CSQLTable rel = null;
		CSQLTableName relSQLTableName = new CSQLTableName(
				"aggregation_relations", !isProject);

		try {
			rel = viewComposer.handleTable(relSQLTableName.getTableName(),
					relSQLTableName);
		} catch (CException cx) {

			CSQLCreateTable createTable = new CSQLCreateTable(relSQLTableName);
			// create it
			CSQLType varchar150 = CSQLType.createVarChar(150);
			CSQLType integer = CSQLType.createInteger();

			CSQLCreateTableField field1 = new CSQLCreateTableField(
					AGGREGATION_NAME, varchar150, false, null);

			CSQLCreateTableField field2 = new CSQLCreateTableField(
					"relation_id", integer, false, null);

			createTable.addField(field1);

			createTable.addField(field2);

			rel = viewComposer.createTable(relSQLTableName.getTableName(),
					createTable);

		}

		return rel;

	}

	/**
	 * Has no create fallback: if the object engine's relations table is unknown, the exception
	 * goes to the caller.
	 */
	private CSQLTable getHashProjectsRelationsTable() throws Exception {
		CSQLTable projectRlationTable = null;

		CSQLTableName tblName = new CSQLTableName(
				objectEngine.getRelationsTableName(), true);

		projectRlationTable = viewComposer.handleTable(
				tblName.getTableName(), tblName);

		return projectRlationTable;

	}

	/**
	 * Project mode uses project_relations with flag false. Otherwise it uses Relations with flag
	 * true. No table is ever created here.
	 */
	private CSQLTable getRelationsTable(boolean isProject) throws Exception {

		CSQLTableName relationsSQLTableName = null;

		if (isProject) {
			relationsSQLTableName = new CSQLTableName("project_relations", false);

		} else {
			relationsSQLTableName = new CSQLTableName("Relations", true);
		}

		return viewComposer.handleTable(
				relationsSQLTableName.getTableName(), relationsSQLTableName);

	}

	/**
	 * Called by the DAO manager. Entries with a null name are skipped: no map entry and no event.
	 * A repeated name replaces the earlier entry and fires AGGREGATION_ADDED again.
	 */
	@Override
	public void load(CAggregationData[] aggregationDataArray) throws Exception {

		for (CAggregationData aggregationData : aggregationDataArray) {

			String name = aggregationData.getName();
			CAggregationIMP aggregation = new CAggregationIMP(aggregationData);

			if (name != null) {
				aggregationMap.put(name, aggregation);
				aggregationDataMap.put(name, aggregationData);
				fireEvent(CAggregationManagerEvent.AGGREGATION_ADDED, aggregation);
			}

		}

	}

	/**
	 * Drops the name from both maps without firing an event and without touching the database or
	 * DAO. Callers that need listeners notified fire the event themselves.
	 */
	@Override
	public void delete(CAggregationData aggregationData) {

		aggregationMap.remove(aggregationData.getName());
		aggregationDataMap.remove(aggregationData.getName());

	}

	/**
	 * Clears both maps without any events.
	 */
	@Override
	public void reset() throws Exception {

		aggregationMap.clear();
		aggregationDataMap.clear();

	}

	@Override
	public CAggregation[] getAllAggregations() {
		// Returns a new array in HashMap order, not sorted by name.
		return aggregationMap.values().toArray(new CAggregation[0]);
	}

	@Override
	public CAggregation getAggregation(String aggregationName) {
		return aggregationMap.get(aggregationName);
	}

	/**
	 * For each has_a row that is not yet listed in aggregation_relations under any name, and whose
	 * component, class, relatedcomponent and relatedclass all match a row of the given table,
	 * inserts (aggregationName, relation_id). For example, temp row (Room, 12, Chair, 40) matching
	 * unassigned relation 301 inserts (name, 301). It never adds a relation_id that is already
	 * present.
	 */
	@Override
	public void insertAggregationRelations(String aggregationName,
			String rightTableName) throws CAggregationManagerException {

		try {

			CSQLTable rel = getAggregationRelationsTable(isProject);

			CSQLInsertSelect insert = new CSQLInsertSelect();

			CSQLTable rightTable = getRelationsTable(isProject);

			CSQLTableName tempRelationsSQLTableName = new CSQLTableName(
					rightTableName, true);

			CSQLTable tempRelations = viewComposer.handleTable(rightTableName,
					tempRelationsSQLTableName);

			CSQLSelect select = new CSQLSelect(rel);
			CSQLFieldExpression relation_id = new CSQLFieldExpression(
					new CSQLFieldString("relation_id"));
			select.addSelectExpresssion(relation_id);

			// The NOT IN over all aggregation names is what stops a relation from being claimed by
			// a second aggregation through this method.
			CSQLConstraint constraint = new CSQLInSubQueryConstraint(
					relation_id, select);
			constraint = new CSQLNotConstraint(constraint);

			// add the relation name constraint
			constraint = new CSQLAndConstraint(relationNameConst, constraint);

			// relations not yet assigned to any aggregation, joined with the
			// relations of the given table
			CSQLSelect rightSelect = new CSQLSelect();
			rightSelect.addFrom(rightTable);
			rightSelect.setWhere(constraint);

			// Despite the alias names, "left_table" wraps the relations table and "right_table"
			// wraps the caller's temporary table.
			CSQLSelectTableSource firstSource = new CSQLSelectTableSource(
					"left_table", rightSelect);

			CSQLSelect leftSelect = new CSQLSelect();
			leftSelect.addFrom(tempRelations);

			CSQLSelectTableSource secondSource = new CSQLSelectTableSource(
					"right_table", leftSelect);

			CSQLFieldExpression leftComponentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("left_table"),
							"component"));

			CSQLFieldExpression leftClassFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("left_table"), "class"));

			CSQLFieldExpression leftRelatedComponentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("left_table"),
							"relatedcomponent"));

			CSQLFieldExpression leftRelatedClassFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("left_table"),
							"relatedclass"));

			CSQLFieldExpression rightComponentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("right_table"),
							"component"));

			CSQLFieldExpression rightClassFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("right_table"), "class"));

			CSQLFieldExpression rightRelatedComponentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("right_table"),
							"relatedcomponent"));

			CSQLFieldExpression rightRelatedClassFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(new CSQLViewName("right_table"),
							"relatedclass"));

			CSQLCompareConstraint componentConstraint = new CSQLCompareConstraint(
					leftComponentFieldExp, CSQLComparisonOperator.EQUALS,
					rightComponentFieldExp);

			CSQLCompareConstraint classConstraint = new CSQLCompareConstraint(
					leftClassFieldExp, CSQLComparisonOperator.EQUALS,
					rightClassFieldExp);

			CSQLCompareConstraint relatedComponentConstraint = new CSQLCompareConstraint(
					leftRelatedComponentFieldExp,
					CSQLComparisonOperator.EQUALS, rightRelatedComponentFieldExp);

			CSQLCompareConstraint relatedClassConstraint = new CSQLCompareConstraint(
					leftRelatedClassFieldExp, CSQLComparisonOperator.EQUALS,
					rightRelatedClassFieldExp);

			// The join needs all four columns equal. A temp row that matches on component alone
			// does not pick up the relation.
			CSQLAndConstraint joinConstraint = new CSQLAndConstraint(
					componentConstraint, classConstraint);

			CSQLAndConstraint secondJoinConstraint = new CSQLAndConstraint(
					relatedComponentConstraint, relatedClassConstraint);

			joinConstraint = new CSQLAndConstraint(joinConstraint,
					secondJoinConstraint);

			CSQLJoin join = new CSQLJoin(firstSource, secondSource,
					CSQLJoin.INNER_JOIN, joinConstraint);

			CSQLSelect topSelect = new CSQLSelect();

			// The aggregation name becomes a constant column. Each joined row yields
			// (aggregation_name, relation_id), matching the column order of aggregation_relations.
			topSelect.addSelectExpresssion(new CSQLConstantExpression(
					new CSQLVarcharValue(CSQLType.createVarChar(150),
							aggregationName), AGGREGATION_NAME));

			topSelect.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString("relation_id"), "relation_id"));
			topSelect.addFrom(join);

			CSQLSelect parentTopSelect = new CSQLSelect();
			parentTopSelect.addFrom(rel);

			CSQLField[] fields = rel.getSQLFields();

			for (CSQLField field : fields) {
				parentTopSelect
						.addSelectExpresssion(new CSQLFieldExpression(
								new CSQLFieldString(field.getName())));
			}

			insert.setTable(rel);
			insert.setSelect(topSelect);

			dbEngine.executeUpdate(insert);

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

	}

	/**
	 * Looks for an existing aggregation with the same parent class, child class, primary key and
	 * aggregation key. A matching system aggregation is returned unchanged. A matching non-system
	 * one has its relation rows replaced from the temporary table, without any DAO call or event.
	 * Otherwise a free name is generated and the aggregation is registered. The caller's data
	 * object is renamed in both cases.
	 */
	@Override
	public CAggregation addExternalAggregation(
			CAggregationData aggregationData, String tempTableName)
			throws CAggregationManagerException {

		CAggregation aggregation = null;

		aggregation = findAggregation(aggregationData);

		if (aggregation != null) {

			if (aggregation.isSystem())
				return aggregation;

			String aggregationName = aggregation.getName();

			// Clears the old rows first, because insertAggregationRelations skips any relation_id
			// already present, and the refreshed rows would otherwise be skipped.
			deleteAggregationRelations(aggregationName);

			aggregationData.setName(aggregationName);
			insertAggregationRelations(aggregationName, tempTableName);
			return aggregation;
		}

		String name = generateAggregationDataName(aggregationData);

		aggregationData.setName(name);

		return getExternalAggregationOptionalName(aggregationData,
				tempTableName);

	}

	/**
	 * Registers the data under its given name, replacing any entry with that name, then links
	 * relations from the temporary table unless the aggregation is a system one. Registration
	 * happens first, so a failed insert leaves the aggregation registered and announced.
	 */
	@Override
	public CAggregation getExternalAggregationOptionalName(
			CAggregationData aggregationData, String tempTableName)
			throws CAggregationManagerException {
		CAggregation aggregation = addInternalAggregation(aggregationData);

		try {
			if (!aggregation.isSystem())
				insertAggregationRelations(aggregationData.getName(),
						tempTableName);

			return aggregation;

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

	}

	/**
	 * Removes the old aggregation (DAO, maps, REMOVED event), then creates the new data through
	 * the DAO and registers it under the name the DAO returns. Rows in aggregation_relations keyed
	 * by the old name are not renamed. An unknown old name just adds the new one.
	 */
	@Override
	public CAggregation updateAggregation(String oldAggregationName,
			CAggregationData aggregationDate)
			throws CAggregationManagerException {

		try {
			deleteInternalAggregation(oldAggregationName);
			CAggregationData aggregationData = aggregationDAOManager
					.createAggregationData(aggregationDate);

			CAggregationIMP aggregation = new CAggregationIMP(aggregationData);
			aggregationMap.put(aggregationData.getName(), aggregation);
			aggregationDataMap.put(aggregationData.getName(), aggregationData);
			fireEvent(CAggregationManagerEvent.AGGREGATION_ADDED, aggregation);

			return aggregation;

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}
	}

	/**
	 * Recomputes an aggregation from its stored SQL. In project mode, instances are first unloaded
	 * while their rows still exist. Then the relation rows are deleted, before the
	 * aggregation_relations rows they depend on, and objectEngine.aggregate runs the stored select
	 * again. The method returns the instance it looked up at the start, even when the flag change
	 * below registers a replacement.
	 */
	@Override
	public CAggregation reApplyAggregation(String aggregationName,
			int aggregationMode) throws CAggregationManagerException {
		CAggregation aggregation = aggregationMap
				.get(aggregationName);

		try {
			if (isProject) {
				unloadInstancesRelations(aggregationName);
			}

			// SERIALIZE_FALSE gives false and SERIALIZE_AUTO keeps the stored flag; any other mode
			// gives true. For example, AUTO with a stored true gives true, equal to the stored
			// value, so nothing is re-registered.
			boolean withModels = aggregationMode != SERIALIZE_FALSE;

			if (aggregationMode == SERIALIZE_AUTO) {
				withModels = aggregation.isWithModels();
			}

			deleteProjectRelations(aggregationName);
			deleteAggregationRelations(aggregationName);

			String queryString = aggregation.getSqlSelectString();
			CSQLSelectStatic selectStatic = new CSQLSelectStatic(queryString);

			String parentClassName = aggregation.getParentClass().getName();
			String childClassName = aggregation.getChildClass().getName();

			objectEngine.aggregate(parentClassName, childClassName,
					selectStatic, PRIMARY_KEY_ALIAS, AGGREGATION_KEY_ALIAS,
					withModels, null, false, aggregation);

			// Only a switch to true is persisted. It happens by deleting and re-adding through the
			// DAO, which fires REMOVED and then ADDED. A switch to false is never stored.
			if (withModels) {
				if (withModels != aggregation.isWithModels()) {
					CAggregationData aggregationData = aggregationDataMap
							.get(aggregationName);
					deleteInternalAggregation(aggregationName);
					aggregationData.setWithModels(withModels);
					addInternalAggregation(aggregationData);

				}

			}

			return aggregation;
		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}
	}

	/**
	 * Scans every aggregation linearly and compares the relation each one resolved when it was
	 * built. A null argument matches aggregations whose relation lookup found nothing. The result
	 * is sorted by name, ascending.
	 */
	@Override
	public CAggregation[] findAggregationsFromClassRelation(
			CClassRelation relation) {

		Iterator it = aggregationMap.keySet().iterator();
		ArrayList l = new ArrayList();
		while (it.hasNext()) {
			Object id = it.next();

			CAggregation aggregation = aggregationMap.get(id);

			if (Objects.equals(aggregation.getClassRelation(), relation))
				l.add(aggregation);
		}

		CAggregation[] aggregations = new CAggregation[l.size()];
		l.toArray(aggregations);
		Arrays.sort(aggregations, stringComparator);
		return aggregations;
	}

	/**
	 * Runs the same ordered teardown as reApplyAggregation: unload (project mode only), relation
	 * rows, aggregation_relations rows, and finally the DAO record, maps and event.
	 */
	@Override
	public void deleteExternalAggregation(CAggregation aggregation)
			throws CAggregationManagerException {

		String aggregationName = aggregation.getName();

		if (isProject) {

			unloadInstancesRelations(aggregationName);

		}

		deleteProjectRelations(aggregationName);
		deleteAggregationRelations(aggregationName);
		deleteInternalAggregation(aggregationName);

	}

	@Override
	public void deleteAggregationsFromClassRelation(CClassRelation classRelation)
			throws CAggregationManagerException {

		// Stops at the first failure. Aggregations earlier in name order are already fully deleted
		// by then.
		CAggregation[] aggregationArray = findAggregationsFromClassRelation(classRelation);

		for (int i = 0; i < aggregationArray.length; i++) {

			deleteExternalAggregation(aggregationArray[i]);
		}

	}

	/**
	 * A system aggregation covers every has_a row between its two classes. Any other covers only
	 * the relations listed under its name in aggregation_relations. The class names come from
	 * toString rather than getName, and every call asks for a view named "TRANS_VIEW".
	 */
	@Override
	public CSQLView getAggregationSQLView(CAggregation aggregation)
			throws CAggregationManagerException {

		CSQLView view = null;

		try {
			String parentClassName = aggregation.getParentClass().toString();
			String childClassName = aggregation.getChildClass().toString();
			String aggregationName = aggregation.getName();

			CSQLSelect select = aggregation.isSystem() ? getSystemAggregationRelationsSelect(
					parentClassName, childClassName)
					: getAggregationRelationsSelect(aggregationName, isProject);

			view = viewComposer.createView("TRANS_VIEW", select);

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

		return view;
	}

	@Override
	public void addAggregationManagerListener(IAggregationManagerListener l) {
		listeners.add(l);
	}

	@Override
	public void removeAggregationManagerListener(IAggregationManagerListener l) {
		listeners.remove(l);
	}

	/**
	 * Builds one system aggregation (isSystem 1, keys "id"/"id", empty SQL) for each distinct
	 * (class, relatedclass) pair of has_a rows where both classes are known. The name is
	 * child_parent; for example, class Building with relatedclass Floor gives "Floor_Building". A
	 * name already in the maps is replaced through addInternalAggregation.
	 */
	@Override
	public void extractUpgradeAggregations()
			throws CAggregationManagerException {

		CSQLSelect select = new CSQLSelect();

		try {
			IClassManager classManager = this.classManager;

			CSQLTable table = getRelationsTable(isProject);
			CSQLFieldExpression classField = new CSQLFieldExpression(
					new CSQLFieldString("class"));
			CSQLFieldExpression relatedClassField = new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));
			select.addFrom(table);
			select.addSelectExpresssion(classField);
			select.addSelectExpresssion(relatedClassField);
			select.setDistinct(true);
			select.setWhere(relationNameConst);

			IResultSet rs = dbEngine.executeQuery(select);
			while (rs.next()) {
				String parentClassName = rs.getString(1);
				String childClassName = rs.getString(2);

				CClass parentClass = classManager.getClass(parentClassName);
				CClass childClass = classManager.getClass(childClassName);

				if (parentClass != null && childClass != null) {

					String aggregationName = childClassName + "_"
							+ parentClassName;

					CAggregationData aggregationData = new CAggregationData(
							aggregationName, 1, parentClassName, childClassName,
							"", "id", "id", false);

					addInternalAggregation(aggregationData);

				}
			}

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

	}

	/**
	 * Deletes aggregation_relations rows whose relation_id no longer appears among the has_a rows
	 * of the relations table. This keeps the link table consistent after relations are removed
	 * elsewhere.
	 */
	@Override
	public void syncWithProjectRelations() throws CAggregationManagerException {

		CSQLDelete delete = new CSQLDelete();
		try {
			CSQLTable rel = getAggregationRelationsTable(isProject);

			CSQLTable p = getRelationsTable(isProject);

			delete.setTable(rel);

			CSQLSelect select = new CSQLSelect(p);

			CSQLFieldExpression relation_id = new CSQLFieldExpression(
					new CSQLFieldString("relation_id"));

			select.addSelectExpresssion(relation_id);

			select.setWhere(relationNameConst);

			delete.setWhereClause(new CSQLNotConstraint(
					new CSQLInSubQueryConstraint(relation_id, select)));

			dbEngine.executeUpdate(delete);

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}
	}

	/**
	 * Scans linearly in HashMap order, skipping aggregations with no parent class.
	 */
	@Override
	public CAggregation[] getParentClassAggregations(String parentClassName) {
		ArrayList parentAggregations = new ArrayList();
		Iterator it = aggregationMap.values().iterator();

		while (it.hasNext()) {
			CAggregation aggregation = (CAggregation) it.next();
			if (aggregation.getParentClass() != null
					&& Objects.equals(aggregation.getParentClass().getName(),
							parentClassName))
				parentAggregations.add(aggregation);
		}

		return (CAggregation[]) parentAggregations.toArray(new CAggregation[0]);
	}

	/**
	 * Writes the id map into a temporary table, registers a fresh aggregation whose stored SQL is
	 * the composed select, runs objectEngine.aggregate, and then drops the table. The map keys are
	 * parent-side components and the values are child-side related components. Failures are only
	 * printed, and an empty array comes back. If the aggregation cannot be created, nothing is
	 * aggregated.
	 */
	@Override
	public CContainer[] aggregateFromTempTable(CClass childClass,
			CClass parentClass, String tableName, String aggregationName,
			HashMap<Object, ArrayList<Object>> childIds) {
		CContainer[] aggregatedContainers = new CContainer[0];

		try {
			// Arguments are passed as (child, parent), so in createAggregationTable the parent
			// fills the class column and the child fills relatedclass.
			ITable relationsMapTable = createAggregationTable(childClass,
					parentClass, tableName, childIds);
			CSQLSelect select = getAggregationSelectStatement(relationsMapTable);
			CAggregation aggregation = createAggregationRelation(
					aggregationName, tableName, sqlComposer.composeSQL(select),
					parentClass, childClass);

			if (aggregation != null) {
				aggregatedContainers = objectEngine.aggregate(parentClass.getName(),
						childClass.getName(), select, PRIMARY_KEY_ALIAS,
						AGGREGATION_KEY_ALIAS, false, null, false, aggregation);
			}

			tableManager.removeTable(relationsMapTable.getName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aggregatedContainers;
	}

	/**
	 * Flattens the map into one row per (key, value) pair, following the table's column order:
	 * class, component, relationname, relatedclass, relatedcomponent. For example, {5: [11, 12]}
	 * with classes P and C gives [P,5,has_a,C,11] and [P,5,has_a,C,12]. A key with an empty list
	 * adds no row, and row order follows HashMap iteration.
	 */
	public Object[][] getAggregationParams(HashMap<Object, ArrayList<Object>> map, String projectClassName, String classClassName) {
		List<List<String>> rows = new ArrayList<List<String>>();
		for (Object leftId : map.keySet()) {
			for (Object rightId : map.get(leftId)) {
				List<String> rowValues = new ArrayList<String>();
				rowValues.add(projectClassName);
				rowValues.add(leftId.toString());
				rowValues.add("has_a");
				rowValues.add(classClassName);
				rowValues.add(rightId.toString());
				rows.add(rowValues);
			}
		}

		Object[][] rowsData = new Object[rows.size()][];
		int i = 0;
		for (List<String> row : rows) {
			rowsData[i] = row.toArray(new String[row.size()]);
			i++;
		}
		return rowsData;
	}

	/**
	 * Selects relatedcomponent as PRIMARY_KEY_ALIAS and component as AGGREGATION_KEY_ALIAS from
	 * the table's view. These are the aliases that objectEngine.aggregate is told to read.
	 * Failures are printed, and whatever select was built is returned.
	 */
	public CSQLSelect getAggregationSelectStatement(ITable mappedObjectsTable) {
		CSQLSelect select = null;
		try {
			select = new CSQLSelect();
			select.addFrom(mappedObjectsTable.getSQLView());

			CSQLFieldExpression childExpr = new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"), PRIMARY_KEY_ALIAS);
			CSQLFieldExpression parentExpr = new CSQLFieldExpression(
					new CSQLFieldString("component"), AGGREGATION_KEY_ALIAS);

			select.addSelectExpresssion(childExpr);
			select.addSelectExpresssion(parentExpr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return select;
	}

	/**
	 * Creates or reuses the SQL table, registers it with the table manager, and batch-inserts the
	 * rows from getAggregationParams. Failures are printed, and the returned table may then be
	 * null or lack rows.
	 */
	public ITable createAggregationTable(CClass dataClass, CClass classClass, String tableName, HashMap objectRelations) {
		ITable tempTable = null;
		try {
			CSQLTable sqlTable = createAggregationSQLTable(tableName);
			tempTable = tableManager.createTable(tableName,
					sqlTable.getSQLTableName(), true);

			CSQLInsert insertStatement = new CSQLInsert(sqlTable);
			CSQLBatchStatement stmt = new CSQLBatchStatement(insertStatement);

			// Binds one placeholder per column. Parameters are positional, so getSQLFields must
			// list the columns in the creation order that getAggregationParams fills.
			for (int i = 0; i < sqlTable.getSQLFields().length; i++) {
				insertStatement.addFieldValue(sqlTable.getSQLFields()[i],
						new CSQLPlaceholderValue());
			}
			stmt.setParams(getAggregationParams(objectRelations,
					classClass.getName(), dataClass.getName()));

			dbEngine.executeUpdate(stmt);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tempTable;
	}

	/**
	 * Reuses the table if handleTable knows it. On any exception it creates the table with five
	 * nullable-flagged varchar(300) columns. Errors in creation are printed, and null is returned.
	 */
	public CSQLTable createAggregationSQLTable(String tableName) {
		CSQLTable sqlTable = null;
		String[] columnNames = new String[]{"class", "component",
			"relationname", "relatedclass", "relatedcomponent"};
		CSQLCreateTableField[] fields = new CSQLCreateTableField[columnNames.length];

		try {
			for (int i = 0; i < columnNames.length; i++) {
				fields[i] = new CSQLCreateTableField(columnNames[i],
						CSQLType.createVarChar(300), true, null);
			}

			CSQLCreateTable createStatement = new CSQLCreateTable(
					new CSQLTableName(tableName, true));
			// We try to get the SQLTable from ViewComposer cache
			// If it is present it means table is already created in DB
			try {
				sqlTable = viewComposer.handleTable(tableName,
						createStatement.getTableName());
			} catch (Exception ex) {
				// Fields are only attached in this branch, so a table that already exists keeps
				// its own columns.
				for (CSQLCreateTableField field : fields) {
					createStatement.addField(field);
				}
				sqlTable = viewComposer.createTable(tableName, createStatement);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sqlTable;

	}

	/**
	 * Selects the five relation columns for has_a rows whose class is the parent and whose
	 * relatedclass is the child. It does not consult aggregation_relations.
	 */
	private CSQLSelect getSystemAggregationRelationsSelect(
			String parentClassName, String childClassName)
			throws CAggregationManagerException {

		CSQLSelect aggregationSQLSelect = new CSQLSelect();

		try {
			CSQLTable relationsTable = getRelationsTable(isProject);

			aggregationSQLSelect.addFrom(relationsTable);

			CSQLFieldExpression componentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("component"));

			CSQLFieldExpression classFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("class"));

			CSQLFieldExpression relatedComponentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"));

			CSQLFieldExpression relatedClassFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));

			CSQLFieldExpression relationNameFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("relationname"));

			aggregationSQLSelect.addSelectExpresssion(classFieldExp);
			aggregationSQLSelect.addSelectExpresssion(componentFieldExp);
			aggregationSQLSelect.addSelectExpresssion(relationNameFieldExp);
			aggregationSQLSelect.addSelectExpresssion(relatedClassFieldExp);
			aggregationSQLSelect.addSelectExpresssion(relatedComponentFieldExp);

			CSQLConstantValue parentClassNameValue = CSQLValueFactory
					.createSQLValue(CSQLType.createVarChar(250));
			parentClassNameValue.setValue(parentClassName);
			CSQLConstantExpression parentClassNameExp = new CSQLConstantExpression(
					parentClassNameValue);

			CSQLCompareConstraint parentClassNameConstraint = new CSQLCompareConstraint(
					classFieldExp, CSQLComparisonOperator.EQUALS,
					parentClassNameExp);

			CSQLConstantValue relatedClassNameValue = CSQLValueFactory
					.createSQLValue(CSQLType.createVarChar(250));
			relatedClassNameValue.setValue(childClassName);
			CSQLConstantExpression relatedClassNameExp = new CSQLConstantExpression(
					relatedClassNameValue);

			CSQLCompareConstraint relatedClassNameConstaint = new CSQLCompareConstraint(
					relatedClassFieldExp, CSQLComparisonOperator.EQUALS,
					relatedClassNameExp);

			// put the relation name condition
			CSQLAndConstraint constraint = new CSQLAndConstraint(
					relationNameConst, new CSQLAndConstraint(
							parentClassNameConstraint,
							relatedClassNameConstaint));

			aggregationSQLSelect.setWhere(constraint);

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

		return aggregationSQLSelect;
	}

	/**
	 * Selects the five relation columns for has_a rows whose relation_id is listed under this name
	 * in aggregation_relations. It creates that table if missing, so an unknown name yields an
	 * empty result, not an error.
	 */
	private CSQLSelect getAggregationRelationsSelect(String aggregationName,
			boolean isProject) throws CAggregationManagerException {

		CSQLSelect aggregationSQLSelect = new CSQLSelect();

		try {
			// Called for its create-if-missing effect as well as for the subquery source.
			CSQLTable aggregationRelationsTable = getAggregationRelationsTable(isProject);

			CSQLTable relationsTable = getRelationsTable(isProject);

			aggregationSQLSelect.addFrom(relationsTable);

			CSQLFieldExpression componentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("component"));

			CSQLFieldExpression classFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("class"));

			CSQLFieldExpression relatedComponentFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"));

			CSQLFieldExpression relatedClassFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));

			CSQLFieldExpression relationNameFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("relationname"));

			CSQLFieldExpression relation_idFieldExp = new CSQLFieldExpression(
					new CSQLFieldString("relation_id"));

			CSQLFieldExpression aggregationNameFieldExp = new CSQLFieldExpression(
					new CSQLFieldString(AGGREGATION_NAME));

			aggregationSQLSelect.addSelectExpresssion(classFieldExp);
			aggregationSQLSelect.addSelectExpresssion(componentFieldExp);
			aggregationSQLSelect.addSelectExpresssion(relationNameFieldExp);
			aggregationSQLSelect.addSelectExpresssion(relatedClassFieldExp);
			aggregationSQLSelect.addSelectExpresssion(relatedComponentFieldExp);

			CSQLConstantValue aggregationNameValue = CSQLValueFactory
					.createSQLValue(CSQLType.createVarChar(250));
			aggregationNameValue.setValue(aggregationName);

			CSQLConstantExpression aggregationNameExp = new CSQLConstantExpression(
					aggregationNameValue);

			CSQLCompareConstraint aggregationNameConstraint = new CSQLCompareConstraint(
					aggregationNameFieldExp, CSQLComparisonOperator.EQUALS,
					aggregationNameExp);

			CSQLSelect relationSelect = new CSQLSelect(aggregationRelationsTable);
			relationSelect.addSelectExpresssion(relation_idFieldExp);
			relationSelect.setWhere(aggregationNameConstraint);

			CSQLAndConstraint selectConstraint = new CSQLAndConstraint(
					relationNameConst, new CSQLInSubQueryConstraint(
							relation_idFieldExp, relationSelect));

			aggregationSQLSelect.setWhere(selectConstraint);

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

		return aggregationSQLSelect;
	}

	/**
	 * Returns the first aggregation, in HashMap order, whose data equals the argument on parent
	 * class, child class, primary key and aggregation key, with nulls equal to nulls. Name and
	 * system flag are not compared.
	 */
	private CAggregation findAggregation(CAggregationData aggregationData) {
		for (Object o : aggregationDataMap.keySet()) {
			CAggregationData data = aggregationDataMap
					.get(o);

			if (Objects.equals(data.getParentClassName(),
					aggregationData.getParentClassName())
					&& Objects.equals(data.getChildClassName(),
							aggregationData.getChildClassName())
					&& Objects.equals(data.getPrimaryKey(),
							aggregationData.getPrimaryKey())
					&& Objects.equals(data.getAggregationKey(),
							aggregationData.getAggregationKey()))
				return aggregationMap.get(data.getName());

		}
		return null;
	}

	/**
	 * Starts from child_parent and adds _1, _2 and so on until the name is unused. For example,
	 * with "Floor_Building" and "Floor_Building_1" taken, it returns "Floor_Building_2". Only
	 * aggregationMap is checked.
	 */
	private String generateAggregationDataName(
			CAggregationData aggregationData) {

		String prefix = aggregationData.getChildClassName() + "_"
				+ aggregationData.getParentClassName();
		int suffix = 0;

		// append an increasing numeric suffix until the name is free
		String aggregationName = prefix;
		while (aggregationMap.get(aggregationName) != null) {
			suffix++;
			aggregationName = prefix + "_" + suffix;
		}

		return aggregationName;
	}

	private CAggregation addInternalAggregation(
			CAggregationData aggregationData)
			throws CAggregationManagerException {
		try {

			// The DAO returns the data object to register, and its name is the key used below. The
			// DAO runs first, so a DAO failure leaves the maps untouched.
			aggregationData = aggregationDAOManager
					.createAggregationData(aggregationData);

			CAggregationIMP aggregation = new CAggregationIMP(aggregationData);

			aggregationMap.put(aggregationData.getName(), aggregation);

			aggregationDataMap.put(aggregationData.getName(), aggregationData);

			fireEvent(CAggregationManagerEvent.AGGREGATION_ADDED, aggregation);

			return aggregation;

		} catch (Exception e) {
			CAggregationManagerException cx = new CAggregationManagerException();
			cx.setMessage(e.getMessage());
			cx.setPreviousException(e);
			throw cx;
		}

	}

	/**
	 * Finds the class relation between the two classes. If one exists, every aggregation on it is
	 * fully deleted; otherwise the relation is created. A null name defaults to the relation's
	 * name, and any aggregation already holding that name is deleted too. Then it registers a
	 * non-system aggregation linked to the rows in tableName. Errors are printed, and null is
	 * returned, which makes the caller skip aggregation.
	 */
	private CAggregation createAggregationRelation(String aggregationName, String tableName, String selectString, CClass parentClass, CClass childClass) {
		CAggregation aggregation = null;

		try {
			CClassRelation relation = classRelationManager.findRelation(null, parentClass, childClass);
			if (relation != null) {
				deleteAggregationsFromClassRelation(relation);
			} else {
				relation = classRelationManager.createRelation(parentClass.getName(), childClass.getName());
			}

			if (aggregationName == null) {
				aggregationName = relation.getName();
			}

			CAggregation agg = getAggregation(aggregationName);
			if (agg != null) {
				deleteExternalAggregation(agg);
			}

			CAggregationData aggregationData = new CAggregationData(aggregationName,
					0, parentClass.getName(), childClass.getName(), selectString, PRIMARY_KEY_ALIAS, AGGREGATION_KEY_ALIAS,
					false);
			aggregation = this.getExternalAggregationOptionalName(aggregationData, tableName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aggregation;
	}
	
	@Override
	public CAggregationData toData(CAggregation aggregation){
		// Maps isSystem back to 1 or 0, the inverse of the CAggregationIMP constructor. Unlike
		// saveDataObject, it requires both classes to be non-null.
		return new CAggregationData(aggregation.getName(), aggregation.isSystem() ? 1 : 0,
				aggregation.getParentClass().getName(), aggregation.getChildClass().getName(), 
				aggregation.getSqlSelectString(), aggregation.getPrimaryKey(), aggregation.getAggregationKey(),
				aggregation.isWithModels());
	}
	
	/**
	 * Snapshot of one aggregation's data, with class names resolved into CClass objects at
	 * construction. Only withModels can change afterwards.
	 */
	class CAggregationIMP extends CAggregation {
		protected String name;
		protected boolean isSystem;
		boolean withModels;
		protected CClass parentClass;
		protected CClass childClass;
		protected String sqlSelectString;
		protected String primaryKey;
		protected String aggregationKey;

		protected CClassRelation classRelation;

		CAggregationIMP(CAggregationData aggregationData) {

			IClassManager classManager = CAggregationManager.this.classManager;
			IClassRelationManager classRelationManager = CAggregationManager.this.classRelationManager;

			this.name = aggregationData.getName();
			// Any nonzero value counts as a system aggregation.
			this.isSystem = aggregationData.getIsSystem() != 0;
			this.withModels = aggregationData.isWithModels();

			// A null class name leaves the class null. getParentClassAggregations and
			// getDependencies allow for that.
			if (aggregationData.getParentClassName() != null) {
				this.parentClass = classManager.getClass(aggregationData
						.getParentClassName());
			}

			if (aggregationData.getChildClassName() != null) {
				this.childClass = classManager.getClass(aggregationData
						.getChildClassName());
			}

			if (aggregationData.getSqlSelectString() != null) {
				this.sqlSelectString = aggregationData.getSqlSelectString();
			}

			if (aggregationData.getPrimaryKey() != null) {
				this.primaryKey = aggregationData.getPrimaryKey();
			}

			if (aggregationData.getAggregationKey() != null) {
				this.aggregationKey = aggregationData.getAggregationKey();
			}

			// The relation is looked up once, by name child_parent and the two classes. Changes to
			// class relations made later are not reflected in this object.
			this.classRelation = classRelationManager
					.findRelation(aggregationData.getChildClassName() + "_"
							+ aggregationData.getParentClassName(),
							parentClass, childClass);

		}

		@Override
		public String toString() {
			return getName();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isSystem() {
			return isSystem;
		}

		@Override
		public boolean isWithModels() {
			return withModels;
		}

		@Override
		public void setWithModels(boolean withModels) {
			this.withModels = withModels;
		}

		@Override
		public CClass getParentClass() {
			return parentClass;
		}

		@Override
		public CClass getChildClass() {
			return childClass;
		}

		@Override
		public String getSqlSelectString() {
			return sqlSelectString;
		}

		@Override
		public String getPrimaryKey() {
			return primaryKey;
		}

		@Override
		public String getAggregationKey() {
			return aggregationKey;
		}

		@Override
		public CClassRelation getClassRelation() {

			return classRelation;
		}

	}

	/**
	 * Orders aggregations by name with String.compareTo, which is case-sensitive.
	 */
	private class StringComparator implements Comparator<CAggregation> {

		@Override
		public int compare(CAggregation o1, CAggregation o2) {
			return o1.getName().compareTo(o2.getName());

		}

	}

	/**
	 * Lets the data objects central manager save aggregation objects, check whether they exist,
	 * and list their class dependencies. When no central manager is available, it stays
	 * unregistered.
	 */
	class Controller implements IDataObjectController {

		private IDataObjectsCentralManager dataObjectsCentralManager;

		Controller() {

			dataObjectsCentralManager = CAggregationManager.this
					.getObjectNoError(IDataObjectsCentralManager.class);

			if (dataObjectsCentralManager != null)
				dataObjectsCentralManager.addDataObjectController(this);
		}

		@Override
		public boolean handles(Object obj) {

			// Accepts only instances of the inner implementation class. The casts in
			// getDependencies rely on this.
			return obj instanceof CAggregationIMP;
		}

		/**
		 * Rebuilds the data from the object and registers it through addInternalAggregation (DAO,
		 * maps, ADDED event), returning the new instance. A null object passes through as null.
		 * The parent may be null, but the child class must be set.
		 */
		@Override
		public Object saveDataObject(Object obj) throws CDataObjectException {

			if (obj == null)
				return null;

			try {
				CAggregation aggregation = (CAggregation) obj;
				CClass parentClass = aggregation.getParentClass();

				CAggregationData d = new CAggregationData(
						aggregation.getName(),
						aggregation.isSystem() ? 1 : 0,
						parentClass != null ? parentClass.getName() : null,
						aggregation.getChildClass().getName(),
						aggregation.getSqlSelectString(),
						aggregation.getPrimaryKey(),
						aggregation.getAggregationKey(),
						aggregation.isWithModels());
				return addInternalAggregation(d);
			} catch (Exception e) {

				CDataObjectException ce = new CDataObjectException();
				ce.setMessage(e.getMessage());
				ce.setPreviousException(e);
				throw ce;
			}

		}

		/**
		 * Saves one by one into an array of the same length. A failure aborts the loop, and
		 * earlier objects stay saved.
		 */
		@Override
		public Object[] saveDataObjects(Object[] dataObjectArray)
				throws CDataObjectException {

			Object[] arr = new Object[dataObjectArray.length];
			for (int i = 0; i < dataObjectArray.length; i++) {
				arr[i] = saveDataObject(dataObjectArray[i]);
			}

			return arr;

		}

		@Override
		public boolean isDataObjectDefined(Object obj)
				throws CDataObjectException {

			// Null is reported as defined. Otherwise, defined means the name is currently
			// registered.
			if (obj == null)
				return true;
			CAggregation aggregation = (CAggregation) obj;

			String aggregationName = aggregation.getName();
			return aggregationMap.get(aggregationName) != null;
		}

		@Override
		public Object[] getDependencies(Object obj) throws CDataObjectException {

			CAggregationIMP aggregation = (CAggregationIMP) obj;
			CClass parentClass = aggregation.getParentClass();
			CClass childClass = aggregation.getChildClass();

			// Collects the parent and child classes, omitting nulls, so the result holds zero, one
			// or two classes.
			ArrayList deps = new ArrayList();

			if (parentClass != null)
				deps.add(parentClass);

			if (childClass != null)
				deps.add(childClass);

			return deps.toArray();
		}

	}

}
