package selveria.c3d.core.kernel;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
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
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CKernel extends CAppObject {

	private IContextObject dbEngine;
	private IContextObject viewComposer;
	private IContextObject exceptionManager;
	private IContextObject catalog;

	private String RELATIONS_NAME = "Relations";

	/**
	 * One 200-character varchar type is shared by every class, component and relation text value
	 * written through this kernel.
	 */
	private CSQLType sqlVarcharType = CSQLType.createVarChar(200);

	private InstancesTable instanceTable;
	private ObjectEngine objectEngine;

	/**
	 * Keeps registered components in memory, keyed by class id and then component id, and mirrors
	 * them in a two-column SQL table. While silentMode is set, single inserts and deletes are not
	 * written to that table.
	 */
	class InstancesTable {
		Hashtable classesTable;
		CSQLTableName instanceTableName;
		String instancesKey;
		CSQLTable sqlInstanceTable;
		boolean silentMode;
		boolean isEmpty;

		public InstancesTable() {
			// A load factor of 0.5 makes the table rehash once it holds more than half its
			// capacity. With 20 slots, that happens after 10 classes.
			classesTable = new Hashtable(20, (float) .5);
			instanceTableName = new CSQLTableName(INSTANCES_NAME, true);
			instancesKey = "instances";
			isEmpty = true;
		}

		public void readData() throws Exception {
			// No need to read instances from base if not exists.
			if (sqlInstanceTable == null)
				return;

			loadInstances(sqlInstanceTable, "class", "component");
		}

		public CContainer[] loadInstances(CSQLTable table, String classCol,
				String componentCol) throws Exception {
			// Creation of sql query to read data
			CSQLSelect select = new CSQLSelect();
			// DISTINCT collapses duplicate class and component pairs, which repeated inserts of
			// the same id can leave in the table. Rows of class "Component" are excluded, so only
			// containers are rebuilt here.
			select.setDistinct(true);
			select.addSelectExpresssion(new CSQLFieldExpression(table
					.getSQLField(classCol)));
			select.addSelectExpresssion(new CSQLFieldExpression(table
					.getSQLField(componentCol)));
			select.addFrom(table);
			CSQLVarcharValue sqlVarchar = new CSQLVarcharValue(sqlVarcharType,
					"Component");
			select.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(
					table.getSQLField(classCol)),
					CSQLComparisonOperator.NOT_EQUAL_TO,
					new CSQLConstantExpression(sqlVarchar)));
			// Execution of query
			IResultSet rs = ((IDBEngine) dbEngine.getObject())
					.executeQuery(select);
			// Read data
			instanceTable.setSilentMode(true);
			// Silent mode, set just above, makes insert, delete and the special removals return
			// without SQL while the result set is read.
			ArrayList lista = new ArrayList();
			while (rs.next()) {
				String clsId = rs.getString(1);
				String cmpId = rs.getString(2);
				// Rows already registered in memory are skipped, so repeated loads return and
				// announce only containers not seen before.
				if (instanceTable.getComponent(clsId, cmpId) == null)
					lista.add(objectEngine.newContainer(clsId, cmpId, false,
							false));
			}
			rs.close();
			instanceTable.setSilentMode(false);
			// Returns null rather than an empty array when nothing new was loaded. Event 0 is
			// fired, and isEmpty cleared, only when at least one container was created.
			if (lista.size() > 0) {
				CComponent[] array = new CComponent[lista.size()];
				lista.toArray(array);
				isEmpty = false;
				objectEngine.fireEvent(0, array);
				// The same list is copied twice: into a CComponent array for the event and into a
				// CContainer array for the caller.
				CContainer[] res = new CContainer[lista.size()];
				lista.toArray(res);
				return res;
			} else
				return null;
		}

		public void saveData() throws Exception {
			if (instanceTable == null)
				return;
			CSQLTableName tableName = ((ICatalog) catalog.getObject())
					.registerCatalog(instancesKey, instanceTableName
							.getTableName());
			// The view composer is asked to create the table only when the catalog returns a table
			// name for the instances key.
			if (tableName != null)
				((IViewComposer) viewComposer.getObject()).createTable(
						instancesKey, instanceTableName, tableName);
		}

		/**
		 * Clears only the in-memory map. Stored rows are left as they are.
		 */
		public void clear() {
			emptyHashtable(classesTable);
			isEmpty = true;
		}

		/**
		 * Every insert runs in one transaction with auto-commit off, and components enter the
		 * in-memory map only in the second loop, after commit. A failing insert therefore leaves
		 * the map without any of the batch, though class entries from the first loop may remain
		 * empty. Unlike addComponent, silent mode does not suppress these inserts.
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
					Hashtable h = (Hashtable) classesTable.get(className);
					if (h == null) {
						// Per-class table with 300 slots and a load factor of 0.5, so it first
						// rehashes after 150 instances.
						h = new Hashtable(300, (float) .5);
						classesTable.put(className, h);
					}
					// Only RTContainer instances marked temporary stay out of the database. Every
					// other component is persisted.
					boolean noTemporary = components[i] instanceof RTContainer ? !(((RTContainer) components[i])
							.isTemporary())
							: true;

					if (noTemporary) {
						sqlInsertComponent(className, instanceName);
						isEmpty = false;
					}
				}
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
				for (i = 0; i < components.length; i++) {
					String className = components[i].getClassId();
					String instanceName = components[i].getComponentId();
					Hashtable h = (Hashtable) classesTable.get(className);
					h.put(instanceName, components[i]);
				}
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

		public CComponent addComponent(CComponent component) {
			String className = component.getClassId();
			String instanceName = component.getComponentId();
			Hashtable h = (Hashtable) classesTable.get(className);

			if (h == null) {
				h = new Hashtable(300, (float) .5);
				classesTable.put(className, h);
			}
			boolean noTemporary = component instanceof RTContainer ? !(((RTContainer) component)
					.isTemporary())
					: true;

			if (noTemporary) {
				insert(className, instanceName);
				isEmpty = false;
			}
			// Replaces any component already registered under the same id and returns it, or null.
			// A repeated id still inserts a second row, because the insert does not check the map
			// first.
			return (CComponent) h.put(instanceName, component);
		}

		/**
		 * Failures go to the exception manager, when there is one, and a rollback is then
		 * attempted. Nothing is thrown from here directly.
		 */
		private void insert(String className, String instanceName) {
			if (silentMode)
				return;
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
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
		 * Relies on the table's field order: column 0 holds the class id and column 1 the
		 * component id.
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
		 * Entries of class "Container" do not count toward emptiness.
		 */
		private void updateIsEmpty() {
			CComponent[] comp = getInstancesExcludingSystemContainers();
			if (comp == null || comp.length == 0)
				isEmpty = true;
			else
				isEmpty = false;
		}

		/**
		 * The row is deleted even when the component was not in the class map. The class entry is
		 * kept even when it becomes empty, so getComponents can then return an empty array instead
		 * of null.
		 */
		public CComponent removeComponent(CComponent component) {
			String className = component.getClassId();
			String instanceName = component.getComponentId();
			Hashtable h = (Hashtable) classesTable.get(className);

			if (h == null)
				return null;

			CComponent old = (CComponent) h.remove(instanceName);
			boolean noTemporary = component instanceof RTContainer ? !(((RTContainer) component)
					.isTemporary())
					: true;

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
			if (h.isEmpty())
				classesTable.remove(className);
			return old;
		}

		// The pattern is a sql query returning the ids of the components
		// to delete.
		public void removeComponentsSpecial(CSQLSelect pattern) {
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
								sqlVarcharType, "Component")));
				CSQLInSubQueryConstraint cc2 = new CSQLInSubQueryConstraint(
						new CSQLFieldExpression(columns[1]), pattern);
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
		 * Always returns an array, which is empty when no "Component" entry exists.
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

		/**
		 * Only the instance name is trimmed, so a class id with surrounding spaces will not match
		 * its entry.
		 */
		public CComponent getComponent(String className, String instanceName) {
			if (className == null || instanceName == null)
				return null;

			Hashtable h = (Hashtable) classesTable.get(className);
			if (h == null)
				return null;
			else
				return (CComponent) h.get(instanceName.trim());
		}

		/**
		 * Skips the "Component" class and keeps only CContainer values. Always returns an array,
		 * never null.
		 */
		public CContainer[] getAllContainers() {
			ArrayList lista = new ArrayList(100);

			Object obj;
			Enumeration e = classesTable.keys();
			Hashtable h;
			while (e.hasMoreElements()) {
				obj = e.nextElement();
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
				if (obj.equals("Container"))
					continue;
				h = (Hashtable) classesTable.get(obj);
				if (h == null)
					continue;
				getElements(lista, h, 0);
				if (lista.size() > 0)
					break;
			}
			CComponent[] array = new CComponent[lista.size()];
			lista.toArray(array);
			lista.clear();
			return array;
		}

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

		/**
		 * The "Component" check ignores case, but classesTable lookups are case-sensitive.
		 */
		public CContainer[] getContainers(String className) {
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
	 * Holds relations twice, once by origin in relationTable and once by target in
	 * inverseRelationTable, and both are cleared together.
	 */
	public class ContainerRelationEngine implements IContainerRelationEngine {
		RelationTable relationTable;
		RelationTable inverseRelationTable;
	
		CSQLTableName relationTableName;
		String relationKey;
		CSQLTable sqlRelationTable;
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

		public void clear() {
			relationTable.clear();
			inverseRelationTable.clear();
		}

		public void specialClear() {
			relationTable.specialClear();
			inverseRelationTable.specialClear();
		}

		/**
		 * Does nothing when the relations table is already known. Otherwise it creates it with
		 * columns class, component, relationname (default "has_a"), relatedclass, relatedcomponent
		 * and relation_id.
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
			createTable.addField(field);
		
			// Exceute the create table.
			sqlRelationTable = ((IViewComposer) viewComposer.getObject())
					.createTable(relationTableName.getTableName(), createTable);
			// Empties both in-memory relation tables so they match the newly created, empty table.
			clear();
		}
	}

}
