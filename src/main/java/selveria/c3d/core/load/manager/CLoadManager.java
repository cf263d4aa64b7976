/*
 * Tracks which project objects are loaded into the object engine, and runs the SQL work that loads
 * or unloads them; each object is a class name and component id read from the
 * project_loadable_instances table. init resolves collaborators from the application context and
 * start hooks up scenario, project, project-view and catalog callbacks, so init must run before
 * start. After a project opens, setLoadableObjects fills loadableObjectsByClass. load and
 * loadEmbedded then mark objects in the shared loadedObjects and heavyWeightLoaded sets, fetch
 * their composites through the loader, follow has_a relations through temporary tables, pass new
 * instances and relations to the object engine and apply stored visual properties. unload walks
 * the relation tables from the unloaded objects to find instances to remove, and the inner
 * RelationTable saves the heavy-weight set into a load_relations table when the catalog is written
 * and restores it when it is read.
 */
package selveria.c3d.core.load.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.IAggregationIndexManager;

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
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.kernel.ILoader;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.CLoadManagerException;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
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
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.function.CSQLMinFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLAliasedTable;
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
 * Extends CAppObject for context lookup and the init/start lifecycle. All load state lives in this
 * instance and its two inner helpers. No method is synchronized; the only hand-off to another
 * thread in this class is fireEndGeneratingScene posting to the AWT event queue.
 */
public class CLoadManager extends CAppObject implements ILoadManager {

    /**
     * Name prefixes for temporary tables. Each user appends System.currentTimeMillis(), and some
     * also append a random number or a loop index, so tables made during one operation get
     * distinct names.
     */
    private static final String aggregateTableName = "aggregation_";
    /**
     * childClass and childID, together with objectClass, objectID and relationID below, name the
     * five columns of every temporary relation table built here. The project tables use class,
     * component, relatedclass, relatedcomponent and relation_id instead, and the SELECTs rename
     * between the two layouts with aliases.
     */
    private static final String childClass = "child_class";
    private static final String childID = "child_id";
    private static final String filteredInstances = "filtered_instances_";
    private static final String filteredRelations = "filtered_relations_";
    private static final String loadedRelationsTableName = "loaded_relations_";
    private static final String newInstances = "new_instances_";
    private static final String objectClass = "object_class";
    private static final String objectID = "object_id";
    private static final String relationID = "relationid";
    private IContextObject aggregationIndexManager;
    private IContextObject catalog;
    private IContextObject classManager;
    private IContextObject componentPropertyManager;
    private IContextObject dbEngine;
    private IContextObject exceptionManager;
    private IContextObject garbageCollector;
    /**
     * Handle of the load_relations table that RelationTable creates or restores. It is null until
     * a scenario opens or the catalog is read, and deleteTheOldTable sets it back to null.
     */
    private CSQLTable loadRelationsTable;
    /**
     * Loadable objects keyed first by class name, then by component id. The entries are the stored
     * instances: addToLoaded and removeFromLoaded look up the stored instance and put that one
     * into the loaded sets, so the same instance is used across re-reads in setLoadableObjects.
     */
    private HashMap<String, HashMap<String, CLoadableObject>> loadableObjectsByClass;
    /**
     * Every object currently marked loaded, heavy-weight or not. It starts null, is created on
     * demand by load, loadEmbedded and readData, and is set back to null by unloadAllObjects.
     */
    private HashSet<CLoadableObject> loadedObjects;
    private IContextObject loader;
    private IContextObject objectEngine;
    private IContextObject projectManager;
    private CSQLTable projectPropertiesTable;
    private CSQLTable projectRelationsTable;
    private IContextObject projectViewClassManager;
    /**
     * Set from project-view events. While it is non-null, setLoadableObjects keeps only components
     * linked to this view by a has_model relation.
     */
    private CProjectViewInstance projectViewInstance;
    private IContextObject scenarioManager;
    private IContextObject searchEngine;
    private IContextObject sqlComposer;
    private IContextObject tableManager;
    /**
     * Temporary load table with parent class, parent id and component id columns, created by
     * ComponentTable. removeFromLoaded deletes rows from it and unloadAllObjects drops it.
     */
    private CSQLTable tempLoadTable;
    private CSQLTable tempUnloadContainersTable;
    private IContextObject viewComposer;

    {
        // Instance initializer. Java runs it in textual order with the field initializers, so
        // sqlFieldSize is already 200 when loadManagerRelations is constructed further down, and
        // RelationTable sizes its varchar columns from that value.
        projectRelationsTableName = "project_relations";
        projectPropertiesTableName = "project_visual_properties";
        sqlFieldSize = 200;
    }
    /**
     * Subset of loaded objects marked with isCompressed true, which this code treats as
     * heavy-weight: postRead reloads their composites and RelationTable persists only these. It is
     * created eagerly here, but unloadAllObjects sets it to null, so every reader checks for null.
     */
    private HashSet<CLoadableObject> heavyWeightLoaded = new HashSet<>();
    /**
     * Column names of the temporary load table built by ComponentTable.
     */
    private final String TEMP_LOAD_COMPONENT_ID = "component_id";
    private final String TEMP_LOAD_PARENT_CLASS = "parent_class";
    private final String TEMP_LOAD_PARENT_ID = "parent_id";
    /**
     * Column names of project_relations: parent class and id, child class and id. RelationTable
     * reuses them for load_relations.
     */
    private final String PARENT_CLASS = "class";
    private final String PARENT_KEY = "component";
    private final String CHILD_CLASS = "relatedclass";
    private final String CHILD_KEY = "relatedcomponent";
    private String projectRelationsTableName;
    private String projectPropertiesTableName;
    private final int sqlFieldSize;
    /**
     * True from the moment load starts marking objects until its finally block runs. loadEmbedded
     * does not touch it.
     */
    private boolean isLoading = false;
    /**
     * Varchar(1000) type for the has_a constants compared in createAggregationSelect and unload.
     */
    private CSQLType sqlType;
    /**
     * Listeners in notification order. Priority listeners are inserted at index 0. The vector
     * starts with capacity 10 and grows by 5.
     */
    Vector<ILoadManagerListener> listeners;
    /**
     * Helper that deletes rows from tempLoadTable when objects are unmarked after memory errors.
     */
    private ComponentTable componentsToBeAdded = new ComponentTable();
    /**
     * Declared before loadManagerRelations so that RelationTable, when it is constructed, builds
     * relationTableName from an already assigned name.
     */
    protected String loadRelationsTableName = "load_relations";
    protected RelationTable loadManagerRelations = new RelationTable();

    /**
     * Sets the default varchar(1000) type and the listener vector; every collaborator stays null
     * until init.
     */
    public CLoadManager() {
        super();
        sqlType = CSQLType.createVarChar(1000);
        listeners = new Vector<>(10, 5);
    }

    /**
     * Looks up each collaborator by its context key in a fixed order. It throws
     * CObjectMissingException naming the first required one that is absent, which leaves the later
     * fields unset. The loader, aggregation index manager, project view class manager and
     * exception manager are optional. Code that uses them checks for null; for example, a null
     * loader makes load and loadEmbedded return null.
     */
    public void init() throws Exception {
        super.init();

        objectEngine = getContextObject("OBJECT_ENGINE");
        if (objectEngine == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Object Engine");
            throw ex;
        }

        catalog = getContextObject("CATALOG");
        if (catalog == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Catalog");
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

        tableManager = getContextObject("TABLE_MANAGER");
        if (tableManager == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Table Manager");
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

        garbageCollector = getContextObject("VIEW_COMPOSER");
        if (garbageCollector == null) {
            CObjectMissingException ex = new CObjectMissingException();
            ex.setObjectName("Garbage Collector");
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

        loader = getContextObject("LOADER");

        aggregationIndexManager = getContextObject("AGGREGATION_INDEX_MANAGER");
        projectViewClassManager = getContextObject("PROJECT_VIEW_CLASS_MANAGER");

        exceptionManager = getContextObject("EXCEPTION_MANAGER");
    }

    /**
     * Registers the callbacks that drive this class. It dereferences scenarioManager,
     * projectManager and catalog, so init must have succeeded first. The catalog handler is
     * registered with 2 as its second argument.
     */
    public void start() throws Exception {
        super.start();

        ((IScenarioManager) scenarioManager.getObject()).addScenarioListener(new IScenarioListener() {
            public void scenarioUpdate(CScenarioEvent event) {
                scenarioUpdated(event);
            }
        });

        ((IProjectManager) projectManager.getObject()).addProjectHandler(new IProjectHandler() {
            public void openProject(CProject project) throws Exception {
            }

            // Resolves the persistent project_relations and project_visual_properties tables. If
            // either lookup throws, both handles are set to null. The loadable set is read
            // afterwards in every case.
            public void postOpenProject(CProject project) throws Exception {
                try {
                    projectRelationsTable = ((IViewComposer) viewComposer.getObject()).handleTable(projectRelationsTableName, new CSQLTableName(projectRelationsTableName, false));
                    projectPropertiesTable = ((IViewComposer) viewComposer.getObject()).handleTable(projectPropertiesTableName, new CSQLTableName(projectPropertiesTableName, false));
                } catch (Exception ex) {
                    projectRelationsTable = null;
                    projectPropertiesTable = null;
                }
                setLoadableObjects();
            }

            // Drops all in-memory load state so nothing from the closed project is reported as
            // loaded or loadable. Database tables are left alone.
            public void closeProject(CProject project) throws Exception {
                projectRelationsTable = null;
                projectPropertiesTable = null;
                if (loadedObjects != null) {
                    loadedObjects.clear();
                }
                if (heavyWeightLoaded != null) {
                    heavyWeightLoaded.clear();
                }
                if (loadableObjectsByClass != null) {
                    loadableObjectsByClass.clear();
                }
                projectViewInstance = null;
            }

            public void postCloseProject(CProject project) throws Exception {
            }
        });
        if (projectViewClassManager != null) {
            ((IProjectViewClassManager) projectViewClassManager.getObject()).addProjectViewClassManagerListener(new IProjectViewClassManagerListener() {
                // Only records the instance. The filter takes effect the next time
                // setLoadableObjects runs.
                public void projectViewClassEventFired(CProjectViewClassManagerEvent evt) {
                    projectViewInstance = evt.getProjectViewInstance();
                }
            });
        }
        ((ICatalog) catalog.getObject()).addCatalogHandler(new ICatalogHandler() {
            public void preRead() throws Exception {
            }

            public void read() throws Exception {
            }

            // Restores the loaded state after the catalog is read. loadData attaches or creates
            // load_relations and readData marks objects from it. Then each heavy-weight object
            // gets its composites from the loader and a new container in the object engine.
            // Without a loader it returns after restoring the marks and fires no events. Otherwise
            // OBJECTS_CREATE, LOAD and POST_LOAD fire in that order, with a null object array when
            // nothing is heavy-weight.
            public void postRead() throws Exception {
                loadManagerRelations.loadData();
                loadManagerRelations.readData();
                if (loader == null) {
                    return;
                }
                CLoadableObject[] loadedObjs = null;
                if (heavyWeightLoaded != null && heavyWeightLoaded.size() != 0) {
                    loadedObjs = new CLoadableObject[heavyWeightLoaded.size()];
                    Iterator iter = heavyWeightLoaded.iterator();
                    int i = 0;
                    if (iter != null) {
                        while (iter.hasNext()) {
                            loadedObjs[i] = (CLoadableObject) iter.next();
                            // The loader key is class name, underscore, component id: class Model
                            // with id 42 gives Model_42. load and loadEmbedded use the same key
                            // form.
                            CComponent[] loadedComposites = ((ILoader) loader.getObject()).load(loadedObjs[i].getClassName() + "_" + loadedObjs[i].getComponentID());
                            CContainer loadedContainer = ((IObjectEngine) objectEngine.getObject()).newContainer(loadedObjs[i].getClassName(), loadedObjs[i].getComponentID(), true);
                            ((IObjectEngine) objectEngine.getObject()).add(loadedComposites, true);
                            // Only populateContainer depends on the loader returning composites;
                            // the container is created and add is called either way.
                            if (loadedComposites != null) {
                                ((IObjectEngine) objectEngine.getObject()).populateContainer(loadedContainer, loadedComposites);
                            }
                            ++i;
                        }
                    }
                }
                fireEvent(CLoadManagerEvent.OBJECTS_CREATE, null, null);
                fireEvent(CLoadManagerEvent.LOAD, loadedObjs, null);
                fireEvent(CLoadManagerEvent.POST_LOAD, loadedObjs, null);
            }

            public void preWrite() throws Exception {
            }

            // Saves the heavy-weight set into load_relations and registers that table with the
            // catalog.
            public void write() throws Exception {
                loadManagerRelations.saveData();
            }

            public void postWrite() throws Exception {
            }

            // Before the catalog frees the project, unloads every heavy-weight object whose class
            // is still known, then drops load_relations.
            public void preFree() throws Exception {
                CLoadableObject[] loadedObjs = getLoadedObjects();
                unloadAllObjects(loadedObjs);
                loadManagerRelations.deleteTheOldTable();
            }

            public void free() throws Exception {
            }

            public void postFree() throws Exception {
            }

            public void delete(String projectName) throws Exception {
            }
        }, 2);
    }

    /**
     * Reacts to the scenario lifecycle: OPENED creates load_relations when none is attached,
     * PRE_CLOSED unloads every heavy-weight object and CLOSED drops load_relations. Failures go to
     * the exception manager when one exists and are discarded otherwise, so no exception leaves
     * this method.
     */
    protected void scenarioUpdated(CScenarioEvent event) {
        if (event.getType() == CScenarioEvent.OPENED) {
            try {
                if (loadRelationsTable == null) {
                    loadManagerRelations.createRelationsTable();
                }
            } catch (Exception ex) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
                }
            }
        } else if (event.getType() == CScenarioEvent.PRE_CLOSED) {
            try {
                unloadAllObjects(getLoadedObjects());
            } catch (Exception ex) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
                }
            }
        } else if (event.getType() == CScenarioEvent.CLOSED) {
            try {
                loadManagerRelations.deleteTheOldTable();
            } catch (Exception ex) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
                }
            }
        }
    }

    /**
     * Rebuilds loadableObjectsByClass from the distinct class and component pairs of
     * project_loadable_instances. If that table or its result set is missing, it returns and the
     * current map stays as it is. Rows with a null class or id are skipped. An object already
     * present keeps its instance and, if loaded, stays loaded. Each loaded object absent from the
     * new set is unmarked and gets its own UNLOAD event carrying the table name. Any failure is
     * rethrown as a CLoadManagerException.
     */
    protected void setLoadableObjects() throws CLoadManagerException {
        String loadableInstancesTableName = "project_loadable_instances";
        try {
            HashMap<String, HashMap<String, CLoadableObject>> newLoadables = null;
            newLoadables = new HashMap();
            HashSet<CLoadableObject> objsToKeep = new HashSet<CLoadableObject>();
            CSQLTableName tableName = new CSQLTableName(loadableInstancesTableName, false);
            CSQLTable classTable = null;
            try {
                // A failed lookup is treated like a missing table: classTable stays null and the
                // method returns.
                classTable = ((IViewComposer) viewComposer.getObject()).handleTable(loadableInstancesTableName, tableName);
            } catch (Exception ex) {
            }
            if (classTable == null) {
                return;
            }
            CSQLSelect select = new CSQLSelect();
            select.addFrom(classTable);
            CSQLField classField = classTable.getSQLField("class");
            CSQLFieldExpression selectClassExpr = new CSQLFieldExpression(classField);
            CSQLField componentField = classTable.getSQLField("component");
            CSQLFieldExpression selectComponentExpr = new CSQLFieldExpression(componentField);
            select.addSelectExpresssion(selectClassExpr);
            select.addSelectExpresssion(selectComponentExpr);
            select.setDistinct(true);
            IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
            if (resultSet == null) {
                return;
            }
            if (loadableObjectsByClass == null) {
                loadableObjectsByClass = new HashMap();
            }
            ArrayList<String> filteredData = null;
            // Without a project view, readFilteredData is not called and filteredData stays null.
            // The condition below tests projectViewInstance first, so the null list is not
            // consulted.
            if (projectViewInstance != null) {
                filteredData = readFilteredData();
            }
            while (resultSet.next() == true) {
                String className = resultSet.getString(1);
                String componentID = resultSet.getString(2);
                // Example: with a view whose has_model children are 42 and 43, row (Model, 42)
                // passes and row (Model, 44) is dropped. The filter matches the component id only,
                // not the class.
                if (className != null && componentID != null && (projectViewInstance == null || filteredData.contains(componentID))) {
                    HashMap<String, CLoadableObject> objs = newLoadables.get(className);
                    if (objs == null) {
                        objs = new HashMap();
                        newLoadables.put(className, objs);
                    }
                    HashMap<String, CLoadableObject> oldObjs = loadableObjectsByClass.get(className);
                    if (oldObjs != null) {
                        CLoadableObject oldObj = oldObjs.get(componentID);
                        // Reusing the old instance keeps the entry identical to the one held in
                        // loadedObjects and heavyWeightLoaded. Loaded ones go into objsToKeep so
                        // the sweep below leaves them marked.
                        if (oldObj != null) {
                            objs.put(componentID, oldObj);
                            if (loadedObjects != null && loadedObjects.contains(oldObj)) {
                                objsToKeep.add(oldObj);
                            }
                            continue;
                        }
                    }
                    CLoadableObject loadableObj = new CLoadableObject(className, componentID);
                    objs.put(componentID, loadableObj);
                }
            }
            // Loaded objects that are no longer loadable are dropped from the loaded set.
            if (loadedObjects != null) {
                // Iterates over a copy because removeFromLoaded removes from loadedObjects.
                // removeFromLoaded also searches loadableObjectsByClass, which still holds the old
                // map at this point, so it finds the old instance. This is why the map is replaced
                // only after the sweep.
                HashSet<CLoadableObject> copyLoadedObjs = new HashSet<CLoadableObject>();
                copyLoadedObjs.addAll(loadedObjects);
                Iterator<CLoadableObject> iter = copyLoadedObjs.iterator();
                while (iter.hasNext()) {
                    CLoadableObject loadedObj = iter.next();
                    if (!objsToKeep.contains(loadedObj)) {
                        removeFromLoaded(loadedObj);
                        CLoadableObject[] objArray = new CLoadableObject[1];
                        objArray[0] = loadedObj;
                        fireEvent(CLoadManagerEvent.UNLOAD, objArray, classTable.getName());
                    }
                }
            }
            // The contents are swapped in place after the sweep, so the same map instance is kept.
            loadableObjectsByClass.clear();
            loadableObjectsByClass.putAll(newLoadables);
            resultSet.close();
        } catch (Exception ex) {
            CLoadManagerException exception = new CLoadManagerException();
            exception.setPreviousException(ex);
            exception.setMessage(CI18n.getString("Error reading loadable objects"));
            exception.setMessageDetail(CI18n.getString("Could not read the loadable objects from the project_relations table"));
            throw exception;
        }
    }

    /**
     * Collects relatedcomponent values from project_relations rows that match the current view:
     * class equal to the view's parent class, component equal to its internal id, and relationname
     * has_model. projectViewInstance must be non-null. Returns an empty list when the table handle
     * is null, and keeps duplicates.
     */
    private ArrayList<String> readFilteredData() throws Exception {
        ArrayList<String> filteredData = new ArrayList<String>();
        CSQLTable relationsTable;
        try {
            relationsTable = ((IViewComposer) viewComposer.getObject()).handleTable(projectRelationsTableName, new CSQLTableName(projectRelationsTableName, false));
        } catch (Exception ex) {
            throw ex;
        }
        if (relationsTable != null) {
            CSQLSelect select = new CSQLSelect(relationsTable);
            CSQLCompareConstraint compareConstraint1 = new CSQLCompareConstraint(new CSQLFieldExpression(relationsTable.getSQLField(PARENT_CLASS)), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), projectViewInstance.getParentClassName())));
            CSQLCompareConstraint compareConstraint2 = new CSQLCompareConstraint(new CSQLFieldExpression(relationsTable.getSQLField(PARENT_KEY)), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), projectViewInstance.getInternalId())));
            CSQLCompareConstraint compareConstraint3 = new CSQLCompareConstraint(new CSQLFieldExpression(relationsTable.getSQLField("relationname")), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), "has_model")));
            CSQLAndConstraint andConstraint = new CSQLAndConstraint(compareConstraint1, compareConstraint2);
            andConstraint = new CSQLAndConstraint(andConstraint, compareConstraint3);
            select.setWhere(andConstraint);
            IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
            while (resultSet.next()) {
                String componentID = resultSet.getString(CHILD_KEY);
                filteredData.add(componentID);
            }
            resultSet.close();
        }
        return filteredData;
    }

    /**
     * Returns the heavy-weight objects whose class the class manager still knows, or null when
     * there are none. Light-weight objects never appear here, and unload treats null as nothing
     * heavy-weight left.
     */
    private CLoadableObject[] getLoadedObjects() {
        CLoadableObject[] loadedObjs = null;
        if (heavyWeightLoaded != null && heavyWeightLoaded.size() != 0) {
            Iterator<CLoadableObject> iter = null;
            HashSet<CLoadableObject> checkedLoadedObjs = new HashSet<CLoadableObject>();
            iter = heavyWeightLoaded.iterator();
            if (iter == null) {
                return null;
            }
            while (iter.hasNext()) {
                CLoadableObject currentObj = iter.next();
                if (((IClassManager) classManager.getObject()).getClass(currentObj.getClassName()) == null) {
                    continue;
                }
                checkedLoadedObjs.add(currentObj);
            }
            if (checkedLoadedObjs.size() == 0) {
                return null;
            }
            loadedObjs = new CLoadableObject[checkedLoadedObjs.size()];
            checkedLoadedObjs.toArray(loadedObjs);
        }
        return loadedObjs;
    }

    /**
     * With a class name, returns that class's loadable objects that are loaded, heavy-weight and
     * of a known class. A null name falls back to all heavy-weight objects. Returns null, not an
     * empty array, when nothing matches.
     */
    public CLoadableObject[] getLoadedObjects(String className) {
        if (className == null) {
            return getLoadedObjects();
        }
        if (heavyWeightLoaded == null || loadableObjectsByClass == null) {
            return null;
        }
        HashSet<CLoadableObject> checkedLoadedObjs = new HashSet<CLoadableObject>();
        Iterator<CLoadableObject> iter;
        HashMap<String, CLoadableObject> objs = loadableObjectsByClass.get(className);
        if (objs == null || objs.size() == 0) {
            return null;
        }
        iter = objs.values().iterator();
        while (iter.hasNext()) {
            CLoadableObject curLoadedObj = iter.next();
            if (!isLoaded(curLoadedObj) || !isHeavyWeight(curLoadedObj)) {
                continue;
            }
            if (((IClassManager) classManager.getObject()).getClass(curLoadedObj.getClassName()) == null) {
                continue;
            }
            checkedLoadedObjs.add(curLoadedObj);
        }
        if (checkedLoadedObjs.size() == 0) {
            return null;
        }
        CLoadableObject[] loadedObjs = new CLoadableObject[checkedLoadedObjs.size()];
        checkedLoadedObjs.toArray(loadedObjs);
        return loadedObjs;
    }

    /**
     * Public entry point to the same re-read that postOpenProject performs.
     */
    public void readLoadableObjects() throws CLoadManagerException {
        setLoadableObjects();
    }

    /**
     * Union of getLoadableObjects over every class name the class manager knows, so unknown
     * classes are left out. Returns null when the map is empty or no unloaded object exists.
     */
    private CLoadableObject[] getUnloadedObjects() {
        CLoadableObject[] unloadedObjs = null;
        if (loadableObjectsByClass == null || loadableObjectsByClass.size() == 0) {
            return null;
        }
        HashSet<CLoadableObject> checkedUnloadedObjs = new HashSet<CLoadableObject>();
        String[] loadableClasses = getLoadableClassNames();
        if (loadableClasses == null || loadableClasses.length == 0) {
            return null;
        }
        for (int i = 0; i < loadableClasses.length; ++i) {
            CLoadableObject[] currentLoadedObjs = getLoadableObjects(loadableClasses[i]);
            if (currentLoadedObjs == null || currentLoadedObjs.length == 0) {
                continue;
            }
            for (int j = 0; j < currentLoadedObjs.length; ++j) {
                checkedUnloadedObjs.add(currentLoadedObjs[j]);
            }
        }
        if (checkedUnloadedObjs.size() == 0) {
            return null;
        }
        unloadedObjs = new CLoadableObject[checkedUnloadedObjs.size()];
        checkedUnloadedObjs.toArray(unloadedObjs);
        return unloadedObjs;
    }

    /**
     * Returns the loadable objects of one class that are not loaded; with a null class, every
     * unloaded object through getUnloadedObjects. For a given class name it does not consult the
     * class manager. Returns null when none.
     */
    public CLoadableObject[] getLoadableObjects(String className) {
        if (className == null) {
            return getUnloadedObjects();
        }
        if (loadableObjectsByClass == null) {
            return null;
        }
        HashSet<CLoadableObject> checkedUnLoadedObjs = new HashSet<CLoadableObject>();
        Iterator<CLoadableObject> iter;
        HashMap<String, CLoadableObject> objs = loadableObjectsByClass.get(className);
        if (objs == null || objs.size() == 0) {
            return null;
        }
        iter = objs.values().iterator();
        while (iter.hasNext()) {
            CLoadableObject currentUnLoadedObj = iter.next();
            if (isLoaded(currentUnLoadedObj)) {
                continue;
            }
            checkedUnLoadedObjs.add(currentUnLoadedObj);
        }
        if (checkedUnLoadedObjs.size() == 0) {
            return null;
        }
        CLoadableObject[] unloadedObjs = new CLoadableObject[checkedUnLoadedObjs.size()];
        checkedUnLoadedObjs.toArray(unloadedObjs);

        return unloadedObjs;
    }

    /**
     * Class names in the loadable map that the class manager recognizes. Returns null only when
     * the map was never created; when no class is recognized the array is empty.
     */
    public String[] getLoadableClassNames() {
        if (loadableObjectsByClass == null) {
            return null;
        }
        Iterator<String> iter = loadableObjectsByClass.keySet().iterator();
        if (iter == null) {
            return null;
        }
        ArrayList<String> foundClasses = new ArrayList<String>();
        while (iter.hasNext()) {
            String currentClassName = iter.next();
            if (((IClassManager) classManager.getObject()).getClass(currentClassName) == null) {
                continue;
            }
            foundClasses.add(currentClassName);
        }
        String[] retArray = new String[foundClasses.size()];
        foundClasses.toArray(retArray);
        return retArray;
    }

    /**
     * Loads the given objects and what their has_a relations reach. It marks the objects loaded
     * and heavy-weight, fetches composites, builds the relation closure in temporary tables, gives
     * new instances and relations to the object engine and applies stored visual properties.
     * Returns the newly marked objects, or null when the input is empty, there is no loader,
     * nothing new could be marked or no relation starts from the marked objects. On failure this
     * call's marks are removed and a CLoadManagerException is thrown.
     */
    public CLoadableObject[] load(CLoadableObject[] objs) throws CLoadManagerException {
        if (objs == null || objs.length == 0) {
            return null;
        }
        if (loadedObjects == null) {
            loadedObjects = new HashSet<CLoadableObject>();
        }
        if (heavyWeightLoaded == null) {
            heavyWeightLoaded = new HashSet<CLoadableObject>();
        }
        // The sets are created before this check, so a call without a loader still leaves them
        // non-null.
        if (loader == null) {
            return null;
        }

        HashSet<CLoadableObject> successfullyLoaded = new HashSet<CLoadableObject>();
        boolean isBulkChangeStarted = false;
        isLoading = true;
        // Marking happens before any data is read. Objects of class Component, objects not in the
        // loadable map and objects already loaded are skipped. The catch block below removes these
        // marks if a later step throws.
        for (int i = 0; i < objs.length; ++i) {
            attemptLoad(successfullyLoaded, objs[i], true);
        }

        // Nothing newly marked: returns without PRE_LOAD or any other event.
        if (successfullyLoaded.size() == 0) {
            isLoading = false;
            return null;
        }
        // PRE_LOAD carries the full requested array, including objects that were skipped during
        // marking.
        fireEvent(CLoadManagerEvent.PRE_LOAD, objs, null);

        ((ILoader) loader.getObject()).startLoading(objs.length);
        CLoadableObject[] newSuccessfullyLoaded = null;
        // The bulk change is opened inside the try so the finally block can close it once.
        // isBulkChangeStarted records whether it still needs closing.
        try {
            ((IComponentPropertyManager) componentPropertyManager.getObject()).startBulkChange();
            isBulkChangeStarted = true;

            int componentsSize = 0;
            ArrayList composites = new ArrayList();
            CComponent[] loadedComposites;
            HashSet<CLoadableObject> memoryError = null;
            // Fetches composites only for objects this call marked, in input order, and counts
            // them so they can be flattened into one array later.
            for (int objIdx = 0; objIdx < objs.length; ++objIdx) {
                if (!successfullyLoaded.contains(objs[objIdx])) {
                    continue;
                }
                try {
                    loadedComposites = ((ILoader) loader.getObject()).load(objs[objIdx].getClassName() + "_" + objs[objIdx].getComponentID());
                    if (loadedComposites != null) {
                        componentsSize += loadedComposites.length;
                        composites.add(loadedComposites);
                    }
                } catch (CNativeFileException e) {
                    // Any native file error other than an out-of-memory one aborts the whole load,
                    // and the outer catch removes this call's marks. A memory error is recorded
                    // for its object and the loop continues; those objects are unmarked after the
                    // other composites are added.
                    if (!(e instanceof CNativeFileMemoryException)) {
                        isLoading = false;
                        ((ILoader) loader.getObject()).endLoading();
                        throw e;
                    }

                    if (memoryError == null) {
                        memoryError = new HashSet<CLoadableObject>();
                    }
                    if (objs[objIdx] != null) {
                        memoryError.add(objs[objIdx]);
                    }
                }
            }
            ((ILoader) loader.getObject()).endLoading();

            // The relation closure comes from one of two sources: the precomputed
            // project_aggregation_index when the aggregation index manager reports aggregated
            // data, otherwise a level-by-level walk over project_relations.
            boolean aggregationIndex = false;
            if (aggregationIndexManager != null) {
                aggregationIndex = ((IAggregationIndexManager) aggregationIndexManager.getObject()).isAggregated();
            }
            CSQLTable aggrageteTable = null;
            if (aggregationIndex == false) {
                // First level: has_a relations whose parent is one of the marked objects, plus
                // relations sharing their children. Null means no such relation exists, and load
                // returns null.
                CSQLTable modelsAggregateTable = insertLoadableObject(null, successfullyLoaded);
                if (modelsAggregateTable == null) {
                    isLoading = false;
                    return null;
                }
                // Collect every aggregation level into one loaded relations table.
                CSQLTable newAggregateTable;
                // Each pass appends the current level to one loaded_relations_ table: the first
                // pass creates it with SELECT INTO, later passes use INSERT SELECT. The pass then
                // joins the level's object columns against the relatedclass and relatedcomponent
                // columns of has_a relations to get the next level. The loop ends when a level
                // comes back empty, and createAggregationTable has already dropped that empty
                // level.
                CSQLTable previousAggregateTable = modelsAggregateTable;
                while (true) {
                    CSQLSelect aggregateTableConstraint = new CSQLSelect();
                    aggregateTableConstraint.addFrom(previousAggregateTable);
                    if (aggrageteTable == null) {
                        CSQLTableName name = new CSQLTableName("loaded_relations_" + System.currentTimeMillis(), true);
                        aggregateTableConstraint.setIntoTableName(name);
                        ((IDBEngine) dbEngine.getObject()).executeUpdate(aggregateTableConstraint);
                        aggrageteTable = ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
                    } else {
                        CSQLInsertSelect insertAggTable = new CSQLInsertSelect();
                        insertAggTable.setSelect(aggregateTableConstraint);
                        insertAggTable.setTable(aggrageteTable);
                        ((IDBEngine) dbEngine.getObject()).executeUpdate(insertAggTable);
                    }
                    newAggregateTable = createAggregationTable(null, previousAggregateTable, true, false);
                    if (newAggregateTable == null) {
                        break;
                    }
                    // Each intermediate level is dropped once the next one exists. The first level
                    // is kept until after the loop, and this identity check tells it apart.
                    if (previousAggregateTable != modelsAggregateTable) {
                        dropTable(previousAggregateTable);
                    }
                    previousAggregateTable = newAggregateTable;
                }
                if (previousAggregateTable != modelsAggregateTable) {
                    dropTable(previousAggregateTable);
                }
                dropTable(modelsAggregateTable);
            } else {
                aggrageteTable = insertUsingIndex(successfullyLoaded);
            }
            // Both paths return null when nothing could be gathered; no LOAD events fire then.
            if (aggrageteTable == null) {
                isLoading = false;
                return null;
            }

            // Instances named in the closure, minus those the object engine already holds, in
            // class and component columns.
            CSQLTable uniqueInstancesTable = getUniqueInstances(new CSQLTableSourceString(new CSQLTableName(((IObjectEngine) objectEngine.getObject()).getInstancesTableName(), true)), aggrageteTable);
            // Selects the ids of the new instances whose class is Component. newComponents pairs
            // these with the flattened composite array through the component column.
            CSQLSelect selectFromUniqueInstances = new CSQLSelect();
            selectFromUniqueInstances.addSelectExpresssion(new CSQLFieldExpression(uniqueInstancesTable.getSQLField("component")));
            selectFromUniqueInstances.addFrom(uniqueInstancesTable);
            selectFromUniqueInstances.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(uniqueInstancesTable.getSQLField("class")),
                    CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(1000), "Component"))));
            // The following function will load new composites into the instances table.
            loadedComposites = new CComponent[componentsSize];
            // Flattens the per-object arrays in order. Example: arrays of 3 and 5 composites give
            // componentsSize 8; the first goes to slots 0 to 2 and the second to slots 3 to 7.
            int newComponentsIdx = 0;
            Iterator componentIter = composites.iterator();
            while (componentIter.hasNext()) {
                CComponent[] componentArray = (CComponent[]) componentIter.next();
                System.arraycopy(componentArray, 0, loadedComposites, newComponentsIdx, componentArray.length);
                newComponentsIdx += componentArray.length;
            }
            ((IObjectEngine) objectEngine.getObject()).newComponents(loadedComposites, selectFromUniqueInstances, "component");
            // Objects whose files ran out of memory are unmarked now, and their rows are removed
            // from the temporary load table.
            if (memoryError != null) {
                removeFromLoaded(memoryError);
            }

            // Relations of the closure that are not already in the object engine's relations
            // table. After this the closure table is no longer needed and is dropped.
            CSQLTable uniqueRelationsTable = getUniqueRelations(new CSQLTableSourceString(new CSQLTableName(((IObjectEngine) objectEngine.getObject()).getRelationsTableName(), true)), aggrageteTable);
            dropTable(aggrageteTable);

            // New instances other than Component ones are copied into their own table for
            // aggregate, which receives them with the new relations and the five aggregation
            // column names. AGGREGATING fires just before that call.
            CSQLTableName name = new CSQLTableName("instances_without_components_" + System.currentTimeMillis(), true);
            CSQLSelect instancesWithoutComponents = new CSQLSelect();
            instancesWithoutComponents.setIntoTableName(name);
            instancesWithoutComponents.addFrom(uniqueInstancesTable);
            instancesWithoutComponents.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(uniqueInstancesTable.getSQLField("class")),
                    CSQLComparisonOperator.NOT_EQUAL_TO, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(1000), "Component"))));
            ((IDBEngine) dbEngine.getObject()).executeUpdate(instancesWithoutComponents);
            fireEvent(CLoadManagerEvent.AGGREGATING, objs, null);
            CSQLTable tmpUniqueInstancesTable = ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
            ((IObjectEngine) objectEngine.getObject()).aggregate(tmpUniqueInstancesTable,
                    uniqueRelationsTable, objectClass, objectID, childClass, childID, null);
            dropTable(tmpUniqueInstancesTable);

            // The result holds the objects this call marked, in the set's iteration order rather
            // than input order.
            newSuccessfullyLoaded = new CLoadableObject[successfullyLoaded.size()];
            Iterator loadedObjIterator = successfullyLoaded.iterator();
            int index = 0;
            while (loadedObjIterator.hasNext()) {
                newSuccessfullyLoaded[index] = (CLoadableObject) loadedObjIterator.next();
                ++index;
            }

            fireEvent(CLoadManagerEvent.LOAD, objs, null);
            fireEvent(CLoadManagerEvent.OBJECTS_CREATE, null, null);
            fireEvent(CLoadManagerEvent.START_LOAD_PROPERTIES, null, null);

            // Applies visual properties in two passes. With false, loadProperties handles rows
            // whose class is Component; with true it switches its comparison to not-equal and
            // handles every other class.
            loadProperties(uniqueInstancesTable, false);

            CSQLSelect relationsSelect = new CSQLSelect();
            relationsSelect.addFrom(uniqueRelationsTable);
            String relationsSQL = null;

            // SQL text that selects every new relation. It is passed as the table-name argument of
            // START_GENERATE_SCENE, and stays null if composing it throws.
            try {
                relationsSQL = ((ISQLComposer) sqlComposer.getObject()).composeSQL(relationsSelect);
            } catch (Exception ex) {
            }
            loadProperties(uniqueInstancesTable, true);
            fireEvent(CLoadManagerEvent.END_LOAD_PROPERTIES, null, null);
            ((IComponentPropertyManager) componentPropertyManager.getObject()).endBulkChange();
            // Clearing the flag after closing the bulk change keeps the finally block from closing
            // it again.
            isBulkChangeStarted = false;
            // Emptying successfullyLoaded here means a failure in the drops below leaves the marks
            // in place, since the catch block removes only what this set still holds.
            successfullyLoaded.clear();
            dropTable(uniqueInstancesTable);
            dropTable(uniqueRelationsTable);
            // Scene generation is only announced here. END_GENERATE_SCENE and POST_LOAD come from
            // fireEndGeneratingScene.
            fireEvent(CLoadManagerEvent.START_GENERATE_SCENE, objs, relationsSQL);
        } catch (Exception ex) {
            // the objects this call marked loaded did not load
            if (loadedObjects != null) {
                // Removes only this call's marks; objects loaded earlier stay marked.
                loadedObjects.removeAll(successfullyLoaded);
                heavyWeightLoaded.removeAll(successfullyLoaded);
            }
            CLoadManagerException exception = new CLoadManagerException();
            exception.setPreviousException(ex);
            exception.setMessage(ex.getMessage());
            isLoading = false;
            throw exception;
        } finally {
            if (isBulkChangeStarted) {
                ((IComponentPropertyManager) componentPropertyManager.getObject()).endBulkChange();
            }
            isLoading = false;
        }
        return newSuccessfullyLoaded;
    }

    /**
     * Loads a single object without the level-by-level closure. It takes relations straight from
     * project_relations, treats children of Model rows as the instances that receive composites,
     * aggregates the result and applies every stored visual property. Returns an array with the
     * object when this call marked it, and an empty array otherwise. Failures undo this call's
     * mark and are rethrown as CLoadManagerException. isLoading is not touched.
     */
    public CLoadableObject[] loadEmbedded(CLoadableObject obj) throws CLoadManagerException {
        if (obj == null) {
            return null;
        }
        if (loadedObjects == null) {
            loadedObjects = new HashSet<CLoadableObject>();
        }
        if (heavyWeightLoaded == null) {
            heavyWeightLoaded = new HashSet<CLoadableObject>();
        }

        HashSet<CLoadableObject> successfullyLoaded = new HashSet<CLoadableObject>();
        boolean isBulkChangeStarted = false;
        if (loader == null) {
            return null;
        }

        // The return value is not checked, so PRE_LOAD and the remaining steps run even when the
        // object was skipped or already loaded.
        attemptLoad(successfullyLoaded, obj, true);
        CLoadableObject[] newSuccessfullyLoaded = null;
        CLoadableObject[] objs = new CLoadableObject[1];
        objs[0] = obj;
        fireEvent(CLoadManagerEvent.PRE_LOAD, objs, null);
        ((ILoader) loader.getObject()).startLoading(objs.length);
        try {
            ((IComponentPropertyManager) componentPropertyManager.getObject()).startBulkChange();
            isBulkChangeStarted = true;
            ArrayList composites = new ArrayList();
            CComponent[] loadedComposites;
            int componentsSize = 0;
            try {
                loadedComposites = ((ILoader) loader.getObject()).load(obj.getClassName() + "_" + obj.getComponentID());
                if (loadedComposites != null) {
                    componentsSize += loadedComposites.length;
                    composites.add(loadedComposites);
                }
            } catch (CNativeFileException e) {
                if (e instanceof CNativeFileMemoryException) {
                    HashSet<CLoadableObject> memoryError = new HashSet<CLoadableObject>();
                    if (obj != null) {
                        memoryError.add(obj);
                    }
                    throw e;
                }
            }
            ((ILoader) loader.getObject()).endLoading();

            loadedComposites = new CComponent[componentsSize];
            int newComponentsIdx = 0;
            Iterator componentIter = composites.iterator();
            while (componentIter.hasNext()) {
                CComponent[] componentArray = (CComponent[]) componentIter.next();
                System.arraycopy(componentArray, 0, loadedComposites, newComponentsIdx, componentArray.length);
                newComponentsIdx += componentArray.length;
            }

            // Refers to project_relations by name rather than through the projectRelationsTable
            // handle.
            CSQLTableSourceString modelsTable = new CSQLTableSourceString(projectRelationsTableName);

            // Children of Model parents, renamed to class and component, are copied into a
            // Unique_Instances_ table. The Component ones among them receive the composites below.
            CSQLSelect propertylessComponentsSelect = new CSQLSelect();
            propertylessComponentsSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_CLASS), "class"));
            propertylessComponentsSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_KEY), "component"));
            propertylessComponentsSelect.addFrom(modelsTable);
            propertylessComponentsSelect.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString(PARENT_CLASS)), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(100), "Model"))));
            CSQLTableName name = new CSQLTableName("Unique_Instances_" + System.currentTimeMillis(), true);
            CSQLSelect tempSelect = new CSQLSelect();
            tempSelect.setIntoTableName(name);
            tempSelect.addFrom(new CSQLSelectTableSource("v", propertylessComponentsSelect));
            ((IDBEngine) dbEngine.getObject()).executeUpdate(tempSelect);

            CSQLTable instancesTable = ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
            CSQLSelect constrainedSelect = new CSQLSelect();
            constrainedSelect.addSelectExpresssion(new CSQLFieldExpression(instancesTable.getSQLField("component")));
            constrainedSelect.addFrom(instancesTable);
            constrainedSelect.setWhere(new CSQLCompareConstraint(new CSQLFieldExpression(instancesTable.getSQLField("class")), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(1000), "Component"))));
            ((IObjectEngine) objectEngine.getObject()).newComponents(loadedComposites, constrainedSelect, "component");

            // Every distinct row of project_relations, whatever its relation name, renamed to the
            // aggregation layout for aggregate.
            CSQLSelect modelsTableSelect = new CSQLSelect();
            modelsTableSelect.setDistinct(true);
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_CLASS), objectClass));
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_KEY), objectID));
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_CLASS), childClass));
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_KEY), childID));
            modelsTableSelect.addFrom(modelsTable);

            CSQLTableName name2 = new CSQLTableName(filteredRelations + System.currentTimeMillis(), true);
            CSQLSelect tempSelect2 = new CSQLSelect();
            tempSelect2.setIntoTableName(name2);
            tempSelect2.addFrom(new CSQLSelectTableSource("v", modelsTableSelect));
            ((IDBEngine) dbEngine.getObject()).executeUpdate(tempSelect2);

            CSQLTable relationsModelTable = ((IViewComposer) viewComposer.getObject()).handleTable(name2.getTableName(), name2);

            // The distinct parents of those rows form the instance table passed to aggregate.
            CSQLSelect constSelect = new CSQLSelect();
            constSelect.setDistinct(true);
            constSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_CLASS)));
            constSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_KEY)));
            constSelect.addFrom(modelsTable);

            CSQLTableName name3 = new CSQLTableName(filteredInstances + System.currentTimeMillis(), true);
            CSQLSelect tempSelect3 = new CSQLSelect();
            tempSelect3.setIntoTableName(name3);
            tempSelect3.addFrom(new CSQLSelectTableSource("v", constSelect));
            ((IDBEngine) dbEngine.getObject()).executeUpdate(tempSelect3);

            CSQLTable instancesModelTable = ((IViewComposer) viewComposer.getObject()).handleTable(name3.getTableName(), name3);

            ((IObjectEngine) objectEngine.getObject()).aggregate(instancesModelTable, relationsModelTable, objectClass, objectID, childClass, childID, null);
            // All three temporary tables are dropped after aggregate, since the composites were
            // already handed over.
            dropTable(instancesTable);
            dropTable(relationsModelTable);
            dropTable(instancesModelTable);
            newSuccessfullyLoaded = new CLoadableObject[successfullyLoaded.size()];
            Iterator loadedObjIterator = successfullyLoaded.iterator();
            int index = 0;
            while (loadedObjIterator.hasNext()) {
                newSuccessfullyLoaded[index] = (CLoadableObject) loadedObjIterator.next();
                ++index;
            }
            fireEvent(CLoadManagerEvent.LOAD, objs, null);
            fireEvent(CLoadManagerEvent.OBJECTS_CREATE, null, null);
            fireEvent(CLoadManagerEvent.START_LOAD_PROPERTIES, null, null);
            // Unlike load, which joins against the new instances, this applies every row of
            // project_visual_properties whose component the search engine can find.
            loadPropertiesEmbedded();
            fireEvent(CLoadManagerEvent.END_LOAD_PROPERTIES, null, null);
            ((IComponentPropertyManager) componentPropertyManager.getObject()).endBulkChange();
            isBulkChangeStarted = false;
            successfullyLoaded.clear();
            fireEvent(CLoadManagerEvent.START_GENERATE_SCENE, null, null);
        } catch (Exception ex) {
            // the objects this call marked loaded did not load
            if (loadedObjects != null) {
                loadedObjects.removeAll(successfullyLoaded);
                heavyWeightLoaded.removeAll(successfullyLoaded);
            }
            CLoadManagerException exception = new CLoadManagerException();
            exception.setPreviousException(ex);
            exception.setMessage(ex.getMessage());
            throw exception;
        } finally {
            // Only the bulk change needs closing here.
            if (isBulkChangeStarted == true) {
                ((IComponentPropertyManager) componentPropertyManager.getObject()).endBulkChange();
            }
        }
        return newSuccessfullyLoaded;
    }

    /**
     * Applies color, visibility and transparency from project_visual_properties to components that
     * appear in uniqueInstancesTable. With equalsTrue false, both sides keep only class Component;
     * with true, both keep only other classes. A property row must have at least one of the three
     * values set. Components the search engine cannot find are skipped, and a null value leaves
     * that property unchanged. projectPropertiesTable must have been set by postOpenProject.
     */
    private void loadProperties(CSQLTable uniqueInstancesTable, boolean equalsTrue) throws Exception {
        CSQLType compTableSqlType = CSQLType.createVarChar(sqlFieldSize);
        CSQLComparisonOperator compOperator = CSQLComparisonOperator.EQUALS;
        if (equalsTrue) {
            compOperator = CSQLComparisonOperator.NOT_EQUAL_TO;
        }
        CSQLSelect uniqueComponentSelect = null;
        uniqueComponentSelect = new CSQLSelect();
        uniqueComponentSelect.setDistinct(true);
        uniqueComponentSelect.addFrom(uniqueInstancesTable);
        // classExpr carries the object_class alias, so the outer join condition can name the
        // subselect's columns as plain strings.
        CSQLFieldExpression classExpr = new CSQLFieldExpression(uniqueInstancesTable.getSQLField("class"), objectClass);
        uniqueComponentSelect.addSelectExpresssion(classExpr);
        uniqueComponentSelect.addSelectExpresssion(new CSQLFieldExpression(uniqueInstancesTable.getSQLField("component"), objectID));
        CSQLConstantExpression componentClassValueExpr = new CSQLConstantExpression(new CSQLVarcharValue(compTableSqlType, "Component"));
        uniqueComponentSelect.setWhere(new CSQLCompareConstraint(classExpr, compOperator, componentClassValueExpr));
        CSQLSelect selectFromPropertiesTable = new CSQLSelect();
        CSQLFieldExpression propertiesClassFieldExpr = new CSQLFieldExpression(projectPropertiesTable.getSQLField("class"));
        selectFromPropertiesTable.addFrom(projectPropertiesTable);
        CSQLNotConstraint colorNotNull = new CSQLNotConstraint(new CSQLIsNullConstraint(new CSQLFieldExpression(projectPropertiesTable.getSQLField("color"))));
        CSQLNotConstraint visibleNotNull = new CSQLNotConstraint(new CSQLIsNullConstraint(new CSQLFieldExpression(projectPropertiesTable.getSQLField("visible"))));
        CSQLNotConstraint transparentNotNull = new CSQLNotConstraint(new CSQLIsNullConstraint(new CSQLFieldExpression(projectPropertiesTable.getSQLField("transparent"))));
        // Example: a row with color set and visible and transparent null passes; a row with all
        // three null is excluded.
        CSQLOrConstraint propertiesConstraint = new CSQLOrConstraint(colorNotNull, new CSQLOrConstraint(visibleNotNull, transparentNotNull));
        CSQLCompareConstraint classCompare = new CSQLCompareConstraint(propertiesClassFieldExpr, compOperator, componentClassValueExpr);
        selectFromPropertiesTable.setWhere(new CSQLAndConstraint(propertiesConstraint, classCompare));

        CSQLFieldExpression uniqueComponentsClassExpr = new CSQLFieldExpression(new CSQLFieldString(objectClass));
        CSQLFieldExpression uniqueComponentsObjectExpr = new CSQLFieldExpression(new CSQLFieldString(objectID));
        CSQLFieldExpression selectPropertiesStringClassExpr = new CSQLFieldExpression(new CSQLFieldString("class"));
        CSQLFieldExpression selectPropertiesStringIdExpr = new CSQLFieldExpression(new CSQLFieldString("component"));
        CSQLCompareConstraint lhsConstraint = new CSQLCompareConstraint(uniqueComponentsClassExpr, CSQLComparisonOperator.EQUALS, selectPropertiesStringClassExpr);
        CSQLCompareConstraint rhsConstraint = new CSQLCompareConstraint(uniqueComponentsObjectExpr, CSQLComparisonOperator.EQUALS, selectPropertiesStringIdExpr);
        CSQLAndConstraint joinConstraint = new CSQLAndConstraint(lhsConstraint, rhsConstraint);
        // Inner join on class and id between the two subselects, so only instances that have
        // stored properties come back.
        CSQLJoin joinExpression = new CSQLJoin(new CSQLSelectTableSource("unique_comps", uniqueComponentSelect), new CSQLSelectTableSource("props_select", selectFromPropertiesTable), CSQLJoin.INNER_JOIN, joinConstraint);
        CSQLSelect selectWithProperties = new CSQLSelect();
        selectWithProperties.addFrom(joinExpression);
        selectWithProperties.setDistinct(true);
        IResultSet componentResultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(selectWithProperties);

        String className;
        String componentId;
        Integer color;
        Boolean visible;
        Boolean transparent;
        CComponent eachComponent;
        IComponentPropertyManager pManager = (IComponentPropertyManager) componentPropertyManager.getObject();
        while (componentResultSet.next()) {
            className = componentResultSet.getString("class");
            componentId = componentResultSet.getString("component");
            // The values are cast directly, so the result set must return Integer and Boolean
            // objects for these columns.
            color = (Integer) componentResultSet.getObject("color");
            visible = (Boolean) componentResultSet.getObject("visible");
            transparent = (Boolean) componentResultSet.getObject("transparent");
            eachComponent = ((ISearchEngine) searchEngine.getObject()).getComponent(className, componentId);
            if (eachComponent == null) {
                continue;
            }
            if (color != null) {
                // The stored color is a single int, which CColor3f turns into a color.
                CColor3f color3f = new CColor3f(color.intValue());
                pManager.setColor(eachComponent, color3f);
            }
            if (visible != null) {
                ((IComponentPropertyManager) componentPropertyManager.getObject()).setVisible(eachComponent, visible);
            }
            if (transparent != null) {
                pManager.setTransparent(eachComponent, transparent);
            }
        }
        componentResultSet.close();
    }

    /**
     * Applies every row of project_visual_properties, with no join and no class filter, to the
     * components the search engine finds.
     */
    private void loadPropertiesEmbedded() throws Exception {
        CSQLTableSourceString modelsTable = new CSQLTableSourceString("project_visual_properties");

        CSQLSelect selectFromPropertiesTable = new CSQLSelect();
        selectFromPropertiesTable.addFrom(modelsTable);

        IResultSet newComponentsRS = ((IDBEngine) dbEngine.getObject()).executeQuery(selectFromPropertiesTable);
        String className;
        String componentId;
        Integer color;
        Boolean visible;
        Boolean transparent;
        CComponent eachComponent;

        while (newComponentsRS.next()) {
            className = newComponentsRS.getString("class");
            componentId = newComponentsRS.getString("component");
            // Each column is checked with getObject first, so a missing value stays null and
            // leaves that property untouched.
            color = newComponentsRS.getObject("color") == null ? null : newComponentsRS.getInt("color");
            visible = newComponentsRS.getObject("visible") == null ? null : newComponentsRS.getBoolean("visible");
            transparent = newComponentsRS.getObject("transparent") == null ? null : newComponentsRS.getBoolean("transparent");
            eachComponent = ((ISearchEngine) searchEngine.getObject()).getComponent(className, componentId);
            if (eachComponent == null) {
                continue;
            }
            if (color != null) {
                CColor3f color3f = new CColor3f(color.intValue());
                ((IComponentPropertyManager) componentPropertyManager.getObject()).setColor(eachComponent, color3f);
            }
            if (visible != null) {
                ((IComponentPropertyManager) componentPropertyManager.getObject()).setVisible(eachComponent, visible);
            }
            if (transparent != null) {
                ((IComponentPropertyManager) componentPropertyManager.getObject()).setTransparent(eachComponent, transparent);
            }
        }
        newComponentsRS.close();
    }

    /**
     * Returns a filtered_relations_ table with the distinct rows of the aggregation table that are
     * not has_a rows of relationsTable. The right side renames the project columns to the
     * aggregation layout. The set difference compares whole rows, so the aggregation table's
     * columns must line up with these five.
     */
    private CSQLTable getUniqueRelations(CSQLTable relationsTable, CSQLTable aggregationTable) throws Exception {
        CSQLTableName name = new CSQLTableName(filteredRelations + System.currentTimeMillis(), true);
        CSQLSelect relationIDsSelect = new CSQLSelect();
        relationIDsSelect.setDistinct(true);
        relationIDsSelect.addFrom(aggregationTable);

        CSQLSelect selectUniqueRelations = new CSQLSelect();
        selectUniqueRelations.setDistinct(true);
        selectUniqueRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class"), objectClass));
        selectUniqueRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component"), objectID));
        selectUniqueRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedclass"), childClass));
        selectUniqueRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"), childID));
        selectUniqueRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id"), relationID));
        CSQLConstantExpression relationName = new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(1000), "has_a"));
        CSQLCompareConstraint relationEquals = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("relationname")), CSQLComparisonOperator.EQUALS, relationName);
        selectUniqueRelations.addFrom(relationsTable);
        selectUniqueRelations.setWhere(relationEquals);

        CSQLSelect selectFilteredRelations = new CSQLSelect();
        selectFilteredRelations.setIntoTableName(name);
        selectFilteredRelations.addFrom(new CSQLSelectTableSource("filtered_relations", new CSQLExceptSelect(relationIDsSelect, selectUniqueRelations)));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(selectFilteredRelations);
        return ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
    }

    /**
     * Builds the distinct class and component pairs named by the aggregation table, as parents or
     * as children, and removes those already in instancesTable. Example: relations (Model, 1) to
     * (Part, 7) and (Part, 7) to (Component, 9) give (Model, 1), (Part, 7) and (Component, 9). If
     * (Model, 1) is already loaded, the other two remain. The intermediate new_instances_ table is
     * dropped; the caller owns the returned table.
     */
    private CSQLTable getUniqueInstances(CSQLTable instancesTable, CSQLTable aggregationTable) throws Exception {
        CSQLSelect parentInstancesSelect = new CSQLSelect();
        parentInstancesSelect.setDistinct(true);
        parentInstancesSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectClass), "class"));
        parentInstancesSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectID), "component"));
        parentInstancesSelect.addFrom(aggregationTable);

        CSQLSelect childInstancesSelect = new CSQLSelect();
        childInstancesSelect.setDistinct(true);
        childInstancesSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childClass), "class"));
        childInstancesSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childID), "component"));
        childInstancesSelect.addFrom(aggregationTable);
        CSQLTableName newInstancesTableName = new CSQLTableName(newInstances + System.currentTimeMillis(), true);

        parentInstancesSelect.setIntoTableName(newInstancesTableName);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(parentInstancesSelect);

        CSQLTable newInstancesTable = ((IViewComposer) viewComposer.getObject()).handleTable(newInstancesTableName.getTableName(), newInstancesTableName);
        CSQLInsertSelect insertSelect = new CSQLInsertSelect();
        insertSelect.setTable(newInstancesTable);
        insertSelect.setSelect(childInstancesSelect);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);

        // The set difference also collapses duplicates, such as an object that appears both as a
        // child and as a parent in the combined table.
        CSQLSelect uniqueInstances = new CSQLSelect();
        uniqueInstances.addFrom(newInstancesTable);
        CSQLTableName uniqueInstancesTableName = new CSQLTableName(filteredInstances + System.currentTimeMillis(), true);

        CSQLSelect loadedInstances = new CSQLSelect();
        loadedInstances.setIntoTableName(uniqueInstancesTableName);
        CSQLSelect selectLoaded = new CSQLSelect();
        selectLoaded.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class")));
        selectLoaded.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
        selectLoaded.addFrom(instancesTable);
        loadedInstances.addFrom(new CSQLSelectTableSource("filtered_instances", new CSQLExceptSelect(uniqueInstances, selectLoaded)));

        ((IDBEngine) dbEngine.getObject()).executeUpdate(loadedInstances);
        dropTable(newInstancesTable);
        return ((IViewComposer) viewComposer.getObject()).handleTable(uniqueInstancesTableName.getTableName(), uniqueInstancesTableName);
    }

    /**
     * Index-based closure. Writes the objects into a models_to_load_ table and joins it with
     * project_aggregation_index on class and the index's Model column. It then joins
     * project_relations on relation_id and copies the matching relation rows into a
     * loaded_relations_ table in the aggregation layout. Returns null for a null or empty set. The
     * parameter hides the loadedObjects field.
     */
    public CSQLTable insertUsingIndex(HashSet<CLoadableObject> loadedObjects) throws Exception {
        CSQLTable aggregationTable = null;
        if (loadedObjects == null || loadedObjects.size() == 0) {
            return aggregationTable;
        }

        String tableName = "models_to_load_" + System.currentTimeMillis();
        CSQLTableName tableNameForCreation = new CSQLTableName(tableName, true);
        CSQLCreateTable createModelsToLoad = new CSQLCreateTable(tableNameForCreation);
        CSQLType sqlType = CSQLType.createVarChar(1000);
        createModelsToLoad.addField(new CSQLCreateTableField(objectClass, sqlType, false, null));
        createModelsToLoad.addField(new CSQLCreateTableField(objectID, sqlType, false, null));
        CSQLTable modelsToLoadTable = ((IViewComposer) viewComposer.getObject()).createTable(tableName, createModelsToLoad);
        Iterator<CLoadableObject> loadedObjsIter = loadedObjects.iterator();
        while (loadedObjsIter.hasNext()) {
            CLoadableObject eachObj = loadedObjsIter.next();
            CSQLInsert insertModelsToLoad = new CSQLInsert(modelsToLoadTable);
            CSQLVarcharValue className = new CSQLVarcharValue(sqlType, eachObj.getClassName());
            insertModelsToLoad.addFieldValue(modelsToLoadTable.getSQLField(objectClass), className);
            CSQLVarcharValue componentID = new CSQLVarcharValue(sqlType, eachObj.getComponentID());
            insertModelsToLoad.addFieldValue(modelsToLoadTable.getSQLField(objectID), componentID);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(insertModelsToLoad);
        }

        CSQLTableName loadedRelationsName = new CSQLTableName(loadedRelationsTableName + System.currentTimeMillis(), true);
        CSQLTable indexTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_aggregation_index", new CSQLTableName("project_aggregation_index", false));
        CSQLSelect aggregationTableSelect = new CSQLSelect();
        aggregationTableSelect.setDistinct(true);
        aggregationTableSelect.setIntoTableName(loadedRelationsName);
        aggregationTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("cl"), objectClass));
        aggregationTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component"), objectID));
        aggregationTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedclass"), childClass));
        aggregationTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"), childID));
        aggregationTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id"), relationID));
        CSQLFieldExpression aggregationObjectClass = new CSQLFieldExpression(modelsToLoadTable.getSQLField(objectClass));
        CSQLFieldExpression aggregationObjectId = new CSQLFieldExpression(modelsToLoadTable.getSQLField(objectID));
        CSQLFieldExpression indexClass = new CSQLFieldExpression(indexTable.getSQLField("class"));
        CSQLFieldExpression indexObjectId = new CSQLFieldExpression(indexTable.getSQLField("Model"));
        CSQLCompareConstraint equalneConstraint = new CSQLCompareConstraint(aggregationObjectClass, CSQLComparisonOperator.EQUALS, indexClass);
        CSQLCompareConstraint equalIdConstraint = new CSQLCompareConstraint(aggregationObjectId, CSQLComparisonOperator.EQUALS, indexObjectId);
        CSQLAndConstraint equalCompoundConstraint = new CSQLAndConstraint(equalneConstraint, equalIdConstraint);
        CSQLJoin joinExpr = new CSQLJoin(modelsToLoadTable, indexTable, CSQLJoin.INNER_JOIN, equalCompoundConstraint);
        CSQLSelect relationSelect = new CSQLSelect();
        // The relations subselect renames class to cl and relation_id to rid, so they do not clash
        // with the index table's class and relation_id columns in the outer select.
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class"), "cl"));
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedclass")));
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent")));
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relationname")));
        relationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id"), "rid"));
        relationSelect.addFrom(projectRelationsTable);
        CSQLSelectTableSource relationSelectTable = new CSQLSelectTableSource("right_table", relationSelect);
        CSQLFieldExpression rtRelIDExpression = new CSQLFieldExpression(new CSQLFieldString("rid"));
        CSQLFieldExpression indexRelIDExpression = new CSQLFieldExpression(indexTable.getSQLField("relation_id"));
        CSQLCompareConstraint relationEquals = new CSQLCompareConstraint(rtRelIDExpression, CSQLComparisonOperator.EQUALS, indexRelIDExpression);
        joinExpr.addJoin(relationSelectTable, CSQLJoin.INNER_JOIN, relationEquals);
        aggregationTableSelect.addFrom(joinExpr);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(aggregationTableSelect);
        dropTable(modelsToLoadTable);
        aggregationTable = ((IViewComposer) viewComposer.getObject()).handleTable(loadedRelationsName.getTableName(), loadedRelationsName);
        return aggregationTable;
    }

    /**
     * Writes the objects into a temporary models_to_load_ table and returns the has_a relations
     * whose parent matches one of them. The relations come from databaseTable, or from
     * project_relations when it is null. When any exist, relations whose child matches a child
     * already found are appended. Returns null when no relation matches. The models table is
     * dropped in both cases.
     */
    private CSQLTable insertLoadableObject(CSQLTable databaseTable, HashSet<CLoadableObject> loadedObjects) throws Exception {
        CSQLTable aggregationTable = null;
        if (loadedObjects == null || loadedObjects.size() == 0) {
            return aggregationTable;
        }

        String tableName = "models_to_load_" + System.currentTimeMillis();
        CSQLTableName tableNameForCreation = new CSQLTableName(tableName, true);
        CSQLCreateTable createModelsToLoad = new CSQLCreateTable(tableNameForCreation);
        CSQLType sqlType = CSQLType.createVarChar(1000);
        createModelsToLoad.addField(new CSQLCreateTableField(objectClass, sqlType, false, null));
        createModelsToLoad.addField(new CSQLCreateTableField(objectID, sqlType, false, null));
        CSQLTable modelsToLoadTable = ((IViewComposer) viewComposer.getObject()).createTable(tableName, createModelsToLoad);
        Iterator<CLoadableObject> loadedObjsIter = loadedObjects.iterator();
        while (loadedObjsIter.hasNext()) {
            CLoadableObject eachObj = loadedObjsIter.next();
            CSQLInsert insertModelsToLoad = new CSQLInsert(modelsToLoadTable);
            CSQLVarcharValue className = new CSQLVarcharValue(sqlType, eachObj.getClassName());
            insertModelsToLoad.addFieldValue(modelsToLoadTable.getSQLField(objectClass), className);
            CSQLVarcharValue componentID = new CSQLVarcharValue(sqlType, eachObj.getComponentID());
            insertModelsToLoad.addFieldValue(modelsToLoadTable.getSQLField(objectID), componentID);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(insertModelsToLoad);
        }

        aggregationTable = createAggregationTable(databaseTable, modelsToLoadTable, true, true);
        dropTable(modelsToLoadTable);
        if (aggregationTable != null) {
            CSQLFieldExpression classExpr = new CSQLFieldExpression(new CSQLFieldString(PARENT_CLASS));
            CSQLConstantExpression conExpr = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "Model"));
            // Joins the first result's child columns against relatedclass and relatedcomponent, so
            // every relation pointing at one of those children is added, including relations from
            // other parents.
            CSQLSelect aggregationTableSelect = createAggregationSelect(databaseTable, aggregationTable, childClass, childID, CHILD_CLASS, CHILD_KEY, null);
            CSQLInsertSelect insertAggregationSelect = new CSQLInsertSelect(aggregationTable, aggregationTableSelect);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(insertAggregationSelect);

        }
        return aggregationTable;
    }

    /**
     * Builds the join used at every aggregation step. The left side is the distinct rows of table;
     * the right side is the distinct has_a rows of the relation source. They are matched where the
     * named left columns equal the named right columns. The output takes class, component,
     * relatedclass, relatedcomponent and relation_id from the right side, renamed to the
     * aggregation layout. A null databaseTable means project_relations, and a non-null
     * rightConstraint is ANDed with the has_a test.
     */
    private CSQLSelect createAggregationSelect(CSQLTable databaseTable, CSQLTable table, String leftParentClass, String leftParentId, String rightChildClass, String rightChildId, CSQLConstraint rightConstraint) {
        CSQLTable relationTable = null;
        if (databaseTable == null) {
            relationTable = projectRelationsTable;
        } else {
            relationTable = databaseTable;
        }
        CSQLSelect leftSelect = new CSQLSelect();
        leftSelect.setDistinct(true);
        leftSelect.addFrom(table);
        CSQLSelectTableSource leftSelectTable = new CSQLSelectTableSource("left_table", leftSelect);

        CSQLSelect rightSelect = new CSQLSelect();
        rightSelect.setDistinct(true);
        rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_CLASS)));
        rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_KEY)));
        rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_CLASS)));
        rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_KEY)));
        rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relationname")));
        rightSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id")));
        rightSelect.addFrom(relationTable);
        CSQLFieldExpression relationExpr = new CSQLFieldExpression(new CSQLFieldString("relationname"));
        CSQLConstantExpression constExpr = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "has_a"));
        CSQLCompareConstraint hasAConstraint = new CSQLCompareConstraint(relationExpr, CSQLComparisonOperator.EQUALS, constExpr);
        CSQLConstraint aggregationConstraint = hasAConstraint;
        if (rightConstraint != null) {
            aggregationConstraint = new CSQLAndConstraint(hasAConstraint, rightConstraint);
        }
        rightSelect.setWhere(aggregationConstraint);
        CSQLSelectTableSource rightSelectTable = new CSQLSelectTableSource("right_table", rightSelect);

        CSQLFieldExpression leftClassExpression = new CSQLFieldExpression(new CSQLFieldString(leftParentClass));
        CSQLFieldExpression leftIdExpression = new CSQLFieldExpression(new CSQLFieldString(leftParentId));
        CSQLFieldExpression rightClassExpression = new CSQLFieldExpression(new CSQLFieldString(rightChildClass));
        CSQLFieldExpression rightIdExpression = new CSQLFieldExpression(new CSQLFieldString(rightChildId));
        CSQLCompareConstraint classExpr = new CSQLCompareConstraint(leftClassExpression, CSQLComparisonOperator.EQUALS, rightClassExpression);
        CSQLCompareConstraint idExpr = new CSQLCompareConstraint(leftIdExpression, CSQLComparisonOperator.EQUALS, rightIdExpression);
        CSQLAndConstraint compoundExpr = new CSQLAndConstraint(classExpr, idExpr);
        CSQLJoin aggregationJoin = new CSQLJoin(leftSelectTable, rightSelectTable, CSQLJoin.INNER_JOIN, compoundExpr);
        CSQLSelect aggregationSelect = new CSQLSelect();
        aggregationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_CLASS), objectClass));
        aggregationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_KEY), objectID));
        aggregationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_CLASS), childClass));
        aggregationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_KEY), childID));
        aggregationSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id"), relationID));
        aggregationSelect.addFrom(aggregationJoin);
        return aggregationSelect;
    }

    /**
     * Runs createAggregationSelect into a new aggregation_ table. useObjects picks the left
     * columns: the object pair when true, the child pair when false. aggregateOnClass picks the
     * right columns: class and component when true, relatedclass and relatedcomponent when false.
     * Returns the table when it has rows. Otherwise it drops the table and returns null, which
     * also happens when the count query fails and gives -1.
     */
    private CSQLTable createAggregationTable(CSQLTable databaseTable, CSQLTable table, boolean useObjects, boolean aggregateOnClass) throws Exception {
        String leftParentClass;
        String leftParentId;
        if (useObjects == false) {
            leftParentClass = childClass;
            leftParentId = childID;
        } else {
            leftParentClass = objectClass;
            leftParentId = objectID;
        }
        String rightChildClass;
        String rightChildId;
        if (aggregateOnClass == false) {
            rightChildClass = CHILD_CLASS;
            rightChildId = CHILD_KEY;
        } else {
            rightChildClass = PARENT_CLASS;
            rightChildId = PARENT_KEY;
        }
        // The name is the prefix, the current milliseconds and a random number from 0 to 99, so
        // two calls in the same millisecond are unlikely to collide. Example: milliseconds 5000
        // and random 7 give aggregation_50007.
        String databaseName = aggregateTableName + System.currentTimeMillis() + new Random().nextInt(100);
        CSQLTableName dbTableName = new CSQLTableName(databaseName, true);
        CSQLSelect aggregationSelect = createAggregationSelect(databaseTable, table, leftParentClass, leftParentId, rightChildClass, rightChildId, null);
        aggregationSelect.setIntoTableName(dbTableName);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(aggregationSelect);
        CSQLTable aggregationTable = ((IViewComposer) viewComposer.getObject()).handleTable(dbTableName.getTableName(), dbTableName);
        int rowCount = getRowCount(aggregationTable);
        if (rowCount > 0) {
            return aggregationTable;
        }
        dropTable(aggregationTable);
        return null;
    }

    /**
     * Counts the non-null values of the table's first column. Returns -1 when the query gives no
     * result set or no row.
     */
    private int getRowCount(CSQLTable table) throws Exception {
        CSQLSelect countSelect = new CSQLSelect();
        CSQLFunctionExpression countFunction = new CSQLFunctionExpression(new CSQLCountFunction(new CSQLFieldExpression(table.getSQLFields()[0])));
        countSelect.addSelectExpresssion(countFunction);
        countSelect.addFrom(table);
        IResultSet rs = ((IDBEngine) dbEngine.getObject()).executeQuery(countSelect);
        if (rs == null) {
            return -1;
        }
        if (rs.next() == true) {
            int returnVal = rs.getInt(1);
            rs.close();
            return returnVal;
        }
        rs.close();
        return -1;
    }

    /**
     * Finds relations in project_relations that take part in cycles. It first deletes duplicate
     * rows from project_relations itself, keeping the lowest relation_id for each class,
     * component, relatedclass and relatedcomponent, so the call changes persistent data. A
     * distinct copy of the edges is then stripped in two repeated passes, each repeated until it
     * deletes nothing. The call returns the project_relations rows matching a remaining copy row
     * on all four columns. The caller must close the result set; the copy is dropped first.
     */
    public IResultSet checkCyclicRelations() throws Exception {
        CSQLTableName name = new CSQLTableName("TempTable1" + System.currentTimeMillis(), true);
        CSQLTableName relationsTableName = new CSQLTableName("project_relations", false);
        CSQLTable relationsTable = ((IViewComposer) viewComposer.getObject()).handleTable(relationsTableName.getTableName(), relationsTableName);
        CSQLDelete deleteReoccurences = new CSQLDelete();
        deleteReoccurences.setTable(relationsTable);
        CSQLSelect selectOccurences = new CSQLSelect();
        CSQLFunctionExpression minFunction = new CSQLFunctionExpression(new CSQLMinFunction(new CSQLFieldExpression(new CSQLFieldString("relation_id"))));
        selectOccurences.addSelectExpresssion(minFunction);
        selectOccurences.addFrom(relationsTable);
        selectOccurences.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("class")));
        selectOccurences.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("component")));
        selectOccurences.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("relatedclass")));
        selectOccurences.addGroupBy(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent")));
        CSQLInSubQueryConstraint subQueryConstraint = new CSQLInSubQueryConstraint(new CSQLFieldExpression(new CSQLFieldString("relation_id")), selectOccurences);
        deleteReoccurences.setWhereClause(new CSQLNotConstraint(subQueryConstraint));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteReoccurences);
        CSQLSelect newTabelSelect = new CSQLSelect();
        newTabelSelect.addFrom(relationsTable);
        newTabelSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
        newTabelSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class")));
        newTabelSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedcomponent")));
        newTabelSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relatedclass")));
        newTabelSelect.setDistinct(true);
        newTabelSelect.setIntoTableName(name);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(newTabelSelect);
        CSQLTable temp1Table = ((IViewComposer) viewComposer.getObject()).handleTable("TempTable1", name);
        int deleted = 0;
        CSQLDelete deleteLeaves;
        // Repeatedly strip leaf relations; whatever remains takes part in a cycle.
        do {
            // Self join: a copy row B whose child starts no row A is an edge into a leaf, and
            // every row whose relatedcomponent equals such a child is deleted. Example: edges A to
            // B, B to C, C to B and B to D; D starts nothing, so B to D goes and the others stay.
            // The delete compares relatedcomponent only, not the class.
            CSQLAliasedTable left_A = new CSQLAliasedTable(temp1Table, "tableA");
            CSQLAliasedTable right_A = new CSQLAliasedTable(temp1Table, "tableB");
            CSQLFieldExpression LeftComAField = new CSQLFieldExpression(left_A.getSQLField("component"));
            CSQLFieldExpression RightRelComAField = new CSQLFieldExpression(right_A.getSQLField("relatedcomponent"));
            CSQLCompareConstraint eqAConstraint = new CSQLCompareConstraint(LeftComAField, CSQLComparisonOperator.EQUALS, RightRelComAField);
            CSQLFieldExpression LeftClAField = new CSQLFieldExpression(left_A.getSQLField("class"));
            CSQLFieldExpression RightRelClAField = new CSQLFieldExpression(right_A.getSQLField("relatedclass"));
            CSQLCompareConstraint eqRelClAConstraint = new CSQLCompareConstraint(LeftClAField, CSQLComparisonOperator.EQUALS, RightRelClAField);
            CSQLAndConstraint eqConstraint_A = new CSQLAndConstraint(eqAConstraint, eqRelClAConstraint);
            CSQLJoin joinA = new CSQLJoin(left_A, right_A, CSQLJoin.RIGHT_OUTER_JOIN, eqConstraint_A);
            CSQLIsNullConstraint isNull = new CSQLIsNullConstraint(new CSQLFieldExpression(left_A.getSQLField("component")));
            CSQLSelect selectFromTemp2 = new CSQLSelect();
            selectFromTemp2.addFrom(joinA);
            selectFromTemp2.setWhere(isNull);
            selectFromTemp2.addSelectExpresssion(new CSQLFieldExpression(right_A.getSQLField("relatedcomponent")));
            deleteLeaves = new CSQLDelete();
            deleteLeaves.setTable(temp1Table);
            deleteLeaves.setWhereClause(new CSQLInSubQueryConstraint(new CSQLFieldExpression(temp1Table.getSQLField("relatedcomponent")), selectFromTemp2));
            deleted = ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteLeaves);
        } while (deleted > 0);
        // Second stripping pass, with a left outer join in the other direction, again repeated
        // until a pass deletes no rows.
        do {
            CSQLAliasedTable left_A = new CSQLAliasedTable(temp1Table, "tableA");
            CSQLAliasedTable right_A = new CSQLAliasedTable(temp1Table, "tableB");
            CSQLFieldExpression LeftComAField = new CSQLFieldExpression(left_A.getSQLField("component"));
            CSQLFieldExpression RightRelComAField = new CSQLFieldExpression(right_A.getSQLField("relatedcomponent"));
            CSQLCompareConstraint eqAConstraint = new CSQLCompareConstraint(LeftComAField, CSQLComparisonOperator.EQUALS, RightRelComAField);
            CSQLFieldExpression LeftClAField = new CSQLFieldExpression(left_A.getSQLField("class"));
            CSQLFieldExpression RightRelClAField = new CSQLFieldExpression(right_A.getSQLField("relatedclass"));
            CSQLCompareConstraint eqRelClAConstraint = new CSQLCompareConstraint(LeftClAField, CSQLComparisonOperator.EQUALS, RightRelClAField);
            CSQLAndConstraint eqConstraint_A = new CSQLAndConstraint(eqAConstraint, eqRelClAConstraint);
            CSQLJoin joinA = new CSQLJoin(left_A, right_A, CSQLJoin.LEFT_OUTER_JOIN, eqConstraint_A);
            CSQLIsNullConstraint isNull = new CSQLIsNullConstraint(new CSQLFieldExpression(left_A.getSQLField("relatedcomponent")));
            CSQLSelect selectFromTemp2 = new CSQLSelect();
            selectFromTemp2.addFrom(joinA);
            selectFromTemp2.setWhere(isNull);
            selectFromTemp2.addSelectExpresssion(new CSQLFieldExpression(right_A.getSQLField("component")));
            deleteLeaves = new CSQLDelete();
            deleteLeaves.setTable(temp1Table);
            deleteLeaves.setWhereClause(new CSQLInSubQueryConstraint(new CSQLFieldExpression(temp1Table.getSQLField("relatedcomponent")), selectFromTemp2));
            deleted = ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteLeaves);
        } while (deleted > 0);
        // Joins project_relations with the remaining copy rows on all four columns, so full
        // relation rows are returned, distinct.
        CSQLAliasedTable left_A = new CSQLAliasedTable(relationsTable, "tableA");
        CSQLAliasedTable right_A = new CSQLAliasedTable(temp1Table, "tableB");
        CSQLFieldExpression LeftComAField = new CSQLFieldExpression(left_A.getSQLField("component"));
        CSQLFieldExpression RightRelComAField = new CSQLFieldExpression(right_A.getSQLField("component"));
        CSQLCompareConstraint eqAConstraint = new CSQLCompareConstraint(LeftComAField, CSQLComparisonOperator.EQUALS, RightRelComAField);
        CSQLFieldExpression LeftClAField = new CSQLFieldExpression(left_A.getSQLField("class"));
        CSQLFieldExpression RightRelClAField = new CSQLFieldExpression(right_A.getSQLField("class"));
        CSQLCompareConstraint eqRelClAConstraint = new CSQLCompareConstraint(LeftClAField, CSQLComparisonOperator.EQUALS, RightRelClAField);
        CSQLCompareConstraint eqAConstraint2 = new CSQLCompareConstraint(new CSQLFieldExpression(left_A.getSQLField("relatedcomponent")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(right_A.getSQLField("relatedcomponent")));
        CSQLCompareConstraint eqRelClAConstraint2 = new CSQLCompareConstraint(new CSQLFieldExpression(left_A.getSQLField("relatedclass")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(right_A.getSQLField("relatedclass")));
        CSQLAndConstraint eqAConstraint3 = new CSQLAndConstraint(eqAConstraint, eqRelClAConstraint);
        CSQLAndConstraint eqAConstraint4 = new CSQLAndConstraint(eqAConstraint2, eqRelClAConstraint2);
        CSQLAndConstraint eqConstraint_A = new CSQLAndConstraint(eqAConstraint3, eqAConstraint4);
        CSQLJoin joinA = new CSQLJoin(left_A, right_A, CSQLJoin.INNER_JOIN, eqConstraint_A);
        CSQLSelect selectCyclic = new CSQLSelect();
        selectCyclic.addFrom(joinA);
        selectCyclic.setDistinct(true);
        IResultSet ret = ((IDBEngine) dbEngine.getObject()).executeQuery(selectCyclic);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(new CSQLDropTable(name));
        return ret;
    }

    /**
     * Discards the whole loaded state. It drops load_relations, clears both loaded sets and sets
     * them to null, fires PRE_UNLOAD, UNLOAD and POST_UNLOAD with the unloading flag true, and
     * finally drops the temporary load tables. A null or empty array does nothing.
     */
    public void unloadAllObjects(CLoadableObject[] objs) throws CLoadManagerException {
        if (objs == null || objs.length == 0) {
            return;
        }
        try {
            loadManagerRelations.deleteTheOldTable();

            loadedObjects.clear();
            // From here, isLoaded and isHeavyWeight report false until load, loadEmbedded or
            // readData create new sets.
            loadedObjects = null;
            heavyWeightLoaded.clear();
            heavyWeightLoaded = null;

        } catch (Exception ex) {
            CLoadManagerException exception = new CLoadManagerException();
            exception.setMessage(CI18n.getString("Error un-loading objects"));
            exception.setMessageDetail(CI18n.getString("Could not generate the list of objects to unload"));
            exception.setPreviousException(ex);
            throw exception;
        }
        // The four-argument fireEvent marks these events as part of an unload of everything.
        fireEvent(CLoadManagerEvent.PRE_UNLOAD, objs, true, null);
        fireEvent(CLoadManagerEvent.UNLOAD, objs, true, null);
        CSQLSelect loadedContainersSelect = new CSQLSelect();
        CSQLTable loadedContainersTable = tempUnloadContainersTable;
        loadedContainersSelect.addFrom(loadedContainersTable);

        try {
            ((ISQLComposer) sqlComposer.getObject()).composeSQL(loadedContainersSelect);
        } catch (Exception e) {
        }
        fireEvent(CLoadManagerEvent.POST_UNLOAD, objs, true, null);

        // Each temporary table handle is set to null after a successful drop. If a drop throws,
        // both handles are cleared and the failure is rethrown.
        try {
            if (tempLoadTable != null) {
                dropTable(tempLoadTable);
                tempLoadTable = null;
            }
            if (tempUnloadContainersTable != null) {
                dropTable(tempUnloadContainersTable);
                tempUnloadContainersTable = null;
            }
        } catch (Exception ex) {
            tempLoadTable = null;
            tempUnloadContainersTable = null;
            CLoadManagerException exception = new CLoadManagerException();
            exception.setMessage(CI18n.getString("Error un-loading objects"));
            exception.setMessageDetail(CI18n.getString("Could not drop the temporary tables"));
            exception.setPreviousException(ex);
            throw exception;
        }
    }

    /**
     * Unloads the given objects and the instances only they hold. Each object is unmarked first;
     * returns null when none was loaded. If no heavy-weight object remains, unloadAllObjects runs
     * instead of a plain PRE_UNLOAD and its events replace the later UNLOAD. The object engine's
     * relations table supplies the relations to follow; unloadContainers removes the instances
     * inside a bulk change. POST_UNLOAD carries the name of a relations_to_be_deleted_ table,
     * which stays in place. Returns the objects actually unmarked.
     */
    public CLoadableObject[] unload(CLoadableObject[] toBeUnloadedObjs) throws CLoadManagerException {
        CSQLTable unloadedConausingTable;
        if (toBeUnloadedObjs == null || toBeUnloadedObjs.length == 0) {
            return null;
        }
        CSQLTableSourceString aggregationTableName = new CSQLTableSourceString(new CSQLTableName(((IObjectEngine) objectEngine.getObject()).getRelationsTableName(), true));
        HashSet<CLoadableObject> unloadedObjs = new HashSet<CLoadableObject>();

        for (int i = 0; i < toBeUnloadedObjs.length; ++i) {
            attemptUnload(unloadedObjs, toBeUnloadedObjs[i]);
        }

        if (unloadedObjs.size() == 0) {
            return null;
        }

        boolean wasUnloadingAll = false;
        // getLoadedObjects runs after the marks were removed, so null here means no heavy-weight
        // object of a known class is left.
        if (getLoadedObjects() == null) {
            unloadAllObjects(toBeUnloadedObjs);
            wasUnloadingAll = true;
        } else {
            fireEvent(CLoadManagerEvent.PRE_UNLOAD, toBeUnloadedObjs, null);
        }

        try {
            // Relations in the object engine whose parent is one of the unloaded objects, plus
            // relations sharing their children. Null means there is nothing to remove.
            unloadedConausingTable = insertLoadableObject(aggregationTableName, unloadedObjs);
            if (unloadedConausingTable == null) {
                return null;
            }
            // The instance list starts with the children of those relations. The 999 only makes
            // the table name differ from names built with the loop index.
            CSQLTable iterableTable = addToInstancesTable(null, unloadedConausingTable, childClass, childID, null, 999);
            CSQLSelect modelsTableSelect = new CSQLSelect();
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_CLASS), objectClass));
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(PARENT_KEY), objectID));
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_CLASS), childClass));
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(CHILD_KEY), childID));
            modelsTableSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("relation_id"), relationID));
            CSQLFieldExpression hasAClassVal = new CSQLFieldExpression(new CSQLFieldString("relationname"));
            CSQLConstantExpression hasAExpr = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "has_a"));
            CSQLCompareConstraint compareConstraint = new CSQLCompareConstraint(hasAClassVal, CSQLComparisonOperator.EQUALS, hasAExpr);
            modelsTableSelect.addFrom(aggregationTableName);
            modelsTableSelect.setWhere(compareConstraint);
            // Every has_a relation held by the object engine, as a subselect. After the first pass
            // it is replaced by the previous pass's table of remaining relations.
            CSQLView aggregationTable = new CSQLSelectTableSource("relations_select", modelsTableSelect);

            CSQLTable relationsForIterable = unloadedConausingTable;
            CSQLTable tempRelationsTable;
            CSQLTable uniqueChilds;
            int iterationNo = 0;
            // Walk down the relation tree until no further children are found.
            while (true) {
                // Each pass computes three things. The remaining relations are the current set
                // minus the relations being removed. uniqueChilds are parents of the relations
                // being removed that parent no remaining relation; they join the instance list.
                // The next relations to follow are remaining relations whose child is one of those
                // objects. The loop stops when a pass finds no such object, and drops that pass's
                // remaining table.
                tempRelationsTable = createTableExceptSelect(new CSQLTableName("left_relations_" + System.currentTimeMillis() + iterationNo, true), aggregationTable, relationsForIterable);
                uniqueChilds = getObjectFileredByRelations(new CSQLTableName("unique_objects_" + System.currentTimeMillis() + iterationNo, true), relationsForIterable, tempRelationsTable, true);
                addToInstancesTable(iterableTable, uniqueChilds, objectClass, objectID, null, iterationNo);
                if (relationsForIterable != unloadedConausingTable) {
                    dropTable(relationsForIterable);
                }
                relationsForIterable = getRelationsForObject(uniqueChilds, tempRelationsTable, iterationNo);
                // Counted before the drop, since the table is gone afterwards.
                int rowCount = getRowCount(uniqueChilds);
                dropTable(uniqueChilds);
                if (rowCount <= 0) {
                    dropTable(tempRelationsTable);
                    break;
                }
                // The relations just found are appended to the removed-relations table, so the
                // final relations_to_be_deleted_ table lists them too.
                addToRelationsTable(unloadedConausingTable, relationsForIterable);
                // The first pass's source is a subselect, not a table, so only later ones are
                // dropped.
                if (aggregationTable instanceof CSQLTable) {
                    dropTable((CSQLTable) aggregationTable);
                }
                ++iterationNo;
                aggregationTable = tempRelationsTable;
            }
            if (wasUnloadingAll == false) {
                fireEvent(CLoadManagerEvent.UNLOAD, toBeUnloadedObjs, null);
            }
            // Converts the collected relations back to the project column layout, with
            // relationname has_a, for unloadContainers.
            CSQLTable heavyWeightUnloaded = changeToRelationFields(unloadedConausingTable);
            ((IComponentPropertyManager) componentPropertyManager.getObject()).startBulkChange();
            // The bulk change is closed in finally even if unloadContainers throws.
            try {
                ((IObjectEngine) objectEngine.getObject()).unloadContainers(iterableTable, heavyWeightUnloaded);
            } finally {
                ((IComponentPropertyManager) componentPropertyManager.getObject()).endBulkChange();
            }
            if (relationsForIterable != unloadedConausingTable) {
                dropTable(relationsForIterable);
            }
            if (aggregationTable instanceof CSQLTable) {
                dropTable((CSQLTable) aggregationTable);
            }
            dropTable(iterableTable);
            dropTable(unloadedConausingTable);
            ((IComponentPropertyManager) componentPropertyManager.getObject()).clearVisualProperties();
            // Stored visual properties are cleared before POST_UNLOAD fires.
            fireEvent(CLoadManagerEvent.POST_UNLOAD, toBeUnloadedObjs, heavyWeightUnloaded.getSQLTableName().getTableName());
        } catch (Exception ex) {
            CLoadManagerException exception = new CLoadManagerException();
            exception.setPreviousException(ex);
            exception.setMessage(ex.getMessage());
            throw exception;
        }
        CLoadableObject[] newUnloadedObjs = new CLoadableObject[unloadedObjs.size()];
        unloadedObjs.toArray(newUnloadedObjs);
        return newUnloadedObjs;
    }

    /**
     * Copies the rows of relations whose child pair matches an object pair in child into a
     * relations_for_objects_ table. idx keeps names distinct within one millisecond.
     */
    private CSQLTable getRelationsForObject(CSQLTable child, CSQLTable relations, int idx) throws Exception {
        CSQLSelect modelSelect = new CSQLSelect();
        modelSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectClass), "c"));
        modelSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectID), "id"));
        modelSelect.addFrom(child);

        CSQLCompareConstraint classConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("c")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString(childClass)));
        CSQLCompareConstraint objectConstraint = new CSQLCompareConstraint(new CSQLFieldExpression(new CSQLFieldString("id")), CSQLComparisonOperator.EQUALS, new CSQLFieldExpression(new CSQLFieldString(childID)));
        CSQLAndConstraint compoundConstraint = new CSQLAndConstraint(classConstraint, objectConstraint);
        CSQLView modelSelectTable = new CSQLSelectTableSource("relations_for_objects", modelSelect);
        CSQLJoin join = new CSQLJoin(relations, modelSelectTable, CSQLJoin.INNER_JOIN, compoundConstraint);
        CSQLTableName name = new CSQLTableName("relations_for_objects_" + System.currentTimeMillis() + idx, true);
        CSQLSelect selectRelations = new CSQLSelect();
        selectRelations.setIntoTableName(name);
        selectRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectClass)));
        selectRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectID)));
        selectRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childClass)));
        selectRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childID)));
        selectRelations.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(relationID)));
        selectRelations.addFrom(join);

        ((IDBEngine) dbEngine.getObject()).executeUpdate(selectRelations);
        return ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
    }

    /**
     * Stores under name the object pairs of expressionToFilter minus those of expressionToUse. The
     * second side contributes its parent columns when filterAsParent is true, and its child
     * columns renamed to object columns otherwise.
     */
    private CSQLTable getObjectFileredByRelations(CSQLTableName name, CSQLView expressionToFilter, CSQLView expressionToUse, boolean filterAsParent) throws Exception {
        CSQLSelect select = new CSQLSelect();
        select.setDistinct(true);
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectClass)));
        select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectID)));
        select.addFrom(expressionToFilter);

        CSQLSelect selectExcept = new CSQLSelect();
        selectExcept.setDistinct(true);
        if (filterAsParent == true) {
            selectExcept.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectClass)));
            selectExcept.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectID)));
        } else {
            selectExcept.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childClass), objectClass));
            selectExcept.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childID), objectID));
        }

        selectExcept.addFrom(expressionToUse);

        CSQLSelect parentSelect = new CSQLSelect();
        parentSelect.setDistinct(true);
        parentSelect.setIntoTableName(name);
        parentSelect.addFrom(new CSQLSelectTableSource("parents_relations", new CSQLExceptSelect(select, selectExcept)));
        ((IDBEngine) dbEngine.getObject()).executeUpdate(parentSelect);
        return ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
    }

    /**
     * Copies an aggregation-layout table into a relations_to_be_deleted_ table with the project
     * column names and a constant relationname of has_a.
     */
    private CSQLTable changeToRelationFields(CSQLTable aggregationTable) throws Exception {
        CSQLTableName name = new CSQLTableName("relations_to_be_deleted_" + System.currentTimeMillis(), true);
        CSQLSelect changeSelect = new CSQLSelect();
        changeSelect.setIntoTableName(name);
        changeSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectClass), "class"));
        changeSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectID), "component"));
        CSQLVarcharValue val = new CSQLVarcharValue(CSQLType.createVarChar(100));
        val.setValue("has_a");
        changeSelect.addSelectExpresssion(new CSQLConstantExpression(val, "relationname"));
        changeSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childClass), "relatedclass"));
        changeSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childID), "relatedcomponent"));
        changeSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(relationID), "relation_id"));
        changeSelect.addFrom(aggregationTable);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(changeSelect);
        return ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
    }

    /**
     * Appends every row of relationsForObject to aggregationTable with a plain INSERT SELECT, so
     * both tables must have the same column order.
     */
    private CSQLTable addToRelationsTable(CSQLTable aggregationTable, CSQLTable relationsForObject) throws Exception {
        CSQLSelect relationSelect = new CSQLSelect();
        relationSelect.addFrom(relationsForObject);
        CSQLInsertSelect insertSelect = new CSQLInsertSelect(aggregationTable, relationSelect);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
        return aggregationTable;
    }

    /**
     * Selects distinct class and component pairs from the named columns of uniqueChilds, with
     * constraint as the WHERE clause. It either creates an instances_to_be_deleted_ table from
     * them or appends them to instancesTable. Rows are distinct only within one call, so the same
     * instance can be appended more than once.
     */
    private CSQLTable addToInstancesTable(CSQLTable instancesTable, CSQLView uniqueChilds, String classField, String componentField, CSQLConstraint constraint, int idx) throws Exception {
        CSQLSelect childSelect = new CSQLSelect();
        childSelect.setDistinct(true);
        childSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(classField), "class"));
        childSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(componentField), "component"));
        childSelect.addFrom(uniqueChilds);
        childSelect.setWhere(constraint);

        if (instancesTable == null) {

            CSQLTableName name = new CSQLTableName("instances_to_be_deleted_" + System.currentTimeMillis() + idx, true);
            childSelect.setIntoTableName(name);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(childSelect);
            instancesTable = ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
        } else {
            CSQLInsertSelect insertSelect = new CSQLInsertSelect(instancesTable, childSelect);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
        }
        return instancesTable;
    }

    /**
     * Stores the rows of the first source that are absent from the second into a new table, in the
     * five aggregation columns. The set difference compares whole rows of both sources.
     */
    private CSQLTable createTableExceptSelect(CSQLTableName name, CSQLView left_right_relations, CSQLView left_minus_right_relations) throws Exception {
        CSQLSelect leftSelect = new CSQLSelect();
        leftSelect.addFrom(left_right_relations);

        CSQLSelect rightSelect = new CSQLSelect();
        rightSelect.addFrom(left_minus_right_relations);

        CSQLSelect exceptSelect = new CSQLSelect();
        exceptSelect.setIntoTableName(name);
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectClass)));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(objectID)));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childClass)));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(childID)));
        exceptSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(relationID)));
        exceptSelect.addFrom(new CSQLSelectTableSource("except_relations", new CSQLExceptSelect(leftSelect, rightSelect)));

        ((IDBEngine) dbEngine.getObject()).executeUpdate(exceptSelect);
        return ((IViewComposer) viewComposer.getObject()).handleTable(name.getTableName(), name);
    }

    /**
     * Drop helper used for every temporary table in this class; a null table is ignored.
     */
    private void dropTable(CSQLTable aggregationTable) throws Exception {
        if (aggregationTable == null) {
            return;
        }
        CSQLDropTable dropExpr = new CSQLDropTable(aggregationTable);
        ((IDBEngine) dbEngine.getObject()).executeUpdate(dropExpr);
    }

    public void addLoadManagerListener(ILoadManagerListener l) {
        listeners.addElement(l);
    }

    /**
     * Inserts at the front, so a priority listener hears each event before listeners added
     * earlier, and the latest priority listener hears it first.
     */
    public void addLoadManagerPriorityListener(ILoadManagerListener l) {
        listeners.add(0, l);
    }

    public void removeLoadManagerListener(ILoadManagerListener l) {
        listeners.remove(l);
    }

    /**
     * Notifies listeners synchronously on the calling thread, in vector order.
     */
    private void fireEvent(int type, CLoadableObject[] objects, String tableName) {
        CLoadManagerEvent event = new CLoadManagerEvent(type, objects, tableName);
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).loadEventFired(event);
        }
    }

    /**
     * Variant used by unloadAllObjects to mark the event as an unload of everything.
     */
    private void fireEvent(int type, CLoadableObject[] objects, boolean unloading, String tableName) {
        CLoadManagerEvent event = new CLoadManagerEvent(type, objects, unloading, tableName);
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).loadEventFired(event);
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Tries a hash lookup first, then an equals scan over every element, so a match is found even
     * if the hash lookup misses it. Returns false while the set is null or empty.
     */
    public boolean isLoaded(CLoadableObject obj) {
        if (loadedObjects == null) {
            return false;
        }
        if (loadedObjects.size() == 0) {
            return false;
        }
        if (loadedObjects.contains(obj) == true) {
            return true;
        }
        Iterator<CLoadableObject> iter = loadedObjects.iterator();
        if (iter == null) {
            return false;
        }
        CLoadableObject currentObj;
        while (iter.hasNext() == true) {
            currentObj = iter.next();
            if (obj.equals(currentObj) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as isLoaded, applied to the heavy-weight subset.
     */
    public boolean isHeavyWeight(CLoadableObject obj) {
        if (heavyWeightLoaded == null) {
            return false;
        }
        if (heavyWeightLoaded.size() == 0) {
            return false;
        }
        if (heavyWeightLoaded.contains(obj) == true) {
            return true;
        }
        Iterator<CLoadableObject> iter = heavyWeightLoaded.iterator();
        if (iter == null) {
            return false;
        }
        CLoadableObject currentObj;
        while (iter.hasNext() == true) {
            currentObj = iter.next();
            if (obj.equals(currentObj) == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the object's class and its exact component id are keys of the loadable map; loaded
     * state is not considered.
     */
    public boolean contains(CLoadableObject obj) {
        if (obj == null) {
            return false;
        }
        if (loadableObjectsByClass == null || loadableObjectsByClass.size() == 0) {
            return false;
        }
        HashMap<String, CLoadableObject> objs = loadableObjectsByClass.get(obj.getClassName());
        if (objs == null || objs.size() == 0) {
            return false;
        }
        if (objs.get(obj.getComponentID()) == null) {
            return false;
        }
        return true;
    }

    /**
     * Unmarks each object in both sets and deletes its rows from the temporary load table. The
     * loaded sets must exist.
     */
    private void removeFromLoaded(HashSet<CLoadableObject> memoryError) throws Exception {
        CLoadableObject errorObj;
        Iterator iter = memoryError.iterator();
        while (iter.hasNext() == true) {
            errorObj = (CLoadableObject) iter.next();
            loadedObjects.remove(errorObj);
            heavyWeightLoaded.remove(errorObj);
        }
        componentsToBeAdded.deleteFromTable(memoryError);
    }

    /**
     * Marks one object through addToLoaded, refusing objects of class Component. Returns true only
     * when this call marked it, and adds the argument object to successfullyLoaded.
     */
    private boolean attemptLoad(HashSet<CLoadableObject> successfullyLoaded, CLoadableObject obj, boolean isCompressed) {
        if (obj == null) {
            return false;
        }
        if (obj.getClassName().equals("Component")) {
            return false;
        }
        CLoadableObject loadedObj = addToLoaded(obj, isCompressed);
        if (loadedObj != null) {
            successfullyLoaded.add(obj);
            return true;
        }
        return false;
    }

    /**
     * Unmarks one object and records the stored instance that was removed. It returns true for any
     * non-null object not of class Component, even when nothing was removed, so unload checks the
     * set size instead.
     */
    private boolean attemptUnload(HashSet<CLoadableObject> unloadedObjs, CLoadableObject obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClassName().equals("Component")) {
            return false;
        }
        CLoadableObject unloadedObj = removeFromLoaded(obj);
        if (unloadedObj != null) {
            unloadedObjs.add(unloadedObj);
        }
        return true;
    }

    /**
     * Finds the stored instance in the loadable map by scanning its class with equals. It removes
     * that instance from loadedObjects and, if present, from heavyWeightLoaded. Returns null when
     * the object is null, the loaded set is null, the object is not loadable or it was not loaded.
     */
    private CLoadableObject removeFromLoaded(CLoadableObject obj) {
        if (obj == null) {
            return null;
        }
        if (loadedObjects == null) {
            return null;
        }
        String classKey = obj.getClassName();
        HashMap<String, CLoadableObject> classObjs = loadableObjectsByClass.get(classKey);
        if (classObjs == null || classObjs.size() == 0) {
            return null;
        }
        CLoadableObject objToRemove;
        Iterator<CLoadableObject> iter = classObjs.values().iterator();
        while (true) {
            if (iter.hasNext() == false) {
                return null;
            }
            objToRemove = iter.next();
            if (obj.equals(objToRemove) == true) {
                break;
            }
        }
        if (loadedObjects.contains(objToRemove) == false) {
            return null;
        }

        loadedObjects.remove(objToRemove);
        if (heavyWeightLoaded != null && heavyWeightLoaded.contains(objToRemove) == true) {
            heavyWeightLoaded.remove(objToRemove);
        }
        return objToRemove;
    }

    /**
     * Finds the stored instance for obj in the loadable map by equals and adds it to
     * loadedObjects, and also to heavyWeightLoaded when isCompressedObj is true. Returns null when
     * the object is unknown or already loaded, so an object already loaded light-weight is not
     * upgraded. loadableObjectsByClass and loadedObjects must be non-null.
     */
    private CLoadableObject addToLoaded(CLoadableObject obj, boolean isCompressedObj) {
        if (obj == null) {
            return null;
        }

        String classKey = obj.getClassName();
        HashMap<String, CLoadableObject> classObjs = loadableObjectsByClass.get(classKey);
        if (classObjs == null || classObjs.size() == 0) {
            return null;
        }
        CLoadableObject objToLoad;
        Iterator<CLoadableObject> iter = classObjs.values().iterator();
        while (true) {
            if (iter.hasNext() == false) {
                return null;
            }
            objToLoad = iter.next();
            if (obj.equals(objToLoad) == true) {
                break;
            }
        }
        if (loadedObjects.contains(objToLoad) == true) {
            return null;
        }

        loadedObjects.add(objToLoad);
        if (isCompressedObj == true) {
            heavyWeightLoaded.add(objToLoad);
        }
        return objToLoad;
    }

    /**
     * Removes the first loadable entry of the class whose component id matches ignoring case. The
     * key removed is the stored id: stored id AbC with argument abc removes AbC. The loaded sets
     * are not changed. componentID must be non-null when the class exists.
     */
    public void removeLoadableObjectByClass(String className, String componentID) {
        if (loadableObjectsByClass == null) {
            return;
        }
        HashMap<String, CLoadableObject> objsOfClass = loadableObjectsByClass.get(className);
        if (objsOfClass == null) {
            return;
        }
        boolean removed = false;

        Iterator<CLoadableObject> iter = objsOfClass.values().iterator();
        String matchedID = componentID;
        while (iter.hasNext() == true) {
            CLoadableObject current = iter.next();
            if (componentID.equalsIgnoreCase(current.getComponentID()) == true) {
                matchedID = current.getComponentID();
                removed = true;
                break;

            }
        }
        if (removed == true) {
            objsOfClass.remove(matchedID);
        }
    }

    /**
     * Maintains the temporary load table held in tempLoadTable, whose parent class, parent id and
     * component id columns are varchar(200).
     */
    private class ComponentTable {

        CSQLType sqlType = CSQLType.createVarChar(200);

        /**
         * Creates a temp_load_components table named with the current milliseconds and stores its
         * handle in tempLoadTable.
         */
        private void createTempLoadTable() throws Exception {
            String tableName = "temp_load_components" + System.currentTimeMillis();
            CSQLTableName tempLoadComponentsTableName = new CSQLTableName(tableName, true);
            CSQLCreateTable createTempLoadComponentsTable = new CSQLCreateTable(tempLoadComponentsTableName);
            createTempLoadComponentsTable.addField(new CSQLCreateTableField(TEMP_LOAD_PARENT_CLASS, sqlType, false, null));
            createTempLoadComponentsTable.addField(new CSQLCreateTableField(TEMP_LOAD_PARENT_ID, sqlType, false, null));
            createTempLoadComponentsTable.addField(new CSQLCreateTableField(TEMP_LOAD_COMPONENT_ID, sqlType, false, null));
            tempLoadTable = ((IViewComposer) viewComposer.getObject()).createTable(tableName, createTempLoadComponentsTable);
        }

        /**
         * Deletes the rows whose parent class and parent id match each object, one statement per
         * object. Nothing happens while no load table exists.
         */
        public void deleteFromTable(HashSet<CLoadableObject> objectsToBeDeleted) throws Exception {
            if (tempLoadTable == null) {
                return;
            }
            CLoadableObject objToBeDeleted;
            Iterator<CLoadableObject> iter = objectsToBeDeleted.iterator();
            try {
                while (iter.hasNext() == true) {
                    objToBeDeleted = iter.next();
                    CSQLDelete deleteLoadedObj = new CSQLDelete(tempLoadTable);
                    CSQLField parentClassField = tempLoadTable.getSQLField(TEMP_LOAD_PARENT_CLASS);
                    CSQLField parentComponentField = tempLoadTable.getSQLField(TEMP_LOAD_PARENT_ID);
                    CSQLFieldExpression parentClassExpr = new CSQLFieldExpression(parentClassField);
                    CSQLFieldExpression parentComponentExpr = new CSQLFieldExpression(parentComponentField);
                    CSQLConstantExpression parentClassVal = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, objToBeDeleted.getClassName()));
                    CSQLCompareConstraint equalParentClass = new CSQLCompareConstraint(parentClassExpr, CSQLComparisonOperator.EQUALS, parentClassVal);
                    CSQLConstantExpression componentVal = new CSQLConstantExpression(new CSQLVarcharValue(sqlType, objToBeDeleted.getComponentID()));
                    CSQLCompareConstraint equalComponent = new CSQLCompareConstraint(parentComponentExpr, CSQLComparisonOperator.EQUALS, componentVal);
                    deleteLoadedObj.setWhereClause(new CSQLAndConstraint(equalParentClass, equalComponent));
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                    ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteLoadedObj);
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
                }
            } catch (Exception ex) {
                throw ex;

            }
        }
    }

    /**
     * Saves loaded state in the load_relations table, whose columns are class, component,
     * relatedclass and relatedcomponent. A heavy-weight object is stored as a row whose parent and
     * child are both that object. readData marks every parent as heavy-weight, and marks the
     * children of the other rows, except Component ones, as light-weight.
     */
    public class RelationTable {

        CSQLType sqlType = CSQLType.createVarChar(sqlFieldSize);
        /**
         * Temporary table name for load_relations. loadData copies the catalog's stored table into
         * it and saveData copies it back.
         */
        private CSQLTableName relationTableName = new CSQLTableName(loadRelationsTableName, true);

        /**
         * Creates an empty load_relations table and stores its handle. Its columns use sqlType,
         * varchar(sqlFieldSize), which is 200 characters.
         */
        private void createRelationsTable() throws Exception {
            CSQLCreateTable createRelationsTable = new CSQLCreateTable(relationTableName);
            createRelationsTable.addField(new CSQLCreateTableField(PARENT_CLASS, sqlType, false, null));
            createRelationsTable.addField(new CSQLCreateTableField(PARENT_KEY, sqlType, false, null));
            createRelationsTable.addField(new CSQLCreateTableField(CHILD_CLASS, sqlType, false, null));
            createRelationsTable.addField(new CSQLCreateTableField(CHILD_KEY, sqlType, false, null));
            loadRelationsTable = ((IViewComposer) viewComposer.getObject()).createTable(loadRelationsTableName, createRelationsTable);
        }

        /**
         * Deletes the self rows, where class equals relatedclass and component equals
         * relatedcomponent, with autocommit off around the statement.
         */
        private void removeHeavyWeight() throws Exception {
            if (loadRelationsTable == null) {
                return;
            }
            CSQLDelete deleteNonMeshModels = new CSQLDelete(loadRelationsTable);
            CSQLFieldExpression leftExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(PARENT_CLASS));
            CSQLFieldExpression rightExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(CHILD_CLASS));
            CSQLCompareConstraint equalClassExpr = new CSQLCompareConstraint(leftExpr, CSQLComparisonOperator.EQUALS, rightExpr);
            CSQLFieldExpression leftCompExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(PARENT_KEY));
            CSQLFieldExpression rightCompExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(CHILD_KEY));
            CSQLCompareConstraint equalComponentExpr = new CSQLCompareConstraint(leftCompExpr, CSQLComparisonOperator.EQUALS, rightCompExpr);
            CSQLAndConstraint constraint = new CSQLAndConstraint(equalClassExpr, equalComponentExpr);
            deleteNonMeshModels.setWhereClause(constraint);
            ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
            ((IDBEngine) dbEngine.getObject()).executeUpdate(deleteNonMeshModels);
            ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);

        }

        /**
         * Inserts one self row per heavy-weight object. saveData removes the earlier self rows
         * first; readData selects distinct parents, so duplicates collapse on read.
         */
        private void addHeavyWeight() throws Exception {
            if (heavyWeightLoaded == null || heavyWeightLoaded.size() == 0) {
                return;
            }
            // A missing table is created first. A creation failure is reported to the exception
            // manager when one exists.
            try {
                if (loadRelationsTable == null) {
                    createRelationsTable();
                }
            } catch (Exception ex) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
                }
            }
            try {
                Iterator<CLoadableObject> iter = heavyWeightLoaded.iterator();
                if (iter != null) {
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(false);
                    // Values are bound by position in the order the columns were created: class,
                    // component, relatedclass, relatedcomponent. Class and id go to both sides to
                    // form the self row.
                    CSQLField[] fields = loadRelationsTable.getSQLFields();
                    while (iter.hasNext()) {
                        CLoadableObject object = iter.next();
                        String className = object.getClassName();
                        String componentID = object.getComponentID();
                        CSQLInsert insert = new CSQLInsert(loadRelationsTable);
                        insert.addFieldValue(fields[0], new CSQLVarcharValue(sqlType, className));
                        insert.addFieldValue(fields[1], new CSQLVarcharValue(sqlType, componentID));
                        insert.addFieldValue(fields[2], new CSQLVarcharValue(sqlType, className));
                        insert.addFieldValue(fields[3], new CSQLVarcharValue(sqlType, componentID));
                        ((IDBEngine) dbEngine.getObject()).executeUpdate(insert);
                    }
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
                }
            } catch (Exception ex) {
                if (exceptionManager != null) {
                    ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
                }
                // After the failure is reported, the transaction is rolled back and autocommit
                // restored; errors during this recovery are ignored.
                try {
                    ((IDBEngine) dbEngine.getObject()).rollback();
                    ((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
                } catch (Exception exc) {
                }

            }
        }

        /**
         * Rebuilds the loaded marks from load_relations. Distinct parent pairs are marked
         * heavy-weight, the self rows are then deleted from the table, and distinct children whose
         * class is not Component are marked light-weight. Objects missing from the loadable map
         * are ignored. addToLoaded refuses objects already loaded, so a parent that is also a
         * child stays heavy-weight. Returns at once when no table is attached.
         */
        public void readData() throws Exception {
            if (loadRelationsTable == null) {
                return;
            }
            if (heavyWeightLoaded == null) {
                heavyWeightLoaded = new HashSet<CLoadableObject>();
            }
            if (loadedObjects == null) {
                loadedObjects = new HashSet<CLoadableObject>();
            }
            CSQLSelect readClassComponents = new CSQLSelect();
            readClassComponents.addFrom(loadRelationsTable);
            CSQLFieldExpression clExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(PARENT_CLASS));
            CSQLFieldExpression idExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(PARENT_KEY));
            readClassComponents.addSelectExpresssion(clExpr);
            readClassComponents.addSelectExpresssion(idExpr);
            readClassComponents.setDistinct(true);
            IResultSet result = ((IDBEngine) dbEngine.getObject()).executeQuery(readClassComponents);
            while (result.next() == true) {
                String className = result.getString(1);
                String componentID = result.getString(2);
                CLoadableObject object = new CLoadableObject(className, componentID);
                addToLoaded(object, true);
            }
            result.close();

            // Removing the self rows leaves only the other relations for the child read; saveData
            // writes the self rows again later.
            removeHeavyWeight();

            CSQLSelect readLightWeight = new CSQLSelect();
            readLightWeight.addFrom(loadRelationsTable);
            CSQLFieldExpression clRightExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(CHILD_CLASS));
            CSQLFieldExpression idRightExpr = new CSQLFieldExpression(loadRelationsTable.getSQLField(CHILD_KEY));
            readLightWeight.addSelectExpresssion(clRightExpr);
            readLightWeight.addSelectExpresssion(idRightExpr);
            readLightWeight.setWhere(new CSQLCompareConstraint(clRightExpr, CSQLComparisonOperator.NOT_EQUAL_TO, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(sqlFieldSize), "Component"))));
            readLightWeight.setDistinct(true);
            IResultSet lightWeightResult = ((IDBEngine) dbEngine.getObject()).executeQuery(readLightWeight);
            while (lightWeightResult.next() == true) {
                String className = lightWeightResult.getString(1);
                String componentID = lightWeightResult.getString(2);
                CLoadableObject object = new CLoadableObject(className, componentID);
                addToLoaded(object, false);
            }
            lightWeightResult.close();
        }

        /**
         * Attaches load_relations. When the catalog has no stored table, an empty one is created.
         * Otherwise the stored table is copied into the temporary name and a handle is taken.
         */
        public void loadData() throws Exception {
            CSQLTableName tableName = ((ICatalog) catalog.getObject()).getSQLTableName(loadRelationsTableName);
            if (tableName == null) {
                createRelationsTable();
                return;
            }
            ((IViewComposer) viewComposer.getObject()).createTable(loadRelationsTableName, tableName, relationTableName);
            loadRelationsTable = ((IViewComposer) viewComposer.getObject()).handleTable(loadRelationsTableName, relationTableName);
        }

        /**
         * Replaces the self rows with the current heavy-weight set, then registers load_relations
         * with the catalog. When registration returns a table name, the temporary table is copied
         * into it.
         */
        public void saveData() throws Exception {
            removeHeavyWeight();
            addHeavyWeight();
            if (loadRelationsTable == null) {
                return;
            }
            CSQLTableName tableName = ((ICatalog) catalog.getObject()).registerCatalog(loadRelationsTableName, relationTableName.getTableName());
            if (tableName != null) {
                ((IViewComposer) viewComposer.getObject()).createTable(loadRelationsTableName, relationTableName, tableName);
            }
        }

        /**
         * Drops load_relations and clears the handle. Exceptions are swallowed; if the drop
         * throws, the handle keeps its old value.
         */
        private void deleteTheOldTable() {
            try {
                if (loadRelationsTable != null) {
                    ((IDBEngine) dbEngine.getObject()).executeUpdate(new CSQLDropTable(loadRelationsTable));
                }
                loadRelationsTable = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Ends the load sequence with END_GENERATE_SCENE followed by POST_LOAD. On the desktop
     * architecture both are queued to the AWT event dispatch thread and fire later; otherwise they
     * fire at once on the caller's thread.
     */
    public void fireEndGeneratingScene() {
        if (CSystemChecker.isDesktopArch() == true) {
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
}
