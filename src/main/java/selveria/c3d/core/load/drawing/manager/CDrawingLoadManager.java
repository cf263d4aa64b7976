/*
 * Keeps track of which drawing objects (class name plus component ID pairs) the open project
 * offers for loading, and which of them are loaded now. It turns load and unload requests into
 * native file reads, chains of temporary SQL tables and object-engine calls. init resolves the
 * collaborators and start registers scenario, project, project-view and catalog handlers. After a
 * project opens, setLoadableDrawingObjects refreshes loadableObjectsByClass; load and unload then
 * mark and unmark entries of that map in loadedObjects and walk has_a relations through temporary
 * tables. Listeners receive a CLoadManagerEvent at each stage, in list order. Temporary table
 * names carry a System.currentTimeMillis() suffix, and each table is dropped once the next step
 * has used it.
 */
package selveria.c3d.core.load.drawing.manager;

import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.common.CNativeFileException;
import com.selveria.c3d.core.common.CNativeFileMemoryException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.CLoadManagerException;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.load.drawing.IDrawingLoader;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.projectviews.CProjectViewClassManagerEvent;
import com.selveria.c3d.core.projectviews.CProjectViewInstance;
import com.selveria.c3d.core.projectviews.IProjectViewClassManager;
import com.selveria.c3d.core.projectviews.IProjectViewClassManagerListener;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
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
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

/**
 * No method here synchronizes: the loadable map and the loaded set are a plain HashMap and
 * HashSet, and only the listener list is a Vector.
 */
public class CDrawingLoadManager extends CAppObject implements IDrawingLoadManager {

	/**
	 * Project table whose distinct (class, component) pairs define what can be loaded; if the view
	 * composer cannot resolve it, setLoadableDrawingObjects leaves the current state untouched.
	 */
	private static String DRAWING_LOADABLE_INSTANCES_TABLE = "project_drawing_loadable_instances";
	/**
	 * Each collaborator is a context object resolved by name in init and cast to its interface
	 * through getObject() at every call; all except projectViewClassManager must be present or
	 * init throws.
	 */
	private IContextObject loader;
	private IContextObject objectEngine;
	private IContextObject dbEngine;
	private IContextObject searchEngine;
	private IContextObject scenarioManager;
	private IContextObject classManager;
	private IContextObject componentPropertyManager;
	private IContextObject projectManager;
	private IContextObject viewComposer;
	private IContextObject sqlComposer;
	private IContextObject projectViewClassManager;
	private IContextObject catalog;
	/**
	 * Resolved after a project opens and reset to null on close or when the lookup fails;
	 * createAggregationSelect falls back to projectRelationsTable when given no relations source,
	 * and loadProperties reads visual settings from projectPropertiesTable.
	 */
	private CSQLTable projectRelationsTable;
	private CSQLTable projectPropertiesTable;
	private String projectRelationsTableName = "project_relations";
	private String projectPropertiesTableName = "project_visual_properties";
	/**
	 * Name prefixes for temporary tables; each use appends System.currentTimeMillis(), so tables
	 * made at different times get distinct names.
	 */
	private static final String newInstances = "new_instances_";
	private static final String filteredInstances = "filtered_instances_";
	private static final String filteredRelations = "filtered_relations_";
	private static final String aggregateTableName = "aggregation_";
	private static final String loadedRelationsTableName = "loaded_relations_";


	//Objects for drawing
	private CProjectViewInstance projectViewInstance;
	/**
	 * Maps class name to a map of component ID to object, for everything the project offers; a
	 * refresh keeps the existing CLoadableObject instances for pairs still present, so membership
	 * in loadedObjects survives the refresh.
	 */
	private HashMap<String, HashMap<String, CLoadableObject>> loadableObjectsByClass;
	/**
	 * Subset of the loadable objects that is currently loaded; it is null until the first load or
	 * readData, and unloadAllObjects sets it back to null, so its users check for null first or
	 * create it lazily.
	 */
	private HashSet<CLoadableObject> loadedObjects;
	/**
	 * Listeners are notified in list order; the Vector starts with capacity 10 and grows by 5, and
	 * priority listeners are inserted at index 0.
	 */
	Vector<ILoadManagerListener> listeners = new Vector<ILoadManagerListener>(10,5);
	/**
	 * RelationTable helper for the persisted relations table; the catalog and scenario handlers
	 * create, save and drop that table through it.
	 */
	protected RelationTable loadManagerRelations;
	/**
	 * Name of the persisted relations table; RelationTable copies it when constructed, so it has
	 * to be set before the helper is created.
	 */
	protected String loadRelationsTableName;
	/**
	 * The persisted relations table once created or resolved; null means none exists, which makes
	 * readData and saveData do nothing and lets the OPENED scenario event create it.
	 */
	private CSQLTable loadRelationsTable;
	/**
	 * Column names of the temporary relation tables built during load and unload;
	 * createAggregationSelect and the unload helpers rename the source columns class, component,
	 * relatedclass, relatedcomponent and relation_id to these five names.
	 */
	private static final String objectClass = "object_class";
	private static final String objectID = "object_id";
	private static final String childClass = "child_class";
	private static final String childID = "child_id";
	private static final String relationID = "relationid";
	/**
	 * Varchar width for the helper tables and for the Shape2d constant in loadProperties and
	 * readData.
	 */
	private final int sqlFieldSize = 200;
	/**
	 * Columns of the temporary table created by ComponentTable.
	 */
	private final String TEMP_LOAD_COMPONENT_ID = "component_id";
	private final String TEMP_LOAD_PARENT_CLASS = "parent_class";
	private final String TEMP_LOAD_PARENT_ID = "parent_id";
	/**
	 * Columns of the persisted relations table created by RelationTable, named like those of
	 * project_relations.
	 */
	private final String PARENT_CLASS = "class";
	private final String PARENT_KEY = "component";
	private final String CHILD_CLASS = "relatedclass";
	private final String CHILD_KEY = "relatedcomponent";
	/**
	 * Temporary table made by ComponentTable.createTempLoadTable; unloadAllObjects drops it and
	 * resets it to null.
	 */
	private CSQLTable tempLoadTable;
	private ComponentTable componentsToBeAdded;

	/**
	 * Only the ComponentTable helper is built here; the collaborators stay null until init runs.
	 */
	public CDrawingLoadManager() {
		componentsToBeAdded = new ComponentTable();
	}

	/**
	 * Resolves the required collaborators in a fixed order after super.init(); the first one
	 * missing raises CObjectMissingException with its display name, and the lookups after it are
	 * skipped.
	 */
	public void init() throws Exception {
		super.init();

		objectEngine = getContextObject("OBJECT_ENGINE");
		if (objectEngine == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Object Engine");
			throw ex;
		}
		searchEngine = getContextObject("SEARCH_ENGINE");
		if (searchEngine == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Search Engine");
			throw ex;
		}
		scenarioManager = getContextObject("SCENARIO_MANAGER");
		if (scenarioManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Scenario Manager");
			throw ex;
		}
		classManager = getContextObject("CLASS_MANAGER");
		if (classManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Class Manager");
			throw ex;
		}
		componentPropertyManager = getContextObject("COMPONENT_PROPERTY_MANAGER");
		if (componentPropertyManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Component Property Manager");
			throw ex;
		}
		projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Project Manager");
			throw ex;
		}
		viewComposer = getContextObject("VIEW_COMPOSER");
		if (viewComposer == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("View Composer");
			throw ex;
		}
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("DB Engine");
			throw ex;
		}
		sqlComposer = getContextObject("SQL_COMPOSER");
		if (sqlComposer == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("SQL Composer");
			throw ex;
		}
		loader = getContextObject("DRAWING_LOADER");
		if (loader == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Loader");
			throw ex;
		}
		catalog = getContextObject("CATALOG");
		if (catalog == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Catalog");
			throw ex;
		}
		// The project view class manager is optional: it may stay null, and start registers a
		// listener with it only when it is present.
		projectViewClassManager = getContextObject("PROJECT_VIEW_CLASS_MANAGER");
	}

	/**
	 * Registers the handlers that drive this manager; it relies on init having resolved the
	 * collaborators, since each registration dereferences one of them.
	 */
	public void start() throws Exception {
		super.start();
		((IScenarioManager)scenarioManager.getObject()).addScenarioListener(new IScenarioListener() {
			// Exceptions from a scenario update are printed and not passed back to the scenario
			// manager.
			public void scenarioUpdate(CScenarioEvent event) {
				try {
					scenarioUpdated(event);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		((IProjectManager)projectManager.getObject()).addProjectHandler(new IProjectHandler() {
			// Drops the project tables and empties both collections without firing unload events;
			// the collections are cleared, not nulled, so later calls see them empty.
			public void closeProject(CProject arg0) throws Exception {
				projectRelationsTable = null;
				projectPropertiesTable = null;
				if (loadedObjects != null) {
					loadedObjects.clear();
				}
				if (loadableObjectsByClass != null) {
					loadableObjectsByClass.clear();
				}
				projectViewInstance = null;
			}

			public void openProject(CProject arg0) throws Exception {
			}

			public void postCloseProject(CProject arg0) throws Exception {
			}

			// Resolves both project tables and then refreshes the loadable objects; if either
			// lookup throws, both tables are set to null, but the refresh still runs.
			public void postOpenProject(CProject arg0) throws Exception {
				try {
					projectRelationsTable = ((IViewComposer)viewComposer.getObject()).handleTable(
							projectRelationsTableName, new CSQLTableName(projectRelationsTableName, false));
					projectPropertiesTable = ((IViewComposer)viewComposer.getObject()).handleTable(
							projectPropertiesTableName, new CSQLTableName(projectPropertiesTableName, false));
				} catch (Exception ex) {
					projectRelationsTable = null;
					projectPropertiesTable = null;
				}

				setLoadableDrawingObjects();
			}
		});
		if (projectViewClassManager != null) {
			((IProjectViewClassManager)projectViewClassManager.getObject()).addProjectViewClassManagerListener(
					new IProjectViewClassManagerListener() {
						public void projectViewClassEventFired(CProjectViewClassManagerEvent event) {
							// Stores the current project view instance; the next refresh of
							// loadable objects reads it.
							projectViewInstance = event.getProjectViewInstance();
						}
					});
		}
		((ICatalog)catalog.getObject()).addCatalogHandler(new ICatalogHandler() {
			public void delete(String arg0) throws Exception {
			}

			public void free() throws Exception {
			}

			public void postFree() throws Exception {
			}

			public void postRead() throws Exception {
			}

			public void postWrite() throws Exception {
			}

			// Before the catalog is freed, clears the loaded set with unload events and drops the
			// persisted relations table.
			public void preFree() throws Exception {
				//Unload everything
				CLoadableObject[] objects = getLoadedObjects();
				unloadAllObjects(objects);
				if (loadManagerRelations != null) {
					loadManagerRelations.deleteTheOldTable();
				}
			}

			public void preRead() throws Exception {
			}

			public void preWrite() throws Exception {
			}

			public void read() throws Exception {	
			}

			// Saves the persisted relations table into the catalog on each catalog write.
			public void write() throws Exception {
				loadManagerRelations.saveData();
			}
		}, 2);
	}

	/**
	 * OPENED creates the persisted relations table when none exists, PRE_CLOSED unloads every
	 * loaded object, and CLOSED drops the table; each branch swallows its own exceptions, so the
	 * scenario manager never sees a failure.
	 */
	protected void scenarioUpdated(CScenarioEvent event) {
		if (event.getType() == CScenarioEvent.OPENED) {
			try {
				if (loadRelationsTable==null) {
					loadManagerRelations.createRelationsTable();
				}
			}
			catch (Exception ex) {
			}
		}
		else if (event.getType()==CScenarioEvent.PRE_CLOSED) {
			//unload all objects
			try {
				unloadAllObjects(getLoadedObjects());
			}
			catch (Exception ex) {

			}
		}
		else if (event.getType()==CScenarioEvent.CLOSED) {
			//Drop the relations table
			try {
				loadManagerRelations.deleteTheOldTable();
			}
			catch (Exception ex) {

			}
		}
	}

	/**
	 * Rebuilds loadableObjectsByClass from the loadable-instances table and unloads loaded objects
	 * that are no longer listed. Example: map {Pipe: P1, P2}, loaded {P1, P2}, table rows (Pipe,
	 * P1) and (Pipe, P3). P1 keeps its instance and stays loaded, and P3 is created. P2 leaves
	 * loadedObjects with one UNLOAD event, and the map becomes {Pipe: P1, P3}. Any failure after
	 * the table lookup becomes a CLoadManagerException.
	 */
	protected void setLoadableDrawingObjects() throws CLoadManagerException {
		try {
			// The new contents are built in temp and swapped in only at the end, because
			// removeFromLoaded below still looks objects up in the old map.
			HashMap<String, HashMap<String, CLoadableObject>> temp = new HashMap<String, HashMap<String, CLoadableObject>>();
			HashSet<CLoadableObject> tempLoaded = new HashSet<CLoadableObject>();
			CSQLTableName tableName = new CSQLTableName(DRAWING_LOADABLE_INSTANCES_TABLE , false);
			CSQLTable table;
			try {
				table = ((IViewComposer)viewComposer.getObject()).handleTable(
						DRAWING_LOADABLE_INSTANCES_TABLE, tableName);
				// A missing table or a failed lookup returns with the current maps unchanged.
				if (table==null) {
					//Nothing to load, not throwing an exception
					return;
				}
			}
			catch (Exception ex) {
				//Nothing to load, not throwing an exception
				return;
			}

			//Get loadable objects from the database
			CSQLSelect selectLoadables = new CSQLSelect();
			selectLoadables.addFrom(table);
			//select class
			CSQLField field = table.getSQLField("class");
			CSQLFieldExpression classExp = new CSQLFieldExpression(field);
			//select object names
			field = table.getSQLField("component");
			CSQLFieldExpression componentExp = new CSQLFieldExpression(field);
			//add expressions to select
			selectLoadables.addSelectExpresssion(classExp);
			selectLoadables.addSelectExpresssion(componentExp);
			//set distinct 
			selectLoadables.setDistinct(true);
			//execute the query
			IDBEngine dbEngineInt = (IDBEngine)dbEngine.getObject();
			// DISTINCT is set above, so a pair listed several times in the table yields one row.
			IResultSet resultSet = dbEngineInt.executeQuery(selectLoadables);
			if (resultSet==null) {
				//Nothing to load, not throwing an exception
				return;
			}
			// Created on the first refresh; afterwards the same map object is cleared and
			// refilled.
			if (loadableObjectsByClass==null) {
				loadableObjectsByClass = new HashMap<String, HashMap<String, CLoadableObject>> ();
			}
			try {
			while(resultSet.next()) {
				String className = resultSet.getString(1);
				String componentID = resultSet.getString(2);
				// Rows with a null class or component are skipped.
				if (className!=null && componentID!=null) {
					// While a project view is active no pairs are recorded, so temp stays empty
					// and the unload pass below removes every loaded object.
					if (projectViewInstance!=null) {
						//No loadable objects within the project view
					}
					else {
						HashMap<String, CLoadableObject> classHash = temp.get(className);
						if (classHash==null) {
							classHash = new HashMap<String, CLoadableObject>();
							temp.put(className, classHash);
						}
						HashMap<String, CLoadableObject> oldClassHash = loadableObjectsByClass.get(className);
						CLoadableObject oldObject = null;
						if (oldClassHash!=null) {
							oldObject = oldClassHash.get(componentID);
						}
						CLoadableObject currentObject;
						// Reusing the old instance keeps it identical to the one held in
						// loadedObjects.
						if (oldObject!=null) {
							currentObject = oldObject;
						}
						else {
							currentObject = new CLoadableObject(className, componentID);
						}
						classHash.put(componentID, currentObject);
						// Only objects that were loaded before and are still listed survive the
						// unload pass.
						if (oldObject!=null && loadedObjects!=null && loadedObjects.contains(currentObject)) {
							tempLoaded.add(currentObject);
						}
					}
				}
			}
			//Unload all objects that are no longer loadable
			if (loadedObjects!=null) {
				// Iterates over a copy, because removeFromLoaded changes loadedObjects during the
				// loop.
				HashSet<CLoadableObject> tempSet = new HashSet<CLoadableObject>();
				tempSet.addAll(loadedObjects);
				Iterator<CLoadableObject> iterator = tempSet.iterator();
				while(iterator.hasNext()) {
					CLoadableObject currentObject = iterator.next();
					if (tempLoaded.contains(currentObject)==false) {
						removeFromLoaded(currentObject);
						CLoadableObject[] unloadObjects = new CLoadableObject[] {currentObject};
						// One UNLOAD event per dropped object, carrying the loadable-instances
						// table name.
						fireEvent(CLoadManagerEvent.UNLOAD, unloadObjects, 
								table.getName());
					}
				}
			}
			// The map object itself is kept and only its contents are replaced.
			loadableObjectsByClass.clear();
			loadableObjectsByClass.putAll(temp);
			} finally {
				// The result set is closed even when reading or unloading fails.
				resultSet.close();
			}
		}
		catch (Exception ex) {
			CLoadManagerException cEx = new CLoadManagerException();
			cEx.setPreviousException(ex);
			cEx.setMessage("Error reading drawing loadable objects");
			cEx.setMessageDetail("Could not read the loadable objects from the project_drawing_relations table");
			throw cEx;
		}
	}

	//This method returns loaded objects of specified class
	public CLoadableObject[] getLoadedDrawingObjects(String className) {
		// A null class name returns every loaded object of a class the class manager knows.
		if (className==null) {
			return getLoadedObjects();
		}
		if (loadableObjectsByClass==null) {
			return null;
		}
		HashSet<CLoadableObject> tempSet = new HashSet<CLoadableObject>();
		//get the hash containing the specified class
		HashMap<String, CLoadableObject> classHash = loadableObjectsByClass.get(className);
		// Returns null, never an empty array, when the class is unknown here or nothing of it is
		// loaded.
		if (classHash==null || classHash.size()==0) {
			return null;
		}
		Iterator<CLoadableObject> iterator = classHash.values().iterator();
		while (iterator.hasNext()) {
			CLoadableObject object = iterator.next();
			if (isLoaded(object)) {
				// Objects whose class the class manager does not know are left out.
				if (((IClassManager)classManager.getObject()).getClass(object.getClassName())!=null) {
					tempSet.add(object);				
				}
			}
		}
		if (tempSet.size()==0) {
			return null;
		}
		CLoadableObject[] objects = new CLoadableObject[tempSet.size()];
		tempSet.toArray(objects);
		return objects;

	}

	/**
	 * Collects loaded objects whose class the class manager knows; it returns null when there are
	 * none, which unload treats as nothing left loaded.
	 */
	private CLoadableObject[] getLoadedObjects() {
		CLoadableObject[] objects = null;
		//get the list of loaded objects
		if (loadedObjects==null || loadedObjects.size()==0) {
			return null;
		}
		HashSet<CLoadableObject> tempSet = new HashSet<CLoadableObject>();
		Iterator<CLoadableObject> iterator = loadedObjects.iterator();
		if (iterator==null) {
			return null;
		}
		while (iterator.hasNext()) {
			CLoadableObject loadableObject = iterator.next();
			if (((IClassManager)classManager.getObject()).getClass(loadableObject.getClassName())!=null) {
				tempSet.add(loadableObject);
			}
		}
		if (tempSet.size()==0) {
			return null;
		}
		objects = new CLoadableObject[tempSet.size()];
		tempSet.toArray(objects);
		return objects;
	}

	//This method returns loadable objects of specified class
	public CLoadableObject[] getLoadableDrawingObjects(String className) {
		// A null class name returns the unloaded objects of every known class.
		if (className==null) {
			return getUnloadedDrawingObjects();
		}
		if (loadableObjectsByClass==null) {
			return null;
		}
		HashSet<CLoadableObject> tempSet = new HashSet<CLoadableObject>();
		//get the hash containing the specified class
		HashMap<String, CLoadableObject> classHash = loadableObjectsByClass.get(className);
		if (classHash==null || classHash.size()==0) {
			return null;
		}
		Iterator<CLoadableObject> iterator = classHash.values().iterator();
		while (iterator.hasNext()) {
			CLoadableObject object = iterator.next();
			// Unlike getLoadedDrawingObjects, this path makes no class-manager check for a named
			// class.
			if (isLoaded(object)==false) {
				tempSet.add(object);
			}
		}
		if (tempSet.size()==0) {
			return null;
		}
		CLoadableObject[] objects = new CLoadableObject[tempSet.size()];
		tempSet.toArray(objects);
		return objects;
	}

	/**
	 * Unites getLoadableDrawingObjects over getLoadableClassNames, so only classes the class
	 * manager knows contribute; returns null when nothing is left to load.
	 */
	private CLoadableObject[] getUnloadedDrawingObjects() {
		CLoadableObject[] objects = null;
		//get the list of loadable objects
		if (loadableObjectsByClass==null || loadableObjectsByClass.size()==0) {
			return null;
		}
		HashSet<CLoadableObject> tempSet = new HashSet<CLoadableObject>();
		//for all classes 
		String[] classNames = getLoadableClassNames();
		if (classNames==null || classNames.length==0) {
			return null;
		}
		for (int i = 0; i < classNames.length; i++) {
			//get all the objects that can be loaded
			CLoadableObject[] currentObjects = getLoadableDrawingObjects(classNames[i]);
			if (currentObjects==null || currentObjects.length==0) {
				continue;
			}
			for (int j = 0; j < currentObjects.length; j++) {
				tempSet.add(currentObjects[j]);				
			}
		}
		if (tempSet.size()==0) {
			return null;
		}
		objects = new CLoadableObject[tempSet.size()];
		tempSet.toArray(objects);
		return objects;
	}

	/**
	 * Public entry for a manual refresh; it has the same effect as the refresh after a project
	 * opens.
	 */
	public void readLoadableDrawingObjects() throws CLoadManagerException {
		setLoadableDrawingObjects();
	}

	/**
	 * Tries the hash lookup first and falls back to a scan that calls object.equals on every
	 * loaded entry.
	 */
	public boolean isLoaded(CLoadableObject object) {
		if (loadedObjects==null || loadedObjects.size()==0) {
			return false;
		}
		if (loadedObjects.contains(object)) {
			return true;
		}
		Iterator<CLoadableObject> iterator = loadedObjects.iterator();
		if (iterator!=null) {
			while (iterator.hasNext()) {
				CLoadableObject current = iterator.next();
				if (object.equals(current)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks membership in the loadable map by class name and component ID key, not in
	 * loadedObjects.
	 */
	public boolean contains(CLoadableObject object) {
		if (object==null) {
			return false;
		}
		if (loadableObjectsByClass==null || loadableObjectsByClass.size()==0) {
			return false;
		}
		HashMap<String, CLoadableObject> classHash = loadableObjectsByClass.get(object.getClassName());
		if (classHash==null || classHash.size()==0) {
			return false;
		}
		CLoadableObject loadableObject = classHash.get(object.getComponentID());
		if (loadableObject==null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when no refresh has run yet, but an empty array when none of the recorded
	 * classes is known to the class manager.
	 */
	public String[] getLoadableClassNames() {
		//get the class names from loadableObjectsByClass
		if (loadableObjectsByClass==null) {
			return null;
		}
		Iterator<String> iterator = loadableObjectsByClass.keySet().iterator();
		if (iterator==null) {
			return null;
		}
		ArrayList<String> classNames = new ArrayList<String> ();		
		while (iterator.hasNext()) {
			String className = iterator.next();
			if (((IClassManager)classManager.getObject()).getClass(className)!=null) {
				classNames.add(className);
			}
		}
		String[] string = new String[classNames.size()];
		classNames.toArray(string);	
		return string;
	}

	/**
	 * Marks the requested objects loaded, reads their drawing components and creates the instances
	 * and has_a aggregation the object engine does not yet hold. It then applies visual
	 * properties, firing PRE_LOAD, AGGREGATING, LOAD, OBJECTS_CREATE, START_LOAD_PROPERTIES,
	 * END_LOAD_PROPERTIES and START_GENERATE_SCENE in that order. It returns the newly marked
	 * objects, or null when none was newly marked or no has_a relation was found. On failure this
	 * call's marks are undone and a CLoadManagerException is thrown.
	 */
	public CLoadableObject[] load(CLoadableObject[] objectsToLoad) throws CLoadManagerException {
		if (objectsToLoad==null || objectsToLoad.length==0) {
			return null;
		}

		// Created lazily, because a fresh manager and unloadAllObjects leave it null and
		// addToLoaded needs it.
		if (loadedObjects==null) {
			loadedObjects = new HashSet<CLoadableObject>();
		}	

		//Create an array of CLoadableObjects and add to the loadedObjects
		HashSet<CLoadableObject> addedObjects = new HashSet<CLoadableObject>();
		// Shape2d objects, objects missing from the loadable map and objects already loaded are
		// skipped; addedObjects ends up with only the ones newly marked.
		for (int i = 0; i < objectsToLoad.length; i++) {
			attemptLoad(addedObjects, objectsToLoad[i]);
		}
		// Nothing new to load: returns before any event or native read.
		if (addedObjects.size()==0) {
			return null;
		}
		// Listeners get the whole requested array, including entries that were skipped.
		fireEvent(CLoadManagerEvent.PRE_LOAD, objectsToLoad, null);

		((IDrawingLoader)loader.getObject()).startLoading(objectsToLoad.length);

		// Tracks whether startBulkChange is open. The normal path and the early returns close the
		// bulk change themselves and clear the flag, so finally closes it only on an exception
		// path.
		boolean propertyManagerStarted=false;
		try {
			((IComponentPropertyManager)componentPropertyManager.getObject()).startBulkChange();
			propertyManagerStarted=true;
			ArrayList<CComponent[]> componentArrays = new ArrayList <CComponent[]>();
			HashSet<CLoadableObject> memoryOutObjects = null;
			int totalcomponents = 0;
			// Reads every requested object, not just the newly marked ones.
			for (int i = 0; i < objectsToLoad.length; i++) {
				try {
					// The loader key is class name, underscore, component ID: class Pipe with ID
					// P1 reads Pipe_P1.
					CComponent[] comps = ((IDrawingLoader)loader.getObject()).load(objectsToLoad[i].getClassName() + "_" + objectsToLoad[i].getComponentID());
					if (comps != null) {
						totalcomponents += comps.length;
						componentArrays.add(comps);
					}
				} catch (CNativeFileException nfe) {
					// Any native file error other than running out of memory ends the loader
					// session and aborts the whole load through the catch below.
					if (!(nfe instanceof CNativeFileMemoryException)) {
						((IDrawingLoader)loader.getObject()).endLoading();
						throw nfe;
					}
					// Out-of-memory objects are collected and the loop goes on with the rest; they
					// lose their loaded mark after the components are created.
					if (memoryOutObjects == null) {
						memoryOutObjects = new HashSet<CLoadableObject>();
					} 
					CLoadableObject o = objectsToLoad[i];
					if (o != null) {
						memoryOutObjects.add(o);
					}
				}
			}
			((IDrawingLoader)loader.getObject()).endLoading();

			// Flattens the per-file arrays into one: files returning 3 and 2 components give
			// totalcomponents 5, with the second array copied from index 3.
			CComponent[] components = new CComponent[totalcomponents];
			int aindex = 0;
			for (int i = 0, len = componentArrays.size(); i < len; i++) {
				CComponent[] camp = componentArrays.get(i);
				System.arraycopy(camp, 0, components, aindex, camp.length);
				aindex += camp.length;
			}

			//Collect the has_a relations of the objects to load, level by level
			CSQLTable aggregationTable = insertLoadableObject(null, addedObjects);
			// No relation found: the bulk change is closed here and the flag cleared so finally
			// does not close it again; the objects stay marked loaded.
			if (aggregationTable == null) {
				propertyManagerStarted=false;
				((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
				return null;
			}
			CSQLTable currentTable = aggregationTable;
			CSQLTable loadRelsTable = null;
			// Each pass appends the current level to loadRelsTable, then builds the next level
			// from has_a relations whose child is a parent of the current level, climbing until a
			// level comes back empty. Example: loading D with D has_a S1 and A has_a D gives level
			// one (D, S1), then (A, D), then nothing, leaving both rows in loadRelsTable.
			do {
				CSQLSelect selectAll = new CSQLSelect();
				selectAll.addFrom(currentTable);
				// The first pass creates loaded_relations_<millis> with SELECT INTO, so its
				// columns are those of the level tables; later passes insert into it.
				if (loadRelsTable == null) {
					CSQLTableName tempLoadRels = new CSQLTableName(loadedRelationsTableName
							+ System.currentTimeMillis(), true);
					selectAll.setIntoTableName(tempLoadRels);
					((IDBEngine) dbEngine.getObject()).executeUpdate(selectAll);
					loadRelsTable = ((IViewComposer) viewComposer.getObject())
					.handleTable(tempLoadRels.getTableName(), tempLoadRels);
				} else {
					CSQLInsertSelect insertRelations = new CSQLInsertSelect();
					insertRelations.setSelect(selectAll);
					insertRelations.setTable(loadRelsTable);
					((IDBEngine) dbEngine.getObject()).executeUpdate(insertRelations);
				}
				CSQLTable previousTable = currentTable;
				currentTable = createAggregationTable(null, currentTable, true, false);
				// Intermediate levels are dropped as soon as the next one is built; the first
				// level is kept until after the loop, where it is dropped separately.
				if (previousTable != aggregationTable) {
					dropTable(previousTable);
				}
			} while (currentTable != null);
			dropTable(aggregationTable);
			if (loadRelsTable == null) {
				propertyManagerStarted=false;
				((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
				return null;
			}

			// New instances are the objects in the loaded relations, as parent or child, that the
			// object engine's instances table does not yet hold.
			String instancesTableName = ((IObjectEngine) objectEngine.getObject())
			.getInstancesTableName();
			CSQLTableName instancesName = new CSQLTableName(instancesTableName, true);
			CSQLTable uniqueInstances = getUniqueInstances(new CSQLTableSourceString(instancesName), loadRelsTable);

			// Selects the component IDs of the new Shape2d instances; both sides of the AND test
			// class = 'Shape2d', so only Shape2d rows pass.
			CSQLSelect selectinstancesfrom = new CSQLSelect();
			CSQLField field2 = uniqueInstances.getSQLField("component");
			selectinstancesfrom.addSelectExpresssion(new CSQLFieldExpression(
					field2));

			selectinstancesfrom.addFrom(uniqueInstances);
			CSQLFieldExpression classFiled3 = new CSQLFieldExpression(uniqueInstances.getSQLField("class"));
			CSQLConstantExpression classShape2d = new CSQLConstantExpression(
					new CSQLVarcharValue(CSQLType.createVarChar(1000),
							"Shape2d"));
			CSQLCompareConstraint classConstrain = new CSQLCompareConstraint(
					classFiled3, CSQLComparisonOperator.EQUALS, classShape2d);
			CSQLFieldExpression classFiled4 = new CSQLFieldExpression(uniqueInstances.getSQLField("class"));
			CSQLConstantExpression classShape2d2 = new CSQLConstantExpression(
					new CSQLVarcharValue(CSQLType.createVarChar(1000),
							"Shape2d"));
			CSQLCompareConstraint classConstrain2 = new CSQLCompareConstraint(
					classFiled4, CSQLComparisonOperator.EQUALS, classShape2d2);
			selectinstancesfrom.setWhere(new CSQLAndConstraint(classConstrain2, classConstrain));

			((IObjectEngine) objectEngine.getObject()).newComponents(components,
					selectinstancesfrom, "component");

			// Objects whose native read ran out of memory lose their loaded mark here, after the
			// other components exist; they are not taken out of addedObjects, so they can still
			// appear in the returned array.
			if (memoryOutObjects != null) {
				removeFromLoaded(memoryOutObjects);
			}
			// The relations to aggregate are the has_a rows of loadRelsTable that the object
			// engine's relations table does not already hold.
			String name2 = ((IObjectEngine) objectEngine.getObject())
			.getRelationsTableName();

			CSQLTableName relaName = new CSQLTableName(name2, true);
			CSQLTable eskitable = getUniqueRelations(new CSQLTableSourceString(relaName), loadRelsTable);

			// Both derived tables exist now, so the collected relation rows are no longer needed.
			dropTable(loadRelsTable);

			// New instances other than Shape2d go into their own table; both sides of the AND test
			// class <> 'Shape2d'.
			String instancesWithoutCmpTable = "instances_without_components_"
				+ System.currentTimeMillis();
			CSQLTableName intoTable2 = new CSQLTableName( instancesWithoutCmpTable , true);

			CSQLSelect selectintoTable2 = new CSQLSelect();
			selectintoTable2.setIntoTableName(intoTable2);
			selectintoTable2.addFrom(uniqueInstances);
			CSQLFieldExpression classFieldexp = new CSQLFieldExpression(uniqueInstances.getSQLField("class"));

			CSQLConstantExpression cmp6 = new CSQLConstantExpression(
					new CSQLVarcharValue(CSQLType.createVarChar(1000),
							"Shape2d"));
			CSQLCompareConstraint constrainti = new CSQLCompareConstraint( classFieldexp,CSQLComparisonOperator.NOT_EQUAL_TO,   cmp6);

			CSQLFieldExpression s3 = new CSQLFieldExpression(uniqueInstances.getSQLField("class"));
			CSQLConstantExpression cmp4 = new CSQLConstantExpression(
					new CSQLVarcharValue(CSQLType.createVarChar(1000),
							"Shape2d"));
			CSQLCompareConstraint  constrain4 = new CSQLCompareConstraint( s3, CSQLComparisonOperator.NOT_EQUAL_TO, cmp4);

			CSQLAndConstraint andConstraints = new CSQLAndConstraint (constrain4,constrainti);

			selectintoTable2.setWhere(andConstraints);
			((IDBEngine) dbEngine.getObject()).executeUpdate(selectintoTable2);
			// AGGREGATING fires before the object engine builds the containment from the new
			// relations.
			fireEvent(CLoadManagerEvent.AGGREGATING, objectsToLoad, null);

			// Aggregates the new non-Shape2d instances with the new relations, naming the parent
			// and child columns of the relations table.
			CSQLTable rlationtable = ((IViewComposer) viewComposer.getObject())
			.handleTable(intoTable2.getTableName(), intoTable2);
			((IObjectEngine) objectEngine.getObject()).aggregate(rlationtable,
					eskitable,
					objectClass,
					objectID,
					childClass, childID, null);
			dropTable(rlationtable);
			// Copies the newly marked objects; LOAD and START_GENERATE_SCENE below still carry the
			// full requested array.
			CLoadableObject[] addedArray = new CLoadableObject[addedObjects.size()];
			Iterator<CLoadableObject> loadedIterator = addedObjects.iterator();
			int k = 0;
			while (loadedIterator.hasNext()) {
				addedArray[k] = loadedIterator.next();
				k++;
			}
			fireEvent(CLoadManagerEvent.LOAD, objectsToLoad, null);

			fireEvent(CLoadManagerEvent.OBJECTS_CREATE, null, null);

			// Properties are applied twice: first to the new Shape2d instances, then to all other
			// new instances.
			fireEvent(CLoadManagerEvent.START_LOAD_PROPERTIES, null, null);
			loadProperties(uniqueInstances, false);
			// SQL text selecting the new-relations table; it stays null if composing fails, and it
			// travels as the table-name argument of START_GENERATE_SCENE, which fires after that
			// table is dropped.
			String querystr2 = null;
			CSQLSelect select2 = new CSQLSelect();
			select2.addFrom(eskitable);
			try {
				querystr2 = ((ISQLComposer) sqlComposer.getObject())
				.composeSQL(select2);
			} catch (Exception e) {

			}

			loadProperties(uniqueInstances, true);
			fireEvent(CLoadManagerEvent.END_LOAD_PROPERTIES, null, null);

			((IComponentPropertyManager) componentPropertyManager.getObject()).endBulkChange();
			propertyManagerStarted=false;

			// Cleared so that a failure while dropping the temporary tables no longer undoes the
			// loaded marks in the catch block.
			addedObjects.clear();
			dropTable(uniqueInstances);
			dropTable(eskitable);

			fireEvent(CLoadManagerEvent.START_GENERATE_SCENE, objectsToLoad, querystr2);
			return addedArray;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			// the objects this call marked loaded did not load
			if (loadedObjects != null) {
				loadedObjects.removeAll(addedObjects);
			}
			// The cause's message becomes the exception message; no detail text is set.
			CLoadManagerException cEx = new CLoadManagerException();
			cEx.setPreviousException(ex);
			cEx.setMessage(ex.getMessage());
			throw cEx;
		}
		finally {
			// Ends a bulk change only when an exception left it open.
			if (propertyManagerStarted==true) {
				((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
			}
		}

	}

	/**
	 * Removes each object from loadedObjects by equals and hashCode; loadedObjects must be
	 * non-null, which holds on the load path because load creates it first.
	 */
	private void removeFromLoaded(HashSet<CLoadableObject> removeObjects)
	throws Exception {
		Iterator<CLoadableObject> iter = removeObjects.iterator();
		while (iter.hasNext()) {
			CLoadableObject obj = iter.next();
			loadedObjects.remove(obj);

		}
	}

	/**
	 * Finds the map's stored instance equal to the given object, removes that instance from
	 * loadedObjects and returns it. Returns null when the object is not loadable or not loaded.
	 * loadableObjectsByClass is dereferenced whenever loadedObjects is non-null.
	 */
	private CLoadableObject removeFromLoaded(CLoadableObject object) {
		if (object==null) {
			return null;
		}
		if (loadedObjects==null) {
			return null;
		}
		//get the class of the specified object
		String className = object.getClassName();

		//get the corresponding hash map
		HashMap<String, CLoadableObject> classHash = loadableObjectsByClass.get(className);
		if (classHash==null || classHash.size()==0) {
			return null;
		}
		else {
			//if the specified object is found within the hash remove it from the loadedObjects list
			Iterator<CLoadableObject> iterator = classHash.values().iterator();
			while (iterator.hasNext()) {
				CLoadableObject loadableObject = iterator.next();
				if (object.equals(loadableObject)) {
					//If the object is in the loaded list
					if (loadedObjects.contains(loadableObject)) {
						loadedObjects.remove(loadableObject);
						return loadableObject;
					}
					return null;
				}
			}
		}
		return null;
	}

	//Get unique relations

	private CSQLTable getUniqueRelations(CSQLTable allObjects, CSQLTable objectsFromLoadTable) throws Exception {
		CSQLTableName tableName = new CSQLTableName(filteredRelations+System.currentTimeMillis(), true);
		CSQLSelect intersection = new CSQLSelect();
		intersection.setDistinct(true);
		intersection.addFrom(objectsFromLoadTable);
		CSQLSelect allHas_aRelations = new CSQLSelect();
		allHas_aRelations.setDistinct(true);
		CSQLFieldString objectclass = new CSQLFieldString("class");
		CSQLFieldExpression objectclassexp = new CSQLFieldExpression(objectclass, objectClass);
		allHas_aRelations.addSelectExpresssion(objectclassexp);
		CSQLFieldString objectid = new CSQLFieldString ("component");
		CSQLFieldExpression objectidexp = new CSQLFieldExpression(objectid,objectID);
		allHas_aRelations.addSelectExpresssion(objectidexp);
		CSQLFieldString childclass = new CSQLFieldString ("relatedclass");
		CSQLFieldExpression childclassexp = new CSQLFieldExpression(childclass,childClass);
		allHas_aRelations.addSelectExpresssion(childclassexp);
		CSQLFieldString childid = new CSQLFieldString ("relatedcomponent");
		CSQLFieldExpression childidexp = new CSQLFieldExpression(childid,childID);
		allHas_aRelations.addSelectExpresssion(childidexp);
		CSQLFieldString relationId = new CSQLFieldString ("relation_id");
		CSQLFieldExpression relationIdexp = new CSQLFieldExpression(relationId,relationID);
		allHas_aRelations.addSelectExpresssion(relationIdexp);

		//where
		CSQLFieldExpression fieldexp = new CSQLFieldExpression(new CSQLFieldString("relationname"));
		CSQLConstantExpression relationName = new CSQLConstantExpression (
				new CSQLVarcharValue(CSQLType.createVarChar(1000),"has_a"));
		CSQLCompareConstraint whereCon = new CSQLCompareConstraint(fieldexp, CSQLComparisonOperator.EQUALS, relationName );

		allHas_aRelations.addFrom(allObjects);
		allHas_aRelations.setWhere(whereCon);

		CSQLExceptSelect nondrawingObjects = new CSQLExceptSelect(intersection, allHas_aRelations);
		CSQLSelectTableSource sqSource = new CSQLSelectTableSource("filtered_relations", nondrawingObjects);

		CSQLSelect uniqueRelationSelect = new CSQLSelect();
		uniqueRelationSelect.setIntoTableName(tableName);

		uniqueRelationSelect.addFrom(sqSource);

		((IDBEngine)dbEngine.getObject()).executeUpdate(uniqueRelationSelect);

		return ((IViewComposer)viewComposer.getObject()).handleTable(
				tableName.getTableName(), tableName);
	}

	/**
	 * Builds a table of the distinct objects that appear as parent or child in
	 * objectsFromLoadTable, minus those listed in allObjects, with columns class and component.
	 * Example: relations (D, S1) and (A, D) give D, A and S1; if D is already an instance, the
	 * result holds A and S1.
	 */
	private CSQLTable getUniqueInstances(CSQLTable allObjects, CSQLTable objectsFromLoadTable) throws Exception {
		CSQLSelect parentSelect = new CSQLSelect();
		parentSelect.setDistinct(true);

		CSQLFieldString parentField = new CSQLFieldString(objectClass);
		CSQLFieldExpression parentExpr = new CSQLFieldExpression(parentField, "class");
		parentSelect.addSelectExpresssion(parentExpr);
		parentField = new CSQLFieldString(objectID);
		parentExpr = new CSQLFieldExpression(parentField, "component");
		parentSelect.addSelectExpresssion(parentExpr);

		parentSelect.addFrom(objectsFromLoadTable);

		CSQLSelect childSelect = new CSQLSelect();
		childSelect.setDistinct(true);

		CSQLFieldString childField = new CSQLFieldString(childClass);
		CSQLFieldExpression childExpr = new CSQLFieldExpression(childField, "class");
		childSelect.addSelectExpresssion(childExpr);
		childField = new CSQLFieldString(childID);
		childExpr = new CSQLFieldExpression(childField, "component");
		childSelect.addSelectExpresssion(childExpr);

		childSelect.addFrom(objectsFromLoadTable);

		// Parents are written with SELECT INTO and children appended after, so a pair that is both
		// parent and child is stored twice until the EXCEPT below reduces it to one row.
		CSQLTableName rSelectToTableName = new CSQLTableName(newInstances+System.currentTimeMillis(), true);
		parentSelect.setIntoTableName(rSelectToTableName);
		((IDBEngine)dbEngine.getObject()).executeUpdate(parentSelect);

		CSQLTable rSelectToTable = ((IViewComposer)viewComposer.getObject()).handleTable(
				rSelectToTableName.getTableName(), rSelectToTableName);
		//add children as well
		CSQLInsertSelect insertSelect = new CSQLInsertSelect();
		insertSelect.setTable(rSelectToTable);
		insertSelect.setSelect(childSelect);

		((IDBEngine)dbEngine.getObject()).executeUpdate(insertSelect);

		CSQLTableName filteredInstancesTableName = new CSQLTableName(filteredInstances+System.currentTimeMillis(), true);
		// Keep only the instances that are not yet in the existing instances table
		CSQLSelect syntaxTreeRightSelect = new CSQLSelect();
		syntaxTreeRightSelect.addFrom(rSelectToTable);

		CSQLSelect syntaxTreeLeftSelect = new CSQLSelect();
		syntaxTreeLeftSelect.setIntoTableName(filteredInstancesTableName);

		CSQLSelect toBeEnclosedSelect = new CSQLSelect();
		toBeEnclosedSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class")));
		toBeEnclosedSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
		toBeEnclosedSelect.addFrom(allObjects);

		CSQLExceptSelect exceptSelect = new CSQLExceptSelect(syntaxTreeRightSelect,
				toBeEnclosedSelect);

		CSQLSelectTableSource fromSelectTableSource = new CSQLSelectTableSource(
		"filtered_instances", exceptSelect);

		syntaxTreeLeftSelect.addFrom(fromSelectTableSource);
		((IDBEngine)dbEngine.getObject()).executeUpdate(syntaxTreeLeftSelect);
		// The intermediate new_instances table is dropped once the filtered result exists.
		dropTable(rSelectToTable);

		return ((IViewComposer)viewComposer.getObject()).handleTable(
				filteredInstancesTableName.getTableName(), filteredInstancesTableName);
	}


	/**
	 * Writes the given objects into a drawings_to_load_<millis> table and turns it into the first
	 * level of has_a relations: those whose parent is one of the objects, followed by the has_a
	 * relations that point to the same children. Returns null for an empty set or when no such
	 * relation exists; the object list table is dropped once used.
	 */
	private CSQLTable insertLoadableObject (CSQLTable allObjects, HashSet<CLoadableObject> loadableObjects) throws Exception {	
		if (loadableObjects==null || loadableObjects.size()==0) {
			return null;
		}
		String objectstables = "drawings_to_load_"
			+ System.currentTimeMillis();
		CSQLTableName objectstable = new CSQLTableName(
				objectstables , true);
		CSQLCreateTable createTable = new CSQLCreateTable(objectstable);
		CSQLType objectClassField = CSQLType.createVarChar(1000);
		CSQLCreateTableField field = new CSQLCreateTableField("object_class",objectClassField, false, null);
		createTable.addField(field);
		CSQLType objectIDField = CSQLType.createVarChar(1000);
		CSQLCreateTableField field2 = new CSQLCreateTableField("object_id",objectIDField, false, null);
		createTable.addField(field2);
		CSQLTable objectsTable = ((IViewComposer) viewComposer.getObject())
		.createTable(objectstables, createTable);

		Iterator<CLoadableObject> iter = loadableObjects.iterator();
		while (iter.hasNext()) {
			CLoadableObject loadObj = iter.next();
			// One INSERT per object, with two varchar(1000) values.
			CSQLInsert insertSelect = new CSQLInsert(objectsTable);
			CSQLVarcharValue varobject_class = new CSQLVarcharValue(
					objectClassField, loadObj.getClassName());
			insertSelect.addFieldValue(objectsTable.getSQLField("object_class"),
					varobject_class);
			CSQLVarcharValue varobject_id = new CSQLVarcharValue(objectIDField,
					loadObj.getComponentID());
			insertSelect.addFieldValue(objectsTable.getSQLField("object_id"),
					varobject_id);
			((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
		}
		// With upstream and recursive both true, object_class and object_id are joined to the
		// relation's class and component, so the rows are relations whose parent is a listed
		// object.
		CSQLTable eskitable = createAggregationTable(allObjects,
				objectsTable, true, true);
		dropTable(objectsTable);
		if (eskitable != null) {
			// Joins child_class and child_id to relatedclass and relatedcomponent: every relation
			// whose child is already a child in the table is appended, including the rows found
			// above, which match themselves.
			CSQLSelect intersection = createAggregationSelect(allObjects, eskitable, childClass, childID, "relatedclass", "relatedcomponent", null);
			CSQLInsertSelect insertAggregationTable = new CSQLInsertSelect(eskitable,intersection);
			((IDBEngine)dbEngine.getObject()).executeUpdate(insertAggregationTable);			
		}
		return eskitable;

	}

	/**
	 * Builds, without running it, an inner join of the distinct rows of aggregationTable
	 * (left_table) with the distinct has_a relations of allObjects or projectRelationsTable
	 * (right_table). The join matches parentClassField and parentIdField to childClassField and
	 * childIdField. The right side's rows come back renamed to object_class, object_id,
	 * child_class, child_id and relationid. Field names are unqualified, so each named column must
	 * exist on only one side of the join.
	 */
	private CSQLSelect createAggregationSelect (CSQLTable allObjects, CSQLTable aggregationTable, 
			String parentClassField, String parentIdField, String childClassField, String childIdField, CSQLConstraint where) {
		CSQLTable allRels = allObjects;
		if (allRels==null) {
			allRels = projectRelationsTable;
		}
		CSQLSelect intersection = new CSQLSelect();
		intersection.setDistinct(true);
		intersection.addFrom(aggregationTable);
		CSQLSelectTableSource newinstances = new CSQLSelectTableSource("left_table",
				intersection);
		CSQLSelect allHas_aRelations = new CSQLSelect();
		allHas_aRelations.setDistinct(true);
		CSQLFieldString objectclass = new CSQLFieldString("class");
		CSQLFieldExpression objectclassexp = new CSQLFieldExpression(objectclass);
		allHas_aRelations.addSelectExpresssion(objectclassexp);
		CSQLFieldString objectid = new CSQLFieldString ("component");
		CSQLFieldExpression objectidexp = new CSQLFieldExpression(objectid);
		allHas_aRelations.addSelectExpresssion(objectidexp);
		CSQLFieldString childclass = new CSQLFieldString ("relatedclass");
		CSQLFieldExpression childclassexp = new CSQLFieldExpression(childclass);
		allHas_aRelations.addSelectExpresssion(childclassexp);
		CSQLFieldString childid = new CSQLFieldString ("relatedcomponent");
		CSQLFieldExpression childidexp = new CSQLFieldExpression(childid);
		allHas_aRelations.addSelectExpresssion(childidexp);
		CSQLFieldString sRelationName = new CSQLFieldString ("relationname");
		CSQLFieldExpression exRelationName = new CSQLFieldExpression(sRelationName);
		allHas_aRelations.addSelectExpresssion(exRelationName);
		CSQLFieldString sRelationId = new CSQLFieldString ("relation_id");
		CSQLFieldExpression exRelationID = new CSQLFieldExpression(sRelationId);
		allHas_aRelations.addSelectExpresssion(exRelationID);


		//where
		CSQLFieldExpression fieldexp = new CSQLFieldExpression(new CSQLFieldString("relationname"));
		CSQLConstantExpression relationName = new CSQLConstantExpression (
				new CSQLVarcharValue(CSQLType.createVarChar(1000),"has_a"));
		CSQLCompareConstraint whereCon = new CSQLCompareConstraint(fieldexp, CSQLComparisonOperator.EQUALS, relationName );

		allHas_aRelations.addFrom(allRels);
		// An extra constraint is ANDed with the has_a filter; every call in this class passes
		// null.
		CSQLConstraint whereClause = (where==null) ? whereCon : new CSQLAndConstraint (whereCon,where);
		allHas_aRelations.setWhere(whereClause);

		CSQLSelectTableSource hasarelations = new CSQLSelectTableSource("right_table",
				allHas_aRelations);

		CSQLFieldExpression subAssemblyParent = new CSQLFieldExpression(
				new CSQLFieldString(parentClassField));
		CSQLFieldExpression subAssemblyComponentID = new CSQLFieldExpression(
				new CSQLFieldString(parentIdField));

		//join with parent class = child class field and parent id = child id field

		CSQLFieldExpression pClickChild = new CSQLFieldExpression(
				new CSQLFieldString(childClassField));
		CSQLFieldExpression cClickID = new CSQLFieldExpression(
				new CSQLFieldString(childIdField));
		CSQLCompareConstraint parentSameChild = new CSQLCompareConstraint(
				subAssemblyParent, CSQLComparisonOperator.EQUALS, pClickChild);
		CSQLCompareConstraint components = new CSQLCompareConstraint(
				subAssemblyComponentID, CSQLComparisonOperator.EQUALS, cClickID);

		CSQLAndConstraint and = new CSQLAndConstraint(parentSameChild,
				components);

		CSQLJoin joinnewonclass = new CSQLJoin(newinstances, hasarelations,
				CSQLJoin.INNER_JOIN, and);

		CSQLSelect joinselect = new CSQLSelect();
		joinselect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("class"),
				objectClass));
		joinselect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("component"),
				objectID));
		joinselect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relatedclass"),
				childClass));
		joinselect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relatedcomponent"),
				childID));
		joinselect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relation_id"),
				relationID));
		joinselect.addFrom(joinnewonclass);
		return joinselect;	
	}

	/**
	 * Runs createAggregationSelect into an aggregation_<millis><0-99> table and returns it, or
	 * drops it and returns null when it has no rows. upstream false joins on the left's child
	 * columns instead of its parent columns. recursive false joins against the relation's child
	 * columns instead of its parent columns. So (true, true) finds relations whose parent is a
	 * left parent, and (true, false) finds relations whose child is a left parent.
	 */
	private CSQLTable createAggregationTable(CSQLTable allObjects, CSQLTable aggregationTable, 
			boolean upstream, boolean recursive) throws Exception {
		String parentClassField = objectClass;
		String parentIdField = objectID;
		if (upstream==false) {
			parentClassField = childClass;
			parentIdField = childID;
		}
		String childClassField = "class";
		String childIdField = "component";
		if (recursive==false) {
			childClassField = "relatedclass";
			childIdField = "relatedcomponent";
		}
		// The random suffix from 0 to 99 keeps apart tables made within the same millisecond, such
		// as those of consecutive passes of the load walk.
		CSQLTableName tempName = new CSQLTableName(aggregateTableName+System.currentTimeMillis()+
				(new Random()).nextInt(100), true);
		CSQLSelect joinselect = createAggregationSelect(allObjects, aggregationTable, parentClassField, 
				parentIdField, childClassField, childIdField, null);
		joinselect.setIntoTableName(tempName);
		((IDBEngine)dbEngine.getObject()).executeUpdate(joinselect);

		CSQLTable newAggregationTable = ((IViewComposer)viewComposer.getObject()).handleTable(
				tempName.getTableName(), tempName);
		
		int rowCount = getRowCount(newAggregationTable);
		// A failed count of -1 is treated as empty too.
		if (rowCount > 0) {
			return newAggregationTable;
		}
		dropTable(newAggregationTable);
		return null;
	}
	
	/**
	 * Counts the non-null values of the table's first column; returns -1 when no result set or no
	 * row comes back.
	 */
	private int getRowCount(CSQLTable table) throws Exception {
		CSQLCountFunction countFunc = new CSQLCountFunction(new CSQLFieldExpression(table.getSQLFields()[0]));
		CSQLSelect select = new CSQLSelect();
		select.addSelectExpresssion(new CSQLFunctionExpression(countFunc));
		select.addFrom(table);
		IDBEngine dbEngineInt = (IDBEngine) dbEngine.getObject();
		IResultSet rs = dbEngineInt.executeQuery(select);
		if (rs==null) {
			return -1;
		}
		if (rs.next()==false) {
			rs.close();
			return -1;
		}
		int returnValue = rs.getInt(1);
		rs.close();
		return returnValue;
	}

	/**
	 * Drops nothing when given null.
	 */
	private void dropTable(CSQLTable deleteTable) throws Exception {
		if (deleteTable != null) {
			CSQLDropTable syntaxTreeDrop = new CSQLDropTable(deleteTable);
			((IDBEngine) dbEngine.getObject()).executeUpdate(syntaxTreeDrop);
		}
	}


	/**
	 * Shape2d objects, in any letter case, are never marked; for other objects, the caller's
	 * object, not the stored instance, goes into addedObjects when addToLoaded marks it.
	 */
	private boolean attemptLoad(HashSet<CLoadableObject> addedObjects, CLoadableObject object) {
		if (object == null) {
			return false;
		}
		if (object.getClassName().equalsIgnoreCase(
				"Shape2d")) {
			return false;
		}
		CLoadableObject loadableObject = addToLoaded(object);
		if (loadableObject != null) {
			addedObjects.add(object);
			return true;
		}
		return false;
	}

	/**
	 * Marks the stored instance equal to the given object as loaded and returns it. Returns null
	 * when the class or object is not loadable, or when the object is already loaded. Needs
	 * loadedObjects and loadableObjectsByClass to be non-null.
	 */
	private CLoadableObject addToLoaded(CLoadableObject object) {
		if (object == null) {
			return null;
		}
		// get the class of the specified object
		String className = object.getClassName();

		// get the corresponding hash CLoadableObject
		HashMap<String, CLoadableObject> classHash = loadableObjectsByClass
		.get(className);
		if (classHash == null || classHash.size() == 0) {
			return null;
		} else {
			// if the specified object is found within the hash move to the
			// loadedObjects list
			Iterator<CLoadableObject> iterator = classHash.values().iterator();
			while (iterator.hasNext()) {
				CLoadableObject loadableObject = iterator.next();
				if (object.equals(loadableObject)) {
					// If the object is not in the loaded list
					if (loadedObjects.contains(loadableObject) == false) {
						loadedObjects.add(loadableObject);
						return loadableObject;
					}
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Applies stored colour, visibility and transparency to the new instances listed in
	 * allRelations as class and component. findEnclosed false keeps Shape2d instances and Shape2d
	 * property rows; true keeps all other classes. Only property rows with at least one non-null
	 * value take part. Each matching component the search engine finds gets its non-null values
	 * set.
	 */
	private void loadProperties(CSQLTable allRelations, boolean findEnclosed) throws Exception {
		CSQLComparisonOperator comp = CSQLComparisonOperator.EQUALS;
		if (findEnclosed==true) {
			comp = CSQLComparisonOperator.NOT_EQUAL_TO;
		}
		//Get the unique components
		CSQLSelect drawingSelect = new CSQLSelect();
		drawingSelect.setDistinct(true);

		drawingSelect.addFrom(allRelations);

		//class compared with Shape2d
		CSQLFieldExpression classExpr = new CSQLFieldExpression(allRelations.getSQLField("class"), objectClass);
		drawingSelect.addSelectExpresssion(classExpr);
		drawingSelect.addSelectExpresssion(new CSQLFieldExpression(allRelations.getSQLField("component"),
				objectID));
		CSQLConstantExpression shape2dVarchar = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(sqlFieldSize), 
				"Shape2d"));
		CSQLCompareConstraint drawingConstraint = new CSQLCompareConstraint(classExpr, comp, shape2dVarchar);
		drawingSelect.setWhere(drawingConstraint);


		//Get component properties belonging to those components
		CSQLSelect propsInLoadsSelect = new CSQLSelect();
		CSQLFieldExpression datumClassExpr = new CSQLFieldExpression(
				projectPropertiesTable.getSQLField("class"));
		propsInLoadsSelect.addFrom(projectPropertiesTable);

		//where any of the properties is not null
		CSQLNotConstraint clrNotNull = new CSQLNotConstraint(
				new CSQLIsNullConstraint(new CSQLFieldExpression(
						projectPropertiesTable.getSQLField("color"))));
		CSQLNotConstraint visibleNotNull = new CSQLNotConstraint(
				new CSQLIsNullConstraint(new CSQLFieldExpression(
						projectPropertiesTable.getSQLField("visible"))));
		CSQLNotConstraint transNotNull = new CSQLNotConstraint(
				new CSQLIsNullConstraint(new CSQLFieldExpression(
						projectPropertiesTable.getSQLField("transparent"))));

		// A property row qualifies when any of color, visible or transparent is set, and its class
		// passes the same Shape2d test as the instances.
		CSQLOrConstraint orclauses = new CSQLOrConstraint( clrNotNull, new CSQLOrConstraint(visibleNotNull, transNotNull) );
		CSQLCompareConstraint classUpdateConstraint = new CSQLCompareConstraint(datumClassExpr, comp, shape2dVarchar);
		CSQLAndConstraint propInLoadsConstraint = new CSQLAndConstraint(
				orclauses, classUpdateConstraint);
		propsInLoadsSelect.setWhere(propInLoadsConstraint);		

		//Join on ((uniqueComps.object_class = propsInLoads.class) AND
		//			(uniqueComps.object_id = propsInLoads.component))

		CSQLFieldExpression uniqueCompsclass = new CSQLFieldExpression(
				new CSQLFieldString(objectClass));
		CSQLFieldExpression uniqueComponents = new CSQLFieldExpression(
				new CSQLFieldString(objectID));
		CSQLFieldExpression propLoadclass = new CSQLFieldExpression(
				new CSQLFieldString("class"));
		CSQLFieldExpression propsLoadComps = new CSQLFieldExpression(
				new CSQLFieldString("component"));
		CSQLCompareConstraint patentSameChild = new CSQLCompareConstraint(
				uniqueCompsclass, CSQLComparisonOperator.EQUALS, propLoadclass);
		CSQLCompareConstraint compsame = new CSQLCompareConstraint(
				uniqueComponents, CSQLComparisonOperator.EQUALS, propsLoadComps);

		CSQLAndConstraint andcons = new CSQLAndConstraint(patentSameChild,
				compsame);


		CSQLJoin propertyInLoadJoin = new CSQLJoin(new CSQLSelectTableSource(
				"unique_comps", drawingSelect), new CSQLSelectTableSource(
						"props_select", propsInLoadsSelect), CSQLJoin.INNER_JOIN,
						andcons);

		CSQLSelect finalJoinSelect = new CSQLSelect();

		finalJoinSelect.addFrom(propertyInLoadJoin);
		finalJoinSelect.setDistinct(true);

		//update components with properties
		IResultSet resultSet = ((IDBEngine)dbEngine.getObject()).executeQuery(finalJoinSelect);

		// Columns are read by name; class and component resolve to the property side because the
		// instance side was renamed, and color, visible and transparent are cast straight to
		// Integer and Boolean.
		while(resultSet.next()) {
			String obj_class = resultSet.getString("class");
			String obj_id = resultSet.getString("component");
			Integer clrValue = (Integer) resultSet.getObject("color");
			Boolean visibleValue = (Boolean) resultSet.getObject("visible");
			Boolean transValue = (Boolean) resultSet.getObject("transparent");
			CComponent comp2 = ((ISearchEngine)searchEngine.getObject()).getComponent(obj_class, obj_id);		

			// Rows for components the search engine cannot find are skipped.
			if (comp2==null) {
				continue;
			}
			if(clrValue != null) {				     				    	
				// The stored colour integer is passed to CColor3f unchanged.
				CColor3f c3f = new CColor3f(clrValue.intValue());
				((IComponentPropertyManager)componentPropertyManager.getObject()).
				setColor(comp2, c3f);
			}
			if (visibleValue!=null) {
				((IComponentPropertyManager)componentPropertyManager.getObject()).
				setVisible(comp2, visibleValue);
			}
			if (transValue!=null) {
				((IComponentPropertyManager)componentPropertyManager.getObject()).
				setTransparent(comp2, transValue);
			}
		}
		resultSet.close();		 

	}
	/**
	 * Applies every row of project_visual_properties, with no class or instance filter; each value
	 * is null when getObject returns null and is otherwise read through the typed getter.
	 */
	private void loadPropertiesEmbedded () throws Exception {
		CSQLTableSourceString table = new CSQLTableSourceString("project_visual_properties");
		CSQLSelect select = new CSQLSelect();
		select.addFrom(table);
		IResultSet resultSet = ((IDBEngine)dbEngine.getObject()).executeQuery(select);

		while(resultSet.next()) {
			String obj_class = resultSet.getString("class");
			String obj_id = resultSet.getString("component");
			Integer clrValue = resultSet.getObject("color") == null ? null : resultSet.getInt("color");
			Boolean visibleValue = resultSet.getObject("visible") == null ? null : resultSet.getBoolean("visible");
			Boolean transValue = resultSet.getObject("transparent") == null ? null : resultSet.getBoolean("transparent");
			CComponent comp2 = ((ISearchEngine)searchEngine.getObject()).getComponent(obj_class, obj_id);		

			if (comp2==null) {
				continue;
			}
			if(clrValue != null) {				     				    	
				CColor3f c3f = new CColor3f(clrValue.intValue());
				((IComponentPropertyManager)componentPropertyManager.getObject()).
				setColor(comp2, c3f);
			}
			if (visibleValue!=null) {
				((IComponentPropertyManager)componentPropertyManager.getObject()).
				setVisible(comp2, visibleValue);
			}
			if (transValue!=null) {
				((IComponentPropertyManager)componentPropertyManager.getObject()).
				setTransparent(comp2, transValue);
			}
		}
		resultSet.close();		 

	}
	/**
	 * Loads one object from its native file and builds components, instances and containment from
	 * all of project_relations, not only the pairs still missing. Unlike load, it carries on when
	 * attemptLoad marks nothing, and then returns an empty array. Properties are applied through
	 * loadPropertiesEmbedded.
	 */
	public CLoadableObject[] loadEmbedded(CLoadableObject objectToLoad)
	throws CLoadManagerException {
		if (objectToLoad==null) {
			return null;
		}

		if (loadedObjects==null) {
			loadedObjects = new HashSet<CLoadableObject>();
		}	

		//Create an array of CLoadableObjects and add to the loadedObjects
		HashSet<CLoadableObject> addedObjects = new HashSet<CLoadableObject>();
		attemptLoad(addedObjects, objectToLoad);

		CLoadableObject[] objectsToLoad = new CLoadableObject[1];
		objectsToLoad[0] = objectToLoad;
		fireEvent(CLoadManagerEvent.PRE_LOAD, objectsToLoad, null);

		((IDrawingLoader)loader.getObject()).startLoading(objectsToLoad.length);

		boolean propertyManagerStarted=false;
		try {
			((IComponentPropertyManager)componentPropertyManager.getObject()).startBulkChange();
			propertyManagerStarted=true;
			int totalComponents = 0;
			ArrayList<CComponent[]> componentArrays = new ArrayList<CComponent[]>();

			try {
				CComponent[] comps = ((IDrawingLoader)loader.getObject()).load(objectToLoad.getClassName() + "_" + objectToLoad.getComponentID());
				if (comps != null) {
					totalComponents += comps.length;
					componentArrays.add(comps);
				}
			} catch (CNativeFileException nfe) {
				//Out of memory aborts the load, other native file errors are ignored
				if (nfe instanceof CNativeFileMemoryException) {
					HashSet<CLoadableObject> memoryOutObjects = new HashSet<CLoadableObject>();
					if (objectToLoad != null) {
						memoryOutObjects.add(objectToLoad);
					}
					throw nfe;
				}
			}

			((IDrawingLoader)loader.getObject()).endLoading();
			CComponent[] components = new CComponent[totalComponents];
			int aindex = 0;
			for (int i = 0, len = componentArrays.size(); i < len; i++) {
				CComponent[] camp = componentArrays.get(i);
				System.arraycopy(camp, 0, components, aindex, camp.length);
				aindex += camp.length;
			}
			// The children of rows whose class is 'drawing' become the instance list, renamed to
			// class and component.
			String tableName = "project_relations";
			CSQLTableSourceString table = new CSQLTableSourceString(tableName);
			CSQLSelect select = new CSQLSelect();
			CSQLFieldString relatedClass = new CSQLFieldString("relatedclass");
			CSQLFieldExpression relatedExpr = new CSQLFieldExpression(relatedClass, "class");
			select.addSelectExpresssion(relatedExpr);
			CSQLFieldString relatedComp = new CSQLFieldString("relatedcomponent");
			CSQLFieldExpression compExpr = new CSQLFieldExpression(relatedComp,"component");
			select.addSelectExpresssion(compExpr);
			select.addFrom(table);
			//where class = drawing
			CSQLFieldExpression classExpr = new CSQLFieldExpression(new CSQLFieldString("class"));
			CSQLConstantExpression drawing = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(100),
					"drawing"));
			CSQLCompareConstraint whereExpr = new CSQLCompareConstraint(classExpr, 
					CSQLComparisonOperator.EQUALS, drawing);
			select.setWhere(whereExpr);

			//create a temp table out of the object's relations
			CSQLTableName tName = new CSQLTableName("Unique_Instances_"+System.currentTimeMillis(),true);
			CSQLSelect insertSelect = new CSQLSelect();
			insertSelect.setIntoTableName(tName);
			CSQLSelectTableSource uniqueInstanceSource = new CSQLSelectTableSource("v",select);
			insertSelect.addFrom(uniqueInstanceSource);
			((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
			//create table
			CSQLTable uniqueInstances = ((IViewComposer)viewComposer.getObject()).
			handleTable(tName.getTableName(), tName);
			//create a table from components
			CSQLSelect componentsSelect = new CSQLSelect();
			// The component IDs of the Shape2d entries are passed to newComponents together with
			// the components, keyed by the component column.
			CSQLField compField = uniqueInstances.getSQLField("component");
			componentsSelect.addSelectExpresssion(new CSQLFieldExpression(compField));
			componentsSelect.addFrom(uniqueInstances);
			//Where class = Shape2d
			CSQLConstantExpression shape2d = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(1000), 
					"Shape2d"));
			classExpr = new CSQLFieldExpression(uniqueInstances.getSQLField("class"));
			whereExpr = new CSQLCompareConstraint(classExpr, CSQLComparisonOperator.EQUALS, shape2d);
			componentsSelect.setWhere(whereExpr);

			((IObjectEngine) objectEngine.getObject()).newComponents(components,
					componentsSelect,
					"component");

			//get the relations from the relations table
			select = new CSQLSelect();
			// All relations of project_relations, with no has_a filter, renamed to the five
			// temporary column names.
			select.setDistinct(true);
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
					"class"), objectClass));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
					"component"), objectID));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
					"relatedclass"), childClass));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
					"relatedcomponent"), childID));
			select.addFrom(table);
			//create a naming for the unique relations table
			tName = new CSQLTableName("filtered_relations_"+System.currentTimeMillis(), true);
			insertSelect = new CSQLSelect();
			insertSelect.setIntoTableName(tName);
			uniqueInstanceSource = new CSQLSelectTableSource("v",select);
			insertSelect.addFrom(uniqueInstanceSource);
			((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);

			CSQLTable uniqueRelations = ((IViewComposer)viewComposer.getObject()).
			handleTable(tName.getTableName(), tName);
			//find unique instances in relations table
			select = new CSQLSelect();
			// The distinct parents of project_relations form the instance table passed to
			// aggregate.
			select.setDistinct(true);
			//get class and id
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
					"class")));
			select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
					"component")));
			select.addFrom(table);
			//create a naming for the unique instances table
			tName = new CSQLTableName("filtered_instances_"+System.currentTimeMillis(), true);
			insertSelect = new CSQLSelect();
			insertSelect.setIntoTableName(tName);
			uniqueInstanceSource = new CSQLSelectTableSource("v", select);
			insertSelect.addFrom(uniqueInstanceSource);
			((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
			CSQLTable instancesWOrels = ((IViewComposer)viewComposer.getObject()).
			handleTable(tName.getTableName(), tName);
			//get the containment hierarchy for unique relations and unique instances
			((IObjectEngine)objectEngine.getObject()).aggregate(instancesWOrels, uniqueRelations,
					objectClass, objectID, childClass,
					childID,null);
			// The three temporary tables are dropped after aggregation.
			dropTable(uniqueInstances);
			dropTable(uniqueRelations);
			dropTable(instancesWOrels);
			CLoadableObject[] successfullyLoaded = new CLoadableObject[addedObjects.size()];
			Iterator<CLoadableObject> loadedIterator = addedObjects.iterator();
			int k = 0;
			while (loadedIterator.hasNext()) {
				successfullyLoaded[k] = loadedIterator.next();
				k++;
			}
			fireEvent(CLoadManagerEvent.LOAD, objectsToLoad, null);

			fireEvent(CLoadManagerEvent.OBJECTS_CREATE, null, null);

			fireEvent(CLoadManagerEvent.START_LOAD_PROPERTIES, null, null);
			loadPropertiesEmbedded();
			fireEvent(CLoadManagerEvent.END_LOAD_PROPERTIES, null, null);
			((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
			propertyManagerStarted=false;

			addedObjects.clear();

			// START_GENERATE_SCENE carries no objects here, unlike in load.
			fireEvent(CLoadManagerEvent.START_GENERATE_SCENE, null, null);
			return successfullyLoaded;
		}
		catch(Exception ex) {
			// the object this call marked loaded did not load
			if (loadedObjects != null) {
				loadedObjects.removeAll(addedObjects);
			}
			CLoadManagerException cEx = new CLoadManagerException();
			cEx.setPreviousException(ex);
			cEx.setMessage(ex.getMessage());
			throw cEx;
		}
		finally {
			if (propertyManagerStarted==true) {
				((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
			}
		}
	}

	/**
	 * Unmarks the requested objects and removes from the object engine the instances their has_a
	 * relations leave orphaned. It walks up to every parent whose has_a relations are all being
	 * removed. Fires PRE_UNLOAD, UNLOAD and POST_UNLOAD and returns the objects that were loaded,
	 * or null when none was. Failures become a CLoadManagerException, and marks already removed
	 * stay removed.
	 */
	public CLoadableObject[] unload(CLoadableObject[] objectsToUnload)
	throws CLoadManagerException {
		if (objectsToUnload==null || objectsToUnload.length==0) {
			return null;
		}

		// The object engine's own relations table is the source, not project_relations, so the
		// walk sees the relations the object engine holds now.
		CSQLTableName relationTableName = new CSQLTableName(
				((IObjectEngine) objectEngine.getObject()).getRelationsTableName(),
				true);

		CSQLTableSourceString relationsTable = new CSQLTableSourceString(
				relationTableName);

		HashSet<CLoadableObject> removeObjects = new HashSet<CLoadableObject> ();
		//remove objects from loadedObjects list and add them to the removeObjects list
		for (int i = 0; i < objectsToUnload.length; i++) {
			attemptUnload(removeObjects, objectsToUnload[i]);
		}

		if (removeObjects.size()==0) {
			return null;
		}

		// When nothing is left loaded, unloadAllObjects fires the three unload events with the all
		// flag and clears the set, and unloadAll keeps the later UNLOAD event from firing again;
		// otherwise PRE_UNLOAD fires here.
		boolean unloadAll = false;
		CLoadableObject[] allLoadables = getLoadedObjects();
		if (allLoadables==null) {
			unloadAllObjects(objectsToUnload);
			unloadAll = true;
		}
		else {
			fireEvent(CLoadManagerEvent.PRE_UNLOAD, objectsToUnload,null);
		}
		try {
			// Relations whose parent is a removed object, plus others pointing to the same
			// children; null means there is no has_a relation to follow.
			CSQLTable instancesTable = insertLoadableObject(relationsTable,
					removeObjects);
			if(instancesTable == null){
				//That is, there is no instance to unload
				return null;
			}

			//add instances to delete list
			CSQLTable instancesToBeDeleted = addToInstancesTable(null,
					instancesTable, childClass, childID, null, 999);

			// The object engine's has_a relations, renamed to the five temporary columns, as an
			// inline view.
			CSQLSelect selectString = new CSQLSelect();
			selectString.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString("class"),
					objectClass));
			selectString.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString("component"),
					objectID));
			selectString.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"),
					childClass));
			selectString.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"),
					childID));
			selectString.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString("relation_id"),
					relationID));

			CSQLFieldExpression fieldexp = new CSQLFieldExpression(new CSQLFieldString("relationname"));
			CSQLConstantExpression relationName = new CSQLConstantExpression (
					new CSQLVarcharValue(CSQLType.createVarChar(1000),"has_a"));
			CSQLCompareConstraint where = new CSQLCompareConstraint(fieldexp, CSQLComparisonOperator.EQUALS, relationName );

			selectString.addFrom(relationsTable);
			selectString.setWhere(where);

			CSQLView hasa_rels = new CSQLSelectTableSource("relations_select",selectString);

			/*
			 * Walk up the has_a hierarchy: collect the parents whose remaining
			 * relations are all being removed, add them to the instances to be
			 * deleted and continue with their own parent relations until no
			 * such parent is left.
			 */
			CSQLView parent_relations = hasa_rels;
			CSQLTable allobjects1 = instancesTable;
			int index = 0;
			// Example: unloading D with D has_a S1, A has_a D and A has_a E. The start table holds
			// (D, S1), and S1 is marked for deletion. Pass 0: the remaining relations are (A, D)
			// and (A, E); D has no remaining relation as parent, so it is marked, and (A, D) is
			// found above it. Pass 1: (A, E) remains and A still has E, so nothing is marked and
			// the loop ends with S1 and D deleted.
			while (true) {
				CSQLTableName intoTable = new CSQLTableName(
						"left_relations_" + System.currentTimeMillis() + index,
						true);

				// The relations still remaining once the current set is taken out.
				CSQLTable parents_relations = createTableExceptSelect(intoTable,
						parent_relations, allobjects1);

				// name the parent_classes
				CSQLTableName name = new CSQLTableName("unique_objects_"
						+ System.currentTimeMillis() + index, true);
				// Parents in the current set that are not the parent of any remaining relation, so
				// all their has_a relations are being removed.
				CSQLTable uniqueRelations = getObjectFileredByRelations(name, allobjects1,
						parents_relations, true);


				// add them to the instances_to_be_deleted table
				addToInstancesTable(instancesToBeDeleted, uniqueRelations,
						objectClass, objectID, null, index);

				//find the relations to the parents of these objects
				if (allobjects1 != instancesTable) {
					// The previous pass's table is dropped before it is replaced; the start table
					// is kept because it collects every removed relation.
					dropTable(allobjects1);
				}
				// Remaining relations whose child is one of the newly marked parents; they form
				// the next set to remove.
				allobjects1 = getRelationsForObject(uniqueRelations, parents_relations, index);

				// Get the names, if it is 0 exit
				int rowCount = getRowCount(uniqueRelations);

				dropTable(uniqueRelations);
				// No new parent was marked, so the walk ends and the collected deletions are
				// applied.
				if (rowCount <= 0) {
					dropTable(parents_relations);

					if (unloadAll==false) {
						fireEvent(CLoadManagerEvent.UNLOAD, objectsToUnload, null);
					}

					// The collected relations are converted back to the relation-table column
					// names with relationname has_a; this table is not dropped here, so
					// POST_UNLOAD can pass its name.
					CSQLTable tanistable = changeToRelationFields(instancesTable);

					((IComponentPropertyManager)componentPropertyManager.getObject()).startBulkChange();
					// unloadContainers runs inside a bulk change that is closed even if it throws.
					try {
						((IObjectEngine) objectEngine.getObject()).unloadContainers(instancesToBeDeleted,
								tanistable);
					} finally {
						((IComponentPropertyManager)componentPropertyManager.getObject()).endBulkChange();
					}

					if (allobjects1 != instancesTable) {
						dropTable(allobjects1);
					}

					if (parent_relations instanceof CSQLTable) {
						dropTable((CSQLTable) parent_relations);
					}

					dropTable(instancesToBeDeleted);
					dropTable(instancesTable);
					((IComponentPropertyManager)componentPropertyManager.getObject()).clearVisualProperties();

					fireEvent(CLoadManagerEvent.POST_UNLOAD, objectsToUnload, tanistable.getSQLTableName().getTableName());
					CLoadableObject[] unloadedObjects = new CLoadableObject[removeObjects.size()];
					removeObjects.toArray(unloadedObjects);
					return unloadedObjects;
				}
				// The next set of relations joins the start table, which so ends up holding every
				// removed relation.
				addToRelationsTable(instancesTable, allobjects1);
				// The previous remaining-relations table is dropped unless it is still the initial
				// inline view.
				if (parent_relations instanceof CSQLTable) {
					dropTable((CSQLTable) parent_relations);
				}
				index++;

				parent_relations = parents_relations;

			}
		}
		catch(Exception ex) {
			CLoadManagerException cEx = new CLoadManagerException();
			cEx.setPreviousException(ex);
			cEx.setMessage(ex.getMessage());
			throw cEx;
		}
	}

	/**
	 * Writes the distinct (parentTypeField, parentIdField) pairs of the source as class and
	 * component. They go into a new instances_to_be_deleted_<millis><index> table when none is
	 * given, or are appended to the given table. The table written is returned.
	 */
	private CSQLTable addToInstancesTable(CSQLTable instancesToBeDeleted,
			CSQLView uniqueRelations, String parentTypeField, String parentIdField,
			CSQLConstraint where,
			int index) throws Exception {
		CSQLSelect selectStatement;
		CSQLFieldString classtype;
		CSQLFieldString componentId;
		selectStatement = new CSQLSelect();
		selectStatement.setDistinct(true);

		classtype = new CSQLFieldString(parentTypeField);
		CSQLFieldExpression fe = new CSQLFieldExpression(classtype,
				"class");

		selectStatement.addSelectExpresssion(fe);

		componentId = new CSQLFieldString(parentIdField);
		fe = new CSQLFieldExpression(componentId,
				"component");

		selectStatement.addSelectExpresssion(fe);

		selectStatement.addFrom(uniqueRelations);
		selectStatement.setWhere(where);

		if (instancesToBeDeleted == null) {
			CSQLTableName name = new CSQLTableName(
					"instances_to_be_deleted_" + System.currentTimeMillis()
					+ index, true);
			selectStatement.setIntoTableName(name);
			((IDBEngine) dbEngine.getObject()).executeUpdate(selectStatement);
			instancesToBeDeleted = ((IViewComposer) viewComposer.getObject())
			.handleTable(name.getTableName(), name);
		}
		else {
			CSQLInsertSelect insertSelect = new CSQLInsertSelect(
					instancesToBeDeleted, selectStatement);
			((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
		}
		return instancesToBeDeleted;
	}

	/**
	 * Rows of the first view that are not in the second, projected to the five temporary columns
	 * into intoTable; both views need that column layout in the same order.
	 */
	private CSQLTable createTableExceptSelect(CSQLTableName intoTable, CSQLView newright,
			CSQLView leftSelect) throws Exception {
		// relations of the first view that are not in the second one
		CSQLSelect parentsExceptSelect = new CSQLSelect();
		parentsExceptSelect.addFrom(newright);
		CSQLSelect childrenExceptSelect = new CSQLSelect();
		childrenExceptSelect.addFrom(leftSelect);

		CSQLSelect selectNonAssemblies = new CSQLSelect();
		selectNonAssemblies.setIntoTableName(intoTable);
		selectNonAssemblies.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString(objectClass)));
		selectNonAssemblies.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString(objectID)));
		selectNonAssemblies.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString(childClass)));
		selectNonAssemblies.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString(childID)));
		selectNonAssemblies.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString(relationID)));

		CSQLExceptSelect synExceptSelect = new CSQLExceptSelect(
				parentsExceptSelect, childrenExceptSelect);
		CSQLSelectTableSource synExceptRelations = new CSQLSelectTableSource(
				"except_relations", synExceptSelect);
		selectNonAssemblies.addFrom(synExceptRelations);
		((IDBEngine) dbEngine.getObject()).executeUpdate(selectNonAssemblies);

		return ((IViewComposer) viewComposer.getObject()).handleTable(
				intoTable.getTableName(), intoTable);
	}
	/**
	 * Distinct parents (object_class, object_id) of instancesTable, minus either the parents of
	 * parents_relations (doFilter true) or its children renamed to the parent columns (false); the
	 * result is written to the named table.
	 */
	private CSQLTable getObjectFileredByRelations(
			CSQLTableName name, CSQLView instancesTable,
			CSQLView parents_relations, boolean doFilter) throws Exception {
		CSQLSelect selectParents = new CSQLSelect();
		selectParents.setDistinct(true);
		selectParents.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString(objectClass)));
		selectParents.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString(objectID)));
		selectParents.addFrom(instancesTable);
		CSQLSelect lacking_childrenQuery = new CSQLSelect();
		lacking_childrenQuery.setDistinct(true);
		if(doFilter) {
			lacking_childrenQuery.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString(objectClass)));
			lacking_childrenQuery.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString(objectID)));
		} else {
			lacking_childrenQuery.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString(childClass),
					objectClass));
			lacking_childrenQuery.addSelectExpresssion(new CSQLFieldExpression(
					new CSQLFieldString(childID),
					objectID));
		}
		lacking_childrenQuery.addFrom(parents_relations);
		// objects of the first view that do not appear in the second one
		CSQLExceptSelect exceptSelect2 = new CSQLExceptSelect(selectParents,
				lacking_childrenQuery);
		CSQLSelectTableSource selectSource2 = new CSQLSelectTableSource(
				"parents_relations", exceptSelect2);
		CSQLSelect selectUniques = new CSQLSelect();
		selectUniques.setDistinct(true);
		selectUniques.setIntoTableName(name);
		selectUniques.addFrom(selectSource2);
		((IDBEngine) dbEngine.getObject()).executeUpdate(selectUniques);

		return ((IViewComposer) viewComposer.getObject()).handleTable(
				name.getTableName(), name);
	}
	/**
	 * Relations in newrightTable whose child is one of the objects in uniqueTable. The objects'
	 * columns are aliased c and id, because the join's field names are unqualified and both sides
	 * would otherwise have object_class and object_id.
	 */
	private CSQLTable getRelationsForObject(CSQLTable uniqueTable, CSQLTable newrightTable, int index) throws Exception {
		//Get the objects to be matched as children
		CSQLSelect missingParents = new CSQLSelect();
		CSQLFieldExpression parentClass = new CSQLFieldExpression(new CSQLFieldString(objectClass), "c");
		missingParents.addSelectExpresssion(parentClass);
		CSQLFieldExpression parentId = new CSQLFieldExpression(new CSQLFieldString(objectID), "id");
		missingParents.addSelectExpresssion(parentId);
		missingParents.addFrom(uniqueTable);
		CSQLSelectTableSource missing_parents = new CSQLSelectTableSource("relations_for_objects", missingParents);

		//Join 2 sources according to condition
		CSQLFieldExpression uniqueParentClass = new CSQLFieldExpression(new CSQLFieldString("c"));
		CSQLFieldExpression childClassExp = new CSQLFieldExpression(new CSQLFieldString(childClass));
		CSQLCompareConstraint cons1 = new CSQLCompareConstraint(uniqueParentClass, CSQLComparisonOperator.EQUALS, childClassExp);
		CSQLFieldExpression uniqueParentId = new CSQLFieldExpression(new CSQLFieldString("id"));
		CSQLFieldExpression childIdExp = new CSQLFieldExpression(new CSQLFieldString(childID));
		CSQLCompareConstraint cons2 = new CSQLCompareConstraint(uniqueParentId, CSQLComparisonOperator.EQUALS, childIdExp);
		CSQLAndConstraint whereConstraint = new CSQLAndConstraint(cons1, cons2);
		CSQLJoin rightJoin = new CSQLJoin(newrightTable, missing_parents, CSQLJoin.INNER_JOIN, whereConstraint);

		//Get required columns
		CSQLTableName tempname = new CSQLTableName(
				"relations_for_objects_" + System.currentTimeMillis()+index, true);
		CSQLSelect tempselect = new CSQLSelect();
		tempselect.setIntoTableName(tempname);

		CSQLFieldExpression fieldexp = new CSQLFieldExpression(new CSQLFieldString(objectClass));
		tempselect.addSelectExpresssion(fieldexp);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(objectID));
		tempselect.addSelectExpresssion(fieldexp);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(childClass));
		tempselect.addSelectExpresssion(fieldexp);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(childID));
		tempselect.addSelectExpresssion(fieldexp);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(relationID));
		tempselect.addSelectExpresssion(fieldexp);
		tempselect.addFrom(rightJoin);

		((IDBEngine) dbEngine.getObject()).executeUpdate(tempselect);
		return ((IViewComposer) viewComposer.getObject()).handleTable(
				tempname.getTableName(), tempname);
	}

	/**
	 * Appends every row of relations_features to allRelostable and returns that table.
	 */
	private CSQLTable addToRelationsTable(CSQLTable allRelostable,
			CSQLTable relations_features) throws Exception {
		CSQLSelect insertSelect = new CSQLSelect();
		insertSelect.addFrom(relations_features);

		((IDBEngine) dbEngine.getObject()).executeUpdate(new CSQLInsertSelect(
				allRelostable, insertSelect));

		return allRelostable;
	}

	/**
	 * Copies the five temporary relation columns back to class, component, relationname,
	 * relatedclass, relatedcomponent and relation_id, with relationname set to has_a on every row.
	 */
	private CSQLTable changeToRelationFields(CSQLTable relationstable) throws Exception {
		CSQLTableName intoTable2 = new CSQLTableName(
				"relations_to_be_deleted_" + System.currentTimeMillis(), true);
		CSQLSelect selectintoTable2 = new CSQLSelect();
		selectintoTable2.setIntoTableName(intoTable2);
		CSQLFieldExpression fieldexp = new CSQLFieldExpression(
				new CSQLFieldString(objectClass),
				"class");
		selectintoTable2.addSelectExpresssion(fieldexp);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(
				objectID), "component");
		selectintoTable2.addSelectExpresssion(fieldexp);
		CSQLVarcharValue v =new CSQLVarcharValue(
				CSQLType.createVarChar(100));
		v.setValue("has_a");
		CSQLConstantExpression relationName = new CSQLConstantExpression (
				v , "relationname");
		selectintoTable2.addSelectExpresssion(relationName);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(
				childClass), "relatedclass");
		selectintoTable2.addSelectExpresssion(fieldexp);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(
				childID), "relatedcomponent");
		selectintoTable2.addSelectExpresssion(fieldexp);
		fieldexp = new CSQLFieldExpression(new CSQLFieldString(
				relationID), "relation_id");
		selectintoTable2.addSelectExpresssion(fieldexp);
		selectintoTable2.addFrom(relationstable);

		((IDBEngine) dbEngine.getObject()).executeUpdate(selectintoTable2);

		return ((IViewComposer) viewComposer.getObject()).handleTable(
				intoTable2.getTableName(), intoTable2);
	}
	/**
	 * Drops the persisted relations table, forgets every loaded object and fires PRE_UNLOAD,
	 * UNLOAD and POST_UNLOAD with the all flag for the given array; no object-engine call is made.
	 * Null or empty input returns at once and leaves the loaded set as it is.
	 */
	public void unloadAllObjects(CLoadableObject[] ObjectsToUnload)
	throws CLoadManagerException{
		if (ObjectsToUnload==null || ObjectsToUnload.length==0) {
			return;
		}
		try {
			if (loadManagerRelations!=null) {
			loadManagerRelations.deleteTheOldTable();
			}
			// loadedObjects becomes null, so the next load creates a fresh set.
			loadedObjects.clear();
			loadedObjects = null;
		}
		catch (Exception ex) {
			CLoadManagerException exception = new CLoadManagerException();
			exception.setMessage("Error unloading objects");
			exception.setMessageDetail("Could not generate the list of objects to unload");
			exception.setPreviousException(ex);
			throw exception;
		}

		// The events fire after the state is cleared, so listeners already see nothing loaded.
		fireEvent(CLoadManagerEvent.PRE_UNLOAD, ObjectsToUnload, true, null);

		fireEvent(CLoadManagerEvent.UNLOAD, ObjectsToUnload, true, null);

		fireEvent(CLoadManagerEvent.POST_UNLOAD, ObjectsToUnload, true, null);

		try {
			// The temporary load table is reset to null even when dropping it fails.
			if (tempLoadTable!=null) {
				dropTable(tempLoadTable);
				tempLoadTable = null;
			}
		}
		catch (Exception ex) {
			tempLoadTable = null;
			CLoadManagerException exception = new CLoadManagerException();
			exception.setMessage("Error unloading objects");
			exception.setMessageDetail("Could not drop the temporary tables");
			exception.setPreviousException(ex);
			throw exception;
		}
	}

	/**
	 * Shape2d objects are ignored; for others, the stored loaded instance goes into removeObjects.
	 * unload does not read the return value.
	 */
	private boolean attemptUnload(HashSet<CLoadableObject> removeObjects, CLoadableObject object) {
		if (object == null) {
			return false;
		}
		if (object.getClassName().equalsIgnoreCase(
				"Shape2d")) {
			return false;
		}
		CLoadableObject loadableObject = removeFromLoaded(object);
		if (loadableObject != null) {
			removeObjects.add(loadableObject);
			return true;
		}
		return true;
	}

	public void addLoadManagerListener(ILoadManagerListener listener) {
		listeners.addElement(listener);

	}

	/**
	 * Priority listeners go to the front, so the one registered last is notified first.
	 */
	public void addLoadManagerPriorityListener(ILoadManagerListener listener) {
		listeners.add(0, listener);
	}

	/**
	 * On desktop both events are posted to the AWT event queue, so listeners receive them on the
	 * event dispatch thread in this order; elsewhere they fire on the calling thread.
	 */
	public void fireEndGeneratingScene() {
		if(CSystemChecker.isDesktopArch() ) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					fireEvent(CLoadManagerEvent.END_GENERATE_SCENE, null, null);
					fireEvent(CLoadManagerEvent.POST_LOAD, null, null);
				}
			});

		} else {
			fireEvent(CLoadManagerEvent.END_GENERATE_SCENE, null, null);
			fireEvent(CLoadManagerEvent.POST_LOAD, null, null);
		}
	}

	public void removeLoadManagerListener(ILoadManagerListener listener) {
		listeners.remove(listener);

	}

	/**
	 * Removes one object from the loadable map, matching the component ID case-insensitively;
	 * loadedObjects is not touched, so a loaded object keeps its mark.
	 */
	public void removeLoadableDrawingObjectByClass(String className, String componentID) {
		if (loadableObjectsByClass==null) {
			return;
		}
		HashMap<String, CLoadableObject> classHash = loadableObjectsByClass.get(className);
		if (classHash==null) {
			return;
		}
		Iterator<CLoadableObject> iter = classHash.values().iterator();
		while (iter.hasNext()) {
			CLoadableObject loadObj = iter.next();
			String oldID = loadObj.getComponentID();
			if (componentID.equalsIgnoreCase(oldID)) {
				// Removes the entry keyed by the stored object's ID and returns at once; going on
				// with the values() iteration after changing the map would throw
				// ConcurrentModificationException.
				classHash.remove(oldID);
				return;
			}
		}
	}

	/**
	 * Delivers one event object to each listener synchronously, by index; an exception from a
	 * listener reaches the caller, and the remaining listeners are skipped.
	 */
	private void fireEvent(int eventType, CLoadableObject[] objects, String tableName) {
		CLoadManagerEvent event = new CLoadManagerEvent(eventType, objects, tableName);	

		for (int i = 0; i < listeners.size(); i++) {
			ILoadManagerListener element = listeners.get(i);
			element.loadEventFired(event);
		}
	}

	/**
	 * Same delivery with the all flag set; unloadAllObjects uses it.
	 */
	private void fireEvent(int eventType, CLoadableObject[] objects, boolean all, String tableName) {
		CLoadManagerEvent event = new CLoadManagerEvent(eventType, objects, all, tableName);	

		for (int i = 0; i < listeners.size(); i++) {
			ILoadManagerListener element = listeners.get(i);
			element.loadEventFired(event);
		}
	}

	/**
	 * Helper over tempLoadTable: creates a temp_load_components<millis> table with parent class,
	 * parent ID and component ID columns, and deletes the rows of given parents.
	 */
	private class ComponentTable {
		CSQLType sqlType = CSQLType.createVarChar(sqlFieldSize);

		private void createTempLoadTable() throws Exception {
			String tableName = "temp_load_components" + System.currentTimeMillis();
			CSQLTableName sqlTableName = new CSQLTableName(tableName, true);
			CSQLCreateTable createTable = new CSQLCreateTable(sqlTableName);
			CSQLCreateTableField field = new CSQLCreateTableField(
					TEMP_LOAD_PARENT_CLASS, sqlType, false, null);
			createTable.addField(field);
			field = new CSQLCreateTableField(TEMP_LOAD_PARENT_ID, sqlType,
					false, null);
			createTable.addField(field);
			field = new CSQLCreateTableField(TEMP_LOAD_COMPONENT_ID, sqlType,
					false, null);
			createTable.addField(field);
			tempLoadTable = ((IViewComposer) viewComposer.getObject())
			.createTable(tableName, createTable);
		}

		/**
		 * Does nothing before the table exists; otherwise it runs one DELETE per object, matching
		 * both parent columns, with auto-commit turned off before the delete and back on after it.
		 */
		public void deleteFromTable(HashSet<CLoadableObject> loadedObjects) throws Exception{
			if (tempLoadTable==null) {
				return;
			}
			try {
				Iterator<CLoadableObject> iterator = loadedObjects.iterator();
				while (iterator.hasNext()) {
					CLoadableObject loadable = iterator.next();

					CSQLDelete delete = new CSQLDelete(tempLoadTable);
					CSQLField parentClassField = tempLoadTable.getSQLField(TEMP_LOAD_PARENT_CLASS);
					CSQLField parentIDField = tempLoadTable.getSQLField(TEMP_LOAD_PARENT_ID);

					CSQLFieldExpression parentClassExpr = new CSQLFieldExpression(parentClassField);
					CSQLFieldExpression parentIDExpr = new CSQLFieldExpression(parentIDField);
					CSQLConstantExpression classVar = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, loadable.getClassName()));
					CSQLCompareConstraint constraint1 = new CSQLCompareConstraint(parentClassExpr, CSQLComparisonOperator.EQUALS, classVar);
					CSQLConstantExpression objectVar = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, loadable.getComponentID()));
					CSQLCompareConstraint constraint2 = new CSQLCompareConstraint(parentIDExpr, CSQLComparisonOperator.EQUALS, objectVar);
					CSQLAndConstraint deleteAnd = new CSQLAndConstraint(constraint1, constraint2);

					delete.setWhereClause(deleteAnd);
					((IDBEngine)dbEngine.getObject()).setAutoCommit(false);

					((IDBEngine)dbEngine.getObject()).executeUpdate(delete);	
					((IDBEngine)dbEngine.getObject()).setAutoCommit(true);

				}


			} catch (Exception ex) {
				throw ex;
			}

		}
	}


	/**
	 * Helper over the persisted relations table loadRelationsTable, with varchar(200) columns
	 * class, component, relatedclass and relatedcomponent; it rebuilds loaded marks from the
	 * table, loads and saves it through the catalog, and drops it.
	 */
	public class RelationTable {
		CSQLType sqlType = CSQLType.createVarChar(sqlFieldSize);
		private CSQLTableName relationTableName;

		public RelationTable() {
			// Captures loadRelationsTableName now; later changes to that field do not reach this
			// helper.
			relationTableName = new CSQLTableName(loadRelationsTableName, true);
		}

		private void createRelationsTable() throws Exception {
			CSQLCreateTable createTable = new CSQLCreateTable(relationTableName);

			CSQLCreateTableField field = new CSQLCreateTableField(
					PARENT_CLASS, sqlType, false, null);
			createTable.addField(field);
			field = new CSQLCreateTableField(PARENT_KEY, sqlType,
					false, null);
			createTable.addField(field);
			field = new CSQLCreateTableField(CHILD_CLASS, sqlType,
					false, null);
			createTable.addField(field);
			field = new CSQLCreateTableField(CHILD_KEY, sqlType,
					false, null);
			createTable.addField(field);

			loadRelationsTable = ((IViewComposer) viewComposer.getObject())
			.createTable(loadRelationsTableName, createTable);	


		}

		/**
		 * Rebuilds loaded marks from the table: each distinct parent and each distinct non-Shape2d
		 * child is marked through addToLoaded, so only pairs present in the loadable map become
		 * loaded.
		 */
		public void readData() throws Exception {
			//Do not read if it is not there
			if (loadRelationsTable == null) {
				return;
			}
			if (loadedObjects == null) {
				loadedObjects = new HashSet<CLoadableObject>();
			}

			CSQLSelect selectAllParents = new CSQLSelect();
			selectAllParents.addFrom(loadRelationsTable);
			CSQLFieldExpression parentClass = new CSQLFieldExpression(loadRelationsTable.getSQLField(PARENT_CLASS));
			CSQLFieldExpression parentID = new CSQLFieldExpression(loadRelationsTable.getSQLField(PARENT_KEY));
			selectAllParents.addSelectExpresssion(parentClass);
			selectAllParents.addSelectExpresssion(parentID);
			selectAllParents.setDistinct(true);

			IResultSet allObjects = ((IDBEngine)dbEngine.getObject()).executeQuery(selectAllParents);
			while (allObjects.next()) {
				String className = allObjects.getString(1);
				String componentID = allObjects.getString(2);
				CLoadableObject object = new CLoadableObject(className, componentID);

				addToLoaded(object);
			}
			allObjects.close();

			//add all children that are not shape 2d to loaded
			CSQLSelect selectAllChildren = new CSQLSelect();
			selectAllChildren.addFrom(loadRelationsTable);
			CSQLFieldExpression childClass = new CSQLFieldExpression(loadRelationsTable.getSQLField(CHILD_CLASS));
			CSQLFieldExpression childID = new CSQLFieldExpression(loadRelationsTable.getSQLField(CHILD_KEY));
			selectAllChildren.addSelectExpresssion(childClass);
			selectAllChildren.addSelectExpresssion(childID);
			CSQLConstantExpression shape2D = new CSQLConstantExpression(new CSQLVarcharValue(
					CSQLType.createVarChar(sqlFieldSize), "Shape2d"));
			selectAllChildren.setWhere(new CSQLCompareConstraint(childClass, CSQLComparisonOperator.NOT_EQUAL_TO, shape2D));
			selectAllChildren.setDistinct(true);
			IResultSet shape2dComponents = ((IDBEngine)dbEngine.getObject()).executeQuery(selectAllChildren);

			while (shape2dComponents.next()) {
				String className = shape2dComponents.getString(1);
				String componentID = shape2dComponents.getString(2);
				CLoadableObject object = new CLoadableObject(className, componentID);

				addToLoaded(object);
			}
			shape2dComponents.close();
		}

		/**
		 * When the catalog has no table under this name, a fresh empty one is created; otherwise
		 * createTable receives the catalog's table name and relationTableName, and the result is
		 * resolved into loadRelationsTable.
		 */
		public void loadData() throws Exception {
			CSQLTableName tableName =((ICatalog)catalog.getObject()).
			getSQLTableName(loadRelationsTableName);

			if(tableName == null){
				createRelationsTable();
			}
			else {
				((IViewComposer)viewComposer.getObject()).createTable(loadRelationsTableName, 
						tableName, relationTableName);
				loadRelationsTable = ((IViewComposer)viewComposer.getObject()).handleTable(
						loadRelationsTableName, relationTableName);
			}
		}

		/**
		 * Registers the table with the catalog and copies it only when registerCatalog returns a
		 * name.
		 */
		public void saveData() throws Exception {
			//if the table has not been loaded, do not save
			if (loadRelationsTable==null) {
				return;
			}
			CSQLTableName tableName = ((ICatalog)catalog.getObject()).registerCatalog(loadRelationsTableName,relationTableName.getTableName());

			//Save only if there is something to save
			if (tableName!= null ) {
				((IViewComposer)viewComposer.getObject()).
				createTable(loadRelationsTableName , relationTableName, tableName);
			}	
		}

		/**
		 * Drops the table if present and then clears the field; any exception is swallowed, and if
		 * the drop fails the field keeps its table.
		 */
		private void deleteTheOldTable() {
			try {
				if (loadRelationsTable!=null) {
					CSQLDropTable dropCatalog = new CSQLDropTable(loadRelationsTable);
					((IDBEngine) dbEngine.getObject()).executeUpdate(dropCatalog);
				}
				loadRelationsTable = null;
			} catch (Exception e) {

			}			

		} 
	}
}
