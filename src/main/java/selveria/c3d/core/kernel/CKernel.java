/*
 * Keeps the component model of an application context: an in-memory index of components by class
 * and id, mirrored row by row into an Instances table, and an index of parent-to-child relations
 * with its inverse, mirrored into a Relations table. ObjectEngine is the writing entry point; it
 * adds, removes, populates and aggregates components through InstancesTable and
 * ContainerRelationEngine, builds temporary SQL tables for bulk work and fires CObjectEngineEvents
 * to registered listeners. SearchEngine answers lookups from the same in-memory index. The kernel
 * publishes these engines in preInit, looks up the catalog, database, view composer, table manager
 * and scenario manager in init, and in start hooks catalog or scenario events that create, load,
 * save or drop the two tables. RTContainer holds no elements itself and answers every membership
 * question from the relation engine.
 */
package selveria.c3d.core.kernel;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.embeded.CEmbeddedComponentPropertyManager;
import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.container.CContainerException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineEvent;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.CSearchEngineException;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.kernel.IContainerController;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.IObjectEngineListener;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLExceptSelect;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.expression.CSQLPlaceholderExpression;
import com.selveria.c3d.core.sql.function.CSQLCastFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLValueFactory;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITableManager;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The inner classes read the kernel's fields (dbEngine, viewComposer, catalog, exceptionManager,
 * sqlVarcharType) directly, so their SQL paths only work after init has looked up those services.
 */
public class CKernel extends CAppObject {

	// keeps the component instances and their backing Instances table

	class InstancesTable {

		/**
		 * Column names of the Instances table; the code that writes rows by position relies on
		 * class being the first column and component the second, as createNewTable defines them.
		 */
		public static final String CLASSFIELD = "class";

		public static final String COMPONENTFIELD = "component";

		/**
		 * Null until createNewTable or loadData sets it, and again after deleteTheOldTable;
		 * createNewTable uses null as its test for whether a table still has to be made.
		 */
		CSQLTable sqlInstanceTable;

		/**
		 * Built from INSTANCES_NAME in the constructor, which preInit calls only after applying
		 * any prefix attribute, so a prefix p gives the name p_Instances.
		 */
		CSQLTableName instanceTableName;

		/**
		 * Two-level index from class id to a Hashtable that maps component id to the component
		 * object. Inner tables are created on first add; removeComponent leaves an emptied inner
		 * table in place, removeComponentSpecial drops it.
		 */
		Hashtable classesTable;

		/**
		 * When true, insert, delete and the two bulk delete methods return before touching SQL, so
		 * only the in-memory index changes; ObjectEngine turns it on around loops that write rows
		 * themselves and back off afterwards.
		 */
		boolean silentMode;

		/**
		 * Catalog key under which the working table is looked up in loadData and registered in
		 * saveData.
		 */
		String instancesKey;

		/**
		 * Read by ObjectEngine.isInstancesEmpty; additions that write or load rows set it false,
		 * clear and deleteTheOldTable set it true, and updateIsEmpty recomputes it after removals.
		 */
		boolean isEmpty;

		public InstancesTable() {
			// Capacity 20 with load factor 0.5 means the outer table rehashes once it holds more
			// than 10 classes.
			classesTable = new Hashtable(20, 0.5f);
			instanceTableName = new CSQLTableName(
					INSTANCES_NAME, true);
			instancesKey = "instances";
			// The store starts out empty; only the add, clear, delete and recompute paths change
			// this flag afterwards.
			isEmpty = true;
		}

		public void setSilentMode(boolean silent) {
			silentMode = silent;
		}

		/**
		 * Creates the table with two varchar columns through the view composer and empties the
		 * in-memory index to match the fresh table.
		 */
		public void createNewTable() throws Exception {
			// Returning early keeps an existing table and its index intact when preRead or a
			// PRE_OPENED scenario event arrives more than once.
			if (sqlInstanceTable != null) {
				return;
			}
			CSQLCreateTable createInstanceTable = new CSQLCreateTable(
					instanceTableName);
			createInstanceTable.addField(new CSQLCreateTableField(
					CLASSFIELD,
					sqlVarcharType,
					false, null));
			createInstanceTable.addField(new CSQLCreateTableField(
					COMPONENTFIELD, sqlVarcharType,
					false, null));
			// The view composer returns the CSQLTable that all later inserts and deletes address.
			sqlInstanceTable = ((IViewComposer) viewComposer
					.getObject()).createTable(
					instanceTableName.getTableName(),
					createInstanceTable);
			// Clearing after creation keeps the index consistent with a table that has no rows
			// yet.
			clear();
		}

		/**
		 * Drops the table if one exists and forgets it in every case, so the next createNewTable
		 * builds a new one; an exception from the drop is swallowed.
		 */
		private void deleteTheOldTable() {
			try {
				if (sqlInstanceTable != null) {
					((IDBEngine) dbEngine.getObject())
							.executeUpdate(new CSQLDropTable(
									sqlInstanceTable));
				}
				// The flag is reset only on the success path; the catch branch below clears the
				// reference alone.
				sqlInstanceTable = null;
				isEmpty = true;
			} catch (Exception ex) {
				sqlInstanceTable = null;
			}
		}

		/**
		 * With no catalog entry under instancesKey a fresh table is created; otherwise the
		 * cataloged name and instanceTableName are handed to the view composer and the working
		 * table is obtained with handleTable.
		 */
		public void loadData() throws Exception {
			CSQLTableName sqlName = ((ICatalog) catalog.getObject())
					.getSQLTableName(instancesKey);
			if (sqlName == null) {
				createNewTable();
			} else {
				((IViewComposer) viewComposer.getObject())
						.createTable(instancesKey, sqlName,
								instanceTableName);
				sqlInstanceTable = ((IViewComposer) viewComposer
						.getObject()).handleTable(instancesKey,
						instanceTableName);
			}
		}

		/**
		 * Must follow loadData, which sets sqlInstanceTable; when no table exists there is nothing
		 * to rebuild.
		 */
		public void readData() throws Exception {
			// No need to read instances from base if not exists.
			if (sqlInstanceTable == null)
				return;

			// The column names passed here are the ones createNewTable defines.
			loadInstances(sqlInstanceTable, "class", "component");
		}

		/**
		 * Reads distinct class/component pairs other than class Component, creates an RTContainer
		 * for each pair not yet indexed and fires one NEW_COMPONENTS event for the whole batch.
		 * Returns null when nothing was new. Example: rows (Room,r1), (Room,r1), (Component,c1)
		 * with r1 already indexed yield null and no event; with r1 not indexed they yield one
		 * container r1.
		 */
		public CContainer[] loadInstances(CSQLTable table, String classCol,
				String componentCol) throws Exception {
			// Creation of sql query to read data
			CSQLSelect select = new CSQLSelect();
			// Distinct collapses duplicate rows, so each pair is turned into one container even
			// when the table holds it twice.
			select.setDistinct(true);
			select.addSelectExpresssion(new CSQLFieldExpression(table
					.getSQLField(classCol)));
			select.addSelectExpresssion(new CSQLFieldExpression(table
					.getSQLField(componentCol)));
			select.addFrom(table);
			CSQLVarcharValue sqlVarchar = new CSQLVarcharValue(sqlVarcharType,
					"Component");
			// Plain components are stored under class Component and are excluded here; only
			// containers are rebuilt from the table.
			select.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(
					table.getSQLField(classCol)),
					CSQLComparisonOperator.NOT_EQUAL_TO,
					new CSQLConstantExpression(sqlVarchar)));
			// Execution of query
			IResultSet rs = ((IDBEngine) dbEngine.getObject())
					.executeQuery(select);
			// Read data
			instanceTable.setSilentMode(true);
			// Silent mode, switched on just before, keeps newContainer from writing each container
			// back into the table that is being read.
			ArrayList lista = new ArrayList();
			while (rs.next()) {
				// Positions 1 and 2 follow the order of the two select expressions: class first,
				// component second.
				String clsId = rs.getString(1);
				String cmpId = rs.getString(2);
				// newContainer with fireEvent false suppresses the per-container event; the single
				// batch event below replaces it. The containers are created non-temporary.
				if (instanceTable.getComponent(clsId, cmpId) == null)
					lista.add(objectEngine.newContainer(clsId, cmpId, false,
							false));
			}
			rs.close();
			instanceTable.setSilentMode(false);
			// isEmpty is only changed when at least one container was created.
			if (lista.size() > 0) {
				CComponent[] array = new CComponent[lista.size()];
				lista.toArray(array);
				isEmpty = false;
				// Listeners receive the batch typed as CComponent[], while the caller gets a
				// separate CContainer[] holding the same objects.
				objectEngine.fireEvent(CObjectEngineEvent.NEW_COMPONENTS, array);
				CContainer[] res = new CContainer[lista.size()];
				lista.toArray(res);
				return res;
			} else
				return null;
		}

		/**
		 * Registers the working table name in the catalog under instancesKey; when the catalog
		 * returns a target name, the view composer is given both names to create the cataloged
		 * table.
		 */
		public void saveData() throws Exception {
			if (instanceTable == null)
				return;
			CSQLTableName tableName = ((ICatalog) catalog.getObject())
					.registerCatalog(instancesKey, instanceTableName
					.getTableName());
			if (tableName != null)
				((IViewComposer) viewComposer.getObject()).createTable(
						instancesKey, instanceTableName, tableName);
		}

		/**
		 * Empties nested tables before the outer one and marks the store empty; the SQL table is
		 * left as it is.
		 */
		public void clear() {
			emptyHashtable(classesTable);
			isEmpty = true;
		}

		/**
		 * Writes a row for every non-temporary component with auto-commit off, and only after all
		 * inserts succeeded puts the components into the index, so an exception in the first pass
		 * leaves none of the batch indexed. Errors are reported to the exception manager if one
		 * exists, followed by a rollback attempt.
		 */
		public void addComponents(CComponent[] components) {
			if (components == null)
				return;
			try {
				IDBEngine dbEngine_ = (IDBEngine) dbEngine.getObject();
				dbEngine_.setAutoCommit(false);
				int i;
				for (i = 0; i < components.length; i++) {
					String className = components[i].getClassId();
					String instanceName = components[i].getComponentId();
					// Inner tables start at capacity 300 with load factor 0.5, so each class
					// rehashes after 150 instances.
					Hashtable h = (Hashtable) classesTable.get(className);
					if (h == null) {
						h = new Hashtable(300, (float) .5);
						classesTable.put(className, h);
					}
					// Only an RTContainer can be temporary; any other component type is always
					// written to the table.
					boolean noTemporary = components[i] instanceof RTContainer ? !(((RTContainer) components[i])
							.isTemporary())
							: true;

					if (noTemporary) {
						sqlInsertComponent(className, instanceName);
						isEmpty = false;
					}
				}
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
				// Second pass fills the index only after every insert of the first pass has run,
				// so the index never holds a component whose row failed to be written in this
				// batch.
				for (i = 0; i < components.length; i++) {
					String className = components[i].getClassId();
					String instanceName = components[i].getComponentId();
					Hashtable h = (Hashtable) classesTable.get(className);
					h.put(instanceName, components[i]);
				}
			} catch (Exception e) {
				// Errors go to the exception manager only when init found one; without it they are
				// dropped here.
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				// If the rollback itself fails, the original exception is reported again rather
				// than the rollback's.
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		/**
		 * Indexes one component, writing its row unless it is temporary or silent mode is on, and
		 * returns the object previously stored under the same class and id, or null. A duplicate
		 * replaces the old object in the index, and the insert is still issued.
		 */
		public CComponent addComponent(CComponent component) {
			String className = component.getClassId();
			String instanceName = component.getComponentId();
			Hashtable h = (Hashtable) classesTable.get(className);

			// The class's inner table is created on first use, exactly as in addComponents.
			if (h == null) {
				h = new Hashtable(300, (float) .5);
				classesTable.put(className, h);
			}
			boolean noTemporary = component instanceof RTContainer ? !(((RTContainer) component)
					.isTemporary())
					: true;

			if (noTemporary) {
				// insert itself checks silentMode, so isEmpty is set false even when no row was
				// written.
				insert(className, instanceName);
				isEmpty = false;
			}
			// Hashtable.put returns the previous mapping for the id, which becomes the method's
			// result.
			return (CComponent) h.put(instanceName, component);
		}

		/**
		 * Single-row insert with auto-commit switched off and back on around it; in silent mode it
		 * returns at once, which is how bulk loaders keep rows they write themselves from being
		 * added twice.
		 */
		private void insert(String className, String instanceName) {
			if (silentMode)
				return;
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				// On failure auto-commit stays off after the rollback attempt below.
				sqlInsertComponent(className, instanceName);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		/**
		 * Precondition: sqlInstanceTable is set. The class value goes into the first field and the
		 * id into the second, matching the column order createNewTable defines.
		 */
		private void sqlInsertComponent(String className, String instanceName)
				throws Exception {
			// Creates the insert statement.
			CSQLField[] columns = sqlInstanceTable.getSQLFields();
			CSQLInsert sqlInsert = new CSQLInsert(sqlInstanceTable);
			sqlInsert.addFieldValue(columns[0], new CSQLVarcharValue(
					sqlVarcharType, className));
			sqlInsert.addFieldValue(columns[1], new CSQLVarcharValue(
					sqlVarcharType, instanceName));

			// Executes the insert.
			((IDBEngine) dbEngine.getObject()).executeUpdate(sqlInsert);
		}

		/**
		 * Recomputes the flag from the index after removals; entries of class Container do not
		 * count, so a store holding only Container instances reads as empty. An empty array and
		 * null are treated alike.
		 */
		private void updateIsEmpty() {
			CComponent[] comp = getInstancesExcludingSystemContainers();
			if (comp == null || comp.length == 0)
				isEmpty = true;
			else
				isEmpty = false;
		}

		/**
		 * Removes the component from the index and deletes its row unless it is temporary; returns
		 * null without touching SQL when its class was never indexed, and otherwise the object
		 * that was stored under its id, possibly null. The delete runs even when the id was not in
		 * the index.
		 */
		public CComponent removeComponent(CComponent component) {
			String className = component.getClassId();
			String instanceName = component.getComponentId();
			Hashtable h = (Hashtable) classesTable.get(className);

			if (h == null)
				return null;

			// The emptied inner table is kept, so getComponents for this class returns an empty
			// array rather than null afterwards.
			CComponent old = (CComponent) h.remove(instanceName);
			boolean noTemporary = component instanceof RTContainer ? !(((RTContainer) component)
					.isTemporary())
					: true;

			// delete also honours silent mode, which internalRemove uses to remove children
			// without per-row statements.
			if (noTemporary)
				delete(className, instanceName);
			return old;
		}

		// The difference with this method and the preceding is not execute the
		// sql query; it also drops the class entry once it has no instances.
		public CComponent removeComponentSpecial(CComponent component) {
			String className = component.getClassId();
			String instanceName = component.getComponentId();
			Hashtable h = (Hashtable) classesTable.get(className);

			if (h == null)
				return null;

			CComponent old = (CComponent) h.remove(instanceName);
			// Dropping the empty class entry means getComponents for this class returns null after
			// its last instance is removed this way.
			if (h.isEmpty())
				classesTable.remove(className);
			return old;
		}

		// The pattern is a sql query returning the ids of the components
		// to delete.
		public void removeComponentsSpecial(CSQLSelect pattern) {
			if (silentMode)
				return;
			// Only the SQL rows are deleted; callers remove the matching objects from the index
			// with removeComponentSpecial.
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				// Getting the table
				CSQLField[] columns = sqlInstanceTable.getSQLFields();
				// Creates the sql delete statement with the constrain
				CSQLDelete sqlDelete = new CSQLDelete(sqlInstanceTable);
				// Rows of class Component only; the pattern must return a single column of ids for
				// the IN subquery.
				CSQLCompareConstraint cc1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(columns[0]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, "Component")));
				CSQLInSubQueryConstraint cc2 = new CSQLInSubQueryConstraint(
						new CSQLFieldExpression(columns[1]), pattern);
				// Both conditions must hold: class Component and an id listed by the pattern.
				sqlDelete.setWhereClause(new CSQLAndConstraint(cc1, cc2));
				// Executes the query.
				((IDBEngine) dbEngine.getObject()).executeUpdate(sqlDelete);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		// The pattern is a sql query of components with the class and
		// component columns named by theClassField and theComponentField.

		public void removeContainersSpecial(CSQLSelect pattern,
				String theClassField, String theComponentField) {
			if (silentMode)
				return;
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				// Getting the table
				CSQLField[] columns = sqlInstanceTable.getSQLFields();
				// Creates the sql delete statement with the constrain
				CSQLDelete sqlDelete = new CSQLDelete(sqlInstanceTable);
				// The pattern is wrapped as derived table temp_del_sel and correlated with each
				// Instances row through EXISTS, so a row is deleted when some pattern row has the
				// same class in theClassField and the same id in theComponentField.
				CSQLSelect buffer = new CSQLSelect();
				buffer.addFrom(new CSQLSelectTableSource("temp_del_sel",
						pattern));
				CSQLCompareConstraint cc1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(columns[0]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
						new CSQLViewName("temp_del_sel"), theClassField)));
				CSQLCompareConstraint cc2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(columns[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
						new CSQLViewName("temp_del_sel"),
						theComponentField)));
				buffer.setWhere(new CSQLAndConstraint(cc1, cc2));
				// The EXISTS subquery has no select list of its own; only whether a matching row
				// exists decides the delete.
				sqlDelete.setWhereClause(new CSQLExistsConstraint(buffer));
				// Executes the query.
				((IDBEngine) dbEngine.getObject()).executeUpdate(sqlDelete);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		/**
		 * Matches class and id exactly, so any duplicate rows written for one component are all
		 * deleted together.
		 */
		private void delete(String className, String instanceName) {
			if (silentMode)
				return;
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				// Getting the table
				CSQLField[] columns = sqlInstanceTable.getSQLFields();
				// Creates the sql delete statement with the constrain
				CSQLDelete sqlDelete = new CSQLDelete(sqlInstanceTable);
				CSQLCompareConstraint cc1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(columns[0]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, className)));
				CSQLCompareConstraint cc2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(columns[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, instanceName)));
				sqlDelete.setWhereClause(new CSQLAndConstraint(cc1, cc2));
				// Executes the query.
				((IDBEngine) dbEngine.getObject()).executeUpdate(sqlDelete);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		/**
		 * Returns the plain components, not containers, stored under class Component; an empty
		 * array, never null, when there are none.
		 */
		public CComponent[] getOnlyComponents() {
			ArrayList lista = new ArrayList(10);
			Hashtable h = (Hashtable) classesTable.get("Component");

			if (h != null)
				getElements(lista, h, 2);
			CComponent[] array = new CComponent[lista.size()];
			lista.toArray(array);
			lista.clear();
			return array;
		}

		public CComponent getComponent(String className, String instanceName) {
			// Null arguments give null before any lookup, since Hashtable rejects null keys.
			if (className == null || instanceName == null)
				return null;

			// Only the id is trimmed, matching RTContainer, which trims ids when it is built; the
			// class id is used exactly as given.
			Hashtable h = (Hashtable) classesTable.get(className);
			if (h == null)
				return null;
			else
				return (CComponent) h.get(instanceName.trim());
		}

		/**
		 * Collects containers of every class except Component, which holds plain components; the
		 * result may be empty but is never null.
		 */
		public CContainer[] getAllContainers() {
			ArrayList lista = new ArrayList(100);

			Object obj;
			Enumeration e = classesTable.keys();
			Hashtable h;
			while (e.hasMoreElements()) {
				obj = e.nextElement();
				// The Component entry is skipped by name; its plain components would be filtered
				// out by type 1 anyway.
				if (obj.equals("Component"))
					continue;
				h = (Hashtable) classesTable.get(obj);
				if (h != null)
					getElements(lista, h, 1);
			}
			CContainer[] array = new CContainer[lista.size()];
			lista.toArray(array);
			lista.clear();
			return array;
		}

		/**
		 * Every indexed object of every class, containers and plain components alike; the order
		 * follows Hashtable enumeration and is not stable between calls.
		 */
		public CComponent[] getInstances() {
			ArrayList lista = new ArrayList(100);

			Object obj;
			Enumeration e = classesTable.keys();
			Hashtable h;
			while (e.hasMoreElements()) {
				obj = e.nextElement();
				h = (Hashtable) classesTable.get(obj);
				if (h != null)
					getElements(lista, h, 0);
			}
			CComponent[] array = new CComponent[lista.size()];
			lista.toArray(array);
			lista.clear();
			return array;
		}

		// Stops at the first class with instances; only emptiness matters here.
		public CComponent[] getInstancesExcludingSystemContainers() {
			ArrayList lista = new ArrayList(100);

			Object obj;
			Enumeration e = classesTable.keys();
			Hashtable h;
			while (e.hasMoreElements()) {
				obj = e.nextElement();
				// Only the Container class is skipped; any other class, including Component,
				// counts towards non-emptiness.
				if (obj.equals("Container"))
					continue;
				h = (Hashtable) classesTable.get(obj);
				if (h == null)
					continue;
				getElements(lista, h, 0);
				// Stopping at the first non-empty class keeps the check cheap, so the returned
				// array holds the instances of one class only.
				if (lista.size() > 0)
					break;
			}
			CComponent[] array = new CComponent[lista.size()];
			lista.toArray(array);
			lista.clear();
			return array;
		}

		/**
		 * Null for an unknown class; an empty array for a class whose instances were all removed
		 * through removeComponent, which keeps the class entry.
		 */
		public CComponent[] getComponents(String className) {
			Hashtable h = (Hashtable) classesTable.get(className);
			if (h == null)
				return null;
			else {
				ArrayList lista = new ArrayList(100);
				getElements(lista, h, 0);
				CComponent[] array = new CComponent[lista.size()];
				lista.toArray(array);
				lista.clear();
				return array;
			}
		}

		public CContainer[] getContainers(String className) {
			// The Component class is refused ignoring case, since it holds plain components;
			// className must not be null.
			if (className.equalsIgnoreCase("Component"))
				return null;
			Hashtable h = (Hashtable) classesTable.get(className);
			if (h == null)
				return null;
			else {
				ArrayList lista = new ArrayList(100);
				getElements(lista, h, 1);
				CContainer[] array = new CContainer[lista.size()];
				lista.toArray(array);
				lista.clear();
				return array;
			}
		}

		// type: 0 accepts all, 1 only containers, 2 only plain components.
		private void getElements(ArrayList lista, Hashtable h, int type) {
			Enumeration enumeration = h.elements();
			Object obj;
			CComponent component;
			boolean isContainer;
			while (enumeration.hasMoreElements()) {
				obj = enumeration.nextElement();
				// Every value of an inner table is a CComponent, since only addComponent and
				// addComponents put values there.
				component = (CComponent) obj;
				if (type == 0)
					lista.add(obj);
				else {
					isContainer = component instanceof CContainer;
					if ((isContainer && type == 1)
							|| (!isContainer && type == 2))
						lista.add(obj);
				}
			}
		}

	}

	/**
	 * Four-level index classId → componentId → relClassId → relComponentId, where the last level
	 * maps an id to itself and works as a set. ContainerRelationEngine keeps one instance for
	 * parent-to-child and one for child-to-parent lookups.
	 */
	class RelationTable {

		Hashtable classesTable;

		public RelationTable() {
			// Capacity 20 with load factor 0.5, as in the instance index.
			classesTable = new Hashtable(20, 0.5f);
		}

		public void clear() {
			emptyHashtable(classesTable);
		}

		/**
		 * Prunes only nested tables that are empty after recursion and keeps every branch that
		 * still holds a relation; see specialEmptyHashtable.
		 */
		public void specialClear() {
			specialEmptyHashtable(classesTable);
		}

		/**
		 * Returns true only when the relation was not stored yet, creating missing levels on the
		 * way; a null id or a duplicate returns false and leaves the stored relations unchanged.
		 */
		public boolean add(String classId, String componentId,
				String relClassId, String relComponentId) {
			if (classId == null || componentId == null || relClassId == null
					|| relComponentId == null) {
				return false;
			}
			// All four ids are trimmed on the way in, so lookups must use trimmed ids to find them
			// again.
			classId = classId.trim();
			componentId = componentId.trim();
			relClassId = relClassId.trim();
			relComponentId = relComponentId.trim();
			Hashtable classTable = (Hashtable) classesTable.get(classId);
			if (classTable == null) {
				// Each intermediate level starts at capacity 10 with load factor 0.5 and rehashes
				// after 5 entries.
				classTable = new Hashtable(10, 0.5f);
				classesTable.put(classId, classTable);
			}
			Hashtable componentTable = (Hashtable) classTable.get(componentId);
			if (componentTable == null) {
				componentTable = new Hashtable(10,
						0.5f);
				classTable.put(componentId, componentTable);
			}
			Hashtable relClassTable = (Hashtable) componentTable
					.get(relClassId);
			if (relClassTable == null) {
				relClassTable = new Hashtable(10, 0.5f);
				componentTable.put(relClassId, relClassTable);
			}
			// The boolean result lets callers write SQL rows and inverse entries only for
			// relations that are new.
			if (relClassTable.get(relComponentId) != null) {
				return false;
			}
			// Key and value are the same id, so enumerating the values yields the related ids
			// directly.
			relClassTable.put(relComponentId, relComponentId);
			return true;
		}

		/**
		 * Uses the ids as given, without the trimming add applies, so callers pass ids in the
		 * stored form.
		 */
		public boolean contains(String classId, String componentId,
				String relClassId, String relComponentId) {
			Hashtable relClassTable = getHashtable(classId, componentId,
					relClassId);
			return relClassTable != null
					&& relClassTable.get(relComponentId) != null;
		}

		/**
		 * Removes one relation and prunes the relClassId level, and then the componentId level,
		 * when they become empty; the classId level itself is kept. Returns whether the id was
		 * present.
		 */
		public boolean remove(String classId, String componentId,
				String relClassId, String relComponentId) {
			Hashtable relClassTable = getHashtable(classId, componentId,
					relClassId);
			if (relClassTable == null) {
				return false;
			}
			boolean found = false;
			if (relClassTable.remove(relComponentId) != null) {
				found = true;
			}
			// Pruning also runs when nothing was removed but the innermost table was already
			// empty.
			if (relClassTable.isEmpty()) {
				Hashtable classTable = (Hashtable) classesTable
						.get(classId);
				Hashtable componentTable = (Hashtable) classTable
						.get(componentId);
				componentTable.remove(relClassId);
				if (componentTable.isEmpty()) {
					classTable.remove(componentId);
				}
			}
			return found;
		}

		private Hashtable getHashtable(String classId, String componentId,
				String relClassId) {
			Hashtable classTable = (Hashtable) classesTable.get(classId);
			if (classTable == null) {
				return null;
			}
			Hashtable componentTable = (Hashtable) classTable.get(componentId);
			if (componentTable == null) {
				return null;
			}
			Hashtable relClassTable = (Hashtable) componentTable
					.get(relClassId);
			if (relClassTable == null) {
				return null;
			}
			return relClassTable;
		}

		/**
		 * Returns keys of related components of class relClassId, or of every related class when
		 * relClassId is null; returns null, not an empty array, when the component or its matches
		 * are absent.
		 */
		public ComponentKey[] getRelatedComponents(String classId,
				String componentId, String relClassId) {
			if (componentId == null) {
				return null;
			}
			Hashtable classTable = (Hashtable) classesTable.get(classId);
			if (classTable == null) {
				return null;
			}
			Hashtable componentTable = (Hashtable) classTable.get(componentId);
			if (componentTable == null) {
				return null;
			}
			ArrayList list = new ArrayList(50);
			addComponentKeys(list, relClassId, componentTable);
			// An existing component entry with no matching class still gives null through this
			// size check.
			int nsize = list.size();
			if (nsize == 0) {
				return null;
			}
			ComponentKey[] ar = new ComponentKey[nsize];
			list.toArray(ar);
			return ar;
		}

		/**
		 * With a null class it calls itself once per related class key; those calls take the
		 * non-null branch, so recursion is never deeper than one level.
		 */
		private void addComponentKeys(ArrayList list, String relClassId,
				Hashtable componentTable) {
			if (relClassId == null) {
				for (Enumeration eClasses = componentTable.keys(); eClasses
						.hasMoreElements();) {
					String curRelClassId = (String) eClasses.nextElement();
					addComponentKeys(list, curRelClassId, componentTable);
				}
			} else {
				Hashtable relClassTable = (Hashtable) componentTable
						.get(relClassId);
				if (relClassTable == null) {
					return;
				}
				// Values are the related ids, since add stores each id as its own value.
				for (Enumeration eRel = relClassTable.elements(); eRel
						.hasMoreElements();) {
					String curCompId = (String) eRel.nextElement();
					list.add(new ComponentKey(relClassId, curCompId));
				}
			}
		}
	}

	/**
	 * Container that stores no elements itself: every element query and change is delegated to
	 * containerRelationEngine with this container's class and id. A temporary container is indexed
	 * in memory, but neither its Instances row nor its relations reach SQL.
	 */
	class RTContainer extends CContainer {

		/**
		 * Set only by the three-argument constructor; ObjectEngine passes its graphicsContainer
		 * flag here, and every other creation path leaves it false.
		 */
		boolean temporary;

		public RTContainer(String classId, String componentId, boolean temporary) {
			this(classId, componentId);
			this.temporary = temporary;
		}

		public RTContainer(String classId, String componentId) {
			// Trims the id so index keys match the trimmed lookups in InstancesTable.getComponent
			// and RelationTable.add.
			super(classId, componentId.trim());
		}

		public boolean isTemporary() {
			return temporary;
		}

		@Override
		public Enumeration getElements() {
			// Children are recomputed from the relation index on each call, so the enumeration
			// reflects the relations at that moment.
			return new ArrayEnumeration(containerRelationEngine
					.getChildren(this));
		}

		@Override
		public int size() {
			// The children array is rebuilt on every call; a null from the relation engine,
			// meaning no relation entry at all, counts as size 0.
			CComponent[] ar = containerRelationEngine.getChildren(this);
			if (ar == null) {
				return 0;
			}
			return ar.length;
		}

		@Override
		public boolean isEmpty() {
			// Derived from size, so it costs a full children lookup.
			return size() == 0;
		}

		@Override
		public boolean contains(String classID, String componentID) {
			// Checks the parent-to-child index only, which holds has_a relations; relations under
			// other link names are kept in SQL alone and are not seen here.
			String classId = this.getClassId();
			String componentId = this.getComponentId();
			return containerRelationEngine.contains(classId, componentId,
					classID, componentID);
		}

		@Override
		public void addElements(CComponent[] components) {
			// Adds has_a relations through the relation engine, which starts and ends a bulk
			// change on the property manager around them.
			containerRelationEngine.addChildren(this, components);
		}

		@Override
		public void addElement(CComponent component) {
			// A null element is ignored rather than passed to the relation engine.
			if (component == null) {
				return;
			}
			containerRelationEngine.addChild(this, component);
		}

		@Override
		public void dropElements(CComponent[] components, boolean dropElements)
				throws CContainerException {
			// Both dropElements overloads behave the same: they remove the has_a relations and
			// leave the child instances indexed.
			containerRelationEngine.removeChildren(this, components);
		}

		@Override
		public void dropElements(CComponent[] components)
				throws CContainerException {
			containerRelationEngine.removeChildren(this, components);
		}

		@Override
		public void dropElement(CComponent component) throws CContainerException {
			if (component == null) {
				return;
			}
			containerRelationEngine.removeChild(this, component);
		}

		@Override
		public CComponent getElement(String classId, String componentId) {
			// Returns null unless a has_a relation to that class and id exists, then fetches the
			// object from the instance index.
			if (!contains(classId, componentId)) {
				return null;
			}
			return instanceTable.getComponent(classId, componentId);
		}

		@Override
		public boolean equals(Object obj) {
			boolean rtnValue = false;
			// Equality is by class id and component id against any CContainer, so an RTContainer
			// equals another container object with the same keys.
			if (obj != null && obj instanceof CContainer) {
				CContainer container = (CContainer) obj;
				if (container.getClassId().equals(classId)
						&& container.getComponentId().equals(
								componentId)) {
					rtnValue = true;
				}
			}
			return rtnValue;
		}

		@Override
		public CBoundingBox getBoundingBox() {
			// Starts from the inherited box and merges each registered controller's contribution
			// in registration order.
			CBoundingBox box = super.getBoundingBox();
			for (Iterator i = containerControllers.iterator(); i.hasNext();) {
				IContainerController controller = (IContainerController) i
						.next();
				CBoundingBox delta = controller.getBoundingBox(this);
				// Controllers that return null contribute nothing; if neither the base box nor any
				// controller gives one, the result stays null.
				if (delta == null) {
					continue;
				}
				// A null base box is replaced by a fresh CBoundingBox before the first merge, so
				// the merge has a receiver.
				if (box == null) {
					box = new CBoundingBox();
				}
				box = box.merge(delta);
			}
			return box;
		}
	}

	/**
	 * Keeps parent-to-child relations in relationTable and the reverse in inverseRelationTable for
	 * has_a links only, and writes relations of any link name to the Relations table unless the
	 * parent is temporary or silent mode is on. Public add and remove methods bracket their work
	 * with startBulkChange and endBulkChange on the property manager and call
	 * addPropertiesToComponent or removePropertiesFromComponent for each pair.
	 */
	public class ContainerRelationEngine implements IContainerRelationEngine {

		RelationTable relationTable;

		RelationTable inverseRelationTable;

		/**
		 * Built from RELATIONS_NAME, which preInit prefixes before constructing this engine.
		 */
		CSQLTableName relationTableName;

		/**
		 * Catalog key under which the Relations table is looked up and registered.
		 */
		String relationKey;

		/**
		 * Null until createNewTable or loadData; ObjectEngine reads it directly to build bulk
		 * deletes and INSERT ... SELECT statements.
		 */
		CSQLTable sqlRelationTable;

		/**
		 * Suppresses the SQL writes of insert, batchInsert and the special deletes, and the has_a
		 * delete in removeChildInternal; the in-memory tables are still updated.
		 */
		boolean silentMode;

		/**
		 * Contains the name of the column that has the class of the component of
		 * one extreme of the relation.
		 */

		public static final String CLASSFIELD = "class";

		/**
		 * Contains the name of the column that has the id of the component of
		 * the first extreme of the relation.
		 */

		public static final String COMPONENTFIELD = "component";

		/**
		 * Contains the name of the column that has the relation name.
		 */

		public static final String RELATIONNAME = "relationname";

		/**
		 * Contains the name of the column that has the class of the component of
		 * the other extreme of the relation.
		 */

		public static final String RELATEDCLASSFIELD = "relatedclass";

		/**
		 * Contains the name of the column that has the id of the component of
		 * the other extreme of the relation.
		 */

		public static final String RELATEDCOMPONENTFIELD = "relatedcomponent";

		/**
		 * Contains the name of the column that has the id of the relationship.
		 */

		public static final String RELATIONID = "relation_id";

		/**
		 * Default relation name.
		 */

		public static final String DEFAULTRELATIONNAME = "has_a";

		public ContainerRelationEngine() {
			relationTable = new RelationTable();
			inverseRelationTable = new RelationTable();
			relationTableName = new CSQLTableName(RELATIONS_NAME, true);
			relationKey = "relation";
		}

		/**
		 * Empties both directions completely; the SQL table is left as it is.
		 */
		public void clear() {
			relationTable.clear();
			inverseRelationTable.clear();
		}

		/**
		 * Prunes empty branches in both directions after bulk removals.
		 */
		public void specialClear() {
			relationTable.specialClear();
			inverseRelationTable.specialClear();
		}

		/**
		 * Creates six columns in this order: class, component, relationname, relatedclass,
		 * relatedcomponent and an integer relation_id. The single-row insert and the batch
		 * statements fill columns by position, so this order matters.
		 */
		public void createNewTable() throws Exception {
			if (sqlRelationTable != null)
				return;
			// Create the relations table.
			CSQLCreateTable createTable = new CSQLCreateTable(relationTableName);
			// Creates the class column.
			CSQLCreateTableField field = new CSQLCreateTableField(CLASSFIELD,
					sqlVarcharType, false, null);
			createTable.addField(field);
			// Creates the component column.
			field = new CSQLCreateTableField(COMPONENTFIELD, sqlVarcharType,
					false, null);
			createTable.addField(field);
			// Creates the relationname column.
			CSQLConstantValue constant = new CSQLVarcharValue(CSQLType
					.createVarChar(150));
			// The relationname column is given the constant has_a as its value argument.
			constant.setValue(DEFAULTRELATIONNAME);
			field = new CSQLCreateTableField(RELATIONNAME, sqlVarcharType,
					false, constant);
			createTable.addField(field);
			// Creates the relatedclass column.
			field = new CSQLCreateTableField(RELATEDCLASSFIELD, sqlVarcharType,
					false, null);
			createTable.addField(field);
			// Creates the relatedcomponent column.
			field = new CSQLCreateTableField(RELATEDCOMPONENTFIELD,
					sqlVarcharType, false, null);
			createTable.addField(field);
			// Creates the relation_id column.
			field = new CSQLCreateTableField(RELATIONID, CSQLType
					.createInteger(), true, null);
			// relation_id is the only column built with true as its third argument.
			createTable.addField(field);

			// Exceute the create table.
			sqlRelationTable = ((IViewComposer) viewComposer.getObject())
					.createTable(relationTableName.getTableName(), createTable);
			clear();
		}

		/**
		 * Drops the Relations table if it exists and forgets it even when the drop throws.
		 */
		public void deleteTheOldTable() {
			try {
				if (sqlRelationTable != null) {
					((IDBEngine) dbEngine.getObject()).executeUpdate(new CSQLDropTable(sqlRelationTable));
				}
				sqlRelationTable = null;
			} catch (Exception e) {
				sqlRelationTable = null;
			}
		}

		/**
		 * Same flow as the instance store's loadData, except that errors are handed to the
		 * exception manager instead of being thrown.
		 */
		public void loadData() {
			try {
				CSQLTableName tableName1 = ((ICatalog) catalog.getObject()).getSQLTableName(relationKey);
				if (tableName1 == null) {
					createNewTable();
				} else {
					((IViewComposer) viewComposer.getObject()).createTable(relationKey,
							tableName1, relationTableName);
					sqlRelationTable = ((IViewComposer) viewComposer.getObject()).
							handleTable(relationKey, relationTableName);
				}
			} catch (Exception e) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
			}
		}

		/**
		 * Reads back the relations using the column names createNewTable defines.
		 */
		public void readData() throws Exception {
			loadRelations(sqlRelationTable, "class", "component", "relatedclass",
					"relatedcomponent");
		}

		/*
		 * Reads the distinct relations from the given table into the relation
		 * tables and fires one has_a event per source container.
		 */
		public void loadRelations(CSQLTable relTable, String classAttr,
				String compAttr, String r_classAttr, String r_compAttr)
				throws Exception {
			// Grouping by the four key columns acts as a distinct over the relations, so rows that
			// differ only in relationname or relation_id collapse into one, and every one of them
			// enters the in-memory has_a tables.
			CSQLSelect relationSelect = new CSQLSelect();
			// getting unique relations
			CSQLFieldExpression classIdExpression = new CSQLFieldExpression(new CSQLFieldString(classAttr));
			CSQLFieldExpression componentIdExpression = new CSQLFieldExpression(new CSQLFieldString(compAttr));
			CSQLFieldExpression relatedClassIdExpression = new CSQLFieldExpression(new CSQLFieldString(r_classAttr));
			CSQLFieldExpression relatedComponentIdExpression = new CSQLFieldExpression(new CSQLFieldString(r_compAttr));
			relationSelect.addSelectExpresssion(classIdExpression);
			relationSelect.addSelectExpresssion(componentIdExpression);
			relationSelect.addSelectExpresssion(relatedClassIdExpression);
			relationSelect.addSelectExpresssion(relatedComponentIdExpression);
			relationSelect.addGroupBy(classIdExpression);
			relationSelect.addGroupBy(componentIdExpression);
			relationSelect.addGroupBy(relatedClassIdExpression);
			relationSelect.addGroupBy(relatedComponentIdExpression);
			relationSelect.addFrom(relTable);
			IResultSet relationRs = ((IDBEngine) dbEngine.getObject()).executeQuery(relationSelect);
			try {
			// Columns are located by label, ignoring case, so the attribute names need not match
			// the table's letter case.
			int classIdIndex = getFieldIndex(relationRs.getMetaData(), classAttr);
			int componentIdIndex = getFieldIndex(relationRs.getMetaData(), compAttr);
			int relatedClassIdIndex = getFieldIndex(relationRs.getMetaData(), r_classAttr);
			int relatedComponentIdIndex = getFieldIndex(relationRs.getMetaData(), r_compAttr);
			ArrayList added = new ArrayList();
			CContainer sourceContainer = null;
			// Targets are batched per consecutive source: when the resolved source changes, the
			// collected targets go out in one ADD_ELEMENTS_TO_CONTAINER event. No ORDER BY is
			// added, so one container can receive several events. Example: rows (A,x), (A,y),
			// (B,z), (A,w) give events A:[x,y], B:[z], A:[w].
			while (relationRs.next()) {
				String scId = relationRs.getString(classIdIndex);
				String scmId = relationRs.getString(componentIdIndex);
				String rcId = relationRs.getString(relatedClassIdIndex);
				String rcmId = relationRs.getString(relatedComponentIdIndex);
				// Both tables are filled for every row, even when the components are not indexed;
				// only the event needs both ends resolved.
				relationTable.add(scId, scmId, rcId, rcmId);
				inverseRelationTable.add(rcId, rcmId, scId, scmId);
				// The search engine reads the same instance index, so readData on the instance
				// store must run first for events to fire.
				CComponent sourceComp = searchEngine.getComponent(scId, scmId);
				CComponent targetComp = searchEngine.getComponent(rcId, rcmId);
				if (sourceComp != null && targetComp != null) {
					// Sources are compared by object identity, so a different object with the same
					// keys starts a new batch.
					if (sourceContainer != null && sourceContainer != sourceComp) {
						CObjectEngineEvent event = new CObjectEngineEvent(
								CObjectEngineEvent.ADD_ELEMENTS_TO_CONTAINER,
								sourceContainer, added, "has_a");
						objectEngine.fireEvent(event);
						added.clear();
					}
					added.add(targetComp);
					// The cast requires the source of every resolved relation to be a container.
					sourceContainer = (CContainer) sourceComp;
				}
			}
			// Flushes the last batch, which the loop itself never sends.
			if (sourceContainer != null && added.size() > 0) {
				CObjectEngineEvent event = new CObjectEngineEvent(
						CObjectEngineEvent.ADD_ELEMENTS_TO_CONTAINER,
						sourceContainer, added, "has_a");
				objectEngine.fireEvent(event);
				added.clear();
			}
			} finally {
				// The result set is closed even when an event listener throws.
				relationRs.close();
			}
		}

		/**
		 * Registers the Relations table in the catalog; the guard tests the kernel's instance
		 * store, not this engine's table.
		 */
		public void saveData() {
			try {
				if (instanceTable == null) {
					return;
				}
				CSQLTableName tableName1 = ((ICatalog) catalog.getObject()).
						registerCatalog(relationKey, relationTableName.getTableName());
				if (tableName1 != null) {
					((IViewComposer) viewComposer.getObject()).
							createTable(relationKey, relationTableName, tableName1);
				}
			} catch (Exception e) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
			}
		}

		/**
		 * A null link name is read as has_a, which also goes into the in-memory tables.
		 */
		public void addChild(CContainer parent, CComponent child) {
			addExternalRelation(parent, null, child);
		}

		/*
		 * Adds a source-to-target relation inside a bulk change of the
		 * component property manager.
		 */
		@Override
		public void addExternalRelation(CContainer source, String rel, CComponent target) {
			try {
				// endBulkChange runs in finally, so the bulk change is closed even when
				// addChildInternal throws.
				componentPropertyManager.startBulkChange();
				addChildInternal(source, rel, target);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		/**
		 * Writes one row from ids alone; neither in-memory table nor the property manager is
		 * updated, and silent mode suppresses the row.
		 */
		@Override
		public void addExternalRelation(String sourceClassId,
				String sourceComponentId, String relationId,
				String targetClassId, String targetComponentId) {
			try {
				componentPropertyManager.startBulkChange();
				insert(sourceClassId, sourceComponentId, relationId, targetClassId,
						targetComponentId);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		@Override
		public void addExternalRelations(CContainer[] sources, String rel,
				CComponent[] targets) {
			try {
				componentPropertyManager.startBulkChange();
				addChildrenInternal(sources, rel, targets);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		@Override
		public void addExternalRelations(String sourceClassId,
				String[] sourceComponentId, String relationId,
				String targetClassId, String[] targetComponentId) {
			try {
				componentPropertyManager.startBulkChange();
				batchInsert(sourceClassId, sourceComponentId, relationId, targetClassId,
						targetComponentId);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		public void addChildren(CContainer parent, CComponent[] children) {
			// Null or empty input returns before any bulk change is started.
			if (children == null || children.length == 0) {
				return;
			}
			try {
				componentPropertyManager.startBulkChange();
				// Each child goes through the same path as a single addChild, so only new has_a
				// relations produce rows.
				for (int i = 0; i < children.length; i++) {
					addChildInternal(parent, null, children[i]);
				}
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		/**
		 * Properties are propagated first, for every link name. Then a has_a relation goes into
		 * both in-memory tables and, unless the parent is temporary, into SQL only when it was
		 * new; other link names are only written to SQL. The cast requires the parent to be an
		 * RTContainer.
		 */
		private void addChildInternal(CContainer parent, String rel, CComponent child) {
			boolean temporary = ((RTContainer) parent).isTemporary();
			componentPropertyManager.addPropertiesToComponent(parent, child, temporary);
			String parentClassId = parent.getClassId();
			String parentCompId = parent.getComponentId();
			String relation;
			// A null link name becomes has_a before the comparison below.
			if (rel == null) {
				relation = "has_a";
			} else {
				relation = rel;
			}
			String childClassId = child.getClassId();
			String childCompId = child.getComponentId();
			// only has_a relations are kept in the in-memory relation tables
			if (relation.equals("has_a")) {
				// The SQL insert sits between the two in-memory adds; when relationTable already
				// had the pair, neither SQL nor the inverse table changes, so a duplicate is not
				// written twice.
				if (relationTable.add(parentClassId, parentCompId,
						childClassId, childCompId)) {
					if (!temporary) {
						insert(parentClassId, parentCompId, relation, childClassId, childCompId);
					}
					inverseRelationTable.add(childClassId, childCompId,
							parentClassId, parentCompId);
				}
			} else {
				if (!temporary) {
					insert(parentClassId, parentCompId, relation, childClassId, childCompId);
				}
			}
		}

		private void addChildrenInternal(CContainer[] parent, String rel, CComponent[] child) {
			// Temporary status is taken from parent[0] and applied to the whole batch; the arrays
			// are paired by index and must have the same length.
			boolean temporary = ((RTContainer) parent[0]).isTemporary();
			for (int i = 0; i < parent.length; i++) {
				componentPropertyManager.addPropertiesToComponent(parent[i], child[i], temporary);
			}
			// Unlike addChildInternal, none of these pairs enter relationTable or
			// inverseRelationTable, whatever the link name.
			if (!temporary) {
				batchInsert(parent, rel, child);
			}
		}

		/**
		 * Builds one INSERT with a placeholder for every column and runs it once per row through a
		 * batch statement. Each row sets the five key columns; any further column, such as
		 * relation_id in a table made by createNewTable, keeps a null parameter. A null rel is
		 * written as given, not replaced by has_a.
		 */
		private void batchInsert(CContainer[] parent, String rel, CComponent[] child) {
			if (silentMode) {
				return;
			}
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
				CSQLInsert sqlInsert = new CSQLInsert(sqlRelationTable);
				for (int i = 0; i < sqlFields.length; i++) {
					sqlInsert.addFieldValue(sqlFields[i], new CSQLPlaceholderValue());
				}
				// params is preallocated with the same row count, so toArray copies the built rows
				// into it instead of allocating a new array. Example: two pairs and six fields
				// give a 2×6 matrix whose index 5 stays null.
				Object[][] params = new Object[parent.length][sqlFields.length];
				ArrayList paramsList = new ArrayList();
				for (int i = 0; i < parent.length; i++) {
					Object[] param = new Object[sqlFields.length];
					param[0] = parent[i].getClassId();
					param[1] = parent[i].getComponentId();
					param[2] = rel;
					param[3] = child[i].getClassId();
					param[4] = child[i].getComponentId();
					paramsList.add(param);
				}
				paramsList.toArray(params);
				CSQLBatchStatement batchInsert = new CSQLBatchStatement(sqlInsert);
				// The batch statement pairs each parameter row with the placeholder order of the
				// insert, which is the table's column order.
				batchInsert.setParams(params);
				((IDBEngine) dbEngine.getObject()).executeUpdate(batchInsert);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception e1) {
					if (exceptionManager != null) {
						((IExceptionManager) exceptionManager.getObject()).throwException(e);
					}
				}
			}
		}

		private void batchInsert(String sourceClassId, String[] sourceComponentId,
				String relationId, String targetClassId, String[] targetComponentId) {
			if (silentMode) {
				return;
			}
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
				CSQLInsert sqlInsert = new CSQLInsert(sqlRelationTable);
				for (int i = 0; i < sqlFields.length; i++) {
					sqlInsert.addFieldValue(sqlFields[i], new CSQLPlaceholderValue());
				}
				// Same layout as the container variant; sourceComponentId and targetComponentId
				// are paired by index and must have the same length.
				Object[][] params = new Object[sourceComponentId.length][sqlFields.length];
				ArrayList paramsList = new ArrayList();
				for (int i = 0; i < sourceComponentId.length; i++) {
					Object[] param = new Object[sqlFields.length];
					param[0] = sourceClassId;
					param[1] = sourceComponentId[i];
					param[2] = relationId;
					param[3] = targetClassId;
					param[4] = targetComponentId[i];
					paramsList.add(param);
				}
				paramsList.toArray(params);
				CSQLBatchStatement batchInsert = new CSQLBatchStatement(sqlInsert);
				batchInsert.setParams(params);
				((IDBEngine) dbEngine.getObject()).executeUpdate(batchInsert);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception e1) {
					if (exceptionManager != null) {
						((IExceptionManager) exceptionManager.getObject()).throwException(e);
					}
				}
			}
		}

		public void setSilentMode(boolean mode) {
			silentMode = mode;
		}

		/**
		 * Sets only the first five columns; relationId is written as given, so callers resolve a
		 * null link name before calling.
		 */
		private void insert(String sourceClassId, String sourceComponentId,
				String relationId, String targetClassId, String targetComponentId) {
			if (silentMode) {
				return;
			}
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				// Precondition: sqlRelationTable is set; the position of each value follows the
				// column order of createNewTable.
				CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
				CSQLInsert sqlInsert = new CSQLInsert(sqlRelationTable);
				sqlInsert.addFieldValue(sqlFields[0], new CSQLVarcharValue(sqlVarcharType, sourceClassId));
				sqlInsert.addFieldValue(sqlFields[1], new CSQLVarcharValue(sqlVarcharType, sourceComponentId));
				sqlInsert.addFieldValue(sqlFields[2], new CSQLVarcharValue(sqlVarcharType, relationId));
				sqlInsert.addFieldValue(sqlFields[3], new CSQLVarcharValue(sqlVarcharType, targetClassId));
				sqlInsert.addFieldValue(sqlFields[4], new CSQLVarcharValue(sqlVarcharType, targetComponentId));
				((IDBEngine) dbEngine.getObject()).executeUpdate(sqlInsert);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception e1) {
					if (exceptionManager != null) {
						((IExceptionManager) exceptionManager.getObject()).throwException(e);
					}
				}
			}
		}

		/**
		 * Removes the pair in memory only: properties are detached and both tables updated, but no
		 * SQL runs; callers delete the rows in bulk afterwards with deleteContainerSpecial or
		 * deleteComponentSpecial.
		 */
		public void removeChildSpecial(CContainer parent, CComponent child) {
			removeChildSpecial(parent, child, false);
		}

		public void removeChildSpecial(CContainer parent, CComponent child,
				boolean isWholeComponentDeletion) {
			// The third argument tells the property manager whether the child is being deleted as
			// a whole; the two-argument overload passes false.
			componentPropertyManager.removePropertiesFromComponent(parent, child, isWholeComponentDeletion);
			String parentClassId = parent.getClassId();
			String parentCompId = parent.getComponentId();
			String childClassId = child.getClassId();
			String childCompId = child.getComponentId();
			// The inverse entry is removed only when the forward one existed, keeping both
			// directions symmetric.
			if (relationTable.remove(parentClassId, parentCompId,
					childClassId, childCompId)) {
				inverseRelationTable.remove(childClassId, childCompId,
						parentClassId, parentCompId);
			}
		}

		/**
		 * Deletes has_a rows whose related class is Component and whose related id appears in
		 * column componentId of the select; silent mode skips it.
		 */
		public void deleteComponentSpecial(CSQLSelect select, String componentId) {
			if (silentMode) {
				return;
			}
			deleteCompSpecial(select, componentId, "has_a");
		}

		private void deleteCompSpecial(CSQLSelect select, String componentId, String relationId) {
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] sqlFields = sqlRelationTable.getSQLFields();
				CSQLDelete delete = new CSQLDelete(sqlRelationTable);
				CSQLSelect select1 = new CSQLSelect();
				// The select is wrapped as derived table temporary_delete_select and correlated
				// with each relation row through EXISTS.
				select1.addFrom(new CSQLSelectTableSource("temporary_delete_select", select));
				CSQLCompareConstraint relationidConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(sqlFields[2]),
						CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(100), relationId)));
				CSQLCompareConstraint relatedclassidConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(sqlFields[3]),
						CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), "Component")));
				CSQLCompareConstraint relatedcomponentidConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(sqlFields[4]),
						CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("temporary_delete_select"), componentId)));
				CSQLAndConstraint andConstraint = new CSQLAndConstraint(relatedclassidConstraint, relatedcomponentidConstraint);
				CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(andConstraint, relationidConstraint);
				select1.setWhere(andConstraint2);
				CSQLExistsConstraint existsExpression = new CSQLExistsConstraint(select1);
				delete.setWhereClause(existsExpression);
				((IDBEngine) dbEngine.getObject()).executeUpdate(delete);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception e1) {
					if (exceptionManager != null) {
						((IExceptionManager) exceptionManager.getObject()).throwException(e);
					}
				}
			}
		}

		/**
		 * Removes relations in both directions for the containers the select names; has_a
		 * restricts only the outgoing side.
		 */
		public void deleteContainerSpecial(CSQLSelect select, String containerId, String componentId) {
			if (silentMode) {
				return;
			}
			deleteSpecial(select, containerId, componentId, "has_a");
		}

		public void deleteContainerSpecial(CSQLSelect select, String containerId, String componentId, String relationId) {
			if (silentMode) {
				return;
			}
			deleteSpecial(select, containerId, componentId, relationId);
		}

		/**
		 * A relation row is deleted when some row of the select matches it as parent (class,
		 * component and relationname equal to refRoleName) or as child (relatedclass and
		 * relatedcomponent, any relation name). Example: select row (Room,r1) with has_a deletes
		 * (Room,r1,has_a,Wall,w1) and (Floor,f1,contains,Room,r1) but keeps
		 * (Room,r1,contains,Door,d1).
		 */
		private void deleteSpecial(CSQLSelect select, String classId,
				String instanceId, String refRoleName) {
			try {

				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLSelect sel = new CSQLSelect();

				// classId and instanceId name columns of the select, reached through the derived
				// table alias temporary_delete_select.
				CSQLSelectTableSource sts = new CSQLSelectTableSource(
						"temporary_delete_select", select);
				sel.addFrom(sts);

				CSQLCompareConstraint pos_con1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[0]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
						new CSQLViewName("temporary_delete_select"),
						classId)));
				CSQLCompareConstraint pos_con2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
						new CSQLViewName("temporary_delete_select"),
						instanceId)));
				CSQLCompareConstraint pos_con3 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[2]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						CSQLType.createVarChar(100), refRoleName)));
				CSQLCompareConstraint neg_con1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[3]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
						new CSQLViewName("temporary_delete_select"),
						classId)));
				CSQLCompareConstraint neg_con2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[4]),
						CSQLComparisonOperator.EQUALS,
						new CSQLFieldExpression(new CSQLFieldString(
						new CSQLViewName("temporary_delete_select"),
						instanceId)));

				CSQLAndConstraint add1 = new CSQLAndConstraint(pos_con1,
						pos_con2);
				CSQLAndConstraint add2 = new CSQLAndConstraint(add1, pos_con3);
				CSQLAndConstraint add3 = new CSQLAndConstraint(neg_con1,
						neg_con2);

				// The outgoing side requires the role name, the incoming side does not.
				sel.setWhere(new CSQLOrConstraint(add2, add3));
				CSQLConstraint c = new CSQLExistsConstraint(sel);
				del.setWhereClause(c);
				((IDBEngine) dbEngine.getObject()).executeUpdate(del);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);

				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		@Override
		public boolean removeExternalRelation(CContainer parent,
				String linkName, CComponent child) {
			// The bulk change is closed in finally even when the removal throws.
			try {
				componentPropertyManager.startBulkChange();
				return removeChildInternal(parent, linkName, child);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		@Override
		public boolean removeChild(CContainer parent, CComponent child) {
			try {
				componentPropertyManager.startBulkChange();
				return removeChildInternal(parent, null, child);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		/**
		 * Detaches properties first. For has_a the pair is removed from memory, and only if it was
		 * there the row is deleted when the parent is not temporary and silent mode is off; the
		 * result is true only when the pair was in memory. For other link names the row is deleted
		 * unless the parent is temporary, and true is returned without checking that a row
		 * existed.
		 */
		private boolean removeChildInternal(CContainer parent, String linkName,
				CComponent child) {
			boolean parentIsTemp = ((RTContainer) parent).isTemporary();

			componentPropertyManager
					.removePropertiesFromComponent(parent, child);

			String parentClassId = parent.getClassId();
			String parentInstanceId = parent.getComponentId();
			// A null link name is read as has_a; the raw linkName is still passed to delete, which
			// applies the same default.
			String realLinkName = linkName == null ? "has_a" : linkName;
			String childClassId = child.getClassId();
			String childInstanceId = child.getComponentId();

			// "has_a" relations are also kept in the in-memory relation tables.
			if (realLinkName.equals("has_a")) {
				if (relationTable.remove(parentClassId, parentInstanceId,
						childClassId, childInstanceId) == true) {
					// internalRemove sets silent mode while it unlinks children, since it deletes
					// their relation rows in one statement beforehand.
					if (!parentIsTemp && !silentMode)
						delete(parentClassId, parentInstanceId, linkName,
								childClassId, childInstanceId);

					inverseRelationTable.remove(childClassId, childInstanceId,
							parentClassId, parentInstanceId);
					return true;
				}
			} else if (!parentIsTemp) {
				delete(parentClassId, parentInstanceId, linkName, childClassId,
						childInstanceId);
				return true;
			}

			return false;
		}

		/**
		 * Remove external relations using link name
		 */
		@Override
		public boolean removeExternalRelations(CContainer[] container,
				String linkName, CComponent[] children) {
			try {
				componentPropertyManager.startBulkChange();
				return removeChildrenInternal(container, linkName, children);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		/**
		 * Remove external relations from database
		 */
		@Override
		public boolean removeExternalRelation(String parentClassId,
				String parentInstanceId, String linkName, String childClassId,
				String childInstanceId) {
			// Deletes the row by ids only; memory and properties are untouched and the result is
			// always true, since delete reports its own errors.
			try {
				componentPropertyManager.startBulkChange();
				delete(parentClassId, parentInstanceId, linkName, childClassId,
						childInstanceId);
				return true;
			} finally {
				componentPropertyManager.endBulkChange();
			}

		}

		/**
		 * Remove external relations using link name
		 */
		@Override
		public boolean removeExternalRelations(String parentClassId,
				String[] parentInstanceIds, String linkName,
				String childClassId, String[] childInstanceIds) {

			// The result is batchDelete's: false only when the statement failed.
			try {
				componentPropertyManager.startBulkChange();
				return batchDelete(parentClassId, parentInstanceIds, linkName,
						childClassId, childInstanceIds);
			} finally {
				componentPropertyManager.endBulkChange();
			}
		}

		public boolean removeChildren(CContainer parent, CComponent[] children) {
			// A null or empty array returns false without starting a bulk change.
			if (children != null && children.length != 0) {
				try {
					componentPropertyManager.startBulkChange();
					boolean removed = false;

					// The or-assignment keeps iterating after a success, so every child is
					// processed and the result is true when at least one pair was removed.
					for (int i = 0; i < children.length; i++)
						removed |= removeChildInternal(parent, null,
								children[i]);

					return removed;
				} finally {
					componentPropertyManager.endBulkChange();
				}
			} else {
				return false;
			}
		}

		private boolean removeChildrenInternal(CContainer[] container,
				String linkName, CComponent[] children) {
			// A null or empty container array, or a null first element, returns false before any
			// property is touched.
			if (container == null || container.length <= 0
					|| container[0] == null)
				return false;
			boolean parentIsTemp = false;
			// Temporary status of container[0] governs the whole batch; the arrays are paired by
			// index and must have the same length.
			parentIsTemp = ((RTContainer) container[0]).isTemporary();

			for (int i = 0; i < container.length; i++)
				componentPropertyManager.removePropertiesFromComponent(
						container[i], children[i], parentIsTemp);

			// For temporary parents only properties are detached and false is returned; the
			// in-memory tables are not changed on either path.
			if (!parentIsTemp) {
				batchDelete(container, linkName, children);
				return true;
			} else
				return false;
		}

		/**
		 * Builds a WHERE clause of column = placeholder for every column, AND-chained in column
		 * order, and runs it once per parameter row. Rows carry the five key values in positions 0
		 * to 4, any further position keeps null, and linkName is passed as given.
		 */
		private boolean batchDelete(CContainer[] container, String linkName,
				CComponent[] children) {
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLConstraint comp = null;

				// Chaining gives ((c0 AND c1) AND c2) and so on, one comparison per column of the
				// table.
				for (int i = 0; i < relationFields.length; i++) {
					CSQLCompareConstraint com = new CSQLCompareConstraint(
							new CSQLFieldExpression(relationFields[i]),
							CSQLComparisonOperator.EQUALS,
							new CSQLPlaceholderExpression(
							new CSQLPlaceholderValue()));

					if (comp == null)
						comp = com;
					else
						comp = new CSQLAndConstraint(comp, com);
				}

				// Array.newInstance with dimensions {n, fields} yields an Object[n][fields]
				// matrix; toArray then replaces its rows with the built ones.
				int[] dim = { container.length, relationFields.length };
				Object[][] instanceList = (Object[][]) Array.newInstance(
						Object.class, dim);
				ArrayList<Object[]> rows = new ArrayList<Object[]>();

				for (int i = 0; i < container.length; i++) {
					Object[] row = new Object[relationFields.length];
					row[0] = container[i].getClassId();
					row[1] = container[i].getComponentId();
					row[2] = linkName;
					row[3] = children[i].getClassId();
					row[4] = children[i].getComponentId();
					rows.add(row);
				}
				rows.toArray(instanceList);

				// The same WHERE clause is used for every row; only the parameters change between
				// executions.
				del.setWhereClause(comp);
				CSQLBatchStatement updateInstance = new CSQLBatchStatement(del);
				updateInstance.setParams(instanceList);
				((IDBEngine) dbEngine.getObject())
						.executeUpdate(updateInstance);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
				return true;
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
				return false;
			}
		}

		private boolean batchDelete(String parentClassId,
				String[] parentInstanceIds, String linkName,
				String childClassId, String[] childInstanceIds) {
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLConstraint comp = null;

				for (int i = 0; i < relationFields.length; i++) {
					CSQLCompareConstraint com = new CSQLCompareConstraint(
							new CSQLFieldExpression(relationFields[i]),
							CSQLComparisonOperator.EQUALS,
							new CSQLPlaceholderExpression(
							new CSQLPlaceholderValue()));

					if (comp == null)
						comp = com;
					else
						comp = new CSQLAndConstraint(comp, com);
				}

				int[] dim = { parentInstanceIds.length, relationFields.length };
				Object[][] instanceList = (Object[][]) Array.newInstance(
						Object.class, dim);
				ArrayList<Object[]> rows = new ArrayList<Object[]>();

				for (int i = 0; i < parentInstanceIds.length; i++) {
					Object[] row = new Object[relationFields.length];
					row[0] = parentClassId;
					row[1] = parentInstanceIds[i];
					row[2] = linkName;
					row[3] = childClassId;
					row[4] = childInstanceIds[i];
					rows.add(row);
				}
				rows.toArray(instanceList);

				del.setWhereClause(comp);
				CSQLBatchStatement updateInstance = new CSQLBatchStatement(del);
				updateInstance.setParams(instanceList);
				((IDBEngine) dbEngine.getObject())
						.executeUpdate(updateInstance);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
				return true;
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}

				return false;
			}

		}

		/**
		 * Matches all five key columns; a null linkName is read as has_a, so callers can pass the
		 * raw argument through.
		 */
		private void delete(String parentClassId, String parentInstanceId,
				String linkName, String childClassId, String childInstanceId) {
			try {
				String rln = linkName == null ? "has_a" : linkName;
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
				CSQLField[] relationFields = sqlRelationTable.getSQLFields();
				CSQLDelete del = new CSQLDelete(sqlRelationTable);
				CSQLCompareConstraint posi1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[0]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, parentClassId)));
				CSQLCompareConstraint posi2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, parentInstanceId)));
				CSQLCompareConstraint posi3 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[2]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, rln)));
				CSQLCompareConstraint neg1 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[3]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, childClassId)));
				CSQLCompareConstraint neg2 = new CSQLCompareConstraint(
						new CSQLFieldExpression(relationFields[4]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, childInstanceId)));

				// The grouping (p1 AND p2) AND ((p3 AND n1) AND n2) does not change the meaning:
				// all five conditions must hold.
				CSQLAndConstraint add1 = new CSQLAndConstraint(posi1, posi2);
				CSQLAndConstraint add2 = new CSQLAndConstraint(posi3, neg1);
				CSQLAndConstraint add3 = new CSQLAndConstraint(add2, neg2);

				CSQLAndConstraint fin = new CSQLAndConstraint(add1, add3);

				del.setWhereClause(fin);
				((IDBEngine) dbEngine.getObject()).executeUpdate(del);
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
				if (exceptionManager != null)
					((IExceptionManager) exceptionManager.getObject())
							.throwException(e);

				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				} catch (Exception ex) {
					if (exceptionManager != null)
						((IExceptionManager) exceptionManager.getObject())
								.throwException(e);
				}
			}
		}

		@Override
		public boolean contains(CContainer parent, CComponent component) {
			return contains(parent.getClassId(), parent.getComponentId(),
					component.getClassId(), component.getComponentId());
		}

		public boolean contains(String parentClassId, String parentInstanceId,
				String childClassId, String childInstanceId) {
			return relationTable.contains(parentClassId, parentInstanceId,
					childClassId, childInstanceId);
		}

		@Override
		public CComponent[] getChildren(CContainer parent) {
			return getChildren(parent.getClassId(), parent.getComponentId());
		}

		@Override
		public CComponent[] getChildren(String id, String instId) {
			// Returns null when the parent has no relation entry; otherwise an array, possibly
			// empty, of related components that are still indexed.
			List<CComponent> l = getList(true, id, instId, null);

			// Null here comes from getList when the relation index has no keys for the parent.
			if (l == null)
				return null;

			CComponent[] r = new CComponent[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		@Override
		public CComponent[] getChildren(CContainer parent,
				CClass structuralClassType) {
			// Filters by the related class name, so only children of that structural class are
			// returned.
			return getChildren(parent.getClassId(), parent.getComponentId(),
					structuralClassType.getName());
		}

		@Override
		public CComponent[] getChildren(String id, String instId,
				String structuralClassType) {
			List<CComponent> l = getList(true, id, instId, structuralClassType);

			if (l == null)
				return null;

			CComponent[] r = new CComponent[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		@Override
		public CContainer[] getParents(CComponent component) {
			return getParents(component.getClassId(), component
					.getComponentId());
		}

		@Override
		public CContainer[] getParents(String id, String instId) {
			List<CComponent> l = getList(false, id, instId, null);

			if (l == null)
				return null;

			CContainer[] r = new CContainer[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		@Override
		public CContainer[] getParents(CComponent component,
				CClass structuralClassType) {
			return getParents(component.getClassId(), component.getComponentId(),
					structuralClassType.getName());
		}

		@Override
		public CContainer[] getParents(String id, String instId,
				String structuralClassType) {
			List<CComponent> l = getList(false, id, instId, structuralClassType);

			if (l == null)
				return null;

			CContainer[] r = new CContainer[l.size()];
			l.toArray(r);
			l.clear();

			return r;
		}

		/**
		 * insideOut true reads children from relationTable, false reads parents from
		 * inverseRelationTable; keys whose component is no longer indexed are dropped, so the list
		 * can be empty while keys exist.
		 */
		private List<CComponent> getList(boolean insideOut, String id,
				String instId, String structuralClassType) {

			ArrayList<CComponent> list = new ArrayList<CComponent>(300);

			ComponentKey[] keys;

			if (insideOut)
				keys = relationTable.getRelatedComponents(id, instId,
						structuralClassType);
			else
				keys = inverseRelationTable.getRelatedComponents(id, instId,
						structuralClassType);

			if (keys == null)
				return null;

			for (int i = 0; i < keys.length; i++) {
				// Related objects are resolved through the instance index, so the returned objects
				// are the indexed instances rather than new ones.
				CComponent related = instanceTable.getComponent(keys[i].getClassId(),
						keys[i].getComponentId());
				if (related != null)
					list.add(related);
			}

			return list;
		}
	}

	/**
	 * Lookups over the instance index; only the query-based getComponents touches the database,
	 * and it too returns indexed objects only.
	 */
	class SearchEngine implements ISearchEngine {

		/**
		 * Plain components live under the class id Component.
		 */
		public CComponent getComponent(String componentId) {
			return getComponent("Component", componentId);
		}

		public CComponent[] getComponents() {
			return instanceTable.getOnlyComponents();
		}

		public CComponent[] getComponents(String class_id) {
			return instanceTable.getComponents(class_id);
		}

		public CContainer getContainer(String class_id, String componentId) {
			// Returns null for the Component class; for other classes the cast requires the
			// indexed object to be a container.
			if (class_id.equals("Component"))
				return null;
			return (CContainer) instanceTable.getComponent(class_id,componentId);
		}

		public CContainer[] getContainers(String class_id) {
			return instanceTable.getContainers(class_id);
		}

		public CContainer[] getContainers() {
			return instanceTable.getAllContainers();
		}

		public CComponent[] getInstances() {
			return instanceTable.getInstances();
		}

		public CComponent getComponent(String class_id, String componentId) {
			return instanceTable.getComponent(class_id,componentId);
		}

		/**
		 * Runs the query, finds the id column by label, and returns indexed components for the
		 * ids; rows whose component is not indexed are skipped. With class_id null, each row's
		 * class is read from a column labelled class. Any failure becomes a CSearchEngineException
		 * with the cause attached.
		 */
		public CComponent[] getComponents(String class_id,  CSQLSelect query, String componentId) throws CSearchEngineException {
			try {

				IResultSet rs = ((IDBEngine)dbEngine.getObject()).executeQuery(query);
				int index = getFieldIndex(rs.getMetaData(),componentId);
				// Zero means no column label matched, so the lookup is repeated with the trimmed
				// name.
				if (index==0)
					index = getFieldIndex(rs.getMetaData(),componentId.trim());

				ArrayList list = new ArrayList(10);

				while (rs.next()) {
					String component_id = rs.getString(index);

					// Without a given class, each row names its own class
					String rowClassId = class_id == null ? rs.getString("class") : class_id;

					CComponent component = instanceTable.getComponent(rowClassId,component_id);
					if (component!=null)
						list.add(component);
				}

				rs.close();

				CComponent result[] = new CComponent[list.size()];
				list.toArray(result);

				return result;
			} catch (Exception e) {
				CSearchEngineException exception = new CSearchEngineException();
				exception.setPreviousException(e);
				// The message is passed through CI18n for translation before it is set.
				exception.setMessage(CI18n.getString("Error fetching components"));
				throw exception;
			}
		}

		public CComponent[] getComponents(CSQLSelect query, String componentId) throws CSearchEngineException {
			return getComponents(null,query,componentId);
		}
	}

	/**
	 * Mutating entry point of the kernel: each public add, remove, new, populate and aggregate
	 * method updates the instance index and the relation engine, writes to SQL directly or through
	 * temporary tables built by the view composer, and then notifies listeners. Temporary table
	 * names end in the current time in milliseconds.
	 */
	class ObjectEngine implements IObjectEngine {

		/**
		 * Notified in registration order; a listener registered twice receives each event twice.
		 */
		private ArrayList listeners = new ArrayList(10);

		/**
		 * Alias v names the derived table returned by getTableInInstances and
		 * getTableNotInInstances; selects built on them reference columns as v.<column>.
		 */
		private String selectAliasName = "v";

		/**
		 * Alias of the wrapped source select inside the join of getTableInInstances; join
		 * conditions reference its columns as join_temporary_select.<column>.
		 */
		private String joinAliasName = "join_temporary_select";

		public String getInstancesTableName() {
			return INSTANCES_NAME;
		}

		public String getLockedTableName() {
			return LOCKED_NAME;
		}

		public String getRelationsTableName() {
			return RELATIONS_NAME;
		}

		public String getInstancesTableReference() {
			return INSTANCES_REFERENCE;
		}

		public String getRelationsTableReference() {
			return RELATIONS_REFERENCE;
		}

		public boolean isInstancesEmpty() {
			// Reads the store's flag directly, so it reflects the last add, clear or updateIsEmpty
			// call.
			return instanceTable.isEmpty;
		}

		public void addObjectEngineListener(IObjectEngineListener listener) {
			listeners.add(listener);
		}

		public void removeObjectEngineListener(IObjectEngineListener listener) {
			listeners.remove(listener);
		}

		private void fireEvent(int type, Object component) {
			// Convenience overloads wrap their arguments in a CObjectEngineEvent and send it
			// through the single dispatch method.
			fireEvent(new CObjectEngineEvent(type,component));
		}

		private void fireEvent(int type, CContainer container, Object object) {
			fireEvent(new CObjectEngineEvent(type,container,object));

		}

		private void fireEvent(int type, CContainer container, Object object, String method) {
			fireEvent(new CObjectEngineEvent(type,container,object,method));
		}

		/**
		 * Dispatch is synchronous on the calling thread; an exception from a listener stops
		 * delivery to the rest and propagates to the caller.
		 */
		private void fireEvent(CObjectEngineEvent event) {
			for (int i = 0; i< listeners.size(); i++)
				((IObjectEngineListener)listeners.get(i)).objectEngineFired(event);
		}

		public CContainer getRootContainer() {
			// Created lazily on first request and reused afterwards.
			if (rootContainer == null)
				rootContainer = new RootContainer();
			return rootContainer;
		}

		public CComponent add(CComponent component) throws CObjectEngineException {
			return add(component, false);
		}

		/**
		 * Silent mode applies only to this call and is reset in finally. The result is the object
		 * previously indexed under the same keys, not the added one; any exception is swallowed
		 * and gives null, with no event fired.
		 */
		public CComponent add(CComponent object, boolean silentMode) throws CObjectEngineException {
			try {
				instanceTable.setSilentMode(silentMode);
				CComponent result = instanceTable.addComponent(object);
				// The event carries the added object even when it replaced an earlier one with the
				// same keys.
				fireEvent(CObjectEngineEvent.NEW_COMPONENTS,object);
				return result;

			} catch (Exception e) {
				return null;
			} finally {
				instanceTable.setSilentMode(false);
			}

		}

		public CComponent[] add(CComponent[] components) throws CObjectEngineException {
			return add(components, false);
		}

		/**
		 * Returns the input array itself after firing one NEW_COMPONENTS event for it; any
		 * exception yields null without an event.
		 */
		public CComponent[] add(CComponent[] components, boolean silentMode) throws CObjectEngineException {
			try {

				if (silentMode)
					instanceTable.setSilentMode(true);
				instanceTable.addComponents(components);

				fireEvent(CObjectEngineEvent.NEW_COMPONENTS,components);

				if (silentMode)
					instanceTable.setSilentMode(false);

				return components;
			} catch (Exception e) {
				return null;
			}
		}

		public CComponent remove(CComponent component) throws CObjectEngineException {
			CComponent  cComponent =  internalRemove(component,false,false);
			// isEmpty is recomputed even when nothing was removed.
			instanceTable.updateIsEmpty();

			// The event fires only for a component that was indexed; internalRemove returns null
			// otherwise and on errors.
			if (cComponent != null)
				fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,cComponent);

			return  cComponent;
		}

		public CComponent[] remove(CComponent[] components) throws CObjectEngineException {
			ArrayList list = new ArrayList();

			for (int i = 0; i < components.length; i++) {
				// Each component is removed on its own, with its own SQL statements, before the
				// single event.
				CComponent removedComponent = internalRemove(components[i], false, false);
				if (removedComponent != null)
					list.add(removedComponent);
			}

			CComponent[] result = new CComponent[list.size()];
			list.toArray(result);

			instanceTable.updateIsEmpty();
			// This event always fires, with an empty array when nothing was removed.
			fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,result);
			return result;
		}

		/**
		 * Keeps the distinct (class, id) pairs of the query that also have an Instances row in a
		 * temporary table, removes them through removeUnlocked, then drops the temporary table.
		 * classId and id name the query's columns. Any failure is rethrown as
		 * CObjectEngineException wrapping the cause.
		 */
		public CComponent[] removeContainers(CSQLSelect query, String classId, String id) throws CObjectEngineException {
			try {
				// Creating a temp Table according to the query


				CSQLSelect createTableQuery = new CSQLSelect();
				// Output columns come from cont_to_be_removed, the derived table that
				// getTableInInstances returns, so they keep the query's column names.
				CSQLFieldExpression c1E = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("cont_to_be_removed"),classId));
				CSQLFieldExpression idE = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("cont_to_be_removed"),id));

				CSQLFieldExpression c1E2 = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_be_compared"),classId));
				CSQLFieldExpression idE2 = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_be_compared"),id));

				// The query, aliased to_be_compared, is inner-joined with the instance table on
				// class and id, so pairs without an Instances row are dropped.
				CSQLView view = getTableInInstances("cont_to_be_removed","to_be_compared",query,c1E2,idE2);

				createTableQuery.setDistinct(true);
				createTableQuery.addSelectExpresssion(c1E);
				createTableQuery.addSelectExpresssion(idE);
				createTableQuery.addFrom(view);


				CSQLTableName tableName = new CSQLTableName("deleteTempCont"+System.currentTimeMillis(),true);
				CSQLTable queryTable;
				try {
					// The view composer materializes the select under the timestamped name, giving
					// a stable snapshot that the later deletes can read repeatedly.
					queryTable = ((IViewComposer)viewComposer.getObject()).createTable(tableName.getTableName(), createTableQuery, tableName);
				} catch (Exception e) {
					CObjectEngineException exception1 = new CObjectEngineException();
					exception1.setMessage(CI18n.getString("Object Engine Failed: Creating temporary deletion table"));
					exception1.setPreviousException(e);
					throw exception1;
				}

				CSQLSelect selectQuery = new CSQLSelect();
				selectQuery.addFrom(queryTable);
				selectQuery.setDistinct(true);

				// removeUnlocked reads columns by position, which matches the order of the two
				// select expressions above: class, then id.
				CComponent[] removedComponents = removeUnlocked(selectQuery, classId, id);
				// Flag and event update only when something was removed; the temporary table is
				// dropped either way unless removal threw.
				if (removedComponents != null) {
					instanceTable.updateIsEmpty();
					fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,removedComponents);
				}
				try {
					CSQLDropTable dropTempTable = new CSQLDropTable();
					dropTempTable.setTable(queryTable);
					((IDBEngine)dbEngine.getObject()).executeUpdate(dropTempTable);
				} catch (Exception e) {
					CObjectEngineException exception1 = new CObjectEngineException();
					exception1.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary Deletion table"));
					exception1.setPreviousException(e);
					throw exception1;
				}
				return removedComponents;

			} catch (Exception e) {
				CObjectEngineException obExp = new CObjectEngineException();
				obExp.setMessage(CI18n.getString(""));
				obExp.setPreviousException(e);
				throw obExp;

			}
		}

		/**
		 * For each (class, id) row, detaches the component's properties, unlinks it in memory from
		 * every parent and, for a container, from every child, drops it from the index and
		 * collects it. Then the relation rows touching those pairs and their Instances rows are
		 * deleted in bulk with the same query. Returns null when nothing was indexed.
		 */
		private CComponent[] removeUnlocked(CSQLSelect query, String classId, String id) throws Exception  {
			ArrayList removedComponents = new ArrayList();
			IResultSet result = ((IDBEngine)dbEngine.getObject()).executeQuery(query);
			while (result.next()) {
				String c_Id = result.getString(1);
				String comp_Id = result.getString(2);

				CComponent component = instanceTable.getComponent(c_Id, comp_Id);
				if (component != null) {
					// A null parent with true asks the property manager to handle the component's
					// deletion as a whole.
					componentPropertyManager.removePropertiesFromComponent(null, component,true);

					// removeChildSpecial issues no SQL; the bulk deletes after the loop remove the
					// rows.
					CContainer[] parents = containerRelationEngine.getParents(component);
					if (parents != null) {
						if (parents.length != 0)
							for (int j = 0; j < parents.length; j++) {
									if (parents[j] != null)
										containerRelationEngine.removeChildSpecial(parents[j],component);
							}
					}

					CComponent[] children = null;
					if (component instanceof CContainer)
						children = containerRelationEngine.getChildren((CContainer)component);
					if (children != null) {
						for (int k = 0; k < children.length; k++)
							containerRelationEngine.removeChildSpecial((CContainer) component,children[k]);
					}

					// The special removal also drops the class entry once it is empty.
					instanceTable.removeComponentSpecial(component);
					removedComponents.add(component);
				}
			}
			result.close();

			// Both bulk deletes run after the result set is closed, using the same query as the
			// correlated source.
			containerRelationEngine.deleteContainerSpecial(query,classId,id);
			instanceTable.removeContainersSpecial(query, classId, id);

			CComponent[] result1 = null;
			// Null rather than an empty array signals that nothing indexed was removed.
			if (removedComponents.size() != 0) {
				result1 = new CComponent[removedComponents.size()];
				removedComponents.toArray(result1);
			}

			return result1;
		}

		/**
		 * Like removeUnlocked but keeps the instances: only relations are removed, in memory for
		 * each indexed pair and in SQL once at least one row was read; the component's own
		 * properties are not detached as a whole.
		 */
		private void removeLocked(CSQLSelect query, String classId, String id) throws Exception  {
			IResultSet result = ((IDBEngine)dbEngine.getObject()).executeQuery(query);
			boolean deleted = false;
			while (result.next()) {
				String c_Id = result.getString(1);
				String comp_Id = result.getString(2);
				deleted = true;
				CComponent component = instanceTable.getComponent(c_Id, comp_Id);
				if (component != null) {

					CContainer[] parents = containerRelationEngine.getParents(component);
					if (parents != null) {
						if (parents.length != 0)
							for (int j = 0; j < parents.length; j++) {
									if (parents[j] != null)
										containerRelationEngine.removeChildSpecial(parents[j],component);
							}
					}

					CComponent[] children = null;
					if (component instanceof CContainer)
						children = containerRelationEngine.getChildren((CContainer)component);
					if (children != null) {
						for (int k = 0; k < children.length; k++)
							containerRelationEngine.removeChildSpecial((CContainer) component,children[k]);
					}
				}
			}
			result.close();
			// The bulk delete is skipped when the query returned no rows at all.
			if (deleted)
				containerRelationEngine.deleteContainerSpecial(query,classId,id);
		}

		/**
		 * Counterpart for plain components: the class is fixed to Component and only the id column
		 * matters. Ids the query shares with Component rows of the instance table go into a
		 * temporary table; each indexed one is unlinked from its parents in memory inside one bulk
		 * change, then the has_a rows to it and its Instances rows are deleted in bulk.
		 */
		public CComponent[] removeComponents(CSQLSelect query, String id) throws CObjectEngineException {
			try {
				// Creating a temp Table according to the query


				CSQLSelect createTableQuery = new CSQLSelect();
				// The constant Component is compared with the instance table's class column in the
				// join, so only Instances rows of class Component match.
				CSQLConstantExpression c1E = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40),"Component"));
				CSQLFieldExpression idE = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_be_removed"),id));

				CSQLFieldExpression idE2 = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("to_compare"),id));
				CSQLView view = getTableInInstances("to_be_removed","to_compare",query,c1E,idE2);

				createTableQuery.setDistinct(true);
				createTableQuery.addSelectExpresssion(idE);
				createTableQuery.addFrom(view);

				CSQLTableName tableName = new CSQLTableName("deleteTemp"+System.currentTimeMillis(),true);
				CSQLTable queryTable;
				try {
					// The temporary table has one column, the id, which the later IN and EXISTS
					// subqueries rely on.
					queryTable = ((IViewComposer)viewComposer.getObject()).createTable(tableName.getTableName(), createTableQuery, tableName);
				} catch (Exception e) {
					CObjectEngineException exception1 = new CObjectEngineException();
					exception1.setMessage(CI18n.getString("Object Engine Failed: Creating temporary deletion table"));
					exception1.setPreviousException(e);
					throw exception1;
				}

				CSQLSelect selectQuery = new CSQLSelect();
				selectQuery.addFrom(queryTable);
				selectQuery.setDistinct(true);
				ArrayList removedComponents = new ArrayList();
				IResultSet rSet = ((IDBEngine)dbEngine.getObject()).executeQuery(selectQuery);
				try {
					// One bulk change covers all property removals, and it is closed in finally
					// even when the loop throws.
					componentPropertyManager.startBulkChange();
					while (rSet.next()) {
						String comp_Id = rSet.getString(1);
						CComponent component = instanceTable.getComponent("Component", comp_Id);
						if (component != null) {
							// Plain components have no children, so only parent links are removed.
							componentPropertyManager.removePropertiesFromComponent(null, component, true);

							CContainer[] parents = containerRelationEngine.getParents(component);
							if (parents != null) {
								if (parents.length != 0)
									for (int j = 0; j < parents.length; j++) {
											if (parents[j] != null)
												containerRelationEngine.removeChildSpecial(parents[j],component);
									}
							}

							instanceTable.removeComponentSpecial(component);
							removedComponents.add(component);
						}
					}
				} finally {
					componentPropertyManager.endBulkChange();
				}
				// The bulk deletes run for every id in the temporary table, including ids whose
				// object was not indexed.
				containerRelationEngine.deleteComponentSpecial(selectQuery,id);
				instanceTable.removeComponentsSpecial(selectQuery);
				CComponent[] result = null;
				if (removedComponents.size() != 0) {
					result = new CComponent[removedComponents.size()];
					removedComponents.toArray(result);
					// isEmpty is recomputed and the event fired only when some indexed component
					// was removed.
					instanceTable.updateIsEmpty();
					fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,result);
				}


				try {
					CSQLDropTable dropTempTable = new CSQLDropTable();
					dropTempTable.setTable(queryTable);
					((IDBEngine)dbEngine.getObject()).executeUpdate(dropTempTable);
				} catch (Exception e) {
					CObjectEngineException exception1 = new CObjectEngineException();
					exception1.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary Deletion table"));
					exception1.setPreviousException(e);
					throw exception1;
				}
				rSet.close();
				return result;

			} catch (Exception e) {
				CObjectEngineException obExp = new CObjectEngineException();
				obExp.setMessage(CI18n.getString("Error in removing components at once"));
				obExp.setPreviousException(e);
				throw obExp;

			}
		}

		/**
		 * With spread true the children themselves are removed too, along with their relations to
		 * any other parent; with false they are only unlinked from this container.
		 */
		public CComponent remove(CContainer container, boolean spread) throws CObjectEngineException {
			CComponent  cComponent =  internalRemove(container,spread,false);
			instanceTable.updateIsEmpty();

			if (cComponent != null)
				fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,cComponent);
			return cComponent;
		}

		/**
		 * Detaches properties, unlinks the object from every parent with per-row SQL and returns
		 * null if it is not indexed. For a non-temporary container with children, two temporary
		 * tables are built (its content, then the delete set) and the relation rows are deleted in
		 * one statement; the in-memory unlinking then runs with the relation engine silenced.
		 * Finally the container leaves the index and, with spread, its children too. Any exception
		 * gives null.
		 */
		private CComponent internalRemove(CComponent component, boolean spread,boolean silent) throws CObjectEngineException {
			try {

				componentPropertyManager.removePropertiesFromComponent(null, component);

				CContainer[] parents = containerRelationEngine.getParents(component);
				if (parents != null)
					for (int i = 0; i < parents.length; i++)
						containerRelationEngine.removeChild(parents[i],component);


				// The index check follows parent unlinking, so an object that is not indexed still
				// loses its parent relations before null is returned.
				CComponent existingComponent = instanceTable.getComponent(component.getClassId(),component.getComponentId());
				if (existingComponent==null)
					return null;

				CComponent[] children = null;
				// Only containers can have children; a plain component goes straight to the simple
				// removal branch.
				if (component instanceof CContainer)
					children = containerRelationEngine.getChildren((CContainer)component);

				if (children != null) {
					CSQLTable tempTable = null;
					CSQLDelete deleteStatement;
					boolean temporary = false;
					// Only an RTContainer can be temporary; its relation rows were never written,
					// so the SQL cleanup is skipped for it.
					if (component instanceof RTContainer)
						temporary = ((RTContainer)component).isTemporary();
					if (!temporary) {
						// Compose Content Table( create a table which have all the content information)
						CSQLTable contentTable = composeContentTable(component);
						// Compose Delete Table( create a table which have all the components id which should be deleted)
						tempTable = composeDeleteTable(component, contentTable);
						// Drop Table(drop content table)
						dropTable(contentTable);
						// Compose Delete Statement ( delete relations )
						deleteStatement = composeRelationDeleteStatement(component, tempTable, spread);
						((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
					}
					// Silent mode stops removeChild from issuing per-row deletes for relations the
					// bulk statement already removed.
					containerRelationEngine.setSilentMode(true);
					for (int i = 0; i  < children.length; i++) {
						// With spread, each child is unlinked from every parent, not just from
						// this container.
						if (spread) {
							CContainer[] cParents = containerRelationEngine.getParents(children[i]);
							if (cParents != null)
								for (int j = 0; j < cParents.length; j++)
									containerRelationEngine.removeChild(cParents[j],children[i]);
						} else
							containerRelationEngine.removeChild((CContainer)component, children[i]);
					}
					containerRelationEngine.setSilentMode(false);
					CComponent removedComponent = instanceTable.removeComponent(component);
					// Every caller passes false for silent, so this method fires no event of its
					// own and its callers fire REMOVE_COMPONENTS.
					if ((removedComponent != null) && silent)
						fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,removedComponent);
					// With spread, the Instances rows listed in the delete table go in one
					// statement, and the children leave the index under silent mode so
					// removeComponent issues no per-row deletes.
					if (spread) {
						if (tempTable != null) {
							deleteStatement = composeInstancesDeleteStatement(component, tempTable);
							((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
						}
						instanceTable.setSilentMode(true);
						for (int i = 0; i  < children.length; i++) {
							instanceTable.removeComponent(children[i]);
						}
						instanceTable.setSilentMode(false);
						// One event lists all children removed together with the container.
						fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,children);
					}
					// The delete table is dropped only after both bulk statements that read it
					// have run.
					if (tempTable != null)
						dropTable(tempTable);
				} else {
					CComponent removedComponent = instanceTable.removeComponent(component);
					if ((removedComponent != null) && silent)
						fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS,removedComponent);
				}
				return component;

			} catch (Exception e) {
				// Resets relation engine silent mode so a failure inside the child loop does not
				// leave it switched on.
				containerRelationEngine.setSilentMode(false);

				return null;
			}
		}

		private void dropTable(CSQLTable tempTable) throws Exception {
			// Drops the given table through the database engine; exceptions propagate to the
			// caller.
			CSQLDropTable dropTempTable = new CSQLDropTable();
			dropTempTable.setTable(tempTable);
			((IDBEngine) dbEngine.getObject()).executeUpdate(dropTempTable);
		}

		/**
		 * Builds a DELETE on the Relations table where relatedclass is among the delete_class
		 * values and relatedcomponent among the delete_comp values of the delete table. With
		 * removeAllRelations every parent's relations to those components go; otherwise only rows
		 * whose parent is the component being removed.
		 */
		private CSQLDelete composeRelationDeleteStatement(CComponent delete_component, CSQLTable content_temp, boolean removeAllRelations) throws Exception {
			CSQLDelete result = new CSQLDelete(containerRelationEngine.sqlRelationTable);
			CSQLSelect select = new CSQLSelect();

			//Compose delete criterion
			select.addFrom(content_temp);
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_class")));
			CSQLInSubQueryConstraint class_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass")), select);
			select = new CSQLSelect();
			select.addFrom(content_temp);
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_comp")));
			CSQLInSubQueryConstraint comp_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent")), select);
			CSQLAndConstraint and_delete_constraint = new CSQLAndConstraint(class_delete_constraint, comp_delete_constraint);

			// removeAllRelations is internalRemove's spread flag.
			if (removeAllRelations) {
				//Delete the relations to the deleted components from every container
				result.setWhereClause(and_delete_constraint);
			}
			else {
				//Make class/component expressions
				CSQLFieldExpression field_exp_class = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"));
				CSQLFieldExpression field_exp_comp = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"));

				//Make class/component constraints

				CSQLConstantValue sql_class_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
				// The value factory creates a constant of the kernel's VARCHAR(200) type to hold
				// the component's class id.
				sql_class_value.setValue(delete_component.getClassId());


				CSQLConstantValue sql_comp_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
				sql_comp_value.setValue(delete_component.getComponentId());

				CSQLCompareConstraint class_constraint = new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_class_value));
				CSQLCompareConstraint comp_constraint = new CSQLCompareConstraint(field_exp_comp, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_comp_value));
				CSQLAndConstraint and_base_constraint = new CSQLAndConstraint(class_constraint, comp_constraint);

				//Compose the result
				result.setWhereClause(new CSQLAndConstraint(and_base_constraint, and_delete_constraint));
			}

			return result;
		}

		/**
		 * Builds a DELETE on the Instances table for the class and id values listed in the delete
		 * table, used only when spread removes the children.
		 */
		private CSQLDelete composeInstancesDeleteStatement(CComponent delete_component, CSQLTable content_temp) throws Exception {
			CSQLDelete result = new CSQLDelete(instanceTable.sqlInstanceTable);
			CSQLSelect select = new CSQLSelect();

			//Compose delete criterion
			select.addFrom(content_temp);
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_class")));
			CSQLInSubQueryConstraint class_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class")), select);
			select = new CSQLSelect();
			select.addFrom(content_temp);
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("delete_comp")));
			CSQLInSubQueryConstraint comp_delete_constraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component")), select);
			CSQLAndConstraint and_delete_constraint = new CSQLAndConstraint(class_delete_constraint, comp_delete_constraint);

			result.setWhereClause(and_delete_constraint);

			return result;
		}

		//creates a temporary table with all the related components in it.
		private CSQLTable composeContentTable(CComponent delete_component) throws Exception {
			// Selects relatedclass and relatedcomponent, aliased content_class and content_comp,
			// of every relation whose parent is the given component, and materializes them into a
			// table named content plus the current time.
			CSQLSelect select_content = new CSQLSelect();
			//Add fields to select content
			CSQLExpression relclass_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass"));
			relclass_expression.setAlias("content_class");
			CSQLExpression relcomp_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent"));
			relcomp_expression.setAlias("content_comp");
			select_content.addSelectExpresssion(relclass_expression);
			select_content.addSelectExpresssion(relcomp_expression);

			//Make class/component expressions
			CSQLFieldExpression field_exp_class = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"));
			CSQLFieldExpression field_exp_comp = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"));

			//Select the content from the relation table
			select_content.addFrom(containerRelationEngine.sqlRelationTable);

			//Make class/component constraints

			CSQLConstantValue sql_class_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
			sql_class_value.setValue(delete_component.getClassId());

			CSQLConstantValue sql_comp_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
			sql_comp_value.setValue(delete_component.getComponentId());

			CSQLCompareConstraint class_constraint =new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_class_value));
			CSQLCompareConstraint comp_constraint = new CSQLCompareConstraint(field_exp_comp, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_comp_value));
			select_content.setWhere(new CSQLAndConstraint(class_constraint, comp_constraint));

			CSQLTableName tbn_content = new CSQLTableName("content" + System.currentTimeMillis(), true);

			//Make a temp table out of the select content
			return ((IViewComposer) viewComposer.getObject()).createTable(tbn_content.getTableName(), select_content, tbn_content);
		}

		/**
		 * Left-outer-joins the content table with the relations whose parent has the same class
		 * but a different id (aliased shared_class and shared_comp), and selects the content
		 * columns as delete_class and delete_comp into a table named delete plus the current time.
		 */
		public CSQLTable composeDeleteTable(CComponent delete_component, CSQLTable content) throws Exception {
			CSQLConstantValue sql_class_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
			sql_class_value.setValue(delete_component.getClassId());

			CSQLConstantValue sql_comp_value = CSQLValueFactory.createSQLValue(sqlVarcharType);
			sql_comp_value.setValue(delete_component.getComponentId());

			CSQLFieldExpression field_exp_class = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"));
			CSQLFieldExpression field_exp_comp = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"));

			CSQLCompareConstraint class_constraint =new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(sql_class_value));
			// Same class, different id: relations of sibling instances of the component's class.
			CSQLCompareConstraint comp_constraint = new CSQLCompareConstraint(field_exp_comp,  CSQLComparisonOperator.NOT_EQUAL_TO, new CSQLConstantExpression(sql_comp_value));

			CSQLSelect select_shared = new CSQLSelect();
			CSQLAndConstraint and_constraint = new CSQLAndConstraint(class_constraint, comp_constraint);

			CSQLExpression sharedclass_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass"));
			sharedclass_expression.setAlias("shared_class");
			CSQLExpression sharedcomp_expression = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent"));
			sharedcomp_expression.setAlias("shared_comp");
			select_shared.addSelectExpresssion(sharedclass_expression);
			select_shared.addSelectExpresssion(sharedcomp_expression);

			select_shared.addFrom(containerRelationEngine.sqlRelationTable);
			select_shared.setWhere(and_constraint);

			//Join the content table with the shared relations
			//join on content_class = shared_class AND content_comp = shared_comp
			CSQLCompareConstraint join_classconstraint = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("content_class")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString("shared_class")));
			CSQLCompareConstraint join_compconstraint = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("content_comp")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString("shared_comp")));
			CSQLAndConstraint and_join_constraint = new CSQLAndConstraint(join_classconstraint, join_compconstraint);

			CSQLSelectTableSource shared_tablesource = new CSQLSelectTableSource("shared", select_shared);

			// Join columns are referenced by alias without a table qualifier, so the aliases on
			// both sides must stay distinct.
			CSQLJoin join_tables = new CSQLJoin(content, shared_tablesource, CSQLJoin.LEFT_OUTER_JOIN,  and_join_constraint);

			//Select the content columns of the join as the components to delete
			CSQLSelect select_delete = new CSQLSelect();

			CSQLExpression delete_class_exp = new CSQLFieldExpression(new CSQLFieldString("content_class"));
			delete_class_exp.setAlias("delete_class");
			select_delete.addSelectExpresssion(delete_class_exp);
			CSQLExpression delete_comp_exp = new CSQLFieldExpression(new CSQLFieldString("content_comp"));
			delete_comp_exp.setAlias("delete_comp");
			select_delete.addSelectExpresssion(delete_comp_exp);

			select_delete.addFrom(join_tables);

			CSQLTableName tbn_delete = new CSQLTableName("delete" + System.currentTimeMillis(), true);

			return ((IViewComposer)viewComposer.getObject()).createTable(tbn_delete.getTableName(), select_delete, tbn_delete);
		}

		/**
		 * Reads ids from the select's idName column, removes each indexed container of the class
		 * through internalRemove without spread, and returns the removed containers, or null when
		 * none; one event covers them all.
		 */
		@Override
		public CContainer[] removeContainers(CClass clazz, CSQLSelect select,    String idName) throws CObjectEngineException {
			try {

				IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
				int cid_index = getFieldIndex(resultSet.getMetaData(), idName);

				//Retry with the trimmed field name
				if (cid_index == 0)
				{
					// Zero means no column label matched, so the search is repeated with the
					// trimmed name.
					cid_index = getFieldIndex(resultSet.getMetaData(), idName.trim());
				}


				ArrayList aList = new ArrayList(10);
				while (resultSet.next()) {
					String classId = resultSet.getString(cid_index);
					CComponent component = instanceTable.getComponent(clazz.getName(), classId);
					// Ids that are not indexed, or indexed as plain components, are skipped.
					if ((component != null) && (component instanceof CContainer)) {
						component = internalRemove((CContainer) component, false, false);
						if (component != null) {
							aList.add(component);
						}
					}
				}
				resultSet.close();

				// When nothing was removed, null is returned before isEmpty is recomputed or any
				// event fires.
				int nrRemoved = aList.size();
				if (nrRemoved == 0) {
					return null;
				}
				// copy to array
				CContainer[] result = new CContainer[nrRemoved];
				aList.toArray(result);

				instanceTable.updateIsEmpty();
				fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS, result);
				return result;

			} catch (Exception e) {
				CObjectEngineException ex = new CObjectEngineException();
				ex.setPreviousException(e);
				ex.setMessage(CI18n.getString("Error removing containers"));
				throw ex;
			}
		}

		@Override
		public CContainer[] removeContainers(CContainer[] components)    throws CObjectEngineException {
			try {
				ArrayList aList = new ArrayList(10);
				int nrContainers = components.length;
				try {
					// All removals run with auto-commit off inside one bulk change; auto-commit is
					// switched back on only when the loop finishes without throwing.
					componentPropertyManager.startBulkChange();
					((IDBEngine) dbEngine.getObject()).setAutoCommit(false);

					for (int i = 0; i < nrContainers; i++) {
						// internalRemove catches its own exceptions and returns null, so a failed
						// container is left out of the result.
						CComponent component = internalRemove(components[i], false, false);
						if (component != null) {
							aList.add(component);
						}
					}
					((IDBEngine) dbEngine.getObject()).setAutoCommit(true);

				} finally {
					componentPropertyManager.endBulkChange();
				}

				int nrRemoved = aList.size();
				if (nrRemoved == 0) {
					return null;
				}
				// copy to array
				CContainer[] result = new CContainer[nrRemoved];
				aList.toArray(result);

				instanceTable.updateIsEmpty();
				fireEvent(CObjectEngineEvent.REMOVE_COMPONENTS, result);
				return result;

			} catch (Exception e) {
				CObjectEngineException ex = new CObjectEngineException();
				ex.setPreviousException(e);
				ex.setMessage(CI18n.getString("Error removing containers"));
				throw ex;
			}
		}

		@Override
		public CComponent[] newComponents(CComponent[] components, CSQLSelect select, String idName) throws CObjectEngineException {
			return newComponents(components, select, idName, true);
		}

		public CComponent[] newComponents(CComponent[] components, CSQLSelect realSelect, String idName, boolean storeInInstanceTable) throws CObjectEngineException {
			// Null or empty input returns null at once.
			if ((components == null) || (components.length == 0)) {
				return null;
			}
			// Indexes the given components, all taken to share components[0]'s class, and when
			// storeInInstanceTable is true inserts Instances rows for the ids in realSelect's
			// idName column that are not yet stored under that class, through EXCEPT and a
			// temporary table. With storeInInstanceTable false each component is inserted singly
			// by addComponent instead.
			CSQLExceptSelect except_select;

			try {
				//Compose the except select
				CSQLSelect except_check_select = new CSQLSelect();

				except_check_select.addFrom(instanceTable.sqlInstanceTable);
				// Aliasing the component column as idName lets the EXCEPT line its single column
				// up with realSelect, whose columns must match it in number.
				except_check_select.addSelectExpresssion(new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component"), idName));
				CSQLType except_constraint_type = CSQLType.createVarChar(40);

				CSQLFieldExpression field_exp_class = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class"));
				CSQLConstantExpression class_exp = new CSQLConstantExpression(new CSQLVarcharValue(except_constraint_type, components[0].getClassId()));

				except_check_select.setWhere(new CSQLCompareConstraint(field_exp_class, CSQLComparisonOperator.EQUALS, class_exp));
				// realSelect minus the ids already stored under the class gives only ids that
				// still need a row.
				except_select = new CSQLExceptSelect(realSelect, except_check_select);
			}
			catch (Exception e) {
				CObjectEngineException obj_engine_ex = new CObjectEngineException();
				obj_engine_ex.setMessage(CI18n.getString("Error creating new select statement"));
				obj_engine_ex.setMessageDetail(CI18n.getString("Could not make new select statement to prevent multiple loading of components"));
				throw obj_engine_ex;
			}

			int nrComponents = components.length;
			//Set the silent mode to prevent the firing of events; the event is fired when we finish
			if(storeInInstanceTable) {
				// Silent mode stops addComponent from inserting each row, since the INSERT ...
				// SELECT below writes them all.
				instanceTable.setSilentMode(true);
			}

			for (int i = 0; i < nrComponents; i++) {
				// Every component is indexed, including ones whose ids realSelect does not list.
				instanceTable.addComponent(components[i]);
			}

			//Copy the loaded records of the except select to the instancetable
			if(storeInInstanceTable) {
				//Switch off silent mode
				instanceTable.setSilentMode(false);

				//Select class and component from the except select
				CSQLSelect instanceLoader = new CSQLSelect();
				instanceLoader.addFrom(new CSQLSelectTableSource(selectAliasName, except_select));

				//Make class expression to fill in
				CSQLExpression class_expression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, components[0].getClassId()));
				// Aliases class and component make the temporary table's columns line up with the
				// Instances table for the INSERT ... SELECT.
				class_expression.setAlias("class");
				instanceLoader.addSelectExpresssion(class_expression);

				//Component expression to fill in
				CSQLFieldExpression component_expression =
						new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), idName));
				component_expression.setAlias("component");
				instanceLoader.addSelectExpresssion(component_expression);

				//Create the temp table full of new instances to be inserted in the instancetable and drop it afterwards
				CSQLTableName tbn_content_temp = new CSQLTableName("temp" + System.currentTimeMillis(), true);
				CSQLTable content_temp = null;
				try {
					// Materializing first lets the EXCEPT be evaluated before the Instances table
					// it reads from is modified.
					content_temp = ((IViewComposer)viewComposer.getObject()).createTable(tbn_content_temp.getTableName(), instanceLoader, tbn_content_temp);
				}
				catch (Exception e) {
					CObjectEngineException obj_engine_ex = new CObjectEngineException();
					obj_engine_ex.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
					obj_engine_ex.setPreviousException(e);
					throw obj_engine_ex;
				}

				CSQLSelect content_select = new CSQLSelect();
				content_select.addFrom(content_temp);

				CSQLInsertSelect insert_select = new CSQLInsertSelect();
				insert_select.setTable(instanceTable.sqlInstanceTable);
				insert_select.setSelect(content_select);

				try {
					((IDBEngine) dbEngine.getObject()).executeUpdate(insert_select);
				}
				catch (Exception e) {
					CObjectEngineException obj_engine_ex = new CObjectEngineException();
					obj_engine_ex.setMessage(CI18n.getString("Object Engine Failed: Updating the instance table"));
					obj_engine_ex.setPreviousException(e);
					throw obj_engine_ex;
				}

				//Drop the temp table
				CSQLDropTable delete_temp = new CSQLDropTable();
				// The temporary table is dropped only after its rows were copied.
				delete_temp.setTable(content_temp);

				try {
					((IDBEngine) dbEngine.getObject()).executeUpdate(delete_temp);
				}
				catch (Exception e) {
					CObjectEngineException obj_engine_ex = new CObjectEngineException();
					obj_engine_ex.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary instance table"));
					obj_engine_ex.setPreviousException(e);
					throw obj_engine_ex;
				}
			}

			// notify
			fireEvent(CObjectEngineEvent.NEW_COMPONENTS, components);
			// The event and the return value both carry the full input array.
			return components;
		}

		@Override
		public CContainer newContainer(String className, String id) throws CObjectEngineException {
			return newContainer(className, id, false);
		}

		@Override
		public CContainer newContainer(String className, String id,    boolean graphicsContainer) throws CObjectEngineException {
			return newContainer(className, id, graphicsContainer, true);
		}

		/**
		 * graphicsContainer becomes the RTContainer's temporary flag, so such containers and their
		 * relations stay out of SQL. fireEvent false is used by loadInstances, which fires one
		 * batch event instead.
		 */
		private CContainer newContainer(String className, String id,    boolean graphicsContainer, boolean fireEvent) throws CObjectEngineException {
			RTContainer container = new RTContainer(className, id, graphicsContainer);
			instanceTable.addComponent(container);
			// notify
			if (fireEvent) fireEvent(CObjectEngineEvent.NEW_COMPONENTS, container);
			return container;
		}

		@Override
		public CContainer newContainer(CClass clazz, String id) throws CObjectEngineException {
			// Containers made from a CClass are never temporary.
			RTContainer container = new RTContainer(clazz.getName(), id);
			instanceTable.addComponent(container);
			// notify
			fireEvent(CObjectEngineEvent.NEW_COMPONENTS, container);
			return container;
		}

		@Override
		public CContainer[] newContainers(CClass clazz, String[] components)    throws CObjectEngineException {
			ArrayList aList = new ArrayList(10);
			for (int i = 0; i < components.length; i++) {
				String componentId = components[i];
				// Each container is indexed and inserted one row at a time, even if its id is
				// already indexed; one event covers them all.
				RTContainer container = new RTContainer(clazz.getName(), componentId);
				aList.add(container);
				instanceTable.addComponent(container);
			}
			CContainer[] result = new CContainer[aList.size()];
			aList.toArray(result);
			fireEvent(CObjectEngineEvent.NEW_COMPONENTS, result);
			return result;
		}

		@Override
		public CContainer[] newContainers(CClassView view, CSQLConstraint constraint) throws CObjectEngineException {
			// Builds a select of the view's key column filtered by the constraint and delegates to
			// the select-based overload.
			try {
				CSQLSelect tableEvalExp = classView2Select(view, constraint);
				CSQLField field = view.getKeyField();
				String fieldName = (field != null) ? field.getName() : null;
				return newContainers(view.getViewClass(), tableEvalExp, fieldName);

			} catch (Exception e) {
				CObjectEngineException ex = new CObjectEngineException();
				ex.setMessage(CI18n.getString("Error creating Objects"));
				ex.setPreviousException(e);
				throw ex;
			}
		}

		/**
		 * Returns SELECT keyField FROM view WHERE constraint, or null when the view has no key
		 * field.
		 */
		private CSQLSelect classView2Select(CClassView view, CSQLConstraint constraint) throws Exception {
			CSQLView sqlView = view.getView().getSQLView();
			CSQLField keyField = view.getKeyField();
			if (keyField == null) {
				return null;
			}
			CSQLSelect localSelect = new CSQLSelect();

			localSelect.addSelectExpresssion(new CSQLFieldExpression(keyField));
			localSelect.addFrom(sqlView);
			localSelect.setWhere(constraint);
			return localSelect;
		}

		@Override
		public CContainer[] newContainers(CClass clazz, CSQLSelect select,  String idName) throws CObjectEngineException {
			return newContainers(clazz.getName(), select, idName);
		}

		/**
		 * Materializes the select into a temporary table that the private overload reads twice,
		 * once to index the containers and once for the insert, and drops it in finally.
		 * CObjectEngineExceptions pass through unchanged; other exceptions are wrapped.
		 */
		public CContainer[] newContainers(String className, CSQLSelect select, String componentIdColumn) throws CObjectEngineException {
			CSQLTableName tableName = new CSQLTableName("newContainersTemp" + System.currentTimeMillis(), true);
			try {
				CSQLTable table = ((IViewComposer) viewComposer.getObject()).createTable(tableName.getTableName(), select, tableName);
				try {
					return newContainers(className, table, componentIdColumn);
				} finally {
					dropTable(table);
				}
			} catch(CObjectEngineException coee) {
				throw coee;
			} catch (Exception ex) {
				CObjectEngineException oee = new CObjectEngineException();
				oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary table for filtering the new containers needed"));
				oee.setPreviousException(ex);
				throw oee;
			}
		}

		/**
		 * Selects distinct (className, id) pairs from the table that have no Instances row yet,
		 * indexes an RTContainer for each non-null id under silent mode, then stores the same
		 * select as a temporary table and copies it into Instances with one INSERT ... SELECT.
		 * Example: ids a, b, a with b already stored give one container a and one new row
		 * (className, a).
		 */
		private CContainer[] newContainers(String className, CSQLTable table, String componentIdColumn) throws CObjectEngineException {

			try {
				//select the ids of the table that are not yet in the instance table
				CSQLSelect innerSelect;
				CSQLSelect newAggSelect = new CSQLSelect();
				newAggSelect.addFrom(table);

				CSQLSelect newObjectsSelect = new CSQLSelect();
				// Distinct keeps a repeated id from creating two containers.
				newObjectsSelect.setDistinct(true);

				CSQLExpression classNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, className));
				// Aliases class and component give the select the Instances column layout for the
				// later copy.
				classNameExp.setAlias("class");
				newObjectsSelect.addSelectExpresssion(classNameExp);

				CSQLExpression componentIdExp = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), componentIdColumn));
				componentIdExp.setAlias("component");
				newObjectsSelect.addSelectExpresssion(componentIdExp);
				// getTableNotInInstances keeps only rows without a matching Instances row, exposed
				// as derived table v.
				newObjectsSelect.addFrom(getTableNotInInstances(newAggSelect, className, componentIdColumn));

				IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(newObjectsSelect);

				ArrayList containers = new ArrayList(10);

				// Silent mode stops addComponent from inserting each row, since the copy below
				// writes them in bulk.
				instanceTable.setSilentMode(true);
				while (rs.next()) {
					// Column 2 is the component id; column 1 holds the class constant.
					String id = rs.getString(2);
					if (id != null) {
						RTContainer container = new RTContainer(className, id);
						containers.add(container);
						instanceTable.addComponent(container);
					}
				}

				rs.close();
				instanceTable.setSilentMode(false);

				CContainer[] rtContainers = new CContainer[containers.size()];
				containers.toArray(rtContainers);
				containers.clear();

				//update the instances table
				CSQLTableName instanceTableName = new CSQLTableName("temp" + System.currentTimeMillis(), true);
				CSQLTable tempInstanceTable;
				try {
					// The select runs again here; the rows have not been inserted yet, so it
					// yields the same pairs as the loop read.
					tempInstanceTable = ((IViewComposer) viewComposer.getObject()).createTable(instanceTableName.getTableName(), newObjectsSelect, instanceTableName);
				} catch (Exception ex) {
					CObjectEngineException oee = new CObjectEngineException();
					oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
					oee.setPreviousException(ex);
					throw oee;
				}
				innerSelect = new CSQLSelect();
				innerSelect.addFrom(tempInstanceTable);

				// Copies the new pairs into the Instances table in one statement.
				CSQLInsertSelect insertInstances = new CSQLInsertSelect();
				insertInstances.setTable(instanceTable.sqlInstanceTable);
				insertInstances.setSelect(innerSelect);
				try {
					((IDBEngine) (dbEngine.getObject())).executeUpdate(insertInstances);
				} catch (Exception ex) {
					CObjectEngineException coee = new CObjectEngineException();
					coee.setMessage(CI18n.getString("Object Engine Failed: Updating the instance table"));
					coee.setPreviousException(ex);
					throw coee;
				}
				// Drop and event follow the insert, so listeners see containers whose rows already
				// exist.
				dropTable(tempInstanceTable);
				fireEvent(CObjectEngineEvent.NEW_COMPONENTS, rtContainers);
				return rtContainers;
			} catch (Exception ex) {
				CObjectEngineException coee = new CObjectEngineException();
				coee.setPreviousException(ex);
				coee.setMessage(CI18n.getString("Error creating Objects"));
				throw coee;
			}
		}

		@Override
		public CContainer[] newContainers(HashMap names) throws CObjectEngineException {
			try {

				ArrayList containers = new ArrayList(10);

				// keys are component ids, values are class names
				for (String key : (Set<String>) names.keySet()) {
					String className = (String) names.get(key);
					RTContainer container = new RTContainer(className, key);
					containers.add(container);
					// Each container is inserted as a row one at a time, in the map's iteration
					// order.
					instanceTable.addComponent(container);
				}

				CContainer[] rtContainers = new CContainer[containers.size()];
				containers.toArray(rtContainers);
				fireEvent(CObjectEngineEvent.NEW_COMPONENTS, rtContainers);
				return rtContainers;
			} catch (Exception ex) {
				CObjectEngineException coee = new CObjectEngineException();
				coee.setPreviousException(ex);
				coee.setMessage(CI18n.getString("Error creating Objects"));
				throw coee;
			}
		}

		/**
		 * Builds relation rows with the parent class and id as constants, the relation name (null
		 * or empty becomes has_a), the child class constant, and the child id from
		 * childComponentIdColumn for rows of newObjectSelect whose child has an Instances row.
		 * parentComponentIdColumn carries the parent's id value, not a column name.
		 */
		private CSQLSelect getRelationSelect(String parentClassName, String parentComponentIdColumn, String relationName, String childClassName, CSQLSelect newObjectSelect, String childComponentIdColumn) throws Exception {
			CSQLExpression parentClassNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, parentClassName));
			parentClassNameExp.setAlias("class");
			CSQLExpression parentComponentIdExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, parentComponentIdColumn));
			parentComponentIdExp.setAlias("component");
			if (relationName == null) {
				relationName = "";
			}
			if (relationName.equals("")) {
				relationName = "has_a";
			}
			CSQLExpression relationNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, relationName));
			relationNameExp.setAlias("relationname");
			CSQLExpression childClassNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, childClassName));
			childClassNameExp.setAlias("relatedclass");
			// The child id is read from the derived table v that getTableInInstances returns.
			CSQLExpression childComponentIdExp = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), childComponentIdColumn));
			childComponentIdExp.setAlias("relatedcomponent");
			CSQLExpression childClassNameExpNewObjectSelect = childClassNameExp;
			// The join condition reads the id from the wrapped source select, aliased
			// join_temporary_select.
			CSQLExpression childComponentIdExpNewObjectSelect = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(joinAliasName), childComponentIdColumn));
			return getRelationSelect(newObjectSelect, parentClassNameExp, parentComponentIdExp, relationNameExp, childClassNameExp, childComponentIdExp, childClassNameExpNewObjectSelect, childComponentIdExpNewObjectSelect);
		}

		private CSQLSelect getRelationSelect(CSQLSelect newObjectSelect,
				CSQLExpression parentClassNameExp, CSQLExpression parentComponentIdExp,
				CSQLExpression relationNameExp, CSQLExpression childClassNameExp,
				CSQLExpression childComponentIdExp,
				CSQLExpression childClassNameExpNewObjectSelect,
				CSQLExpression childComponentIdExpNewObjectSelect) throws Exception {
			// The select list order class, component, relationname, relatedclass, relatedcomponent
			// matches the first five Relations columns, which the INSERT ... SELECT relies on.
			CSQLSelect select = new CSQLSelect();
			select.addSelectExpresssion(parentClassNameExp);
			select.addSelectExpresssion(parentComponentIdExp);
			select.addSelectExpresssion(relationNameExp);
			select.addSelectExpresssion(childClassNameExp);
			select.addSelectExpresssion(childComponentIdExp);
			CSQLView childView = getTableInInstances(newObjectSelect, childClassNameExpNewObjectSelect, childComponentIdExpNewObjectSelect);
			select.addFrom(childView);
			return select;
		}

		private CSQLView getTableInInstances(CSQLSelect newObjectSelect, CSQLExpression childClassNameExp, CSQLExpression childComponentIdExp) throws Exception {
			return getTableInInstances(selectAliasName, joinAliasName, newObjectSelect, childClassNameExp, childComponentIdExp);
		}

		/**
		 * Inner-joins newObjectSelect, aliased joinName, with the Instances table on class and
		 * component and wraps the join as derived table viewName. The class and id expressions are
		 * evaluated per joined row, so they may be constants or columns of joinName.
		 */
		private CSQLView getTableInInstances(String viewName, String joinName, CSQLSelect newObjectSelect, CSQLExpression childClassNameExp, CSQLExpression childComponentIdExp) throws Exception {
			CSQLSelect select = new CSQLSelect();

			CSQLSelectTableSource temporary = new CSQLSelectTableSource(joinName, newObjectSelect);

			CSQLExpression classExp = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class"));
			CSQLExpression componentExp = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component"));

			CSQLCompareConstraint constraintClass = new CSQLCompareConstraint(classExp, CSQLComparisonOperator.EQUALS, childClassNameExp);
			CSQLCompareConstraint constraintComponent = new CSQLCompareConstraint(componentExp, CSQLComparisonOperator.EQUALS, childComponentIdExp);
			CSQLAndConstraint onInstances = new CSQLAndConstraint(constraintClass, constraintComponent);
			// An inner join drops source rows whose child has no Instances row.
			CSQLJoin join = new CSQLJoin(temporary, instanceTable.sqlInstanceTable, CSQLJoin.INNER_JOIN, onInstances);

			select.addFrom(join);
			return new CSQLSelectTableSource(viewName, select);
		}

		/**
		 * Wraps newObjectSelect as v1_temp and keeps its rows that have no Instances row of class
		 * childClassName with the same id (NOT EXISTS), returning the result as derived table v.
		 */
		private CSQLView getTableNotInInstances(CSQLSelect newObjectSelect, String childClassName, String childComponentIdColumn) throws Exception {
			CSQLSelect select = new CSQLSelect();
			CSQLSelectTableSource tempTable = new CSQLSelectTableSource("v1_temp", newObjectSelect);
			select.addFrom(tempTable);

			CSQLSelect selectInner = new CSQLSelect();
			selectInner.addFrom(instanceTable.sqlInstanceTable);

			CSQLExpression classExpInner = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, childClassName));
			CSQLExpression componentExpInner = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("v1_temp"), childComponentIdColumn));
			CSQLExpression classExpInstances = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("class"));
			CSQLExpression componentExpInstances = new CSQLFieldExpression(instanceTable.sqlInstanceTable.getSQLField("component"));
			CSQLCompareConstraint constraintClass = new CSQLCompareConstraint(classExpInstances, CSQLComparisonOperator.EQUALS, classExpInner);
			CSQLCompareConstraint constraintComponent = new CSQLCompareConstraint(componentExpInstances, CSQLComparisonOperator.EQUALS, componentExpInner);
			CSQLAndConstraint constraint = new CSQLAndConstraint(constraintClass, constraintComponent);
			selectInner.setWhere(constraint);
			// The subquery is correlated through the v1_temp column, so it is evaluated per source
			// row.
			CSQLConstraint exists = new CSQLExistsConstraint(selectInner);
			CSQLConstraint notConstraint = new CSQLNotConstraint(exists);
			select.setWhere(notConstraint);

			return new CSQLSelectTableSource(selectAliasName, select);
		}

		/**
		 * Returns the (aggColumn, childKeyColumn) pairs of newObjectsSelect minus those already
		 * related in Relations under parentClassName, childClassName and relationName, as derived
		 * table new_except_select.
		 */
		private CSQLSelect getSelectNotInRelations(CSQLSelect newObjectsSelect, String parentClassName,
				String aggColumn, String childClassName, String childKeyColumn,
				String relationName) throws Exception {
			CSQLSelect select0 = new CSQLSelect();
			CSQLFieldExpression aggField = new CSQLFieldExpression(new CSQLFieldString(aggColumn));
			select0.addSelectExpresssion(aggField);
			CSQLFieldExpression childKeyField = new CSQLFieldExpression(new CSQLFieldString(childKeyColumn));
			select0.addSelectExpresssion(childKeyField);

			CSQLSelectTableSource table1 = new CSQLSelectTableSource("new_agg_table", newObjectsSelect);
			select0.addFrom(table1);

			CSQLSelect select1 = new CSQLSelect();

			// The relation columns are aliased to the same names as the new pairs, so the EXCEPT
			// compares matching columns.
			CSQLFieldExpression componentIdFieldAsAgg = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("component"), aggColumn);
			CSQLFieldExpression relatedComponentIdFieldAsChild = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedcomponent"), childKeyColumn);
			select1.addSelectExpresssion(componentIdFieldAsAgg);
			select1.addSelectExpresssion(relatedComponentIdFieldAsChild);
			select1.addFrom(containerRelationEngine.sqlRelationTable);

			CSQLExpression parentClassExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, parentClassName));
			CSQLExpression childClassExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, childClassName));
			CSQLExpression relationNameExp = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, relationName));
			CSQLFieldExpression relationNameField = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relationname"));
			CSQLFieldExpression classField = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("class"), aggColumn);
			CSQLFieldExpression childClassField = new CSQLFieldExpression(containerRelationEngine.sqlRelationTable.getSQLField("relatedclass"), childKeyColumn);


			CSQLCompareConstraint parentClassConstraint = new CSQLCompareConstraint(classField, CSQLComparisonOperator.EQUALS, parentClassExp);
			CSQLCompareConstraint childClassConstraint = new CSQLCompareConstraint(childClassField, CSQLComparisonOperator.EQUALS, childClassExp);
			CSQLCompareConstraint relationNameConstraint = new CSQLCompareConstraint(relationNameField, CSQLComparisonOperator.EQUALS, relationNameExp);

			CSQLAndConstraint parentAndRelation = new CSQLAndConstraint(parentClassConstraint, childClassConstraint);
			CSQLAndConstraint relations = new CSQLAndConstraint(parentAndRelation, relationNameConstraint);
			select1.setWhere(relations);

			CSQLSelect select = new CSQLSelect();
			CSQLSelectTableSource table2 = new CSQLSelectTableSource("new_except_select", new CSQLExceptSelect(select0, select1));
			select.addFrom(table2);
			return select;
		}

		@Override
		public CContainer populateContainer(CContainer container, CComponent[] addedComponents) throws CObjectEngineException {
			return populateContainer(container, null, addedComponents);
		}

		@Override
		public CContainer populateContainer(CContainer container, String relationName, CComponent[] addedComponents) throws CObjectEngineException {
			try {
				ArrayList temp = new ArrayList();
				for (int i = 0; i < addedComponents.length; i++) {
					if ((!container.getClassId().equals(addedComponents[i].getClassId()) || !container.getComponentId().equals(addedComponents[i].getComponentId())) && (relationName == null || relationName.equals("") || relationName.equals("has_a"))) {
						temp.add(addedComponents[i]);
					}
				}
				CComponent[] newAddedComponents = new CComponent[temp.size()];
				for (int i = 0; i < temp.size(); i++) {
					newAddedComponents[i] = (CComponent) temp.get(i);
				}
				// An empty array makes addChildren return early, so non-has_a calls change nothing
				// in memory or SQL.
				container.addElements(newAddedComponents);
				fireEvent(CObjectEngineEvent.ADD_ELEMENTS_TO_CONTAINER, container, addedComponents, relationName);
				return container;
			} catch (Exception ex) {
				CObjectEngineException coee = new CObjectEngineException();
				coee.setPreviousException(ex);
				coee.setMessage(CI18n.getString("Can't populate container"));
				throw coee;
			}

		}

		@Override
		public CContainer populateContainer(CContainer container, CSQLSelect newObjectSelect, String relationName, CClass childClass, String childComponentIdColumn) throws CObjectEngineException {
			try {
				CSQLConstantValue sqlConstantValue = CSQLValueFactory.createSQLValue(sqlVarcharType);
				sqlConstantValue.setValue(childClass.getName());
				CSQLExpression classExpInstances = new CSQLConstantExpression(sqlConstantValue);
				// The join condition reads the id from the wrapped select, while the output column
				// comes from the derived table v.
				CSQLExpression componentInnerExp = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(joinAliasName), childComponentIdColumn));
				CSQLExpression componentExpInstances = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), childComponentIdColumn));
				componentExpInstances.setAlias("relatedcomponent");

				CSQLSelect selectInstances = new CSQLSelect();
				selectInstances.addSelectExpresssion(componentExpInstances);
				selectInstances.addFrom(getTableInInstances(newObjectSelect, classExpInstances, componentInnerExp));

				IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(selectInstances);
				// relatedcomponent is the alias set on the output column above.
				int childComponentIdRelatedCol = getFieldIndex(rs.getMetaData(), "relatedcomponent");


				ArrayList children = new ArrayList(100);

				CSQLSelect relationSelect = getRelationSelect(container.getClassId(), container.getComponentId(), relationName,
						childClass.getName(), newObjectSelect, childComponentIdColumn);

				CSQLInsertSelect insertRelations = new CSQLInsertSelect();
				insertRelations.setTable(containerRelationEngine.sqlRelationTable);
				insertRelations.setSelect(relationSelect);

				// When parent and children share a class, the parent's own id is left out of the
				// inserted rows, so no container is related to itself.
				if (container.getClassId().equals(childClass.getName())) {
					CSQLExpression exp1 = new CSQLFieldExpression(new CSQLFieldString(childComponentIdColumn));
					CSQLConstantValue sqlValue = new CSQLVarcharValue(sqlVarcharType);
					sqlValue.setValue(container.getComponentId());
					CSQLExpression exp2 = new CSQLConstantExpression(sqlValue);
					relationSelect.setWhere(new CSQLCompareConstraint(exp1, CSQLComparisonOperator.NOT_EQUAL_TO, exp2));
				}

				((IDBEngine) dbEngine.getObject()).executeUpdate(insertRelations);

				// Silent mode stops addElement from inserting rows the INSERT ... SELECT already
				// wrote.
				containerRelationEngine.setSilentMode(true);
				// The result set was opened before the insert ran and is read only now.
				while (rs.next()) {
					String childComponentId = rs.getString(childComponentIdRelatedCol);
					CComponent child = instanceTable.getComponent(childClass.getName(), childComponentId);
					if (child != null) {
						// Self-exclusion in memory compares the toString values of the child and
						// the container.
						if (!(child.toString().equals(container.toString()))) {
							//only a has_a relation adds the child as an element of the container
							if (relationName == null || relationName.equals("") || relationName.equals("has_a")) {
								container.addElement(child);
							}
							children.add(child);
						}
					}

				}
				rs.close();
				// Silent mode is reset only on success; on an exception it stays as set when the
				// exception occurred.
				containerRelationEngine.setSilentMode(false);

				CComponent[] componentsArray = new CComponent[children.size()];
				children.toArray(componentsArray);
				children.clear();
				// This event carries only the children found in memory and no relation name.
				fireEvent(CObjectEngineEvent.ADD_ELEMENTS_TO_CONTAINER, container, componentsArray);
				return container;
			} catch (Exception ex) {
				CObjectEngineException oee = new CObjectEngineException();
				oee.setPreviousException(ex);
				oee.setMessage(CI18n.getString("Error populating container"));
				throw oee;
			}
		}

		@Override
		public void depopulateContainer(CContainer parentContainer, CSQLSelect newObjectSelect,
				CClass childClass, String childComponentIdColumn) throws CObjectEngineException {

			try {
				// Removes, one by one through removeChild with per-row deletes, the has_a links to
				// children whose ids the select returns; the event lists only the children
				// actually unlinked, possibly none.
				IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(newObjectSelect);
				int childComponentIdCol = getFieldIndex(rs.getMetaData(), childComponentIdColumn);
				if (childComponentIdCol == 0) {
					// Zero means no column label matched, so the search is repeated with the
					// trimmed name.
					childComponentIdCol = getFieldIndex(rs.getMetaData(), childComponentIdColumn.trim());
				}

				ArrayList children = new ArrayList(10);


				//removing the selected children
				while (rs.next()) {
					String childComponentId = rs.getString(childComponentIdCol);
					CComponent childComponent = instanceTable.getComponent(childClass.getName(), childComponentId);
					// Short-circuit evaluation means removeChild runs only for indexed children.
					if ((childComponent != null) && (containerRelationEngine.removeChild(parentContainer, childComponent))) {
						children.add(childComponent);
					}

				}
				rs.close();
				CComponent[] childrenArray = new CComponent[children.size()];
				children.toArray(childrenArray);
				fireEvent(CObjectEngineEvent.REMOVE_ELEMENTS_FROM_CONTAINER, parentContainer, childrenArray);
			} catch (Exception ex) {
				CObjectEngineException oee = new CObjectEngineException();
				oee.setPreviousException(ex);
				oee.setMessage(CI18n.getString("Error depopulating container"));
				throw oee;
			}
		}

		@Override
		public CContainer populateContainer(CContainer container, CClassView childView, String relationName, CSQLConstraint constraint) throws CObjectEngineException {
			try {
				CSQLSelect childSelect = classView2Select(childView, constraint);
				// A view without a key field yields a null select and a null key name, which are
				// passed on as they are.
				CSQLField keyColumn = childView.getKeyField();
				String keyColumnField = null;
				if (keyColumn != null) {
					keyColumnField = keyColumn.getName();
				}
				return populateContainer(container, childSelect, relationName, childView.getViewClass(), keyColumnField);
			} catch (Exception ex) {
				CObjectEngineException coee = new CObjectEngineException();
				coee.setPreviousException(ex);
				coee.setMessage(CI18n.getString("Error Populating containers"));
				throw coee;
			}
		}

		public void depopulateContainer(CContainer container, CComponent component) throws CObjectEngineException {
			// The event fires only when a has_a relation was actually removed.
			if (containerRelationEngine.removeChild(container, component))
				fireEvent(CObjectEngineEvent.REMOVE_ELEMENTS_FROM_CONTAINER, container, component);
		}

		/**
		 * A null array returns without any event. If removeChildren reports false, event 3 still
		 * fires, with an empty array.
		 */
		public void depopulateContainer(CContainer container, CComponent[] component) throws CObjectEngineException {
			ArrayList al = new ArrayList(10);

			if (component == null)
				return;

			// On success the event reports every child passed in, not only those that had a
			// relation; when nothing was removed it carries an empty array.
			if (containerRelationEngine.removeChildren(container, component))
				al.addAll(Arrays.asList(component));

			component = new CComponent[al.size()];
			al.toArray(component);

			fireEvent(CObjectEngineEvent.REMOVE_ELEMENTS_FROM_CONTAINER, container, component);
		}

		public void depopulateContainer(CContainer container) throws CObjectEngineException {
			// If the container has no relation entry, getChildren returns null and the array
			// overload returns without an event.
			this.depopulateContainer(container, containerRelationEngine.getChildren(container));
		}

		/**
		 * column is passed as the full overload's relatedColumnName (child ids) and relatedColumn
		 * as its columnName (parent ids); relations are aggregated with a null name, read as
		 * has_a.
		 */
		public CContainer[] aggregate(String classname, String relatedClassName, CSQLSelect sqlselect,
				String column, String relatedColumn) throws CObjectEngineException {
			return aggregate(classname, relatedClassName, sqlselect, column, relatedColumn, true, null, false);
		}

		/**
		 * Merges an external instance table and relations table: indexes new containers and
		 * relations in memory, with the events loadInstances and loadRelations fire, then copies
		 * the instance rows and the relation rows, with relationName in relationname, into this
		 * kernel's tables. START_AGGREGATING and END_AGGREGATING bracket the work, also on
		 * failure.
		 */
		public CContainer[] aggregate(CSQLTable instanceTable, CSQLTable relationsTable,
				String classField, String componentField, String relatedClassField, String relatedComponentField,
				String relationName) throws CObjectEngineException {

			try {
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.START_AGGREGATING, null));

				// A null or empty relation name becomes has_a before it is written into the copied
				// rows.
				if (relationName == null || relationName.equals(""))
					relationName = "has_a";

				// The parameter instanceTable hides the field of the same name, so the kernel's
				// own store is reached through CKernel.this; loadInstances always reads the
				// columns class and component, whatever classField says.
				CContainer[] newInstances = CKernel.this.instanceTable.loadInstances(instanceTable, "class", "component");
				containerRelationEngine.loadRelations(relationsTable, classField, componentField, relatedClassField,
						relatedComponentField);


				CSQLSelect instanceSelect = new CSQLSelect();
				instanceSelect.addSelectExpresssion(new CSQLFieldExpression(instanceTable.getSQLField("class")));
				instanceSelect.addSelectExpresssion(new CSQLFieldExpression(instanceTable.getSQLField("component")));
				instanceSelect.addFrom(instanceTable);

				// All source instance rows are copied, including those that already existed and
				// plain components.
				CSQLInsertSelect sqlInsert = new CSQLInsertSelect(CKernel.this.instanceTable.sqlInstanceTable, instanceSelect);

				((IDBEngine) dbEngine.getObject()).executeUpdate(sqlInsert);


				CSQLSelect relationSelect = new CSQLSelect();

				relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(classField), "class"));
				relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(componentField), "component"));

				CSQLConstantExpression relNameSql = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(1000), relationName));
				relNameSql.setAlias("relationname");
				relationSelect.addSelectExpresssion(relNameSql);

				relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(relatedClassField), "relatedclass"));
				relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField(relatedComponentField), "relatedcomponent"));

				// When CSystemChecker.isDesktopArch() is true the source's relationid column is
				// copied into relation_id as well; otherwise only the five key columns are
				// written.
				if (CSystemChecker.isDesktopArch()){
					relationSelect.addSelectExpresssion(new CSQLFieldExpression(relationsTable.getSQLField("relationid"), "relation_id"));
				}

				relationSelect.addFrom(relationsTable);

				CSQLInsertSelect relationInsert = new CSQLInsertSelect(containerRelationEngine.sqlRelationTable, relationSelect);

				((IDBEngine) dbEngine.getObject()).executeUpdate(relationInsert);

				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_AGGREGATING, null));

				return newInstances;

			} catch (Exception e) {
				// END_AGGREGATING is sent before the exception is wrapped, so listeners see the
				// pair closed either way.
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_AGGREGATING, null));
				CObjectEngineException ex = new CObjectEngineException();
				ex.setPreviousException(e);
				ex.setMessage(CI18n.getString("Error in Aggrregation"));
				throw ex;
			}

		}

		private CSQLConstraint getNotEmptyAndNotNull(CSQLExpression expr){
			// Gives expr IS NOT NULL AND expr <> '' as one constraint.
			CSQLConstraint isNull = new CSQLIsNullConstraint(expr) ;
			CSQLConstraint notNull = new CSQLNotConstraint(isNull);

			CSQLConstantExpression emptyValExpr = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(2), ""));
			CSQLConstraint notEmpty = new CSQLCompareConstraint(expr, CSQLComparisonOperator.NOT_EQUAL_TO, emptyValExpr);

			return new CSQLAndConstraint(notNull, notEmpty) ;
		}

		public CContainer[] aggregate(String className, String relatedClassName, CSQLSelect sqlselect,
				String relatedColumnName, String columnName, boolean aggregateRelations, String relationName,
				boolean answerToCaller) throws CObjectEngineException {
			return aggregate(className, relatedClassName, sqlselect, relatedColumnName, columnName, aggregateRelations,
					relationName, answerToCaller, null);
		}

		/**
		 * Creates parent containers of className from the columnName values of sqlselect and
		 * relates to them, under relationName (has_a when null or empty), the existing
		 * relatedClassName instances named in relatedColumnName. Steps: cast both columns to
		 * VARCHAR(1000) and drop null or empty values, keep rows whose child has an Instances row,
		 * subtract pairs already related, create missing parents, add children in memory per
		 * parent, insert the new relation rows and drop the temporary tables. Returns only the
		 * newly created parents.
		 */
		public CContainer[] aggregate(String className, String relatedClassName, CSQLSelect sqlselect,
				String relatedColumnName, String columnName, boolean aggregateRelations, String relationName,
				boolean answerToCaller, CAggregation aggregation) throws CObjectEngineException {

			CObjectEngineException oee;

			try {
				// Plain components cannot be parents; the check ignores case and runs before
				// START_AGGREGATING is fired.
				if(className.equalsIgnoreCase("Component")){
					oee = new CObjectEngineException();
					oee.setMessage(CI18n.getString("Can't aggregate into components"));
					throw oee;
				}
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.START_AGGREGATING, null));

				//rewrite the first select to cast the fields to Varchar(1000)
				CSQLTable castedSelectTable = null;

				try{
					// Casting both columns to VARCHAR(1000) gives the later comparisons with
					// varchar key columns a common type.
					CSQLSelect webServiceSelect = new CSQLSelect();

					webServiceSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(
							CSQLType.createVarChar(1000), new CSQLFieldExpression(new CSQLFieldString(relatedColumnName))),
							relatedColumnName));

					webServiceSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(
							CSQLType.createVarChar(1000), new CSQLFieldExpression(new CSQLFieldString(columnName))),
							columnName));
					// sqlselect is read as derived table castedselect.
					webServiceSelect.addFrom(new CSQLSelectTableSource("castedselect", sqlselect));

					//rewrite the second select, to filter out null and empty values
					CSQLSelect checkNotNullSelect = new CSQLSelect();
					checkNotNullSelect.setDistinct(true);

					CSQLConstantExpression interClassExpression = new CSQLConstantExpression(new CSQLVarcharValue(
							CSQLType.createVarChar(1000), relatedClassName), "internal_class");
					// internal_class carries relatedClassName as a constant column, so the later
					// join can compare it with the Instances class column.
					CSQLFunctionExpression newRelatedValue = new CSQLFunctionExpression(
							new CSQLCastFunction(CSQLType.createVarChar(1000),
							new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName("internal"), relatedColumnName))), relatedColumnName);

					CSQLFieldExpression newComponentField = new CSQLFieldExpression(new CSQLFieldString(columnName));

					CSQLSelect webServiceTestNullSql = new CSQLSelect();

					// The name adds a random number from 0 to 99 to the timestamp.
					CSQLTableName auxiliarTableName = new CSQLTableName("internal_table_"+ System.currentTimeMillis()
							+ new Random().nextInt(100), true);

					webServiceTestNullSql.addSelectExpresssion(interClassExpression);
					webServiceTestNullSql.addSelectExpresssion(newRelatedValue);
					webServiceTestNullSql.addSelectExpresssion(newComponentField);
					webServiceTestNullSql.addFrom(new CSQLSelectTableSource("internal", webServiceSelect));
					webServiceTestNullSql.setWhere(new CSQLAndConstraint(
							getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(relatedColumnName))),
							getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(columnName)))));

					// Materialized so the null and empty filter applies once before the join with
					// Instances.
					CSQLTable webServiceTestNullTable = ((IViewComposer) viewComposer.getObject()).createTable(auxiliarTableName
							.getTableName(), webServiceTestNullSql, auxiliarTableName);

					// The join keeps rows whose child (relatedClassName, related id) has an
					// Instances row.
					CSQLView instancesView = getTableInInstances("temp_agg_select", "temp_join_select", new CSQLSelect(webServiceTestNullTable),
							new CSQLFieldExpression(new CSQLFieldString("internal_class")), new CSQLFieldExpression(new CSQLFieldString(relatedColumnName)));

					checkNotNullSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("*")));
					checkNotNullSelect.addFrom( instancesView );

					CSQLTableName auxiliarTableNameCasted = new CSQLTableName("new_instances_" + System.currentTimeMillis(), true);
					castedSelectTable = ((IViewComposer) viewComposer.getObject()).createTable(auxiliarTableNameCasted.getTableName(),
							checkNotNullSelect, auxiliarTableNameCasted);

					dropTable(webServiceTestNullTable);

				} catch (Exception e) {
					oee = new CObjectEngineException();
					oee.setMessage(CI18n.getString("Error reading table instances"));
					oee.setMessageDetail(CI18n.getString("Reading the instances table and its field could not be performed"));
					oee.setPreviousException(e);
					throw oee;
				}

				// Resolved once and used both to subtract existing relations and as the written
				// relation name.
				String relNameValue = "has_a";
				if (relationName != null && !relationName.equals(""))
					relNameValue = relationName;

				CSQLSelect usedSelect = new CSQLSelect();
				usedSelect.addFrom( castedSelectTable );

				CSQLSelect noInclusionsSql;
				try {
					noInclusionsSql = getSelectNotInRelations(usedSelect, className, columnName,
							relatedClassName, relatedColumnName, relNameValue);
					// Distinct keeps duplicate pairs from producing duplicate relation rows.
					noInclusionsSql.setDistinct(true);
				} catch (Exception e) {
					oee = new CObjectEngineException();
					oee.setMessage(CI18n.getString("Error creating select statement"));
					oee.setMessageDetail(CI18n.getString("Could not remove existing relations from the aggregation table"));
					oee.setPreviousException(e);
					throw oee;
				}
				// Create temporary aggregation table.
				CSQLTableName auxiliarTableName2 = new CSQLTableName("atemp"
						+ System.currentTimeMillis(), true);
				// Holds the pairs that still need a relation; it is read after the parent
				// containers exist.
				CSQLTable noInclusionsTable;
				try {
					noInclusionsTable = ((IViewComposer) viewComposer.getObject()).createTable(
							auxiliarTableName2.getTableName(), noInclusionsSql, auxiliarTableName2);
				} catch (Exception e) {
					oee = new CObjectEngineException();
					oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
					oee.setPreviousException(e);
					throw oee;
				}

				// This must run before castedSelectTable is dropped below, because it reads that table.
				// It also fires event 0 for the new instances, so no second one is fired here.
				CContainer[] newInstances = newContainers(className, castedSelectTable, columnName);

				try {
					// castedSelectTable is dropped only after newContainers has read it.
					dropTable(castedSelectTable);
				} catch (Exception e) {
					oee = new CObjectEngineException();
					oee.setPreviousException(e);
					oee.setMessage(CI18n.getString("Error droping instances table"));
					throw oee;
				}

				// Tracks whether a bulk change was opened, so finally closes it only in that case.
				boolean inBC = false;

				try {
					try {
						CSQLSelect noInclusionsFromTempSql = new CSQLSelect();
						noInclusionsFromTempSql.addFrom(noInclusionsTable);

						CSQLSelect selectUniqueTest = new CSQLSelect();

						// The class constant is both an output column and the join's class
						// expression, so parents are matched as Instances rows of className.
						CSQLExpression classField = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType,
								className));
						classField.setAlias("class");
						selectUniqueTest.addSelectExpresssion(classField);

						CSQLExpression component = new CSQLFieldExpression(
								new  CSQLFieldString(new CSQLViewName(joinAliasName), columnName));
						CSQLExpression componentId = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(
								selectAliasName), columnName));
						// The join keeps only pairs whose parent now has an Instances row,
						// including the parents just created.
						componentId.setAlias("component");
						selectUniqueTest.addSelectExpresssion(componentId);

						CSQLExpression relationField = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType,
								relNameValue));
						relationField.setAlias("relationname");
						selectUniqueTest.addSelectExpresssion(relationField);

						CSQLExpression relatedClassField = new CSQLConstantExpression(new CSQLVarcharValue(
								sqlVarcharType, relatedClassName));
						relatedClassField.setAlias("relatedclass");
						selectUniqueTest.addSelectExpresssion(relatedClassField);

						CSQLExpression relatedComponentField = new CSQLFieldExpression(new CSQLFieldString(
								new CSQLViewName(selectAliasName), relatedColumnName));
						relatedComponentField.setAlias("relatedcomponent");
						selectUniqueTest.addSelectExpresssion(relatedComponentField);

						// A sixth column relation_id is added so the rows have the same number of
						// columns as the Relations table.
						CSQLExpression relationid = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType,
								""));
						relationid.setAlias("relation_id");
						selectUniqueTest.addSelectExpresssion(relationid);

						CSQLView temporaryTable = getTableInInstances(noInclusionsFromTempSql, classField,
								component);

						selectUniqueTest.addFrom(temporaryTable);

						// The select runs here for the in-memory work and again later when it is
						// materialized for the insert.
						IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(selectUniqueTest);

						HashMap<CContainer, ArrayList<CComponent>> dataClusters = new HashMap <CContainer, ArrayList<CComponent>>();

						String relatedComponentId;

						CContainer parent;
						CComponent child;
						ArrayList<CComponent> al;

						// Silent mode stops addElement from inserting rows, which the INSERT ...
						// SELECT writes in bulk.
						containerRelationEngine.setSilentMode(true);

						while (rs.next()) {
							relatedComponentId = rs.getString(2); // parent component column
							child = instanceTable.getComponent(className, relatedComponentId);

							if(child != null){
								// An indexed plain component with the parent's class and id aborts
								// the aggregation.
								if(!(child instanceof CContainer)){
									oee = new CObjectEngineException();
									oee.setMessage(CI18n.getString("One of the parent containers already exists as a component.\nPossibly a volume has been created with the same name and class of the parent container."));
									throw oee;
								}

								parent = (CContainer) child;
								relatedComponentId = rs.getString(5); // related component column
								// A child that is not indexed under relatedClassName is skipped,
								// and its parent gets no entry for it.
								child = instanceTable.getComponent(relatedClassName, relatedComponentId);
								if (child != null) {
									al = dataClusters.get(parent);
									// Children are collected per parent so that each parent later
									// gets one event.
									if (al == null) {
										al = new ArrayList<CComponent>(100);
										dataClusters.put(parent, al);
									}
									al.add(child);
								}
							}
						}
						rs.close();

						// Loop that takes every parent container and adds its collected
						// children to it.
						Iterator it = dataClusters.keySet().iterator();
						while (it.hasNext()) {
							parent = (CContainer) it.next();
							al = dataClusters.get(parent);

							for (int i = 0; i < al.size(); i++) {
								// Only has_a aggregations add children in memory; the bulk change
								// is opened lazily on the first child.
								if (relationName == null || relationName.equals("") || relationName.equals("has_a")) {
									if (!inBC) {
										componentPropertyManager.startBulkChange();
										inBC = true;
									}
									// With the relation engine silent, addElement fills memory
									// only; the rows come from the INSERT ... SELECT below.
									parent.addElement(al.get(i));
								}
							}
						}
						// end loop

						containerRelationEngine.setSilentMode(false);

						// Events are sent after silent mode is off, one per parent with its
						// collected children.
						it = dataClusters.keySet().iterator();
						while (it.hasNext()) {
							parent = (CContainer) it.next();
							al = dataClusters.get(parent);

							if (al != null) {
								int size = al.size();
								if (size > 0) {
									CComponent[] components = new CComponent[size];
									al.toArray(components);
									al.clear();
									fireEvent(CObjectEngineEvent.ADD_ELEMENTS_TO_CONTAINER, parent, components, relationName);
								}
							}
						}

						// The per-parent lists were already cleared while building the events.
						dataClusters.clear();

						CSQLTableName auxiliarTableName3 = new CSQLTableName("temp" + System.currentTimeMillis(),
								true);
						CSQLTable multipleNormalAggregates;
						try {
							multipleNormalAggregates = ((IViewComposer) viewComposer.getObject()).createTable(
									auxiliarTableName3.getTableName(), selectUniqueTest, auxiliarTableName3);
						} catch (Exception e) {
							oee = new CObjectEngineException();
							oee.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
							oee.setPreviousException(e);
							throw oee;
						}

						// Update the relations
						CSQLSelect relationSelect = new CSQLSelect();
						relationSelect.addFrom(multipleNormalAggregates);

						CSQLSelect defSelectRelations;

						// In project mode the rows are taken from project_relations joined on all
						// five key columns, so relation_id comes from that table; otherwise the
						// temporary table is copied as it is.
						if (isProject) {
							defSelectRelations = linkAggToGetRelationId(multipleNormalAggregates);
						} else {
							defSelectRelations = relationSelect;
						}
						CSQLInsertSelect silent_insert_multiple_aggregates = new CSQLInsertSelect();
						silent_insert_multiple_aggregates.setTable(containerRelationEngine.sqlRelationTable);
						silent_insert_multiple_aggregates.setSelect(defSelectRelations);

						try {
							((IDBEngine) dbEngine.getObject())
									.executeUpdate(silent_insert_multiple_aggregates);
						} catch (Exception e) {
							oee = new CObjectEngineException();
							oee.setMessage(CI18n.getString("Object Engine Failed: Updating the instance table"));
							oee.setPreviousException(e);
							throw oee;
						}

						try {
							// Drop the auxiliary tables we created.
							CSQLDropTable dropAuxTable = new CSQLDropTable();
							// Both auxiliary tables are dropped only after the relation rows were
							// written.
							dropAuxTable.setTable(noInclusionsTable);
							((IDBEngine) dbEngine.getObject()).executeUpdate(dropAuxTable);

							dropAuxTable = new CSQLDropTable();
							dropAuxTable.setTable(multipleNormalAggregates);
							((IDBEngine) dbEngine.getObject()).executeUpdate(dropAuxTable);
						} catch (Exception e) {
							oee = new CObjectEngineException();
							oee.setMessage(CI18n.getString("Object Engine Failed: Dropping temporary tables"));
							oee.setPreviousException(e);
							throw oee;
						}

						objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_AGGREGATING, null));
					} catch (Exception e) {
						// END_AGGREGATING is fired on both the normal and the failing path.
						objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_AGGREGATING, null));
						oee = new CObjectEngineException();
						oee.setPreviousException(e);
						oee.setMessage(CI18n.getString("Error aggregating containers"));
						throw oee;
					}
				} finally {
					// Closes the bulk change opened lazily in the child loop, even when the
					// aggregation failed.
					if (inBC)
						componentPropertyManager.endBulkChange();
				}

				return newInstances;
			} catch (Throwable e) {
				// Every Throwable from this method, including the CObjectEngineExceptions built above,
				// is rethrown unchanged.
				throw e;
			}
		}

		//select pr.class, pr.component, pr.relationname, pr.relatedclass, pr.relatedcomponent, pr.relation_id
		//from project_relations as pr joined with the given table as temp on all five relation fields
		private CSQLSelect linkAggToGetRelationId(CSQLTable aggTable) {
			// A CViewException while resolving project_relations is swallowed and the select built
			// up to that point is returned.
			IViewComposer vc = null;
			CSQLSelect sqlSelect = new CSQLSelect();
			//pr.class, pr.component, pr.relationname, pr.relatedclass, pr.relatedcomponent, pr.relation_id
			try {
				vc = (IViewComposer) viewComposer.getObject();
				CSQLTableName projectRelTableName = new CSQLTableName("project_relations", false);
				CSQLTable projectRelTable = vc.handleTable("project_relations", projectRelTableName);

				CSQLFieldString fieldStringClass = new CSQLFieldString(new CSQLViewName("pr"), "class");
				CSQLFieldExpression fieldExpressionClass = new CSQLFieldExpression(fieldStringClass);

				CSQLFieldString fieldStringComponent = new CSQLFieldString(new CSQLViewName("pr"), "component");
				CSQLFieldExpression fieldExpressionComponent = new CSQLFieldExpression(fieldStringComponent);

				CSQLFieldString fieldStringRelationname = new CSQLFieldString(new CSQLViewName("pr"), "relationname");
				CSQLFieldExpression fieldExpressionRelationName = new CSQLFieldExpression(fieldStringRelationname);

				CSQLFieldString fieldStringRelatedclass = new CSQLFieldString(new CSQLViewName("pr"), "relatedclass");
				CSQLFieldExpression fieldExpressionRelatedClass = new CSQLFieldExpression(fieldStringRelatedclass);

				CSQLFieldString fieldStringRelatedcomponent = new CSQLFieldString(new CSQLViewName("pr"), "relatedcomponent");
				CSQLFieldExpression fieldExpressionRelatedComponent = new CSQLFieldExpression(fieldStringRelatedcomponent);

				CSQLFieldString fieldStringRelationId = new CSQLFieldString(new CSQLViewName("pr"), "relation_id");
				CSQLFieldExpression fieldExpressionRelationId = new CSQLFieldExpression(fieldStringRelationId);
				sqlSelect.addSelectExpresssion(fieldExpressionClass);
				sqlSelect.addSelectExpresssion(fieldExpressionComponent);
				sqlSelect.addSelectExpresssion(fieldExpressionRelationName);
				sqlSelect.addSelectExpresssion(fieldExpressionRelatedClass);
				sqlSelect.addSelectExpresssion(fieldExpressionRelatedComponent);
				sqlSelect.addSelectExpresssion(fieldExpressionRelationId);

				CSQLSelect sqlFilteredRelTable = new CSQLSelect();
				sqlFilteredRelTable.addFrom(projectRelTable);
				// project_relations is wrapped as derived table pr so its columns can be qualified
				// with pr in the select list and join.
				CSQLSelectTableSource selectTableSourceFilteredRelTable = new CSQLSelectTableSource("pr", sqlFilteredRelTable);

				CSQLSelect selectFrom = new CSQLSelect();
				selectFrom.addFrom(aggTable);
				// The aggregation rows are wrapped as derived table temp for the join conditions.
				CSQLSelectTableSource selectTbleSourceFrom = new CSQLSelectTableSource("temp", selectFrom);
				//temp.class
				CSQLFieldString friFieldStringClass = new CSQLFieldString(new CSQLViewName("temp"), "class");
				CSQLFieldExpression friFieldExpressionClass = new CSQLFieldExpression(friFieldStringClass);
				//temp.component
				CSQLFieldString friFieldStringComponent = new CSQLFieldString(new CSQLViewName("temp"), "component");
				CSQLFieldExpression friFieldExpressionComponent = new CSQLFieldExpression(friFieldStringComponent);
				//temp.relationname
				CSQLFieldString friFieldStringRelationname = new CSQLFieldString(new CSQLViewName("temp"), "relationname");
				CSQLFieldExpression friFieldExpressionRelationName = new CSQLFieldExpression(friFieldStringRelationname);
				//temp.relatedclass
				CSQLFieldString friFieldStringRelatedclass = new CSQLFieldString(new CSQLViewName("temp"), "relatedclass");
				CSQLFieldExpression friFieldExpressionRelatedClass = new CSQLFieldExpression(friFieldStringRelatedclass);
				//temp.relatedcomponent
				CSQLFieldString friFieldStringRelatedcomponent = new CSQLFieldString(new CSQLViewName("temp"), "relatedcomponent");
				CSQLFieldExpression friFieldExpressionRelatedComponent = new CSQLFieldExpression(friFieldStringRelatedcomponent);
				//pr.class = temp.class and pr.component = temp.component
				CSQLCompareConstraint compareConstraintClass = new CSQLCompareConstraint(fieldExpressionClass, CSQLComparisonOperator.EQUALS, friFieldExpressionClass);

				CSQLCompareConstraint compareConstraintComponent = new CSQLCompareConstraint(fieldExpressionComponent, CSQLComparisonOperator.EQUALS, friFieldExpressionComponent);
				//pr.relationname = temp.relationname
				CSQLCompareConstraint compareConstraintRelationName = new CSQLCompareConstraint(fieldExpressionRelationName, CSQLComparisonOperator.EQUALS, friFieldExpressionRelationName);
				//pr.relatedclass = temp.relatedclass
				CSQLCompareConstraint compareConstraintreleatedClass = new CSQLCompareConstraint(fieldExpressionRelatedClass, CSQLComparisonOperator.EQUALS, friFieldExpressionRelatedClass);
				//pr.relatedcomponent = temp.relatedcomponent
				CSQLCompareConstraint compareConstraintRelatedComponent = new CSQLCompareConstraint(fieldExpressionRelatedComponent, CSQLComparisonOperator.EQUALS, friFieldExpressionRelatedComponent);

				CSQLAndConstraint andConstraint1 = new CSQLAndConstraint(compareConstraintClass, compareConstraintComponent);
				CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(compareConstraintRelationName, compareConstraintreleatedClass);

				CSQLAndConstraint andConstraint3 = new CSQLAndConstraint(andConstraint1, andConstraint2);


				CSQLAndConstraint andConstraint = new CSQLAndConstraint(andConstraint3, compareConstraintRelatedComponent);
				// pr joined with temp on all five relation fields
				CSQLJoin join = new CSQLJoin(selectTableSourceFilteredRelTable, selectTbleSourceFrom, CSQLJoin.INNER_JOIN, andConstraint);//from
				sqlSelect.addFrom(join);
			} catch (CViewException e) {
			}
			return sqlSelect;
		}

		/**
		 * Reverses an aggregation: rebuilds the Relations table as its rows EXCEPT involvedRden
		 * and the Instances table as its rows EXCEPT involvedClassesView, then mirrors the
		 * removals in memory and fires events. Each rebuild selects into a new table, drops the
		 * original and selects back into the original name. The sequence runs with auto-commit off
		 * and a rollback is attempted on failure.
		 */
		@Override
		public void unloadContainers(CSQLView involvedClassesView,
				CSQLView involvedRden) throws CObjectEngineException {

			try {
				// START_UNAGGREGATING is fired before any change, and END_UNAGGREGATING on both
				// the normal and the failing path.
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.START_UNAGGREGATING, null));
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);

				// keep only the relations that are not in involvedRden
				CSQLSelect selectA = new CSQLSelect();
				selectA.addFrom(containerRelationEngine.sqlRelationTable);//from

				// involvedRden must have the Relations columns, so the EXCEPT can compare whole
				// rows.
				CSQLSelect expSelectB = new CSQLSelect();
				expSelectB.setDistinct(true);
				expSelectB.addFrom(involvedRden);//from
				CSQLSelect newRelTable = new CSQLSelect();
				CSQLTableName newTableName = new CSQLTableName("filtered_relations_" + System.currentTimeMillis(), true);
				newRelTable.setIntoTableName(newTableName);
				// The derived table's alias also carries the current time.
				newRelTable.addFrom(new CSQLSelectTableSource("filtered_relations" + System.currentTimeMillis(), new CSQLExceptSelect(selectA, expSelectB)));
				((IDBEngine) dbEngine.getObject()).executeUpdate(newRelTable);
				// The original table is dropped before its name is reused as the target of the
				// copy back.
				CSQLDropTable dropTable = new CSQLDropTable(containerRelationEngine.sqlRelationTable);
				((IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);

				newRelTable = new CSQLSelect();
				// Copying back under the original table name keeps sqlRelationTable valid for
				// later statements.
				newRelTable.setIntoTableName(containerRelationEngine.sqlRelationTable.getSQLTableName());
				newRelTable.addFrom(new CSQLTableSourceString(newTableName));
				((IDBEngine) dbEngine.getObject()).executeUpdate(newRelTable);

				// keep only the instances that are not in involvedClassesView
				CSQLSelect instTableSelectA = new CSQLSelect();
				instTableSelectA.addFrom(instanceTable.sqlInstanceTable);//from
				CSQLSelect instTableSelectB = new CSQLSelect();
				instTableSelectB.setDistinct(true);
				// involvedClassesView must have the Instances columns, so the EXCEPT can compare
				// whole rows.
				instTableSelectB.addFrom(involvedClassesView);//from
				CSQLSelect newInstTable = new CSQLSelect();
				newTableName = new CSQLTableName("filtered_instances_" + System.currentTimeMillis(), true);
				newInstTable.setIntoTableName(newTableName);
				newInstTable.addFrom(new CSQLSelectTableSource("filtered_instances" + System.currentTimeMillis(), new CSQLExceptSelect(instTableSelectA, instTableSelectB)));
				((IDBEngine) dbEngine.getObject()).executeUpdate(newInstTable);
				dropTable = new CSQLDropTable(instanceTable.sqlInstanceTable);
				((IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);

				newInstTable = new CSQLSelect();
				newInstTable.setIntoTableName(instanceTable.sqlInstanceTable.getSQLTableName());
				newInstTable.addFrom(new CSQLTableSourceString(newTableName));
				((IDBEngine) dbEngine.getObject()).executeUpdate(newInstTable);

				IResultSet res;
				// Removed children are grouped per parent; a HashSet collapses duplicate relation
				// rows.
				HashMap<CContainer, HashSet<CComponent>> specialRemovedRelations = new HashMap<CContainer, HashSet<CComponent>>();
				//remove relations
				CSQLSelect sortedRels = new CSQLSelect();
				sortedRels.addFrom(involvedRden);
				res = ((IDBEngine) dbEngine.getObject()).executeQuery(sortedRels);

				while (res.next()) {
					// Columns are read by name, so involvedRden must expose class, component,
					// relatedclass and relatedcomponent.
					String parentClassName = res.getString("class");
					String parentComponentName = res.getString("component");
					String childClassName = res.getString("relatedclass");
					String childComponentName = res.getString("relatedcomponent");
					CComponent parent = instanceTable.getComponent(parentClassName, parentComponentName);
					CComponent child = instanceTable.getComponent(childClassName, childComponentName);

					// Only pairs whose parent is an indexed container and whose child is indexed
					// are removed in memory, passing the whole-component flag.
					if (parent != null && child != null && parent instanceof CContainer) {
						containerRelationEngine.removeChildSpecial((CContainer) parent, child, true);
						HashSet<CComponent> parents = specialRemovedRelations.get(parent);
						if (parents == null) {
							parents = new HashSet<CComponent>();
							specialRemovedRelations.put((CContainer) parent, parents);
						}
						parents.add(child);
					}
				}

				res.close();

				Iterator<CContainer> iter = specialRemovedRelations.keySet().iterator();

				while (iter.hasNext()) {
					CContainer key = iter.next();
					HashSet<CComponent> hSet = specialRemovedRelations.get(key);
					CComponent[] childs = new CComponent[hSet.size()];
					hSet.toArray(childs);
					// One REMOVE_ELEMENTS_FROM_CONTAINER event per parent, always under the has_a
					// name.
					fireEvent(CObjectEngineEvent.REMOVE_ELEMENTS_FROM_CONTAINER, key, childs, "has_a");
					hSet.clear();
				}

				specialRemovedRelations.clear();
				ArrayList<CComponent> removedInstances = new ArrayList<CComponent>();
				CSQLSelect sortedInsts = new CSQLSelect();
				sortedInsts.addFrom(involvedClassesView);
				res = ((IDBEngine) dbEngine.getObject()).executeQuery(sortedInsts);

				while (res.next()) {
					String className = res.getString("class");
					String componentName = res.getString("component");
					CComponent removedOne = instanceTable.getComponent(className, componentName);

					// Instances leave the index through the special removal, which also drops
					// emptied class entries.
					if (removedOne != null) {
						instanceTable.removeComponentSpecial(removedOne);
						removedInstances.add(removedOne);
					}
				}

				res.close();

				// REMOVE_COMPONENTS fires only when some indexed instance was removed.
				if (removedInstances.size() > 0) {
					CComponent[] comps = new CComponent[removedInstances.size()];
					removedInstances.toArray(comps);
					removedInstances.clear();
					fireEvent(new CObjectEngineEvent(CObjectEngineEvent.REMOVE_COMPONENTS, comps));
				}

				// Prunes branches of both relation tables that the removals left empty.
				containerRelationEngine.specialClear();
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_UNAGGREGATING, null));
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);

			}
			catch (Exception ex) {
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_UNAGGREGATING, null));
				try {
					((IDBEngine) dbEngine.getObject()).rollback();
				}
				catch (Exception rex) {
				}
				// The new exception keeps the original message and attaches the original as its
				// cause.
				CObjectEngineException oex = new CObjectEngineException();
				oex.setPreviousException(ex);
				oex.setMessage(ex.getMessage());
				throw oex;

			}

		}//end unloadContainers

		@Override
		public CContainer[] aggregate(CClass originalClass, CClassView classView, CSQLConstraint constraint, String conditionString)
				throws CObjectEngineException {
			try {
				// Fires a START and END pair around building the select alone; the five-argument
				// aggregate then fires its own pair.
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.START_AGGREGATING, null));
				CSQLSelect sqlSelect = classView2Select(classView, constraint);

				CSQLField keyField = classView.getKeyField();
				String keyFieldName = keyField != null ? keyField.getName() : null;
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_AGGREGATING, null));
				// keyFieldName ends up as the full overload's relatedColumnName (child ids) and
				// conditionString as its columnName (parent ids).
				return aggregate(originalClass.getName(), classView.getViewClass().getName(), sqlSelect, keyFieldName, conditionString);
			}
			catch (Exception sqlEx) {
				objectEngine.fireEvent(new CObjectEngineEvent(CObjectEngineEvent.END_AGGREGATING, null));
				CObjectEngineException oex = new CObjectEngineException();
				oex.setPreviousException(sqlEx);
				oex.setMessage(CI18n.getString("Error Populating containers"));
				throw oex;
			}
		}

		@Override
		public void addContainerController(IContainerController controller) {
			// Controllers are consulted by RTContainer.getBoundingBox in the order they were
			// added.
			containerControllers.add(controller);
		}

		@Override
		public void removeContainerController(IContainerController controller) {
			containerControllers.remove(controller);
		}
	}

	/**
	 * Container over the whole instance index: its elements are all indexed instances, and every
	 * mutator throws RuntimeException, so changes must go through the object engine.
	 */
	class RootContainer extends CContainer {

		/**
		 * Smallest allowed extent per axis, in the bounding box's own units.
		 */
		final double DEFAULT_BOUNDS_WIDTH = 0.001;

		final double DEFAULT_BOUNDS_HEIGHT = 0.001;

		final double DEFAULT_BOUNDS_DEPTH = 0.001;

		public RootContainer() {
			// The single name argument goes to the CContainer constructor; this container is never
			// added to the instance index here.
			super("Root");
		}

		@Override
		public void addElement(CComponent element) {
			throw new RuntimeException("use object engine to do this action");
		}

		@Override
		public void addElements(CComponent[] elements)
				throws CContainerException {
			throw new RuntimeException("use object engine to do this action");
		}

		@Override
		public void dropElements(CComponent[] childs, boolean justDetach) throws CContainerException {
			throw new RuntimeException("use object engine to do this action");
		}

		@Override
		public void dropElements(CComponent[] childs) throws CContainerException {
			throw new RuntimeException("use object engine to do this action");
		}

		@Override
		public void dropElement(CComponent element) {
			throw new RuntimeException("use object engine to do this action");
		}

		@Override
		public void clear() {
			throw new RuntimeException("use object engine to do this action");
		}

		/**
		 * Overide to return the whole instances list from instance table
		 */
		@Override
		public Enumeration getElements() {
			return new ArrayEnumeration(instanceTable.getInstances());
		}

		/**
		 * Gives the bounding box a minimal extent on each axis
		 */
		@Override
		public CBoundingBox getBoundingBox() {
			// The inherited box may be null, and null is returned unchanged.
			CBoundingBox bb = super.getBoundingBox();

			if (bb != null) {
				// A flat or point extent is widened by moving only the maximum side; for example x
				// from 2 to 2 becomes 2 to 2.001, and y from 0 to 0.0005 becomes 0 to 0.001.
				if (bb.getMaxX() - bb.getMinX() < DEFAULT_BOUNDS_WIDTH) {
					bb.setMaxX(bb.getMinX() + DEFAULT_BOUNDS_WIDTH);
				}
				if (bb.getMaxY() - bb.getMinY() < DEFAULT_BOUNDS_HEIGHT) {
					bb.setMaxY(bb.getMinY() + DEFAULT_BOUNDS_HEIGHT);
				}
				if (bb.getMaxZ() - bb.getMinZ() < DEFAULT_BOUNDS_DEPTH) {
					bb.setMaxZ(bb.getMinZ() + DEFAULT_BOUNDS_DEPTH);
				}
			}

			return bb;
		}
	}

	/**
	 * CEmbeddedComponentPropertyManager when CSystemChecker.isMobileArch() is true,
	 * CComponentPropertyManager otherwise; preInit chooses it and its lifecycle calls follow the
	 * kernel's.
	 */
	private CComponentPropertyManager componentPropertyManager;

	private ObjectEngine objectEngine;

	private ContainerRelationEngine containerRelationEngine;

	private IContextObject xmlModuleBinder;

	private InstancesTable instanceTable;

	private SearchEngine searchEngine;

	/**
	 * Context handles looked up in init; each use calls getObject() and casts it to the service
	 * interface.
	 */
	private IContextObject catalog;

	private IContextObject dbEngine;

	private IContextObject viewComposer;

	private IContextObject tableManager;

	private IContextObject scenarioManager;

	/**
	 * Optional: init does not fail when it is missing, and every error path checks it for null
	 * before reporting.
	 */
	private IContextObject exceptionManager;

	/**
	 * Created lazily by getRootContainer.
	 */
	private RootContainer rootContainer;

	/**
	 * False when the persist attribute is false, ignoring case; then registerTables and
	 * unregisterTables do nothing.
	 */
	private boolean persist;

	/**
	 * From the isProject attribute; decides whether the tables follow catalog handler events
	 * (true) or scenario events (false), and whether aggregation takes relation ids from
	 * project_relations.
	 */
	private boolean isProject;

	/**
	 * Shared by every RTContainer for bounding box contributions; filled through the object
	 * engine.
	 */
	private ArrayList<IContainerController> containerControllers;

	/**
	 * True while both tables are registered with the table manager; guards against registering or
	 * unregistering twice.
	 */
	private boolean doRegisterTables;

	/**
	 * VARCHAR(200) used for every key column and most constant values.
	 */
	private CSQLType sqlVarcharType;

	/**
	 * The REFERENCE names are the keys used with the table manager and never get a prefix;
	 * INSTANCES_NAME, RELATIONS_NAME and LOCKED_NAME get the prefix attribute in preInit.
	 */
	private String INSTANCES_REFERENCE;

	private String RELATIONS_REFERENCE;

	private String INSTANCES_NAME;

	private String RELATIONS_NAME;

	private String LOCKED_NAME;

	public CKernel() {
		// Tables are persisted and registered unless preInit reads persist="false".
		persist = true;
		containerControllers = new ArrayList<IContainerController>();
		sqlVarcharType = CSQLType.createVarChar(200);
		INSTANCES_REFERENCE = "Instances";
		RELATIONS_REFERENCE = "Relations";
		INSTANCES_NAME = "Instances";
		RELATIONS_NAME = "Relations";
		LOCKED_NAME = "Locked";
	}

	@Override
	public void preInit(IContextManager manager) throws Exception {
		super.preInit(manager);
		String persistAttribute = this.getCurrentReaderObject()
				.getAttribute("persist");
		// Boolean.parseBoolean gives false for a missing attribute or any value other than true,
		// ignoring case.
		isProject = Boolean.parseBoolean(this.getCurrentReaderObject()
				.getAttribute("isProject"));
		if (persistAttribute != null && persistAttribute.equalsIgnoreCase("false")) {
			persist = false;
		}
		String prefixAttribute = this.getCurrentReaderObject().getAttribute(
				"prefix");
		if (prefixAttribute != null) {
			INSTANCES_NAME = prefixAttribute + "_" + INSTANCES_NAME;
			RELATIONS_NAME = prefixAttribute + "_" + RELATIONS_NAME;
			LOCKED_NAME = prefixAttribute + "_" + LOCKED_NAME;
		}
		// Created here rather than in the constructor so they pick up the prefixed table names.
		instanceTable = new InstancesTable();
		searchEngine = new SearchEngine();
		objectEngine = new ObjectEngine();
		containerRelationEngine = new ContainerRelationEngine();
		// decidi che base il tipo di property manager da costruire
		if (CSystemChecker.isMobileArch()) {
			componentPropertyManager = new CEmbeddedComponentPropertyManager();
		} else {
			componentPropertyManager = new CComponentPropertyManager();
		}
		// Published before the property manager's own preInit runs, so the keys are already set
		// when it does.
		manager.setObject("COMPONENT_PROPERTY_MANAGER",
				componentPropertyManager);
		manager.setObject("OBJECT_ENGINE", objectEngine);
		manager.setObject("SEARCH_ENGINE", searchEngine);
		manager.setObject("CONTAINER_RELATION_ENGINE", containerRelationEngine);
		componentPropertyManager.preInit(manager);
	}

	@Override
	public void init() throws Exception {
		super.init();
		xmlModuleBinder = this.getContextObject("XML_MODULE_BINDER");
		if (xmlModuleBinder == null) {
			CObjectMissingException error = new CObjectMissingException();
			error.setObjectName("XML Module Binder");
			throw error;
		}
		catalog = this.getContextObject("CATALOG");
		if (catalog == null) {
			CObjectMissingException error = new CObjectMissingException();
			error.setObjectName("Catalog");
			throw error;
		}
		dbEngine = this.getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException error = new CObjectMissingException();
			error.setObjectName("DB Engine");
			throw error;
		}
		viewComposer = this.getContextObject("VIEW_COMPOSER");
		if (viewComposer == null) {
			CObjectMissingException error = new CObjectMissingException();
			error.setObjectName("View Composer");
			throw error;
		}
		tableManager = this.getContextObject("TABLE_MANAGER");
		if (tableManager == null) {
			CObjectMissingException error = new CObjectMissingException();
			error.setObjectName("Table Manager");
			throw error;
		}
		scenarioManager = this.getContextObject("SCENARIO_MANAGER");
		if (scenarioManager == null) {
			CObjectMissingException error = new CObjectMissingException();
			error.setObjectName("Scenario Manager");
			throw error;
		}
		// The property manager's init runs after the required services are present.
		componentPropertyManager.init();
		exceptionManager = this.getContextObject("EXCEPTION_MANAGER");
	}

	@Override
	public void postInit() throws Exception {
		super.postInit();
		// The kernel's postInit runs before the property manager's.
		componentPropertyManager.postInit();
	}

	@Override
	public void start() throws Exception {
		super.start();
		componentPropertyManager.start();
		ICatalogHandler catalogHandler = new ICatalogHandler() {
			@Override
			public void preFree() throws Exception {
				// In project mode, drops both tables, clears memory and properties and sends
				// CLEAR_ALL; errors go to the exception manager and the tables are unregistered
				// even then.
				if (isProject) {
					try {
						// dati delle istanze
						instanceTable.deleteTheOldTable();
						instanceTable.clear();
						// dati delle relazioni di contenimento
						containerRelationEngine.deleteTheOldTable();
						containerRelationEngine.clear();
						componentPropertyManager.reset();
						// The event carries no object; listeners treat it as a reset of
						// everything.
						objectEngine.fireEvent(CObjectEngineEvent.CLEAR_ALL, null);
					} catch (Exception e) {
						if (exceptionManager != null) {
							((IExceptionManager) exceptionManager
									.getObject()).throwException(e);
						}
					}
					unregisterTables();
				}
			}

			@Override
			public void free() throws Exception {
				// Resets properties on every free, whatever isProject says.
				componentPropertyManager.reset();
			}

			@Override
			public void preRead() throws Exception {
				// In project mode fresh tables are created before read; createNewTable does
				// nothing for a table that already exists.
				if (isProject) {
					try {
						// dati delle istanze
						instanceTable.createNewTable();
						// dati delle relazioni di contenimento
						containerRelationEngine.createNewTable();
					} catch (Exception e) {
						if (exceptionManager != null) {
							((IExceptionManager) exceptionManager
									.getObject()).throwException(e);
						}
					}
					registerTables();
				}
			}

			@Override
			public void read() throws Exception {
				// read only resolves the working tables; postRead builds the objects from them.
				instanceTable.loadData();
				containerRelationEngine.loadData();
			}

			@Override
			public void postRead() throws Exception {
				// Must follow read, which sets the working tables; readData builds the in-memory
				// objects and fires events, then the tables are registered whatever isProject
				// says, and the property manager loads its data last.
				instanceTable.readData();
				containerRelationEngine.readData();
				registerTables();
				componentPropertyManager.loadData();
			}

			@Override
			public void preWrite() throws Exception {
			}

			@Override
			public void write() throws Exception {
				// Instances, relations and properties are saved in that order.
				instanceTable.saveData();
				containerRelationEngine.saveData();
				componentPropertyManager.saveData();
			}

			@Override
			public void postFree() throws Exception {
			}

			@Override
			public void delete(String key) throws Exception {
			}

			@Override
			public void postWrite() throws Exception {
			}
		};
		((ICatalog) catalog.getObject()).addCatalogHandler(catalogHandler,
				1);
		((IScenarioManager) scenarioManager.getObject())
				.addScenarioListener(new IScenarioListener() {
					@Override
					public void scenarioUpdate(CScenarioEvent event) {
						// Non-static scenarios, or a missing scenario, get fresh tables on
						// PRE_OPENED; CLOSED tears everything down as preFree does.
						if (event.getType() == CScenarioEvent.PRE_OPENED && !isProject) {
							CScenario scenario = event.getScenario();
							if (scenario == null || !scenario.isStatic()) {

								try {
									// dati delle istanze
									instanceTable.createNewTable();
									// dati delle relazioni di
									// contenimento
									containerRelationEngine
											.createNewTable();
								} catch (Exception e) {
									if (exceptionManager != null) {
										((IExceptionManager) exceptionManager
												.getObject())
												.throwException(e);
									}
								}
								// Registration follows table creation, even if creation reported
								// an error.
								registerTables();
							}
						} else if (event.getType() == CScenarioEvent.CLOSED && !isProject) {

							try {
								// dati delle istanze
								instanceTable.deleteTheOldTable();
								instanceTable.clear();
								// dati delle relazioni di
								// contenimento
								containerRelationEngine
										.deleteTheOldTable();
								containerRelationEngine
										.clear();
								componentPropertyManager.reset();
								objectEngine.fireEvent(CObjectEngineEvent.CLEAR_ALL,
										null);
							} catch (Exception e) {
								if (exceptionManager != null) {
									((IExceptionManager) exceptionManager
											.getObject())
											.throwException(e);
								}
							}
							// Unregistering follows teardown, even if teardown reported an error.
							unregisterTables();
						}
					}
				});
	}

	/**
	 * Registers both tables under the reference names once; a failure leaves the flag false, so a
	 * later call tries again.
	 */
	private void registerTables() {
		if (persist && !doRegisterTables) {
			try {
				((ITableManager) tableManager.getObject())
						.registerSystemTable(INSTANCES_REFERENCE,
								instanceTable.instanceTableName);
				((ITableManager) tableManager.getObject())
						.registerSystemTable(RELATIONS_REFERENCE,
								containerRelationEngine.relationTableName);
				// Set only after both registrations succeeded.
				doRegisterTables = true;
			} catch (Exception ex) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject())
							.throwException(ex);
				}
			}
		}
	}

	/**
	 * Unregisters both reference names once; a failure leaves the flag true, so a later call tries
	 * again.
	 */
	private void unregisterTables() {
		if (persist && doRegisterTables) {
			try {
				((ITableManager) tableManager.getObject())
						.unregisterSystemTable(INSTANCES_REFERENCE);
				((ITableManager) tableManager.getObject())
						.unregisterSystemTable(RELATIONS_REFERENCE);
				doRegisterTables = false;
			} catch (Exception ex) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject())
							.throwException(ex);
				}
			}
		}
	}

	@Override
	public void end() {
		super.end();
		// The property manager's end follows the kernel's own.
		componentPropertyManager.end();
	}

	/**
	 * Clears nested Hashtables depth-first before clearing this one, so inner tables still
	 * referenced elsewhere are emptied too.
	 */
	private void emptyHashtable(Hashtable table) {
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			Object object = table.get(e.nextElement());
			if (object instanceof Hashtable) {
				emptyHashtable((Hashtable) object);
			}
		}
		table.clear();
	}

	/**
	 * Removes nested tables that are empty after recursion and keeps non-empty ones; values that
	 * are not Hashtables stay. Example: {A:{a1:{}}, B:{b1:{C:{c1:c1}}}} becomes
	 * {B:{b1:{C:{c1:c1}}}}. Hashtable enumerations are not fail-fast, so removing keys while
	 * enumerating does not throw.
	 */
	private void specialEmptyHashtable(Hashtable table) {
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object object = table.get(key);
			if (object instanceof Hashtable) {
				Hashtable value = (Hashtable) object;
				specialEmptyHashtable(value);
				// Only a branch that became empty is removed; a branch with remaining relations
				// keeps all its levels.
				if (value.isEmpty()) {
					table.remove(key);
				}
			}
		}
		if (table.size() == 0) {
			table.clear();
		}
	}

	/**
	 * Returns the 1-based index of the first column whose label equals name ignoring case, or 0
	 * when none does; callers retry with a trimmed name on 0.
	 */
	private int getFieldIndex(IResultSetMetaData metaData, String name)
			throws Exception {
		int ncount = metaData.getColumnCount();
		for (int i = 0; i < ncount; i++) {
			// Result set metadata is 1-based, hence the offset from the loop counter.
			if (metaData.getColumnLabel(i + 1).equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		return 0;
	}
}
