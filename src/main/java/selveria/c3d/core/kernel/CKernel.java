package selveria.c3d.core.kernel;

import selveria.c3d.core.kernel.embeded.CEmbeddedComponentPropertyManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.container.CContainerException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSetMetaData;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.kernel.IContainerController;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.table.ITableManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * CKernel keeps the component instances and their containment relations. It creates and drops
 * their backing tables in step with catalog events in project mode, and with scenario events
 * otherwise.
 */
public class CKernel extends CAppObject {

	// keeps the component instances and their backing Instances table

	class InstancesTable {

		public static final String CLASSFIELD = "class";

		public static final String COMPONENTFIELD = "component";

		CSQLTable sqlInstanceTable;

		CSQLTableName instanceTableName;

		Hashtable classesTable;

		boolean silentMode;

		String instancesKey;

		boolean isEmpty;

		public InstancesTable() {
			// With load factor 0.5 and 20 buckets, the table rehashes once it holds more than 10
			// classes.
			classesTable = new Hashtable(20, 0.5f);
			// The name is read from INSTANCES_NAME here, so the prefix has to be applied before
			// this object is built; preInit follows that order.
			instanceTableName = new CSQLTableName(
					INSTANCES_NAME, true);
			instancesKey = "instances";
			isEmpty = true;
		}

		public void setSilentMode(boolean silent) {
			silentMode = silent;
		}

		/**
		 * Returns at once while a table handle exists, so a repeated preRead or scenario event
		 * creates no second table. The in-memory data is cleared after creation so it matches the
		 * new empty table.
		 */
		public void createNewTable() throws Exception {
			if (sqlInstanceTable != null) {
				return;
			}
			CSQLCreateTable createInstanceTable = new CSQLCreateTable(
					instanceTableName);
			// Both columns use sqlVarcharType, the VARCHAR(200) built in the constructor.
			createInstanceTable.addField(new CSQLCreateTableField(
					CLASSFIELD,
					sqlVarcharType,
					false, null));
			createInstanceTable.addField(new CSQLCreateTableField(
					COMPONENTFIELD, sqlVarcharType,
					false, null));
			sqlInstanceTable = ((IViewComposer) viewComposer
					.getObject()).createTable(
					instanceTableName.getTableName(),
					createInstanceTable);
			clear();
		}

		/**
		 * A failed drop is swallowed but still resets the handle, so the next createNewTable
		 * builds a fresh table. In that path isEmpty keeps its previous value.
		 */
		private void deleteTheOldTable() {
			try {
				if (sqlInstanceTable != null) {
					((IDBEngine) dbEngine.getObject())
							.executeUpdate(new CSQLDropTable(
									sqlInstanceTable));
				}
				sqlInstanceTable = null;
				isEmpty = true;
			} catch (Exception ex) {
				sqlInstanceTable = null;
			}
		}

		/**
		 * With no SQL name stored in the catalog for "instances", a new empty table is created.
		 * Otherwise the stored table is mapped under instanceTableName and its handle is taken.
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

	}

	class RelationTable {

		/**
		 * Nested levels are class id, then component id, then related class id, then related
		 * component id; the innermost id is stored as both key and value.
		 */
		Hashtable classesTable;

		public RelationTable() {
			classesTable = new Hashtable(20, 0.5f);
		}

		public void clear() {
			emptyHashtable(classesTable);
		}

		public void specialClear() {
			specialEmptyHashtable(classesTable);
		}

		/**
		 * Returns false if any id is null or the relation is already present. Ids are trimmed
		 * first, so " a" and "a" map to the same entry. Missing levels are created on demand.
		 */
		public boolean add(String classId, String componentId,
				String relClassId, String relComponentId) {
			if (classId == null || componentId == null || relClassId == null
					|| relComponentId == null) {
				return false;
			}
			classId = classId.trim();
			componentId = componentId.trim();
			relClassId = relClassId.trim();
			relComponentId = relComponentId.trim();
			Hashtable classTable = (Hashtable) classesTable.get(classId);
			if (classTable == null) {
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
			if (relClassTable.get(relComponentId) != null) {
				return false;
			}
			relClassTable.put(relComponentId, relComponentId);
			return true;
		}

		/**
		 * Lookups use the ids exactly as given, without the trimming that add applies.
		 */
		public boolean contains(String classId, String componentId,
				String relClassId, String relComponentId) {
			Hashtable relClassTable = getHashtable(classId, componentId,
					relClassId);
			return relClassTable != null
					&& relClassTable.get(relComponentId) != null;
		}

		/**
		 * Returns true only when the pair was present. Emptying a related-class set removes that
		 * level, then the component level if it is empty too. The class level stays, even when
		 * empty.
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

		/**
		 * Returns the innermost set of related component ids, or null as soon as any level is
		 * missing.
		 */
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
		 * A null relClassId collects related components of every class. Null is returned instead
		 * of an empty array, and also for a null componentId.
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
			int nsize = list.size();
			if (nsize == 0) {
				return null;
			}
			ComponentKey[] ar = new ComponentKey[nsize];
			list.toArray(ar);
			return ar;
		}

		/**
		 * A null class id makes one recursive call per concrete key, so recursion never goes
		 * deeper than one level.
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
				for (Enumeration eRel = relClassTable.elements(); eRel
						.hasMoreElements();) {
					String curCompId = (String) eRel.nextElement();
					list.add(new ComponentKey(relClassId, curCompId));
				}
			}
		}
	}

	/**
	 * Holds no children of its own; every membership call goes to containerRelationEngine, keyed
	 * by this container's class and component ids.
	 */
	class RTContainer extends CContainer {

		boolean temporary;

		public RTContainer(String classId, String componentId, boolean temporary) {
			this(classId, componentId);
			this.temporary = temporary;
		}

		public RTContainer(String classId, String componentId) {
			// The component id is trimmed, so a null id throws NullPointerException here.
			super(classId, componentId.trim());
		}

		public boolean isTemporary() {
			return temporary;
		}

		@Override
		public Enumeration getElements() {
			return new ArrayEnumeration(containerRelationEngine
					.getChildren(this));
		}

		@Override
		public int size() {
			// Fetches the whole child array on every call; a null result from the engine counts as
			// zero.
			CComponent[] ar = containerRelationEngine.getChildren(this);
			if (ar == null) {
				return 0;
			}
			return ar.length;
		}

		@Override
		public boolean isEmpty() {
			return size() == 0;
		}

		@Override
		public boolean contains(String classID, String componentID) {
			String classId = this.getClassId();
			String componentId = this.getComponentId();
			return containerRelationEngine.contains(classId, componentId,
					classID, componentID);
		}

		@Override
		public void addElements(CComponent[] components) {
			containerRelationEngine.addChildren(this, components);
		}

		@Override
		public void addElement(CComponent component) {
			if (component == null) {
				return;
			}
			containerRelationEngine.addChild(this, component);
		}

		@Override
		public void dropElements(CComponent[] components, boolean dropElements)
				throws CContainerException {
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
			// Only members are resolved through the instance table; any other ids give null.
			if (!contains(classId, componentId)) {
				return null;
			}
			return instanceTable.getComponent(classId, componentId);
		}

		@Override
		public boolean equals(Object obj) {
			boolean rtnValue = false;
			// Any CContainer with the same class and component ids compares equal, whatever its
			// concrete class.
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
			CBoundingBox box = super.getBoundingBox();
			// Each controller's non-null box is merged into the base one. If the base is null and
			// every delta is null, the result stays null.
			for (Iterator i = containerControllers.iterator(); i.hasNext();) {
				IContainerController controller = (IContainerController) i
						.next();
				CBoundingBox delta = controller.getBoundingBox(this);
				if (delta == null) {
					continue;
				}
				if (box == null) {
					box = new CBoundingBox();
				}
				box = box.merge(delta);
			}
			return box;
		}
	}

	private CComponentPropertyManager componentPropertyManager;

	private ObjectEngine objectEngine;

	private ContainerRelationEngine containerRelationEngine;

	private IContextObject xmlModuleBinder;

	private InstancesTable instanceTable;

	private SearchEngine searchEngine;

	private IContextObject catalog;

	private IContextObject dbEngine;

	private IContextObject viewComposer;

	private IContextObject tableManager;

	private IContextObject scenarioManager;

	private IContextObject exceptionManager;

	private RootContainer rootContainer;

	private boolean persist;

	private boolean isProject;

	private ArrayList<IContainerController> containerControllers;

	private boolean doRegisterTables;

	private CSQLType sqlVarcharType;

	private String INSTANCES_REFERENCE;

	private String RELATIONS_REFERENCE;

	private String INSTANCES_NAME;

	private String RELATIONS_NAME;

	private String LOCKED_NAME;

	public CKernel() {
		// Persistence is on by default; only a "persist" attribute equal to "false", in any case,
		// turns it off.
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
		// parseBoolean gives false for a missing attribute, so non-project mode is the default.
		isProject = Boolean.parseBoolean(this.getCurrentReaderObject()
				.getAttribute("isProject"));
		if (persistAttribute != null && persistAttribute.equalsIgnoreCase("false")) {
			persist = false;
		}
		String prefixAttribute = this.getCurrentReaderObject().getAttribute(
				"prefix");
		// With prefix "p" the table names become "p_Instances", "p_Relations" and "p_Locked". The
		// _REFERENCE names used for registration stay unprefixed.
		if (prefixAttribute != null) {
			INSTANCES_NAME = prefixAttribute + "_" + INSTANCES_NAME;
			RELATIONS_NAME = prefixAttribute + "_" + RELATIONS_NAME;
			LOCKED_NAME = prefixAttribute + "_" + LOCKED_NAME;
		}
		// Built after the prefix is applied, because InstancesTable reads INSTANCES_NAME in its
		// constructor.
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
		// The engines are published to the manager before the property manager's preInit runs.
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
		// Every dependency except the exception manager is required, and init stops at the first
		// missing one. exceptionManager may stay null, so each use of it is guarded.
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
		componentPropertyManager.init();
		exceptionManager = this.getContextObject("EXCEPTION_MANAGER");
	}

	@Override
	public void postInit() throws Exception {
		super.postInit();
		componentPropertyManager.postInit();
	}

	@Override
	public void start() throws Exception {
		super.start();
		componentPropertyManager.start();
		// In project mode, preFree drops the tables and clears the data, and preRead creates fresh
		// tables. Errors go to the exception manager when there is one and are otherwise
		// swallowed. Table registration or unregistration still runs afterwards.
		ICatalogHandler catalogHandler = new ICatalogHandler() {
			@Override
			public void preFree() throws Exception {
				if (isProject) {
					try {
						// dati delle istanze
						instanceTable.deleteTheOldTable();
						instanceTable.clear();
						// dati delle relazioni di contenimento
						containerRelationEngine.deleteTheOldTable();
						containerRelationEngine.clear();
						componentPropertyManager.reset();
						// Listeners are notified only after instances, relations and properties
						// have all been reset.
						objectEngine.fireEvent(4, null);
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
				componentPropertyManager.reset();
			}

			@Override
			public void preRead() throws Exception {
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
				instanceTable.loadData();
				containerRelationEngine.loadData();
			}

			@Override
			public void postRead() throws Exception {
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
						// Outside project mode these scenario events take over the roles of
						// preRead and preFree. A null scenario counts as non-static, so tables are
						// created for it.
						if (event.getType() == 0 && !isProject) {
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
								registerTables();
							}
						} else if (event.getType() == 31 && !isProject) {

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
								objectEngine.fireEvent(4,
										null);
							} catch (Exception e) {
								if (exceptionManager != null) {
									((IExceptionManager) exceptionManager
											.getObject())
											.throwException(e);
								}
							}
							unregisterTables();
						}
					}
				});
	}

	private void registerTables() {
		// doRegisterTables prevents double registration. It is set only after both calls succeed,
		// so a failure in the second leaves the first registered and the flag false.
		if (persist && !doRegisterTables) {
			try {
				((ITableManager) tableManager.getObject())
						.registerSystemTable(INSTANCES_REFERENCE,
								instanceTable.instanceTableName);
				((ITableManager) tableManager.getObject())
						.registerSystemTable(RELATIONS_REFERENCE,
								containerRelationEngine.relationTableName);
				doRegisterTables = true;
			} catch (Exception ex) {
				if (exceptionManager != null) {
					((IExceptionManager) exceptionManager.getObject())
							.throwException(ex);
				}
			}
		}
	}

	private void unregisterTables() {
		// Unregistration runs only while the flag shows both tables as registered.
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
		componentPropertyManager.end();
	}

	/**
	 * Nested Hashtable values are cleared depth-first before the table itself is cleared.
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
	 * Removes only entries whose nested Hashtable ends up empty; other values and non-empty
	 * branches stay. For RelationTable this prunes empty branches and keeps every stored relation.
	 */
	private void specialEmptyHashtable(Hashtable table) {
		for (Enumeration e = table.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object object = table.get(key);
			if (object instanceof Hashtable) {
				Hashtable value = (Hashtable) object;
				specialEmptyHashtable(value);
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
	 * Returns a 1-based column index, matched case-insensitively, or 0 when no column has that
	 * label.
	 */
	private int getFieldIndex(IResultSetMetaData metaData, String name)
			throws Exception {
		int ncount = metaData.getColumnCount();
		for (int i = 0; i < ncount; i++) {
			if (metaData.getColumnLabel(i + 1).equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		return 0;
	}
}
