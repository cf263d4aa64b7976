/*
 * Mirrors container relations into project_relations and keeps it in step with the object engine
 * and the container relation engine. Startup order matters: preInit publishes the object engine
 * wrapper under ADMIN_OBJECT_ENGINE, init swaps CONTAINER_RELATION_ENGINE for a wrapper, postInit
 * captures the engine that calls are forwarded to, and opening a project creates the tables and
 * sets relationTable. The object engine wrapper writes relationTable before forwarding, while the
 * relation wrapper forwards first. Recursive deletes walk "has_a" relations through temporary SQL
 * tables and then delete the collected rows. Load routines share tempLoadTable,
 * projectRelationsTable and temp_counter, and changes notify listeners with the table's empty
 * state.
 */
package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.aggregation.base.CAggregationData;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.CProjectKernelEvent;
import selveria.c3d.core.kernel.admin.base.CProjectKernelException;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import selveria.c3d.core.kernel.admin.base.IProjectKernelListener;
import com.selveria.c3d.core.aggregation.CAggregation;
import com.selveria.c3d.core.aggregation.IAggregationManager;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassDefaultsManager;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.CDBEngineException;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IContainerController;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.IObjectEngineListener;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.projectcontroller.IProjectTimelineController;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCompositeDelete;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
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
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLExistsConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInSubQueryConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLIsNullConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLLikeConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLOrConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.expression.CSQLPlaceholderExpression;
import com.selveria.c3d.core.sql.function.CSQLCastFunction;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLAliasedTable;
import com.selveria.c3d.core.sql.tablesource.CSQLJoin;
import com.selveria.c3d.core.sql.tablesource.CSQLSelectTableSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.tablesource.CSQLViewName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.timeline.ITimelineManager;
import com.selveria.c3d.graphics.common.imports.IDBGeometryTableManager;
import com.selveria.c3d.graphics.nativefile.aggregate.IComponentSerializer;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class CProjectKernel extends CAppObject implements IProjectKernel 
{
	/**
	 * Handle on project_relations, assigned by createTables each time a project opens and null
	 * before that. isTableEmpty, checkName, removeSharedContainers, getComponentsTable and both
	 * inner engines read it. The container relation wrapper addresses its columns by position and
	 * expects the creation order: class, component, relationname, relatedclass, relatedcomponent,
	 * timeline_id.
	 */
	private CSQLTable relationTable;
	
	/**
	 * Context entry for the database engine. Every use casts getObject() to IDBEngine at the point
	 * of the call instead of caching the engine.
	 */
	private IContextObject dbEngine;

	private IContextObject viewComposer;
	
	/**
	 * Project manager entry; start registers the project handler on it.
	 */
	private IContextObject projectManager;
	
	/**
	 * Supplies the current timeline id. Relation rows and loadable instances are stamped with it,
	 * and the wrappers' deletes are filtered by it.
	 */
	private IContextObject timelineManager;
	
	/**
	 * Optional. init does not check it, and deleteContainerComponents and editContainer skip their
	 * geometry step when it is null.
	 */
	private IContextObject dbGeometryTableManager;
	
	/**
	 * Context key under which preInit publishes projectObjectEngine.
	 */
	private final String OBJECT_ENGINE_ID = "ADMIN_OBJECT_ENGINE";
	
	/**
	 * Wrapper that writes relationTable and then forwards to oldObjectEngine.
	 */
	private CProjectObjectEngine projectObjectEngine;
	
	/**
	 * Object engine registered under OBJECT_ENGINE at the time postInit runs. Every
	 * CProjectObjectEngine call ends up here, so it must be set before the wrapper is used.
	 */
	private IObjectEngine oldObjectEngine;
	
	/**
	 * Column names of the temporary table that insertLoadableObject(CSQLTable, String[][]) fills
	 * with the objects to delete.
	 */
	private static final String objectClass = "object_class";
	
	private static final String objectID = "object_id";
	
	private static final String relationID = "relationid";
	
	private static final String aggregateTableName = "aggregation_";

	/**
	 * Child-side column names of an aggregation table; insertLoadableObject uses them to join that
	 * table back to the relation rows.
	 */
	private static final String childClass = "child_class";
	
	private static final String childID = "child_id";

	/**
	 * Read during init only to check that an object engine is present. The engine that calls are
	 * forwarded to is looked up again in postInit.
	 */
	private IContextObject objectEngine;

	/**
	 * Log that aggregate and serializeAggregatedContainers use for progress lines and timings.
	 */
	private IContextObject log;
	
	/**
	 * Aggregation manager. Deletions resync it with project_relations, and aggregate feeds new
	 * aggregation relations into it.
	 */
	private IContextObject aggregationManager;
	
	/**
	 * Controller that postOpenProject registers the four project tables with, each by its
	 * timeline_id column.
	 */
	private IContextObject projectTimelineController;

	/**
	 * Composes SQL text. aggregate stores the composed query in the aggregation data, and
	 * addJoinOnParentTable composes a join column with it.
	 */
	private IContextObject sqlComposer;
	
	/**
	 * Optional. init does not check it, and aggregate serializes containers only when it is
	 * present.
	 */
	private IContextObject componentSerializer;
	
	/**
	 * Used with classDefaultsManager by addJoinOnParentTable to find the default view that a
	 * non-Model container class is joined against.
	 */
	private IContextObject classManager;
	
	private IContextObject classDefaultsManager;
	
	/**
	 * Optional, and every use is guarded by a null check. Without it, failures inside the
	 * container relation wrapper are not reported.
	 */
	private IContextObject exceptionManager;
	
	/**
	 * Listeners that fireEvent notifies in list order. Duplicates are allowed, so a listener added
	 * twice is told twice, and removal takes out only the first entry.
	 */
	private ArrayList<IProjectKernelListener> listeners;
	
	/**
	 * Varchar(1000) type of the "has_a" and "Component" constants built into the delete and
	 * aggregation constraints.
	 */
	private CSQLType sqlType;
	
	/**
	 * View of project_relations that getComponentsTable refreshes. createTempTable and
	 * createInitialTempTable read from it, and createAggregationSelect falls back to it, so a load
	 * must refresh it before those methods use it without an explicit table.
	 */
	private CSQLTable projectRelationsTable;
	
	/**
	 * Result of the last component load, with rows of parent_class, parent_id and component_id.
	 * ComponentTable creates it on the first insert after getComponentsTable clears the field, and
	 * callers drop it when they are done.
	 */
	private CSQLTable tempLoadTable;
	
	/**
	 * Column names of tempLoadTable. createTempLoadTable and the readers of the table spell the
	 * same names as literals.
	 */
	private final String TEMP_LOAD_COMPONENT_ID = "component_id";
	private final String TEMP_LOAD_PARENT_CLASS = "parent_class";
	private final String TEMP_LOAD_PARENT_ID = "parent_id";
	
	/**
	 * Depth of the current level in the recursive loads, used to name the level tables temp_load0,
	 * temp_load1 and so on. internalLoad resets it to 0, and each recursion step raises it before
	 * descending and lowers it afterwards.
	 */
	private int temp_counter;
	
	/**
	 * Appends load rows to tempLoadTable and creates that table on demand.
	 */
	private ComponentTable componentsToBeAdded;
	
	
	/**
	 * Constructor - Initializes the attributes.
	 * 
	 */
	public CProjectKernel() 
	{
		listeners = new ArrayList<IProjectKernelListener>();
		this.sqlType = CSQLType.createVarChar(1000);
		componentsToBeAdded = new ComponentTable();
	}
	
	/**
	 * Initialize Project Kernel 
	 * as a CAppObject and plug it to context.
	 * 
	 * @throws Exception
	 */
	public void preInit(IContextManager contextManager) throws Exception 
	{
		super.preInit(contextManager);
		projectObjectEngine = new CProjectObjectEngine();
		// Published before any init step runs. Its forwarding target, oldObjectEngine, stays null
		// until postInit, so calls that reach the wrapper before then find no engine.
		contextManager.setObject(OBJECT_ENGINE_ID, projectObjectEngine);
	}
	
	public void init() throws Exception 
	{
		super.init();		
		// Each required service is looked up in turn, and a missing one stops init with a
		// CObjectMissingException naming it. Nothing is registered until every check passes, so a
		// failed init leaves CONTAINER_RELATION_ENGINE untouched.
		this.dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("DB Engine");
			throw objectMissingException;
		}
		
		this.objectEngine = getContextObject("OBJECT_ENGINE");
		if (objectEngine == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("Object Engine");
			throw objectMissingException;
		}
		
		this.viewComposer = getContextObject("VIEW_COMPOSER");
		if (viewComposer == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("View Composer");
			throw objectMissingException;
		}
		
		this.projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("Project Manager");
			throw objectMissingException;
		}
		
		this.timelineManager = getContextObject("TIMELINE_MANAGER");
		if (timelineManager == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("Timeline Manager");
			throw objectMissingException;
		}

		this.projectTimelineController = getContextObject("PROJECT_TIMELINE_CONTROLLER");
		if (projectTimelineController == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("Project Timeline Controller");
			throw objectMissingException;
		}
		
		// Fetched without a check; a null entry turns off the geometry steps.
		this.dbGeometryTableManager = getContextObject("DB_GEOMETRY_TABLE_MANAGER");
		
		IContextObject containerRelationEngine = getContextObject("CONTAINER_RELATION_ENGINE");
		if (containerRelationEngine == null)
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("Container Relation Engine");
			throw objectMissingException;
		}
		
		this.log = getContextObject("LOG");
		if (log == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("Log");
			throw objectMissingException;
		}
		
		this.aggregationManager = getContextObject("AGGREGATION_MANAGER");
		if (aggregationManager == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("AGGREGATION_MANAGER");
			throw objectMissingException;
		}

		this.sqlComposer = getContextObject("SQL_COMPOSER");
		if (sqlComposer == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("SQL_COMPOSER");
			throw objectMissingException;
		}
		
		this.classManager = getContextObject("CLASS_MANAGER");
		if (classManager == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("CLASS_MANAGER");
			throw objectMissingException;
		}
		
		this.classDefaultsManager = this.getContextObject("CLASS_DEFAULTS_MANAGER");
		if (classDefaultsManager == null) 
		{
			CObjectMissingException objectMissingException = new CObjectMissingException();
			objectMissingException.setObjectName("CLASS_DEFAULTS_MANAGER");
			throw objectMissingException;
		}
		
		// The exception manager and the component serializer are fetched without a check. Later
		// code tests each for null before using it.
		this.exceptionManager = this.getContextObject("EXCEPTION_MANAGER");
		
		this.componentSerializer = getContextObject("COMPONENT_SERIALIZER");
		// The wrapper forwards to whatever engine is registered at this moment. Any service that
		// replaced CONTAINER_RELATION_ENGINE earlier is the one that gets wrapped.
		ProjectContainerRelationEngine projectContainerRelationEngine = 
			new ProjectContainerRelationEngine((IContainerRelationEngine) containerRelationEngine.getObject());
		
		// plug the project container relation engine into the context in place of the original one
		context.setObject("CONTAINER_RELATION_ENGINE", projectContainerRelationEngine);
	}
	
	public void postInit() throws Exception
	{
		super.postInit();
		// Read here instead of in init, so the wrapper forwards to whatever is registered under
		// OBJECT_ENGINE once every init step has run. No null check is made.
		oldObjectEngine = (IObjectEngine) getContextObject("OBJECT_ENGINE").getObject();
	}
	
	/**
	 * Only registers the project handler. No table exists and relationTable stays null until a
	 * project is opened.
	 */
	public void start() throws Exception 
	{
		super.start();
		((IProjectManager)this.projectManager.getObject()).addProjectHandler(new IProjectHandler() 
		{
				public void openProject(CProject project) throws Exception 
				{
					// Creates any missing project table and refreshes relationTable. This must
					// happen before either wrapper writes, because their writes address
					// relationTable.
					createTables();
				}

				// Runs after the open. It registers the four tables by their timeline_id column
				// and then fires OTHER, whose event reports whether project_relations holds any
				// rows.
				public void postOpenProject(CProject project) throws Exception 
				{
					((IProjectTimelineController)projectTimelineController.getObject()).
					register("project_relations", "timeline_id");
					
					((IProjectTimelineController)projectTimelineController.getObject()).
					register("project_visual_properties", "timeline_id");
					
					((IProjectTimelineController)projectTimelineController.getObject()).
					register("project_loadable_instances", "timeline_id");
					
					((IProjectTimelineController)projectTimelineController.getObject()).
					register("project_drawing_loadable_instances", "timeline_id");
					
					fireEvent(CProjectKernelEvent.OTHER);
				}

				// Nothing is cleared on close. relationTable keeps pointing at the last opened
				// project's table until the next open refreshes it.
				public void closeProject(CProject project) throws Exception 
				{
				}
	
				public void postCloseProject(CProject project) throws Exception 
				{
					
				}
		});
	
	}
	
	/**
	 * Handles each of the four project tables in turn. A table is created with its indexes only
	 * when the engine reports no table of that name, so reopening a project keeps the existing
	 * rows. Only project_relations is kept as a handle. Any failure, including one on an index, is
	 * rethrown as a CObjectEngineException that carries the cause, and tables created before the
	 * failure stay.
	 */
	private void createTables() throws Exception
	{
		try
		{
			// A null name list and an empty name list both count as a missing table. The second
			// argument is passed through as given.
			String[] tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames("project_relations", 3);
			if (tableNames == null || tableNames.length == 0)
			{

				// create table if not exists
				CSQLTableName tableName = new CSQLTableName("project_relations", false);
				CSQLCreateTable sqlCreateTable = new CSQLCreateTable(tableName);
				// The position of each column here is the position that the container relation
				// wrapper relies on when it addresses fields by index.
				sqlCreateTable.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(200), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("component", CSQLType.createVarChar(200), false, null));
				// relationname defaults to "has_a", the relation name that the delete walks and
				// the load walks filter on.
				CSQLConstantValue constantValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
				constantValue.setValue("has_a");
				sqlCreateTable.addField(new CSQLCreateTableField("relationname", CSQLType.createVarChar(150), false,
						constantValue));
				sqlCreateTable.addField(new CSQLCreateTableField("relatedclass", CSQLType.createVarChar(200), false, null));
				sqlCreateTable
						.addField(new CSQLCreateTableField("relatedcomponent", CSQLType.createVarChar(200), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("timeline_id", CSQLType.createVarChar(100), false, null));

				// createTable returns a handle, and the index statements below refer to its
				// fields.
				CSQLTable tempTable = ((IViewComposer) viewComposer.getObject()).createTable("project_relations",
						sqlCreateTable);

				// The indexes cover the lookups made in this class: by timeline, by relation name,
				// by container pair, by related pair, and by all four key columns together.
				CSQLCreateIndex createIndex = new CSQLCreateIndex("project_relations_timeline_id_index", tempTable);
				createIndex.addField(tempTable.getSQLField("timeline_id"));
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);

				createIndex = new CSQLCreateIndex("project_relations_relationname_index", tempTable);
				createIndex.addField(tempTable.getSQLField("relationname"));
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);

				createIndex = new CSQLCreateIndex("project_relations_class_component_index", tempTable);
				CSQLField class1 = tempTable.getSQLField("class");
				createIndex.addField(class1);
				CSQLField component1 = tempTable.getSQLField("component");
				createIndex.addField(component1);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);

				createIndex = new CSQLCreateIndex("project_relations_relatedclass_relatedcomponent_index", tempTable);
				CSQLField relatedclass = tempTable.getSQLField("relatedclass");
				createIndex.addField(relatedclass);
				CSQLField relatedcomponent = tempTable.getSQLField("relatedcomponent");
				createIndex.addField(relatedcomponent);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);

				createIndex = new CSQLCreateIndex(
						"project_relations_class_relatedclass_component_relatedcomponent_index", tempTable);
				createIndex.addField(class1);
				createIndex.addField(component1);
				createIndex.addField(relatedclass);
				createIndex.addField(relatedcomponent);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);
			}
			// Taken on every open, not only after a create, so relationTable always points at the
			// table of the current project.
			relationTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_relations",
					new CSQLTableName("project_relations", false));
			
			// Visual properties table. It is created with its indexes but is not kept as a handle
			// here.
			tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames("project_visual_properties", 3);
			if (tableNames == null || tableNames.length == 0)
			{

				// create table if not exists
				CSQLTableName tableName = new CSQLTableName("project_visual_properties", false);
				CSQLCreateTable sqlCreateTable = new CSQLCreateTable(tableName);
				sqlCreateTable.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(200), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("component", CSQLType.createVarChar(200), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("color", CSQLType.createInteger(), true, null));
				sqlCreateTable.addField(new CSQLCreateTableField("visible", CSQLType.createBit(), true, null));
				sqlCreateTable.addField(new CSQLCreateTableField("transparent", CSQLType.createBit(), true, null));
				sqlCreateTable.addField(new CSQLCreateTableField("timeline_id", CSQLType.createVarChar(100), false, null));

				CSQLTable tempTable = ((IViewComposer) viewComposer.getObject()).createTable("project_visual_properties",
						sqlCreateTable);

				CSQLCreateIndex createIndex = new CSQLCreateIndex("project_visual_properties_timeline_id_index", tempTable);
				createIndex.addField(tempTable.getSQLField("timeline_id"));
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);

				createIndex = new CSQLCreateIndex("project_visual_properties_class_index", tempTable);
				CSQLField class1 = tempTable.getSQLField("class");
				createIndex.addField(class1);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);

				createIndex = new CSQLCreateIndex("project_visual_properties_class_component_index", tempTable);
				createIndex.addField(class1);
				CSQLField component1 = tempTable.getSQLField("component");
				createIndex.addField(component1);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);
				
				createIndex = new CSQLCreateIndex("project_visual_properties_properties_index", tempTable);
				CSQLField color = tempTable.getSQLField("color");
				createIndex.addField(color);
				CSQLField visible = tempTable.getSQLField("visible");
				createIndex.addField(visible);
				CSQLField transparent = tempTable.getSQLField("transparent");
				createIndex.addField(transparent);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);
			}

			// The two loadable-instance tables share one layout and get only a timeline index.
			// writeLoadableInstances fills the first of them.
			tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames("project_loadable_instances", 3);
			if (tableNames == null || tableNames.length == 0)
			{
				CSQLTableName tableName = new CSQLTableName("project_loadable_instances", false);
				CSQLCreateTable sqlCreateTable = new CSQLCreateTable(tableName);
				sqlCreateTable.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(150), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("component", CSQLType.createVarChar(150), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("timeline_id", CSQLType.createVarChar(100), false, null));

				CSQLTable tempTable = ((IViewComposer) viewComposer.getObject()).createTable(
						"project_loadable_instances", sqlCreateTable);

				CSQLCreateIndex createIndex = new CSQLCreateIndex("project_loadable_instances_timeline_id_index",
						tempTable);
				createIndex.addField(tempTable.getSQLField("timeline_id"));
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);
			}
			
			tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames("project_drawing_loadable_instances", 3);
			if (tableNames == null || tableNames.length == 0)
			{
				CSQLTableName tableName = new CSQLTableName("project_drawing_loadable_instances", false);
				CSQLCreateTable sqlCreateTable = new CSQLCreateTable(tableName);
				sqlCreateTable.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(150), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("component", CSQLType.createVarChar(150), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("timeline_id", CSQLType.createVarChar(100), false, null));

				CSQLTable tempTable = ((IViewComposer) viewComposer.getObject()).createTable(
						"project_drawing_loadable_instances", sqlCreateTable);

				CSQLCreateIndex createIndex = new CSQLCreateIndex("project_drawing_loadable_instances_timeline_id_index",
						tempTable);
				createIndex.addField(tempTable.getSQLField("timeline_id"));
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);
			}
		}
		catch(Exception e)
		{
			CObjectEngineException toThrow = new CObjectEngineException();	
			toThrow.setMessage(CI18n.getString("Object Engine Failed: Creating Project Relations Table"));
			toThrow.setPreviousException(e);	
			throw toThrow;
		}
	}
	
	public void addProjectKernelListener(IProjectKernelListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Lets outside code announce a change it made itself. Listeners get an OTHER event with the
	 * current empty state.
	 */
	public void relationsChanged() {
		fireEvent(CProjectKernelEvent.OTHER);
	}

	public void removeProjectKernelListener(IProjectKernelListener listener) {
		listeners.remove(listener);

	}
	
	/**
	 * Counts the rows of relationTable by its first column. Any failure, such as relationTable
	 * still being null before a project is opened, is swallowed and leaves cnt at 0, so the table
	 * is reported empty instead of raising an error.
	 */
	private boolean isTableEmpty()
	{
		boolean isEmpty = true;
		int cnt = 0;
		try
		{
			CSQLCountFunction countFunction = new CSQLCountFunction(new CSQLFieldExpression(relationTable.getSQLFields()[0]));
			CSQLSelect select = new CSQLSelect();
			select.addSelectExpresssion(new CSQLFunctionExpression(countFunction));
			select.addFrom(relationTable);
			
			IResultSet rs = ((IDBEngine) this.dbEngine.getObject()).executeQuery(select);
			// The result of next is not checked, because a count query is expected to yield
			// exactly one row.
			rs.next();
			cnt = rs.getInt(1);
			rs.close();
		}
		catch(Exception e)
		{				
			//nothing to do
		}
		
		if (cnt!=0)
			isEmpty = false;
		
		return isEmpty;
	}
	
	
	/**
	 * Every event costs one count query, because the empty or non-empty state is computed again on
	 * each fire.
	 */
	private void fireEvent(int eventType)
	{
		if(isTableEmpty())
			fireEvent(CProjectKernelEvent.EMPTY,eventType);
		else
			fireEvent(CProjectKernelEvent.NOT_EMPTY,eventType);
	}
	
	/**
	 * Same as above for events that carry the extra flag; aggregate passes storeInstances in it.
	 */
	private void fireEvent(int eventType,boolean flag)
	{
		if(isTableEmpty())
			fireEvent(CProjectKernelEvent.EMPTY,eventType,flag);
		else
			fireEvent(CProjectKernelEvent.NOT_EMPTY,eventType,flag);
	}
	
	private void fireEvent(int tableState,int eventType)
	{
		// One event object is built and handed to each listener in turn.
		CProjectKernelEvent event = new CProjectKernelEvent(tableState, eventType);
		for (int i = 0 ; i < listeners.size() ; i++) {
			listeners.get(i).relationsDataChanged(event);
		}
	}
	
	private void fireEvent(int tableState,int eventType,boolean flag)
	{
		CProjectKernelEvent event = new CProjectKernelEvent(tableState, eventType,flag);
		for (int i = 0 ; i < listeners.size() ; i++) {
			listeners.get(i).relationsDataChanged(event);
		}
	}
	
	/**
	 * A null or empty list returns before any SQL runs and fires no event.
	 */
	public void deleteProjectRelation(ArrayList<String[]> components) throws CProjectKernelException 
	{
		if (components == null || components.size() == 0)
			return;
		
		int rowCount = components.size();
		int columnCount = 2;
		int[] dim = { rowCount, columnCount };
		// toArray fills the preallocated rowCount-by-2 array in place with the list's own row
		// arrays, so each row keeps whatever length it had. Only the first two entries of each row
		// are read.
		deleteProjectRelation(components.toArray((String[][]) Array.newInstance(String.class, dim)));
	}

	public void deleteProjectRelation(String class_id, String component_id) throws CProjectKernelException {
		// Single pair. A class id of "Model" makes it a recursive delete.
		deleteProjectRelation(new String[][] { new String[] { class_id, component_id } });
	}
		
	/**
	 * Batch-inserts the (class, id) pairs into a new models_to_delete_ table and joins them with
	 * the "has_a" rows of tempComponentTable to get their direct relations. It then adds every
	 * "has_a" row whose child equals one of those children. With pairs [Model, m1], the rows m1
	 * has_a Drawing d1 and m2 has_a Drawing d1 both end up in the result. When the pairs own no
	 * relations, the empty table is dropped and null is returned.
	 */
	private CSQLTable insertLoadableObject(CSQLTable tempComponentTable, String[][] params) throws Exception
	{
		// Named by the current millisecond. The temporary flag is set, unlike the table used for
		// the simple delete.
		String nameOfTable = "models_to_delete_" + System.currentTimeMillis();
		CSQLTableName sqlTableName = new CSQLTableName(nameOfTable, true);
		CSQLCreateTable sqlCreateTable = new CSQLCreateTable(sqlTableName);
		CSQLType type = CSQLType.createVarChar(1000);
		sqlCreateTable.addField(new CSQLCreateTableField(objectClass, type, false, null));
		sqlCreateTable.addField(new CSQLCreateTableField(objectID, type, false, null));
		CSQLTable tempTable3 = ((IViewComposer)viewComposer.getObject()).createTable(nameOfTable, sqlCreateTable);
		CSQLInsert insert = new CSQLInsert(tempTable3);
		insert.addFieldValue(tempTable3.getSQLField(objectClass), new CSQLPlaceholderValue());
		insert.addFieldValue(tempTable3.getSQLField(objectID), new CSQLPlaceholderValue());
		CSQLBatchStatement batch = new CSQLBatchStatement(insert);
		// One insert per row of params. An empty params array inserts nothing, and the method then
		// returns null below.
		batch.setParams(params); 
		((IDBEngine)dbEngine.getObject()).executeUpdate(batch);
		
		// Both flags are true, so object_class and object_id of the new table are matched against
		// class and component of the relation rows.
		CSQLTable aggregateTable = createAggregationTable(tempComponentTable,tempTable3, true, true);
		// The input table is not needed once its relations have been copied.
		dropTable(tempTable3); //drop the temporary table
		if (aggregateTable != null)
		{
			CSQLFieldExpression objectclassfield = new CSQLFieldExpression(new CSQLFieldString("class"));
			CSQLConstantExpression objectclassvalue = new CSQLConstantExpression(new CSQLVarcharValue(type, "Model"));
			
			// Second level: child_class and child_id of the aggregation rows are matched against
			// relatedclass and relatedcomponent. This brings back the first-level rows themselves
			// and also the rows of any other container that shares a child.
			CSQLSelect aggregateSelect = createAggregationSelect(tempComponentTable, aggregateTable, childClass, childID, "relatedclass", "relatedcomponent", null);
			// Appended to the same aggregation table, so the table can hold repeated rows. The
			// EXCEPT and DISTINCT steps that follow treat them as sets.
			CSQLInsertSelect aggregateInsertSelect = new CSQLInsertSelect(aggregateTable, aggregateSelect);
			((IDBEngine) dbEngine.getObject()).executeUpdate(aggregateInsertSelect);
			}
		return aggregateTable;
	}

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
			// Rows whose class id is "Model" are deleted recursively; every other row only loses
			// its direct links to Components. A null class id throws inside the try and surfaces
			// as a CProjectKernelException.
			for (int i = 0; i < componentsToDelete.length; i++) {
				String[] c = new String[]{componentsToDelete[i][0], componentsToDelete[i][1]};
				if (componentsToDelete[i][0].equals("Model")) {
					recursiveDeleteComponents.add(c);
				} else {
					simpleDeleteComponents.add(c);
				}
			}
			// Copies the simple rows into a String[][]; toArray allocates the right size from the
			// empty template.
			String[][] inputs = simpleDeleteComponents.toArray(new String[0][0]);
			// Run simple delete
			if (inputs.length > 0) {
				// Created without the temporary flag, so it is a regular table that is dropped
				// explicitly below.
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
				// Parameters for the batch insert as Object rows, one per pair.
				Object[][] data = new Object[inputs.length][2];
				for (int i = 0; i < inputs.length; i++) {
					data[i][0] = inputs[i][0];
					data[i][1] = inputs[i][1];
				}
				CSQLBatchStatement batchStatement = new CSQLBatchStatement(insert);
				batchStatement.setParams(data);
				((IDBEngine)dbEngine.getObject()).executeUpdate(batchStatement);

				// Enable all index on temp
				CSQLEnableAllIndexs statement = new CSQLEnableAllIndexs(temp, true);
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
				// Deletes project_relations rows that match a temp row on class and component and
				// also have relationname "has_a" and relatedclass "Component". For input [Drawing,
				// d1], the row d1 has_a Component c7 goes, while m1 has_a Drawing d1 stays.
				// Timeline is not compared, so matching rows of every timeline are deleted.
				CSQLCompositeDelete deleteStatement =
						new CSQLCompositeDelete(projectRelations, temp, c);
				((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
				// Drop temp
				CSQLDropTable drop = new CSQLDropTable();
				drop.setTable(temp);
				// Failure to drop the temp table is ignored
				try {
					((IDBEngine)dbEngine.getObject()).executeUpdate(drop);
				} catch (Exception e) {}
			}

			inputs = recursiveDeleteComponents.toArray(new String[0][0]);
			// Returns here when no aggregation table comes back. In that case the temp tables are
			// not created, and event 7 and the aggregation sync run only if the simple delete ran.
			CSQLTable models = insertLoadableObject(projectRelations, inputs);
			if (models == null) {
				if (simpleDeleteComponents.size() > 0) {
					fireEvent(CProjectKernelEvent.DELETE_RELATIONS);
					((IAggregationManager)aggregationManager.getObject()).syncWithProjectRelations();
				}
				return;
			}

			// Records every child of the models in loadObjects; the unique objects of each round
			// are appended to it later.
			CSQLTable loadObjects = addToInstancesTable(null, models, "child_class", "child_id", null);
			// All "has_a" rows of project_relations, renamed to the object_class, object_id,
			// child_class, child_id, relationid layout shared by every table in the walk.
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
			// Each round has three steps. exceptRelations keeps the relations not yet marked;
			// uniqueObjects are the containers of marked rows that own none of those remaining
			// relations; and the remaining relations whose child is such a container are marked
			// and become the next round's parents. Example: if every row of m1 is marked and d9
			// has_a Model m1 remains, then m1 is unique and d9 has_a m1 is marked in the next
			// round.
			do {
				// Names come from the current millisecond, and every table of the walk has the
				// temporary flag set.
				CSQLTableName exceptRelationsName = new CSQLTableName("left_relations_" + System.currentTimeMillis(), true);
				exceptRelations = createTableExceptSelect(exceptRelationsName, relationsToBeConsidered, parents);
				CSQLTableName uniqueObjectName = new CSQLTableName("unique_objects_" + System.currentTimeMillis(), true);
				CSQLTable uniqueObjects = getObjectFileredByRelations(uniqueObjectName, parents,
						exceptRelations, true);
				// add uniqueObjects to loadable object tables
				addToInstancesTable(loadObjects, uniqueObjects, "object_class", "object_id", null);
				// Relations from exceptRelations whose child is a unique object. They are
				// collected for dropping even in the last round.
				parents = getRelationsForObject(uniqueObjects, exceptRelations);
				temporaryTables.add(parents);
				// getRowCount returns -1 when no count row comes back, and that also ends the
				// walk.
				boolean finished = getRowCount(uniqueObjects) <= 0;
				dropTable(uniqueObjects);
				if (finished) break;
				// Appended only when the round found unique objects, so the parents of the final
				// round are never added to models.
				addToRelationsTable(models, parents);
				// The first round's input is a select source and not a table, so only later rounds
				// have a table to drop here.
				if (relationsToBeConsidered instanceof CSQLTable) {
					dropTable((CSQLTable)relationsToBeConsidered);
				}
				relationsToBeConsidered = exceptRelations;
			} while (true);
			// The exceptRelations of the last round, which the loop never handed on.
			dropTable(exceptRelations);
			// Rebuilds the marked rows in the project_relations layout for the column-by-column
			// match below.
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
			deleteStatement.setWhereClause(new CSQLExistsConstraint(existsSelect));
			existsSelect.setDistinct(true);
			((IDBEngine)dbEngine.getObject()).executeUpdate(deleteStatement);
			dropTable(relationsToBeDeleted);
			// Drop all tmp tables that have been created
			for (CSQLTable table: temporaryTables) {
				dropTable(table);
			}
			// The exceptRelations of the previous round, still held in relationsToBeConsidered.
			if (relationsToBeConsidered instanceof CSQLTable) {
				dropTable((CSQLTable)relationsToBeConsidered);
			}
			dropTable(loadObjects);
			dropTable(models);
			// Listeners hear about the delete before the aggregation manager resyncs.
			fireEvent(CProjectKernelEvent.DELETE_RELATIONS);
			// sync with aggregation
			IAggregationManager manager = (IAggregationManager)aggregationManager.getObject();
			manager.syncWithProjectRelations();
		} catch (Exception e) {
			// Wraps any failure and keeps the cause's own message.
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
		// Named relations_to_be_deleted_ plus the current millisecond and created through SELECT
		// INTO, so its columns are those of the select.
		CSQLTableName tableName = new CSQLTableName("relations_to_be_deleted_" + System.currentTimeMillis(), true);
		CSQLSelect select = new CSQLSelect();
		select.setIntoTableName(tableName);
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class"), "class"));
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id"), "component"));
		CSQLVarcharValue value = new CSQLVarcharValue(CSQLType.createVarChar(100));
		value.setValue("has_a");
		// relationname is a constant because the source rows carry no relation name; every row of
		// the walk comes from a "has_a" filter.
		select.addSelectExpresssion(new CSQLConstantExpression(value, "relationname"));
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_class"), "relatedclass"));
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("child_id"), "relatedcomponent"));
		select.addFrom(relationTable);
		((IDBEngine)dbEngine.getObject()).executeUpdate(select);
		return ((IViewComposer)viewComposer.getObject())
				.handleTable(tableName.getTableName(), tableName);
	}

	/**
	 * Runs INSERT ... SELECT * from newRelationship. Both tables must share the five-column order
	 * object_class, object_id, child_class, child_id, relationid, which the aggregation select and
	 * getRelationsForObject both produce.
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
		CSQLSelect join = new CSQLSelect();
		// The uniqueObjects columns are renamed to c and id so they do not clash with object_class
		// and object_id of the relation table in the unqualified join condition and select list.
		join.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class"), "c"));
		join.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id"), "id"));
		join.addFrom(uniqueObjects);
		CSQLCompareConstraint c1 = new CSQLCompareConstraint(
				new CSQLFieldExpression(new CSQLFieldString("c")), CSQLComparisonOperator.EQUALS,
				new CSQLFieldExpression(new CSQLFieldString("child_class")));
		CSQLCompareConstraint c2 = new CSQLCompareConstraint(
				new CSQLFieldExpression(new CSQLFieldString("id")), CSQLComparisonOperator.EQUALS,
				new CSQLFieldExpression(new CSQLFieldString("child_id")));
		CSQLJoin componentTable = new CSQLJoin(relations, new CSQLSelectTableSource("relations_for_objects", join), CSQLJoin.INNER_JOIN, new CSQLAndConstraint(c1, c2));
		// A random number from 0 to 99 is appended to the millisecond, which makes a name clash
		// between two calls in the same millisecond less likely.
		CSQLTableName tableName = new CSQLTableName("relations_for_objects_" + System.currentTimeMillis() + new Random().nextInt(100), true);
		CSQLSelect select = new CSQLSelect();
		select.setIntoTableName(tableName);
		// The column order matches the other walk tables, so addToRelationsTable can append the
		// result to models.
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
		// With withParent true, container pairs are compared; with false, the subset's child pairs
		// are compared under the names object_class and object_id. Example: objectTable containers
		// {m1, m2} and a subset row whose container is m2 give {m1}.
		CSQLSelect selectFrom = new CSQLSelect();
		selectFrom.setDistinct(true);
		selectFrom.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_class")));
		selectFrom.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("object_id")));
		selectFrom.addFrom(objectTable);
		CSQLSelect selectSubSet = new CSQLSelect();
		selectSubSet.setDistinct(true);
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
		// EXCEPT gives the set difference, and the outer DISTINCT select writes it into result.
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
		// Writes the rows of child that are not in parents into tableName, using the five walk
		// columns. Both sides are selected whole, so they must have the same columns in the same
		// order. For a round with relations {r1, r2, r3} and parents {r2}, the result is {r1, r3}.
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
		// Element 0 is the class id and element 1 is the component id.
		CSQLVarcharValue c1 = new CSQLVarcharValue(type, loadableObject[0]);
		insert.addFieldValue(tempTable.getSQLField("object_class"), c1);
		c1 = new CSQLVarcharValue(type, loadableObject[1]);
		insert.addFieldValue(tempTable.getSQLField("object_id"), c1);
		((IDBEngine)dbEngine.getObject()).executeUpdate(insert);
		CSQLTable aggregationTableName = createAggregationTable(relationTable, tempTable, true, true);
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
		return aggregationTableName;
	}

	/**
	 * Copies the distinct (classField, componentField) pairs of view, renamed class and component,
	 * into instancesTable. When instancesTable is null, a new instances_to_be_deleted_ table is
	 * made by SELECT INTO and returned. DISTINCT applies only within this select, so appending can
	 * repeat pairs the table already holds.
	 */
	private CSQLTable addToInstancesTable(CSQLTable instancesTable,
			CSQLView view, String classField, String componentField,
			CSQLConstraint constraint) throws Exception {

		CSQLSelect select = new CSQLSelect();
		select.setDistinct(true);
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
				classField), "class"));
		select.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(
				componentField), "component"));
		select.addFrom(view);
		select.setWhere(constraint);
		if (instancesTable == null) {
			CSQLTableName instanceTableName = new CSQLTableName(
					"instances_to_be_deleted_"
					+ System.currentTimeMillis()
					+ (new Random()).nextInt(100), true);
			select.setIntoTableName(instanceTableName);
			((IDBEngine) dbEngine.getObject()).executeUpdate(select);
			instancesTable = ((IViewComposer) viewComposer.getObject())
					.handleTable(instanceTableName.getTableName(),
					instanceTableName);
		} else {
			((IDBEngine) dbEngine.getObject()).executeUpdate(new CSQLInsertSelect(
					instancesTable, select));
		}
		return instancesTable;
	}

	private CSQLTable createAggregationTable(CSQLTable constraintTable,
			CSQLTable componentsTable, boolean isLeftPrimarySource,
			boolean isOrderSwitched) throws Exception {

		// In case of isLeftPrimarySource, loaded components are the left
		// operand. In case of order switched, relation source class and
		// relation source component are the left values of select.
		// Otherwise, valid values are other side of the values.
		String componentClassName = "object_class", componentComponentName = "object_id", relationSourceClassName = "child_class", relationSourceComponentName = "child_id";

		// One of the two branches always overwrites the initial values. Callers here pass true and
		// true, so object_class and object_id are matched against class and component.
		if (!isLeftPrimarySource) {
			componentClassName = "child_class";
			componentComponentName = "child_id";
		} else {
			componentClassName = "object_class";
			componentComponentName = "object_id";
		}

		if (!isOrderSwitched) {
			relationSourceClassName = "relatedclass";
			relationSourceComponentName = "relatedcomponent";
		} else {
			relationSourceClassName = "class";
			relationSourceComponentName = "component";
		}

		// A random suffix from 0 to 99 follows the millisecond.
		CSQLTableName aggregationTableName = new CSQLTableName(
				"aggregation_" + System.currentTimeMillis()
				+ (new Random()).nextInt(100),
				true);

		CSQLSelect select = createAggregationSelect(constraintTable,
				componentsTable, componentClassName, componentComponentName,
				relationSourceClassName, relationSourceComponentName, null);

		select.setIntoTableName(aggregationTableName);
		((IDBEngine) dbEngine.getObject()).executeUpdate(select);

		CSQLTable aggregationTable = ((IViewComposer) viewComposer.getObject())
				.handleTable(aggregationTableName.getTableName(),
				aggregationTableName);
		// An empty result, or -1 from a missing count row, drops the table and returns null.
		// Callers treat null as nothing to delete.
		if (getRowCount(aggregationTable) > 0) {
			return aggregationTable;
		} else {
			dropTable(aggregationTable);
			return null;
		}
	}

	/**
	 * Counts the first field with COUNT, which skips nulls in that column. Returns -1 when the
	 * engine gives no result set or no row.
	 */
	private int getRowCount(CSQLTable table) throws Exception {
		CSQLSelect select = new CSQLSelect();
		select.addSelectExpresssion(new CSQLFunctionExpression(
				new CSQLCountFunction(new CSQLFieldExpression(table.getSQLFields()[0]))));
		select.addFrom(table);
		IResultSet resultSet = ((IDBEngine) dbEngine.getObject())
				.executeQuery(select);
		int count = -1;
		if (resultSet != null) {
			if (resultSet.next()) {
				count = resultSet.getInt(1);
			}
			resultSet.close();
		}
		return count;
	}

	/**
	 * Joins the distinct rows of componentsTable (left_table) with the "has_a" rows of
	 * constraintTable (right_table, or projectRelationsTable when null), ANDed with constraint
	 * when one is given. The join condition is componentClassName = relationSourceClassName and
	 * componentComponentName = relationSourceComponentName. The output columns are unqualified and
	 * come from the right side, because the left tables here use the object_ and child_ names.
	 */
	private CSQLSelect createAggregationSelect(CSQLTable constraintTable,
			CSQLTable componentsTable, String componentClassName,
			String componentComponentName, String relationSourceClassName,
			String relationSourceComponentName, CSQLConstraint constraint) {
		CSQLTable aggregationTable;
		if (constraintTable == null) {
			aggregationTable = projectRelationsTable;
		} else {
			aggregationTable = constraintTable;
		}
		CSQLSelect leftSelect = new CSQLSelect();
		leftSelect.setDistinct(true);
		leftSelect.addFrom(componentsTable);
		CSQLSelectTableSource leftTable = new CSQLSelectTableSource(
				"left_table", leftSelect);

		CSQLSelect rightSelect = new CSQLSelect();
		rightSelect.setDistinct(true);
		rightSelect.addFrom(aggregationTable);
		CSQLFieldExpression relationNameFieldExpression = new CSQLFieldExpression(
				new CSQLFieldString("relationname"));
		CSQLConstantExpression relationName = new CSQLConstantExpression(
				new CSQLVarcharValue(sqlType, "has_a"));
		CSQLCompareConstraint hasARelationConstraint = new CSQLCompareConstraint(
				relationNameFieldExpression, CSQLComparisonOperator.EQUALS,
				relationName);

		rightSelect.setWhere(constraint == null ? hasARelationConstraint
				: new CSQLAndConstraint(hasARelationConstraint, constraint));

		CSQLSelectTableSource rightTable = new CSQLSelectTableSource(
				"right_table", rightSelect);

		CSQLFieldExpression fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				componentClassName));
		CSQLFieldExpression identifierClassFieldExpression = fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				componentComponentName));
		CSQLFieldExpression identifierComponentFieldExpression = fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				relationSourceClassName));
		CSQLFieldExpression relationSourceClassFieldExpression = fieldExpression;

		fieldExpression = new CSQLFieldExpression(new CSQLFieldString(
				relationSourceComponentName));
		CSQLFieldExpression relationSourceComponentFieldExpression = fieldExpression;

		CSQLCompareConstraint cClassEqualJudge = new CSQLCompareConstraint(
				identifierClassFieldExpression, CSQLComparisonOperator.EQUALS,
				relationSourceClassFieldExpression);

		CSQLCompareConstraint cComponentEqualJudge = new CSQLCompareConstraint(
				identifierComponentFieldExpression,
				CSQLComparisonOperator.EQUALS,
				relationSourceComponentFieldExpression);

		CSQLAndConstraint aConstraint = new CSQLAndConstraint(
				cClassEqualJudge, cComponentEqualJudge);

		CSQLJoin join = new CSQLJoin(leftTable, rightTable, CSQLJoin.INNER_JOIN,
				aConstraint);

		// Output is renamed to the walk layout object_class, object_id, child_class, child_id,
		// relationid.
		CSQLSelect rvalSelect = new CSQLSelect();
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("class"), "object_class"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("component"), "object_id"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relatedclass"), "child_class"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relatedcomponent"), "child_id"));
		rvalSelect.addSelectExpresssion(new CSQLFieldExpression(
				new CSQLFieldString("relation_id"), "relationid"));
		rvalSelect.addFrom(join);
		return rvalSelect;
	}

	/**
	 * Deletes a container together with everything loaded under it. getComponentsTable fills
	 * tempLoadTable with (parent_class, parent_id, component_id) for each Component reached. The
	 * distinct parent pairs plus the top container become the delete map, and
	 * removeSharedContainers drops containers also owned elsewhere. The geometry manager then
	 * removes components, and deleteContainer removes the relation rows and loadable-instance
	 * rows.
	 */
	public void deleteContainerComponents(String className,
			String componentName) throws CProjectKernelException {

		try {
			// Load objects that will be deleted
			IResultSet resultSet = null;
			// The result is read through the tempLoadTable field, so the return value is not
			// needed.
			getComponentsTable(className, componentName, null);
			CSQLSelect select = new CSQLSelect();
			select.addFrom(tempLoadTable);
			select.addSelectExpresssion(new CSQLFieldExpression(
					tempLoadTable.getSQLField("parent_class")));
			select.addSelectExpresssion(new CSQLFieldExpression(
					tempLoadTable.getSQLField("parent_id")));
			select.setDistinct(true);
			resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);
			String tempClass, tempComponent;
			// Maps a class id to a list of container ids. DISTINCT keeps each pair to a single
			// entry.
			HashMap<String, ArrayList<String>> map = new HashMap<>();
			while (resultSet.next()) {
				tempClass = resultSet.getString(1);
				tempComponent = resultSet.getString(2);
				if (map.get(tempClass) == null)
					map.put(tempClass, new ArrayList<>());
				map.get(tempClass).add(tempComponent);
			}
			resultSet.close();
			// Don't forget to add top container to the map, if it doesn't exist
			// in map
			if (map.get(className) == null) {
				map.put(className, new ArrayList<>());
			}
			// The contains check keeps the top id from being listed twice when the load already
			// reported it as a parent.
			if (!map.get(className).contains(componentName))
				map.get(className).add(componentName);

			// Must run before the geometry step and the drop, because it deletes the tempLoadTable
			// rows of shared containers.
			removeSharedContainers(className, componentName, map);

			// At this point, data is ready for geometric components deletion

			if (dbGeometryTableManager != null) {
				((IDBGeometryTableManager) dbGeometryTableManager.getObject())
						.deleteContainerComponents(map, tempLoadTable,
						"component_id", "parent_class", "parent_id");
			}

			// Drop temp table
			dropTable(tempLoadTable);
			// delete top container
			deleteContainer(className, componentName, map);
		} catch (Exception e) {
			// Any failure, including one from the geometry manager, is reported with the same
			// message.
			CProjectKernelException ex = new CProjectKernelException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Error Deleting Geometric Components"));
			throw ex;
		}
	}

	@Override
	public boolean checkName(String className, String componentName)
			throws CProjectKernelException {
		// Returns true when some project_relations row has this pair as its container, in any
		// timeline and under any relation name. relationTable must already be set by an open
		// project.
		try {
			CSQLSelect select = new CSQLSelect();
			select.addFrom(relationTable);
			CSQLFieldExpression cfe1 = new CSQLFieldExpression(new CSQLFieldString(
					"class"));
			CSQLConstantValue cfex1val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex1val.setValue(className);
			CSQLConstantExpression cfex1 = new CSQLConstantExpression(cfex1val);
			CSQLCompareConstraint comp1 = new CSQLCompareConstraint(cfe1,
					CSQLComparisonOperator.EQUALS, cfex1);

			CSQLFieldExpression cfe2 = new CSQLFieldExpression(new CSQLFieldString(
					"component"));
			CSQLConstantValue cfex2val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex2val.setValue(componentName);
			CSQLConstantExpression cfex2 = new CSQLConstantExpression(cfex2val);
			CSQLCompareConstraint comp2 = new CSQLCompareConstraint(cfe2,
					CSQLComparisonOperator.EQUALS, cfex2);

			select.setWhere(new CSQLAndConstraint(comp1, comp2));

			IResultSet resultSet = ((IDBEngine) dbEngine.getObject())
					.executeQuery(select);

			// One row is enough, so the rest of the result is not read.
			boolean found = resultSet.next();
			resultSet.close();
			return found;
		} catch (Exception e) {
			CProjectKernelException ex = new CProjectKernelException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Unable to Check Available Names"));
			throw ex;
		}
	}

	@Override
	public void editContainer(String className, String componentName,
			String newComponentName) throws CProjectKernelException {

		// Renames a container in three separate statements: its own rows in project_relations, its
		// rows in project_loadable_instances, and the project_relations rows that point at it.
		// None of them is filtered by timeline. An error after the first statement leaves the
		// earlier renames in place before it is wrapped.
		try {
			CSQLUpdate update = new CSQLUpdate();
			update.setTable(new CSQLTableSourceString("project_relations"));

			CSQLFieldExpression cfe1 = new CSQLFieldExpression(new CSQLFieldString(
					"class"));
			CSQLConstantValue cfex1val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex1val.setValue(className);
			CSQLConstantExpression cfex1 = new CSQLConstantExpression(cfex1val);
			CSQLCompareConstraint comp1 = new CSQLCompareConstraint(cfe1,
					CSQLComparisonOperator.EQUALS, cfex1);

			CSQLFieldExpression cfe2 = new CSQLFieldExpression(new CSQLFieldString(
					"component"));
			CSQLConstantValue cfex2val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfex2val.setValue(componentName);
			CSQLConstantExpression cfex2 = new CSQLConstantExpression(cfex2val);
			CSQLCompareConstraint comp2 = new CSQLCompareConstraint(cfe2,
					CSQLComparisonOperator.EQUALS, cfex2);

			CSQLAndConstraint and = new CSQLAndConstraint(comp1, comp2);

			CSQLConstantValue cfe3val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			cfe3val.setValue(newComponentName);
			CSQLConstantExpression cfe3 = new CSQLConstantExpression(cfe3val);
			update.addFieldExpression(new CSQLFieldString("component"), cfe3);
			update.setWhereClause(and);
			((IDBEngine) dbEngine.getObject()).executeUpdate(update);

			// Same SET and WHERE, issued again against the loadable-instances table by swapping
			// only the table.
			update.setTable(new CSQLTableSourceString(
					"project_loadable_instances"));
			((IDBEngine) dbEngine.getObject()).executeUpdate(update);

			CSQLUpdate update2 = new CSQLUpdate();
			update2.setTable(new CSQLTableSourceString("project_relations"));

			CSQLFieldExpression rcfe1 = new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));
			CSQLConstantValue rcfex1val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			rcfex1val.setValue(className);
			CSQLConstantExpression rcfex1 = new CSQLConstantExpression(rcfex1val);
			CSQLCompareConstraint rcomp1 = new CSQLCompareConstraint(rcfe1,
					CSQLComparisonOperator.EQUALS, rcfex1);

			CSQLFieldExpression rcfe2 = new CSQLFieldExpression(new CSQLFieldString(
					"relatedcomponent"));
			CSQLConstantValue rcfex2val = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			rcfex2val.setValue(componentName);
			CSQLConstantExpression rcfex2 = new CSQLConstantExpression(rcfex2val);
			CSQLCompareConstraint rcomp2 = new CSQLCompareConstraint(rcfe2,
					CSQLComparisonOperator.EQUALS, rcfex2);

			CSQLAndConstraint rand = new CSQLAndConstraint(rcomp1, rcomp2);
			// Reuses the new-name constant from the first update.
			update2.addFieldExpression(new CSQLFieldString("relatedcomponent"), cfe3);
			update2.setWhereClause(rand);
			((IDBEngine) dbEngine.getObject()).executeUpdate(update2);

			if (dbGeometryTableManager != null) {
				((IDBGeometryTableManager) dbGeometryTableManager.getObject())
						.editContainerName(className, componentName,
						newComponentName);
			}

			fireEvent(CProjectKernelEvent.EDIT_CONTAINER);
		} catch (Exception e) {
			CProjectKernelException ex = new CProjectKernelException();
			ex.setPreviousException(e);
			ex.setMessage(CI18n.getString("Unable to edit selected model"));
			throw ex;
		}
	}

	/**
	 * Finds containers in the delete map that are related from some container other than the top
	 * one, and keeps them out of the delete. Each hit is removed from the map, and its rows are
	 * deleted from tempLoadTable. The query selects relatedclass and relatedcomponent where the
	 * row's owner differs from the top container and, for some map entry, relatedclass equals the
	 * key and relatedcomponent is in its ids. Relation name is not filtered.
	 */
	private void removeSharedContainers(String className, String componentName,
			HashMap<String, ArrayList<String>> map) throws CProjectKernelException {
		try {
			// Remove shared components from delete list

			CSQLSelect select = new CSQLSelect();
			select.addFrom(relationTable);
			CSQLFieldExpression ownerClass = new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));
			CSQLFieldExpression ownerComponent = new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"));

			CSQLFieldExpression classField = new CSQLFieldExpression(
					new CSQLFieldString("class"));
			CSQLFieldExpression componentField = new CSQLFieldExpression(
					new CSQLFieldString("component"));

			CSQLConstantValue classf = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			classf.setValue(className);
			CSQLConstantExpression cde1 = new CSQLConstantExpression(classf);
			CSQLCompareConstraint c1 = new CSQLCompareConstraint(classField,
					CSQLComparisonOperator.NOT_EQUAL_TO, cde1);

			CSQLConstantValue componentf = (CSQLConstantValue) new CSQLVarcharValue(
					CSQLType.createVarChar(100));
			componentf.setValue(componentName);
			CSQLConstantExpression cde2 = new CSQLConstantExpression(componentf);
			CSQLCompareConstraint c2 = new CSQLCompareConstraint(componentField,
					CSQLComparisonOperator.NOT_EQUAL_TO, cde2);

			// A row is not owned by the top container when either its class or its component
			// differs from the top container's.
			CSQLOrConstraint or = new CSQLOrConstraint(c1, c2);

			select.addSelectExpresssion(ownerClass);
			select.addSelectExpresssion(ownerComponent);
			CSQLConstraint complexWhereClause = null;
			for (Iterator e = map.keySet().iterator(); e.hasNext();) {
				String key = (String) e.next();
				CSQLConstantValue cfex1val = (CSQLConstantValue) new CSQLVarcharValue(
						CSQLType.createVarChar(100));
				cfex1val.setValue(key);
				CSQLConstantExpression constantKey = new CSQLConstantExpression(
						cfex1val);
				CSQLCompareConstraint constraint1 = new CSQLCompareConstraint(ownerClass,
						CSQLComparisonOperator.EQUALS, constantKey);

				// Beware of constraint for top container
				ArrayList aKey = ((ArrayList) map.get(key));
				int size = aKey.size();
				// The top container is left out of the IN list of its own class, so it never comes
				// back from the query and always stays in the map. Example: map {Model: [m1, m3]}
				// with top container Model m1 gives IN ('m3').
				if (key.equals(className) && size > 0
						&& aKey.contains(componentName))
					size--;
				// An entry that holds only the top container adds no term.
				if (size == 0)
					continue;
				CSQLConstantExpression[] tempCfe1s = new CSQLConstantExpression[size];
				// Separate index, since the top container is skipped
				int index = 0;
				for (int i = 0; i < ((ArrayList) map.get(key)).size(); i++) {
					String tValue = (String) ((ArrayList) map.get(key)).get(i);
					if (!(key.equals(className) && tValue
							.equals(componentName))) {
						CSQLConstantValue val = (CSQLConstantValue) new CSQLVarcharValue(
								CSQLType.createVarChar(100));
						val.setValue(tValue);
						tempCfe1s[index++] = new CSQLConstantExpression(val);
					}
				}
				CSQLInConstraint inConstraint = new CSQLInConstraint(ownerComponent,
						tempCfe1s);
				CSQLAndConstraint ainConstraint = new CSQLAndConstraint(
						constraint1, inConstraint);

				complexWhereClause = (complexWhereClause == null) ? ainConstraint
						: new CSQLOrConstraint(complexWhereClause,
						ainConstraint);

			}
			// With nothing besides the top container, the map and tempLoadTable stay as they are.
			if (complexWhereClause == null)
				return;

			CSQLAndConstraint rand = new CSQLAndConstraint(or, complexWhereClause);

			select.setWhere(rand);
			IResultSet rs = ((IDBEngine) dbEngine.getObject())
					.executeQuery(select);
			CSQLFieldExpression pClass = new CSQLFieldExpression(
					new CSQLFieldString("parent_class"));
			CSQLFieldExpression pComponent = new CSQLFieldExpression(
					new CSQLFieldString("parent_id"));
			while (rs.next()) {
				String pc = rs.getString(1);
				String pcomp = rs.getString(2);
				// The same container may be returned more than once
				ArrayList pList = (ArrayList) map.get(pc);
				if (pList != null) {
					pList.remove(pcomp);
					if (pList.size() == 0) {
						map.remove(pc);
					}
				}

				CSQLConstantValue straightPVal = (CSQLConstantValue) new CSQLVarcharValue(
						CSQLType.createVarChar(100));
				straightPVal.setValue(pc);
				CSQLConstantExpression straightPClass = new CSQLConstantExpression(
						straightPVal);
				CSQLConstantValue straightPCVal = (CSQLConstantValue) new CSQLVarcharValue(
						CSQLType.createVarChar(100));
				straightPCVal.setValue(pcomp);
				CSQLConstantExpression straightPComponent = new CSQLConstantExpression(
						straightPCVal);

				CSQLCompareConstraint sConstraint1 = new CSQLCompareConstraint(
						pClass, CSQLComparisonOperator.EQUALS,
						straightPClass);
				CSQLCompareConstraint sConstraint2 = new CSQLCompareConstraint(
						pComponent, CSQLComparisonOperator.EQUALS,
						straightPComponent);
				CSQLAndConstraint sAnd = new CSQLAndConstraint(sConstraint1,
						sConstraint2);
				// Removes the shared container's component rows so that the geometry step keeps
				// them. Example: with m2 has_a Drawing d2 in the table and Drawing [d1, d2] in the
				// map, d2 leaves the map and its rows leave tempLoadTable.
				CSQLDelete sDelete = new CSQLDelete();
				sDelete.setTable(tempLoadTable);
				sDelete.setWhereClause(sAnd);
				((IDBEngine) dbEngine.getObject()).executeUpdate(sDelete);
			}
			rs.close();
		} catch (Exception e) {
			CProjectKernelException ex = new CProjectKernelException();
			ex.setMessage(e.getMessage());
			ex.setPreviousException(e);
			throw ex;
		}
	}

	/**
	 * Deletes from project_relations every row that points at the top container and every row
	 * owned by a container left in the map. It then deletes the map's containers from
	 * project_loadable_instances. Neither delete filters by timeline.
	 */
	private void deleteContainer(String parentClassName, String parentObjectId, HashMap<String,ArrayList<String>> relatedClassesToExclude) throws CProjectKernelException{
		try{
			CSQLDelete delete = new CSQLDelete();
			delete.setTable(new CSQLTableSourceString("project_relations"));

			CSQLFieldExpression parent_classExp= new CSQLFieldExpression(new CSQLFieldString("class"));
			CSQLFieldExpression parent_idExp=new CSQLFieldExpression(new CSQLFieldString("component"));
			CSQLFieldExpression related_classExp=new CSQLFieldExpression(new CSQLFieldString("relatedclass"));
			CSQLFieldExpression related_idExp=new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
			CSQLConstantValue compRelPattern= new CSQLVarcharValue(CSQLType.createVarChar(100));
			compRelPattern.setValue(parentClassName);
			CSQLConstantExpression compRelExp= new CSQLConstantExpression(compRelPattern);
			CSQLCompareConstraint cc1= new CSQLCompareConstraint(related_classExp,CSQLComparisonOperator.EQUALS,compRelExp);
			CSQLConstantValue idRelPattern=new CSQLVarcharValue(CSQLType.createVarChar(100));
			idRelPattern.setValue(parentObjectId);
			CSQLConstantExpression idRelExp= new CSQLConstantExpression(idRelPattern);
			CSQLCompareConstraint cc2= new CSQLCompareConstraint(related_idExp,CSQLComparisonOperator.EQUALS,idRelExp);
			CSQLConstraint andConstraint= new CSQLAndConstraint(cc1,cc2);

			// (class = key AND component IN (ids)) OR ... for every non-empty entry of the map
			CSQLConstraint orConstraint=null;


			for(String relClass : relatedClassesToExclude.keySet()) {
				CSQLConstantValue relPattern=new CSQLVarcharValue(CSQLType.createVarChar(100));
				relPattern.setValue(relClass);
				CSQLConstantExpression rel1Exp=new CSQLConstantExpression(relPattern);
				CSQLCompareConstraint percentLike_cpr = new CSQLCompareConstraint(parent_classExp, CSQLComparisonOperator.EQUALS, rel1Exp);
				ArrayList<String> idPatternList=relatedClassesToExclude.get(relClass);

				CSQLConstantExpression[] idExpressions;
				// Empty lists add no term. The map from deleteContainerComponents always holds the
				// top container, so orConstraint is non-null when called from there.
				if(idPatternList.size()!=0){
					idExpressions = new CSQLConstantExpression[idPatternList.size()];
					for(int j=0; j<idPatternList.size(); j++) {
						String idPattern =idPatternList.get(j);
						CSQLConstantValue id = new CSQLVarcharValue(CSQLType.createVarChar(100));
						id.setValue(idPattern);
						idExpressions[j] = new CSQLConstantExpression(id);
					}

					CSQLInConstraint classInCons = new CSQLInConstraint(parent_idExp,idExpressions);
					if(orConstraint==null)
						orConstraint=new CSQLAndConstraint(percentLike_cpr,classInCons);
					else{
						CSQLAndConstraint tempcity=new CSQLAndConstraint(percentLike_cpr,classInCons);
						orConstraint=new CSQLOrConstraint(orConstraint,tempcity);
					}
				}
			}
			CSQLConstraint whereClause;
			// Example: top container Model m1 with map {Model: [m1], Drawing: [d1]} gives
			// (relatedclass = 'Model' AND relatedcomponent = 'm1') OR ((class = 'Model' AND
			// component IN ('m1')) OR (class = 'Drawing' AND component IN ('d1'))). Entry order
			// follows the HashMap.
			if(orConstraint!=null)
				whereClause = new CSQLOrConstraint(andConstraint,orConstraint);
			else{
				whereClause=andConstraint;
			}
			delete.setWhereClause(whereClause);
			( (IDBEngine) dbEngine.getObject()).executeUpdate(delete);

			CSQLDelete delete2=new CSQLDelete();
			delete2.setTable(new CSQLTableSourceString("project_loadable_instances"));
			// Only the map part applies here, because loadable instances have no related side.
			delete2.setWhereClause(orConstraint);
			( (IDBEngine) dbEngine.getObject()).executeUpdate(delete2);
			fireEvent(CProjectKernelEvent.DELETE_CONTAINER);
		}
		catch(Exception exc){
			CProjectKernelException ep=new CProjectKernelException();
			ep.setPreviousException(exc);
			ep.setMessage(CI18n.getString("Unable to delete selected model"));
			throw ep;
		}
	}

	/**
	 * Loads every container in temp_components_table down to its Components into tempLoadTable. It
	 * then asks the component serializer for one aggregated model per distinct (parent_class,
	 * parent_id) pair. It returns whether any model was built and drops tempLoadTable before
	 * returning. componentSerializer is not checked here; the only caller checks it first.
	 */
	private boolean serializeAggregatedContainers(String classNameOfParentContainer, CSQLTable temp_components_table)throws CObjectEngineException{
		try{
			long start=System.currentTimeMillis(),end;
			( (ILog) log.getObject()).printLog("Retrieving Information from relation table",ILog.INFO);
			// With a table given, createInitialTempTable takes all of its rows, and
			// classNameOfParentContainer only has to be non-null. A null id selects recursiveLoad,
			// which attributes each Component to the container of its starting row.
			getComponentsTable(classNameOfParentContainer,null,temp_components_table);
			CSQLSelect select = new CSQLSelect();
			select.addFrom(tempLoadTable);
			CSQLFieldExpression pcl = new CSQLFieldExpression(tempLoadTable.getSQLField("parent_class"));
			select.addSelectExpresssion(pcl);
			CSQLFieldExpression pid = new CSQLFieldExpression(tempLoadTable.getSQLField("parent_id"));
			select.addSelectExpresssion(pid);
			select.setDistinct(true);

			IResultSet resultSet=((IDBEngine) dbEngine.getObject()).executeQuery(select);
			// Elapsed milliseconds are logged as seconds through the 0.001 factor.
			end=System.currentTimeMillis();
			( (ILog) log.getObject()).printLog("Finish Retrieving From Relation Table: "+(end-start)*0.001F,ILog.INFO);
			boolean modelCreated=false;
			while(resultSet.next()) {
				String parent_class=resultSet.getString(1);// parent class
				String parent_id=resultSet.getString(2);// parent id
				( (ILog) log.getObject()).printLog("Creating "+parent_class+" "+parent_id+" Model",ILog.INFO);
				((IComponentSerializer)  componentSerializer.getObject()).serializeAggregatedModel(parent_id, parent_class, null, tempLoadTable);
				modelCreated=true;
			}
			resultSet.close();
			dropTable(tempLoadTable);
			return modelCreated;
		}
		catch(Exception exc){
			CObjectEngineException ec=new CObjectEngineException();
			ec.setMessage(CI18n.getString("cannot retrieve components"));
			ec.setPreviousException(exc);
			throw ec;
		}
	}

	/**
	 * Returns null at once for a null parentClass and leaves tempLoadTable untouched. Otherwise it
	 * clears tempLoadTable without dropping it, so the next ComponentTable insert creates a new
	 * one. It then refreshes projectRelationsTable from relationTable's name and runs the load.
	 */
	private CSQLTable getComponentsTable(String parentClass, String parentId,CSQLTable tempComponents_table)throws CObjectEngineException {
		if(parentClass == null) return null;

		if(tempLoadTable != null) {
			tempLoadTable = null;
		}

		try {
			// Needs relationTable, so a project must be open.
			projectRelationsTable = ( (IViewComposer) viewComposer.getObject()).handleTable(relationTable.getName(),new CSQLTableName(relationTable.getName(),false));
			internalLoad(parentClass, parentId,tempComponents_table);
		}
		catch(Exception exc) {
			CObjectEngineException mdee = new CObjectEngineException();
			mdee.setMessage(CI18n.getString("Error retrieving components"));
			mdee.setPreviousException(exc);
			throw mdee;
		}
		return tempLoadTable;
	}

	/**
	 * Builds level 0 as temp_load0, walks it with the variant chosen by whether a single container
	 * id is given, and drops level 0. On failure it tries to drop level 0, ignores any failure of
	 * that drop, and wraps the original error.
	 */
	private void internalLoad(String parentClassName, String parentObjectId,CSQLTable temp_components_table) throws CObjectEngineException {
		CSQLTable tempLoad = null;
		try {
			temp_counter = 0;
			tempLoad=createInitialTempTable(temp_components_table,("temp_load"+temp_counter),parentClassName,parentObjectId);
			if(parentObjectId == null)
				recursiveLoad(tempLoad);
			else
				recursiveLoadIncludingSubContainer(tempLoad);
			dropTable(tempLoad);
		}
		catch(Exception exc) {
			if(tempLoad!=null){
				try{
					dropTable(tempLoad);
				}
				catch(Exception excpt){
				}
			}
			CObjectEngineException mdee = new CObjectEngineException();
			mdee.setMessage(CI18n.getString("Error retrieving components"));
			mdee.setPreviousException(exc);
			throw mdee;
		}
	}

	/**
	 * Walks "has_a" relations level by level. When no row of a level points at a non-Component,
	 * every row is written to tempLoadTable and the walk stops. Otherwise only the Component rows
	 * are written, and the next level is built from all rows. parent_class and parent_id are
	 * copied down unchanged, so each Component is attributed to the container the walk started
	 * from. The walk relies on the relations below the start having no cycle.
	 */
	private void recursiveLoad(CSQLTable temp_components_table) throws CObjectEngineException {
		try {

			CSQLType varchar = CSQLType.createVarChar(200);
			if(temp_components_table == null) return;

			CSQLSelect select = new CSQLSelect();
			select.addFrom(temp_components_table);

			// where relatedclass <> 'Component'
			CSQLFieldExpression relatedClass_fe = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
			CSQLConstantValue relatedClass_ce = new CSQLVarcharValue(varchar, "Component");
			CSQLConstantExpression et = new CSQLConstantExpression(relatedClass_ce);
			CSQLCompareConstraint wc1 = new CSQLCompareConstraint(relatedClass_fe,
					CSQLComparisonOperator.NOT_EQUAL_TO, et);
			select.setWhere(wc1);

			IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);

			// An empty level also lands here. The insert adds nothing but still creates
			// tempLoadTable.
			if(!resultSet.next()) {
				select=new CSQLSelect();
				select.addFrom(temp_components_table);
				CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("parent_class"));
				select.addSelectExpresssion(parent_class);
				CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("parent_id"));
				select.addSelectExpresssion(parent_id);
				// Aliased to component_id to fill the third column of tempLoadTable.
				CSQLFieldExpression related_id = new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"),"component_id");
				select.addSelectExpresssion(related_id);
				componentsToBeAdded.insertFromSelect(select);
				resultSet.close();
				return;
			}

			resultSet.close();

			select = new CSQLSelect();
			select.addFrom(temp_components_table);

			CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("parent_class"));
			select.addSelectExpresssion(parent_class);
			CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("parent_id"));
			select.addSelectExpresssion(parent_id);
			CSQLFieldExpression related_id	= new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"),"component_id");
			select.addSelectExpresssion(related_id);

			// where relatedclass = 'Component'
			relatedClass_fe = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
			relatedClass_ce = new CSQLVarcharValue(varchar, "Component");
			et = new CSQLConstantExpression(relatedClass_ce);
			wc1 = new CSQLCompareConstraint(relatedClass_fe,
					CSQLComparisonOperator.EQUALS, et);
			select.setWhere(wc1);

			componentsToBeAdded.insertFromSelect(select);

			// Example: Model m1 has_a Drawing d1 has_a Component c7. Level 0 holds the Drawing
			// row, so nothing is written. Level 1 holds only d1's Component row, so (Model, m1,
			// c7) is written.
			temp_counter++;
			CSQLTable tempLoad = createTempTable("temp_load"+temp_counter,temp_components_table);
			recursiveLoad(tempLoad);
			temp_counter--;
			// Each level table is dropped on the way back up, and temp_counter returns to the
			// value it had on entry.
			dropTable(tempLoad);

		} catch (Exception exc) {
			CObjectEngineException deee = new CObjectEngineException();
			deee.setMessage(CI18n.getString("Error Retrieving Components"));
			deee.setPreviousException(exc);
			throw deee;
		}
	}

	/**
	 * Same walk as recursiveLoad, except that parent_class and parent_id are taken from each row's
	 * own class and component. Each Component is therefore attributed to its direct container:
	 * with Model m1 has_a Drawing d1 has_a Component c7, the row written is (Drawing, d1, c7).
	 */
	private void recursiveLoadIncludingSubContainer(CSQLTable temp_components_table) throws CObjectEngineException {
		try {
			// The constant type here is varchar(40), compared with varchar(200) in recursiveLoad.
			CSQLType varchar = CSQLType.createVarChar(40);
			if(temp_components_table == null) return;

			CSQLSelect select = new CSQLSelect();
			select.addFrom(temp_components_table);

			// where relatedclass <> 'Component'
			CSQLFieldExpression related_classFieldExpression = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
			CSQLConstantValue related_classConstant = new CSQLVarcharValue(varchar, "Component");
			CSQLConstantExpression related_classConstantExpression = new CSQLConstantExpression(related_classConstant);
			CSQLCompareConstraint wc1 = new CSQLCompareConstraint(related_classFieldExpression,
					CSQLComparisonOperator.NOT_EQUAL_TO, related_classConstantExpression);
			select.setWhere(wc1);

			IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(select);

			if(!resultSet.next()) {
				select=new CSQLSelect();
				select.addFrom(temp_components_table);
				CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("class"),"parent_class");
				select.addSelectExpresssion(parent_class);
				CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("component"),"parent_id");
				select.addSelectExpresssion(parent_id);
				CSQLFieldExpression related_id = new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"),"component_id");
				select.addSelectExpresssion(related_id);
				componentsToBeAdded.insertFromSelect(select);
				resultSet.close();
				return;
			}

			resultSet.close();

			select = new CSQLSelect();
			select.addFrom(temp_components_table);

			// Not aliased here; the base case above aliases the same three columns as
			// parent_class, parent_id and component_id.
			CSQLFieldExpression parent_class = new CSQLFieldExpression(temp_components_table.getSQLField("class"));
			select.addSelectExpresssion(parent_class);
			CSQLFieldExpression parent_id = new CSQLFieldExpression(temp_components_table.getSQLField("component"));
			select.addSelectExpresssion(parent_id);
			CSQLFieldExpression related_id	= new CSQLFieldExpression(temp_components_table.getSQLField("relatedcomponent"));
			select.addSelectExpresssion(related_id);

			// where relatedclass = 'Component'
			related_classFieldExpression = new CSQLFieldExpression(temp_components_table.getSQLField("relatedclass"));
			related_classConstant = new CSQLVarcharValue(varchar, "Component");
			related_classConstantExpression = new CSQLConstantExpression(related_classConstant);
			wc1 = new CSQLCompareConstraint(related_classFieldExpression,
					CSQLComparisonOperator.EQUALS, related_classConstantExpression);
			select.setWhere(wc1);

			componentsToBeAdded.insertFromSelect(select);

			temp_counter++;
			CSQLTable tempLoad = createTempTable("temp_load"+temp_counter,temp_components_table);
			recursiveLoadIncludingSubContainer(tempLoad);
			temp_counter--;
			dropTable(tempLoad);

		} catch (Exception exc) {
			CObjectEngineException deee = new CObjectEngineException();
			deee.setMessage(CI18n.getString("Error Retrieving Components"));
			deee.setPreviousException(exc);
			throw deee;
		}
	}

	// builds the next level: the "has_a" relations of the objects related in childTemp
	private CSQLTable createTempTable(String tName, CSQLTable childTemp) throws Exception {

		// Joins projectRelationsTable, aliased temp_proj_rels, with childTemp where
		// temp_proj_rels.class = relatedclass and component = relatedcomponent, keeping only
		// "has_a" rows. The result has the same six columns as level 0: parent_class and parent_id
		// copied from childTemp, then the relation's class, component, relatedclass and
		// relatedcomponent. Both recursive loads can therefore read every level the same way.
		CSQLTableName temp = new CSQLTableName(tName, true);
		CSQLAliasedTable alias = new CSQLAliasedTable(projectRelationsTable,"temp_proj_rels");
		CSQLSelect select	= new CSQLSelect();

		CSQLField field			= (alias.getSQLField("class"));
		CSQLFieldExpression fieldExpression1 = new CSQLFieldExpression(field);

		CSQLField field1			= (childTemp.getSQLField("relatedclass"));
		CSQLFieldExpression fieldExpression2 = new CSQLFieldExpression(field1);
		CSQLCompareConstraint compareConstraint1 = new CSQLCompareConstraint(fieldExpression1,CSQLComparisonOperator.EQUALS,fieldExpression2);

		CSQLField field2			= (alias.getSQLField("component"));
		CSQLFieldExpression fieldExpression3 = new CSQLFieldExpression(field2);

		CSQLField field3			= (childTemp.getSQLField("relatedcomponent"));
		CSQLFieldExpression fieldExpression4 = new CSQLFieldExpression(field3);
		CSQLCompareConstraint compareConstraint2 = new CSQLCompareConstraint(fieldExpression3,CSQLComparisonOperator.EQUALS,fieldExpression4);

		CSQLAndConstraint andClause = new CSQLAndConstraint(compareConstraint1,compareConstraint2);

		CSQLFieldExpression pcn = new CSQLFieldExpression(alias.getSQLField("relationname"));
		CSQLConstantValue pc = new CSQLVarcharValue(CSQLType.createVarChar(100),"has_a");
		CSQLConstantExpression pcExp = new CSQLConstantExpression(pc);

		CSQLCompareConstraint weqal = new CSQLCompareConstraint(pcn,CSQLComparisonOperator.EQUALS,pcExp);
		andClause = new CSQLAndConstraint(andClause,weqal);

		CSQLJoin fromClause = new CSQLJoin(alias,childTemp,CSQLJoin.INNER_JOIN,andClause);

		select.addFrom(fromClause);

		CSQLFieldExpression parent_class = new CSQLFieldExpression(childTemp.getSQLField("parent_class"));
		CSQLFieldExpression parent_id	= new CSQLFieldExpression(childTemp.getSQLField("parent_id"));

		select.addSelectExpresssion(parent_class);
		select.addSelectExpresssion(parent_id);

		select.addSelectExpresssion(fieldExpression1);
		select.addSelectExpresssion(fieldExpression3);

		CSQLFieldExpression related_class = new CSQLFieldExpression(alias.getSQLField("relatedclass"));
		select.addSelectExpresssion(related_class);
		CSQLFieldExpression related_id	= new CSQLFieldExpression(alias.getSQLField("relatedcomponent"));
		select.addSelectExpresssion(related_id);

		return ( (IViewComposer) viewComposer.getObject()).createTable(tName,select,temp);

	}

	/**
	 * Builds level 0 with the columns parent_class and parent_id (copies of class and component),
	 * then class, component, relatedclass and relatedcomponent. From projectRelationsTable it
	 * keeps the "has_a" rows owned by parentClass, and by parentId as well when one is given.
	 * Example: Model m1 has_a Drawing d1 gives (Model, m1, Model, m1, Drawing, d1).
	 */
	private CSQLTable createInitialTempTable(CSQLTable temporaryTable, String tName, String parentClass, String parentId) throws Exception {

		CSQLTable fromClause=null;
		if(temporaryTable != null) {
			fromClause = temporaryTable;
		} else {
			fromClause = projectRelationsTable;
		}

		CSQLTableName temp = new CSQLTableName(tName, true);
		// Varchar(40) type for the class and id constants.
		CSQLType varchar = CSQLType.createVarChar(40);

		CSQLSelect select	= new CSQLSelect();

		select.addFrom(fromClause);

		CSQLAndConstraint andClause = null;

		CSQLFieldExpression parent_class = new CSQLFieldExpression(fromClause.getSQLField("class"),"parent_class");
		CSQLFieldExpression parent_id	= new CSQLFieldExpression(fromClause.getSQLField("component"),"parent_id");

		CSQLFieldExpression related_class = new CSQLFieldExpression(fromClause.getSQLField("class"));
		CSQLFieldExpression related_id	= new CSQLFieldExpression(fromClause.getSQLField("component"));

		CSQLFieldExpression r_class = new CSQLFieldExpression(fromClause.getSQLField("relatedclass"));
		CSQLFieldExpression r_id	= new CSQLFieldExpression(fromClause.getSQLField("relatedcomponent"));

		CSQLFieldExpression cn = new CSQLFieldExpression(fromClause.getSQLField("relationname"));
		CSQLConstraint headClasswc = null , headIdwc = null;
		// only the project relations table is filtered; a given temporary table is taken whole
		if(temporaryTable == null) {
			CSQLConstantValue whereClass = new CSQLVarcharValue(varchar, parentClass);
			CSQLConstantExpression whereClassCE = new CSQLConstantExpression(whereClass);
			headClasswc = new CSQLCompareConstraint(related_class,
					CSQLComparisonOperator.EQUALS, whereClassCE);

			if(parentId != null) {
				whereClass = new CSQLVarcharValue(varchar, parentId);
				whereClassCE = new CSQLConstantExpression(whereClass);
				headIdwc = new CSQLCompareConstraint(related_id,
						CSQLComparisonOperator.EQUALS, whereClassCE);

				headClasswc = new CSQLAndConstraint(headClasswc,headIdwc);
			}

			CSQLConstantValue pc = new CSQLVarcharValue(CSQLType.createVarChar(100),"has_a");
			CSQLConstantExpression pcExp = new CSQLConstantExpression(pc);

			CSQLCompareConstraint weqal = new CSQLCompareConstraint(cn,CSQLComparisonOperator.EQUALS,pcExp);
			andClause = new CSQLAndConstraint(headClasswc,weqal);

		}
		select.addSelectExpresssion(parent_class);
		select.addSelectExpresssion(parent_id);
		select.addSelectExpresssion(related_class);
		select.addSelectExpresssion(related_id);

		select.addSelectExpresssion(r_class);
		select.addSelectExpresssion(r_id);

		select.setWhere(andClause);

		return ( (IViewComposer) viewComposer.getObject()).createTable(tName,select,temp);

	}

	/**
	 * A null table is ignored, so callers can pass optional results straight in.
	 */
	private void dropTable(CSQLTable temporaryTable) throws Exception {

		if(temporaryTable != null){
			CSQLDropTable dt = new CSQLDropTable(temporaryTable);
			( (IDBEngine) dbEngine.getObject()).executeUpdate(dt);
		}
	}

	@Override
	public void deleteDrawingProjectRelation(String parentClassName, String parentObjectId) throws CProjectKernelException {
		String [][] tmp = { { parentClassName, parentObjectId } };
		deleteDrawingProjectRelation(tmp);
	}

	/**
	 * Same flow as deleteProjectRelation(String[][]), but "Drawing" instead of "Model" is the
	 * class id deleted recursively. Other rows lose only their direct "has_a" links to Components.
	 * Drawings are walked through the relations they own, and every relation marked round by round
	 * is deleted.
	 */
	private void deleteDrawingProjectRelation(String[][] theObjectsToDelete)throws CProjectKernelException {
		try{
			IViewComposer composer = (IViewComposer) viewComposer.getObject();
			CSQLTable relTable = composer.handleTable("project_relations", new CSQLTableName("project_relations", false));

			List nonDrawings = new ArrayList();
			List drawings = new ArrayList();
			// A null class id throws inside the try and is rethrown as a CProjectKernelException.
			for(int i = 0;i< theObjectsToDelete.length;i++){
				String[] obj = new String[]{theObjectsToDelete[i][0], theObjectsToDelete[i][1]};
				if (!theObjectsToDelete[i][0].equals("Drawing"))
					nonDrawings.add(obj);
				else
					drawings.add(obj);
			}

			// delete non drawings
			String[][] delObjects = (String[][]) nonDrawings.toArray((String[][])Array.newInstance(String.class, new int[] { 0, 0 }));
			if (delObjects.length>0){
				// create a temporary table holding the objects to delete
				String tableNameStr = "temp_aggregations"+System.currentTimeMillis();
				// A regular table, not a temporary one, dropped explicitly after the delete.
				CSQLCreateTable tCreate = new CSQLCreateTable(new CSQLTableName(tableNameStr, false));
				tCreate.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(200), false, null));
				tCreate.addField(new CSQLCreateTableField("component", CSQLType.createVarChar(200), false, null));
				CSQLTable tempTable = ((IViewComposer)viewComposer.getObject()).createTable(tableNameStr, tCreate);

				CSQLField tempClassField = tempTable.getSQLField("class");
				CSQLField tempComponentField = tempTable.getSQLField("component");

				CSQLInsert insert = new CSQLInsert(tempTable);
				insert.addFieldValue(tempClassField, new CSQLPlaceholderValue());
				insert.addFieldValue(tempComponentField, new CSQLPlaceholderValue());

				Object[][] params = new Object[delObjects.length][2];
				for(int i=0;i<delObjects.length;i++){
					params[i][0] = delObjects[i][0];
					params[i][1] = delObjects[i][1];
				}
				CSQLBatchStatement bStatement = new CSQLBatchStatement(insert);
				bStatement.setParams(params);
				((IDBEngine)dbEngine.getObject()).executeUpdate(bStatement);

				CSQLEnableAllIndexs enableIndexes = new CSQLEnableAllIndexs(tempTable, true);
				((IDBEngine)dbEngine.getObject()).executeUpdate(enableIndexes);

				// Build Where
				CSQLCompareConstraint constraint = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("component")),CSQLComparisonOperator.EQUALS,new CSQLFieldExpression(tempComponentField));
				CSQLCompareConstraint c1 = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("class")),CSQLComparisonOperator.EQUALS,new CSQLFieldExpression(tempClassField));
				CSQLAndConstraint constraint2 = new CSQLAndConstraint(constraint, c1);
				CSQLCompareConstraint c2 = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("relationname")),CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "has_a")));
				CSQLCompareConstraint c3 = new CSQLCompareConstraint(new CSQLFieldExpression(relTable.getSQLField("relatedclass")),CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(sqlType, "Component")));
				CSQLAndConstraint theAndConstraint = new CSQLAndConstraint(constraint2, c2);
				theAndConstraint = new CSQLAndConstraint(theAndConstraint, c3);

				// Deletes matching rows whose relation is "has_a" and whose related class is
				// "Component". Rows that point at other containers stay. No timeline filter is
				// applied.
				CSQLCompositeDelete delete = new CSQLCompositeDelete(relTable, tempTable, theAndConstraint);
				((IDBEngine)dbEngine.getObject()).executeUpdate(delete);

				// Clean the temp table
				CSQLDropTable dropTableObj = new CSQLDropTable();
				dropTableObj.setTable(tempTable);
				try{
					((IDBEngine) dbEngine.getObject()).executeUpdate(dropTableObj);
				}catch(Exception e){
				// ignore, it is just trash
				}
			}

			// delete drawings
			String[][] drawObjects = (String[][]) drawings.toArray((String[][])Array.newInstance(String.class, new int[] { 0, 0 }));
			// A null result returns early; event 7 and the aggregation sync then run only if
			// non-drawings were deleted above.
			CSQLTable allUniqueObjects = insertLoadableObject(relTable, drawObjects);
			// With no drawing rows the batch inserts nothing and null comes back, so a call that
			// holds only non-drawing rows always ends in this branch.
			if (allUniqueObjects == null) {
				if (nonDrawings.size() > 0) {
					this.fireEvent(CProjectKernelEvent.DELETE_RELATIONS);
					((IAggregationManager) aggregationManager.getObject()).syncWithProjectRelations();
				}
				return;
			}

			// Children of the drawings are recorded first, and unique objects are appended in each
			// round.
			CSQLTable instancesTable = addToInstancesTable(null, allUniqueObjects, "child_class", "child_id", null);

			CSQLTable leftRelations;
			CSQLTable uniqueObjects;

			CSQLSelect select = new CSQLSelect();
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
			// Rounds follow the same steps as in deleteProjectRelation. leftRelations are the
			// relations not yet marked, and uniqueObjects are the marked rows' containers that own
			// none of them. The relations whose child is such a container are marked and become
			// the next round's input.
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

				// A -1 from a missing count row also ends the loop.
				int sum = getRowCount (uniqueObjects);
				dropTable(uniqueObjects);

				// stop once no unique objects are left
				if (sum <= 0) break;

				addToRelationsTable(allUniqueObjects, orgObjectToView);

				// The first round's input is the select source, which is not dropped.
				if (relationsToView instanceof CSQLTable)
					dropTable((CSQLTable)relationsToView);

				relationsToView = leftRelations;
			}

			// The last round's leftRelations were never handed on, so they are dropped here.
			dropTable(leftRelations);

			// delete the selected elements from the relations table
			CSQLTable relationsFields = changeToRelationFields(allUniqueObjects);
			// Deletes the rows equal to a marked row on all five columns, across all timelines.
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

			// The previous round's leftRelations.
			if (relationsToView instanceof CSQLTable)
				dropTable((CSQLTable) relationsToView);

			dropTable(instancesTable);
			dropTable(allUniqueObjects);

			this.fireEvent(CProjectKernelEvent.DELETE_RELATIONS);
			((IAggregationManager) aggregationManager.getObject()).syncWithProjectRelations();
		}catch (Exception e){
			CProjectKernelException projExeceoption = new CProjectKernelException();
			projExeceoption.setPreviousException(e);
			projExeceoption.setMessage(e.getMessage());
			throw projExeceoption;
		}
	}

	/**
	 * A null or empty list returns before any SQL runs and fires no event.
	 */
	public void deleteDrawingProjectRelation(ArrayList<String[]> list)throws CProjectKernelException {
		if (list == null || list.size() == 0)
			return;

		// Preallocated with size-by-2 dimensions; toArray overwrites the rows with the list's own
		// arrays.
		String[][] stuff = list.toArray((String[][])Array.newInstance(String.class, new int[] { list.size(), 2 }));
		deleteDrawingProjectRelation(stuff);
	}

	/**
	 * Read operations and removeChild only delegate to the wrapped engine. The add operations also
	 * write a row to relationTable, stamped with the current timeline id, and the remove operations
	 * delete the matching rows. Each method calls oldContainerRelationEngine first and only then
	 * writes relationTable, so the wrapped engine's change stands even when the table write fails.
	 */
	public class ProjectContainerRelationEngine implements IContainerRelationEngine{

		/**
		 * Engine found under CONTAINER_RELATION_ENGINE during init. Every read and every relation
		 * change is delegated to it.
		 */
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

		/**
		 * Forwarded only; project_relations is not changed.
		 */
		public boolean removeChild(CContainer theContainer, CComponent theComponent) {
			return oldContainerRelationEngine.removeChild(theContainer, theComponent);
		}

		public void addExternalRelation(
				CContainer theParentContainer, String theRelation, CComponent theChildComponent) {
			// The wrapped engine goes first, and its change stands even if the row insert below
			// fails.
			oldContainerRelationEngine.addExternalRelation(theParentContainer, theRelation, theChildComponent);

			try{
				CSQLType varcharType = CSQLType.createVarChar(200);

				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);

				// Values are placed by field position and expect the order class, component,
				// relationname, relatedclass, relatedcomponent, timeline_id created by
				// createTables.
				CSQLField[] fields = relationTable.getSQLFields();

				CSQLInsert insert = new CSQLInsert(relationTable);
				insert.addFieldValue(fields[0], new CSQLVarcharValue(varcharType, theParentContainer.getClassId()));
				insert.addFieldValue(fields[1], new CSQLVarcharValue(varcharType, theParentContainer.getComponentId()));
				insert.addFieldValue(fields[2], new CSQLVarcharValue(varcharType, theRelation));
				insert.addFieldValue(fields[3], new CSQLVarcharValue(varcharType, theChildComponent.getClassId()));
				insert.addFieldValue(fields[4], new CSQLVarcharValue(varcharType, theChildComponent.getComponentId()));
				// Each new row is stamped with the timeline that is current at the time of the
				// call.
				String currentTimeLineId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();
				insert.addFieldValue(fields[5], new CSQLVarcharValue(varcharType, currentTimeLineId));

				((IDBEngine) dbEngine.getObject()).executeUpdate(insert);

				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			}catch(Exception e){
				// The original exception goes to the exception manager when one exists, and the
				// transaction is then rolled back. This method itself rethrows nothing.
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
			// String form of the same insert, with the ids given directly instead of read from the
			// container and component.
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
		 * Rolls back and then turns auto-commit back on. Each step swallows its own failure, so
		 * the second step runs even when the first fails.
		 */
		private void restoreAfterFailedInsert() {
			try {
				((IDBEngine) dbEngine.getObject()).rollback();
			} catch (Exception e) {
			}
			try {
				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			} catch (Exception e) {
			}
		}

		public void addExternalRelations(CContainer[] theParentContainers, String theRelation, CComponent[] theChildComponents) {
			oldContainerRelationEngine.addExternalRelations(theParentContainers, theRelation, theChildComponents);

			try{
				((IDBEngine) dbEngine.getObject()).setAutoCommit(false);

				CSQLField[] fields = relationTable.getSQLFields();

				CSQLInsert insert = new CSQLInsert(relationTable);
				// One placeholder per field of relationTable, in field order.
				for(int i=0;i<fields.length;i++){
					insert.addFieldValue(fields[i], new CSQLPlaceholderValue());
				}

				String currentTimeLineId = ((ITimelineManager) timelineManager.getObject()).getTimelineId();

				// Rows pair theParentContainers[i] with theChildComponents[i], so the child array
				// must be at least as long as the parent array.
				Object[][] params = new Object[theParentContainers.length][fields.length];

				int i=0;
				ArrayList paramList = new ArrayList();
				for(i=0;i<theParentContainers.length;i++){
					Object[] param = new Object[fields.length];
					int j=0;
					// Only the first six slots are set; any further field gets a null parameter.
					param[j++] = theParentContainers[i].getClassId();
					param[j++] = theParentContainers[i].getComponentId();
					param[j++] = theRelation;
					param[j++] = theChildComponents[i].getClassId();
					param[j++] = theChildComponents[i].getComponentId();
					param[j++] = currentTimeLineId;
					paramList.add(param);
				}

				// params already has the list's size, so toArray fills it in place.
				paramList.toArray(params);

				CSQLBatchStatement bStatement = new CSQLBatchStatement(insert);
				bStatement.setParams(params);
				((IDBEngine) dbEngine.getObject()).executeUpdate(bStatement);

				((IDBEngine) dbEngine.getObject()).setAutoCommit(true);
			}catch(CDBEngineException e){
				// Both catches roll back, turn auto-commit back on, and report to the exception
				// manager when one exists.
				restoreAfterFailedInsert();
				if(exceptionManager != null){
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
			}catch(Exception e){
				restoreAfterFailedInsert();
				if(exceptionManager != null){
					((IExceptionManager) exceptionManager.getObject()).throwException(e);
				}
			}
		}

		public void addExternalRelations(String containerClassId,
				String[] containerId, String relationName, String componentClassId,
				String[] componentId)
		{
			oldContainerRelationEngine.addExternalRelations(containerClassId,
					containerId, relationName, componentClassId, componentId);
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLInsert sqlInsert = new CSQLInsert(relationTable);
				int fieldCount = sqlFields.length;
				// a trailing relation_id column is not filled in by the insert
				if ((sqlFields[sqlFields.length - 1]).getName().equals(
						"relation_id"))
				{
					fieldCount--;
				}
				for (int i = 0; i < fieldCount; i++)
				{
					sqlInsert.addFieldValue(sqlFields[i],
							new CSQLPlaceholderValue());
				}
				String timelineId = ((ITimelineManager)(timelineManager
						.getObject())).getTimelineId();
				// containerId[i] pairs with componentId[i], so componentId must be at least as
				// long as containerId.
				Object[][] params = new Object[containerId.length][fieldCount];
				ArrayList paramSets = new ArrayList();
				for (int i = 0; i < containerId.length; i++)
				{
					Object[] oneParamSet = new Object[fieldCount];
					oneParamSet[0] = containerClassId;
					oneParamSet[1] = containerId[i];
					oneParamSet[2] = relationName;
					oneParamSet[3] = componentClassId;
					oneParamSet[4] = componentId[i];
					oneParamSet[5] = timelineId;
					paramSets.add(oneParamSet);
				}
				paramSets.toArray(params);
				CSQLBatchStatement sqlBatchStatement = new CSQLBatchStatement(
						sqlInsert);
				sqlBatchStatement.setParams(params);
				((IDBEngine)(dbEngine.getObject()))
						.executeUpdate(sqlBatchStatement);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (CDBEngineException e)
			{
				restoreAfterFailedInsert();
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
				}
			}
			catch (Exception e)
			{
				restoreAfterFailedInsert();
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
				}
			}
		}

		public boolean removeExternalRelation(String containerClassId,
				String containerId, String relationName, String componentClassId,
				String componentId)
		{
			// A false from the wrapped engine returns false before project_relations is touched.
			boolean result = oldContainerRelationEngine.removeExternalRelation(
					containerClassId, containerId, relationName, componentClassId,
					componentId);
			if (!result) return false;
			try
			{
				CSQLType sqlVarcharType = CSQLType.createVarChar(200);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLCompareConstraint classIdConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[0]),
						CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType, containerClassId)));
				CSQLCompareConstraint idConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, containerId)));
				CSQLCompareConstraint relationConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[2]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, relationName)));
				CSQLCompareConstraint componentClassConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[3]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, componentClassId)));
				CSQLCompareConstraint componentConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[4]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, componentId)));
				// Only the row of the current timeline is deleted; the same relation in other
				// timelines stays.
				String timelineId = ((ITimelineManager)(timelineManager
						.getObject())).getTimelineId();
				CSQLCompareConstraint timelineConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[5]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, timelineId)));
				CSQLAndConstraint containerConstraint = new CSQLAndConstraint(
						classIdConstraint, idConstraint);
				CSQLAndConstraint relationComponentConstraint = new CSQLAndConstraint(
						relationConstraint, componentClassConstraint);
				CSQLAndConstraint relationConstraints = new CSQLAndConstraint(
						relationComponentConstraint, componentConstraint);
				CSQLAndConstraint timelineConstraints = new CSQLAndConstraint(
						relationConstraints, timelineConstraint);
				sqlDelete.setWhereClause(new CSQLAndConstraint(
						containerConstraint, timelineConstraints));
				((IDBEngine)(dbEngine.getObject())).executeUpdate(sqlDelete);

				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (CDBEngineException e)
			{
				// Failures are reported when an exception manager exists, and the method returns
				// false. The wrapped engine's removal is not undone.
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
				}
				return false;
			}
			catch (Exception e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
				}
				return false;
			}
			return true;
		}

		public boolean removeExternalRelations(CContainer[] container,
				String relationName, CComponent[] component)
		{
			boolean result = oldContainerRelationEngine
					.removeExternalRelations(container, relationName, component);
			if (!result) return false;
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLConstraint whereConstraint = null;
				// Builds field0 = ? AND field1 = ? AND so on over every field of relationTable,
				// nested from the left, and matched against each parameter row by position.
				for (int i = 0; i < sqlFields.length; i++)
				{
					CSQLCompareConstraint currentConstraint = new CSQLCompareConstraint(
							new CSQLFieldExpression(sqlFields[i]),
							CSQLComparisonOperator.EQUALS,
							new CSQLPlaceholderExpression(
							new CSQLPlaceholderValue()));

					if (whereConstraint == null)
					{
						whereConstraint = currentConstraint;
					}
					else
					{
						whereConstraint = new CSQLAndConstraint(
								whereConstraint, currentConstraint);
					}
				}
				String timelineId = ((ITimelineManager)(timelineManager
						.getObject())).getTimelineId();
				// Rows have sqlFields.length slots with the first six filled; container[i] pairs
				// with component[i].
				Object[][] params = new Object[container.length][sqlFields.length];
				ArrayList paramSets = new ArrayList();
				for (int i = 0; i < container.length; i++)
				{
					Object[] oneSet = new Object[sqlFields.length];
					oneSet[0] = container[i].getClassId();
					oneSet[1] = container[i].getComponentId();
					oneSet[2] = relationName;
					oneSet[3] = component[i].getClassId();
					oneSet[4] = component[i].getComponentId();
					oneSet[5] = timelineId;
					paramSets.add(oneSet);
				}
				paramSets.toArray(params);
				sqlDelete.setWhereClause(whereConstraint);
				CSQLBatchStatement sqlBatchStatement = new CSQLBatchStatement(
						sqlDelete);
				sqlBatchStatement.setParams(params);
				((IDBEngine)(dbEngine.getObject()))
						.executeUpdate(sqlBatchStatement);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (Exception e)
			{
				// With an exception manager, the failure is reported and false is returned.
				// Without one, a rollback is tried, and false is returned either way.
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
					return false;
				}
				else
				{
					try
					{
						((IDBEngine)(dbEngine.getObject())).rollback();
					}
					catch (Exception ex)
					{
						if (exceptionManager != null)
						{
							((IExceptionManager)(exceptionManager.getObject()))
									.throwException(e);
						}
					}
					return false;
				}
			}
			return true;
		}

		public boolean removeExternalRelation(CContainer container,
				String relationName, CComponent component)
		{
			boolean result = oldContainerRelationEngine.removeExternalRelation(
					container, relationName, component);
			// Same flow as the string overload, with the ids read from the container and the
			// component.
			if (!result) return false;
			try
			{
				CSQLType sqlVarcharType = CSQLType.createVarChar(200);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLCompareConstraint classIdConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[0]),
						CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType, container
						.getClassId())));
				CSQLCompareConstraint idConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[1]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, container.getComponentId())));
				CSQLCompareConstraint relationConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[2]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, relationName)));
				CSQLCompareConstraint componentClassConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[3]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, component.getClassId())));
				CSQLCompareConstraint componentConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[4]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, component.getComponentId())));
				String timelineId = ((ITimelineManager)(timelineManager
						.getObject())).getTimelineId();
				CSQLCompareConstraint timelineConstraint = new CSQLCompareConstraint(
						new CSQLFieldExpression(sqlFields[5]),
						CSQLComparisonOperator.EQUALS,
						new CSQLConstantExpression(new CSQLVarcharValue(
						sqlVarcharType, timelineId)));
				CSQLAndConstraint containerConstraint = new CSQLAndConstraint(
						classIdConstraint, idConstraint);
				CSQLAndConstraint relationComponentConstraint = new CSQLAndConstraint(
						relationConstraint, componentClassConstraint);
				CSQLAndConstraint relationConstraints = new CSQLAndConstraint(
						relationComponentConstraint, componentConstraint);
				CSQLAndConstraint timelineConstraints = new CSQLAndConstraint(
						relationConstraints, timelineConstraint);
				sqlDelete.setWhereClause(new CSQLAndConstraint(
						containerConstraint, timelineConstraints));
				((IDBEngine)(dbEngine.getObject())).executeUpdate(sqlDelete);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (CDBEngineException e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
				}
				return false;
			}
			catch (Exception e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
				}
				return false;
			}
			return true;
		}

		public boolean removeExternalRelations(String containerClassId,
				String[] containerId, String relationName, String componentClassId,
				String[] componentId)
		{
			boolean result = oldContainerRelationEngine
					.removeExternalRelations(containerClassId, containerId,
					relationName, componentClassId, componentId);
			// Same flow as the container-array overload, with one container class and one
			// component class for every pair.
			if (!result) return false;
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLField[] sqlFields = relationTable.getSQLFields();
				CSQLDelete sqlDelete = new CSQLDelete(relationTable);
				CSQLConstraint whereConstraint = null;
				for (int i = 0; i < sqlFields.length; i++)
				{
					CSQLCompareConstraint currentConstraint = new CSQLCompareConstraint(
							new CSQLFieldExpression(sqlFields[i]),
							CSQLComparisonOperator.EQUALS,
							new CSQLPlaceholderExpression(
							new CSQLPlaceholderValue()));
					if (whereConstraint == null)
					{
						whereConstraint = currentConstraint;
					}
					else
					{
						whereConstraint = new CSQLAndConstraint(
								whereConstraint, currentConstraint);
					}
				}
				String timelineId = ((ITimelineManager)(timelineManager
						.getObject())).getTimelineId();
				Object[][] params = new Object[containerId.length][sqlFields.length];
				ArrayList paramSets = new ArrayList();
				for (int i = 0; i < containerId.length; i++)
				{
					Object[] oneSet = new Object[sqlFields.length];
					oneSet[0] = containerClassId;
					oneSet[1] = containerId[i];
					oneSet[2] = relationName;
					oneSet[3] = componentClassId;
					oneSet[4] = componentId[i];
					oneSet[5] = timelineId;
					paramSets.add(oneSet);
				}
				paramSets.toArray(params);
				sqlDelete.setWhereClause(whereConstraint);
				CSQLBatchStatement sqlBatchStatement = new CSQLBatchStatement(
						sqlDelete);
				sqlBatchStatement.setParams(params);
				((IDBEngine)(dbEngine.getObject()))
						.executeUpdate(sqlBatchStatement);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (Exception e)
			{
				if (exceptionManager != null)
				{
					((IExceptionManager)(exceptionManager.getObject()))
							.throwException(e);
					return false;
				}
				else
				{
					try
					{
						((IDBEngine)(dbEngine.getObject())).rollback();
					}
					catch (Exception ex)
					{
						if (exceptionManager != null)
						{
							((IExceptionManager)(exceptionManager.getObject()))
									.throwException(e);
						}
					}
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Wraps oldObjectEngine, to which every call is forwarded. The aggregations first write their
	 * relation and aggregation data through SQL, the populateContainer overloads that take a select
	 * or a class view first write rows into relationTable, and depopulateContainer first removes the
	 * matching "has_a" rows of the current timeline from it.
	 */
	private class CProjectObjectEngine implements IObjectEngine
	{

		/**
		 * Varchar(200) type of the constant values that this wrapper writes.
		 */
		private CSQLType sqlVarcharType = CSQLType.createVarChar(200);

		/**
		 * Alias of the caller's select inside the composed statements; the field references below
		 * name it explicitly.
		 */
		private String selectAliasName = "v1";

		public void unloadContainers(CSQLView containerView,
				CSQLView sourceView) throws CObjectEngineException
		{
			CProjectKernel.this.oldObjectEngine.unloadContainers(containerView,
					sourceView);
		}

		public CComponent add(CComponent component) throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component);
		}

		public CComponent add(CComponent component, boolean keepIds)
				throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component, keepIds);
		}

		public CComponent[] add(CComponent[] component)
				throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component);
		}

		public CComponent[] add(CComponent[] component, boolean keepIds)
				throws CObjectEngineException
		{
			return CProjectKernel.this.oldObjectEngine.add(component, keepIds);
		}

		public String getInstancesTableName()
		{
			return CProjectKernel.this.oldObjectEngine.getInstancesTableName();
		}

		public String getLockedTableName()
		{
			return CProjectKernel.this.oldObjectEngine.getLockedTableName();
		}

		public String getRelationsTableName()
		{
			return CProjectKernel.this.oldObjectEngine.getRelationsTableName();
		}

		public String getInstancesTableReference()
		{
			return oldObjectEngine.getInstancesTableReference();
		}

		public String getRelationsTableReference()
		{
			return oldObjectEngine.getRelationsTableReference();
		}

		public boolean isInstancesEmpty()
		{
			return oldObjectEngine.isInstancesEmpty();
		}

		public void addObjectEngineListener(IObjectEngineListener listener)
		{
			oldObjectEngine.addObjectEngineListener(listener);
		}

		/**
		 * Builds SELECT keyField FROM the view's SQL view WHERE constraint. Returns null when the
		 * view has no key field.
		 */
		private CSQLSelect classView2Select(CClassView view, CSQLConstraint constraint)
				throws Exception
		{
			CSQLView sqlView = view.getView().getSQLView();
			CSQLField sqlField = view.getKeyField();
			if (sqlField == null)
				return null;
			CSQLSelect select = new CSQLSelect();
			select.addSelectExpresssion(new CSQLFieldExpression(sqlField));
			select.addFrom(sqlView);
			select.setWhere(constraint);
			return select;
		}

		public CContainer[] aggregate(String curClassName, String viewClassName, CSQLSelect realSelect, String curField, String viewField)
				throws CObjectEngineException
		{
			// Defaults: storeInstances true, no relation name (so "has_a"), isConstraintable false
			// and no aggregation.
			return aggregate(curClassName, viewClassName, realSelect, curField, viewField, true,null, false);
		}

		private CSQLConstraint getNotEmptyAndNotNull(CSQLExpression expression)
		{
			// A value passes when it is not null and either differs from the empty-string constant
			// or matches LIKE '0'.
			return new CSQLAndConstraint((new CSQLNotConstraint(new CSQLIsNullConstraint(expression))),
					new CSQLOrConstraint((new CSQLCompareConstraint(expression, CSQLComparisonOperator.NOT_EQUAL_TO,
					new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(2), "")))),
					new CSQLLikeConstraint(expression, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(2), "0")))));
		}

		public CContainer[] aggregate(String curClassName, String viewClassName, CSQLSelect realSelect, String curField, String viewField, boolean storeInstances,
				String relationName, boolean isConstraintable)
				throws CObjectEngineException {
			return aggregate(curClassName, viewClassName, realSelect,
					curField, viewField, storeInstances, relationName, isConstraintable, null);
		}

		/**
		 * Records an aggregation in the project. It builds the (container, child) pairs from
		 * realSelect in a temp table and inserts into relationTable those not yet present for the
		 * current timeline. It then registers them with the aggregation manager, may serialize
		 * containers and write loadable instances, drops the temp table, fires AGGREGATE and only
		 * then forwards the call. A failure before the forward is wrapped as "Error aggregating
		 * containers", and the wrapped engine is not called.
		 */
		public CContainer[] aggregate(String curClassName, String viewClassName, CSQLSelect realSelect, String curField, String viewField, boolean storeInstances,
				String relationName, boolean isConstraintable, CAggregation aggregation)
				throws CObjectEngineException
		{
			final String relationNameCopy = relationName;
			//sql entries:
			int positionInfo = 0;
			int positionViewInfo = 1;
			try {
				//ADD SQL function to select statement
				CSQLSelect newSelect = new CSQLSelect();
				newSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(CSQLType.createVarChar(1000),
						new CSQLFieldExpression(new CSQLFieldString(curField))), curField));
				newSelect.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCastFunction(CSQLType.createVarChar(1000),
						new CSQLFieldExpression(new CSQLFieldString(viewField))), viewField));
				newSelect.addFrom(new CSQLSelectTableSource("newselect", realSelect));
				long time = System.currentTimeMillis();
				((ILog) log.getObject()).printLog("Started Aggregation, Writing to temporary table", ILog.INFO);
				CSQLSelect finalSelect = new CSQLSelect();
				CSQLExpression curExpression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, curClassName));
				curExpression.setAlias("class");
				finalSelect.addSelectExpresssion(curExpression);
				// The container's component id comes from viewField, and the related component
				// comes from curField.
				CSQLFieldExpression fieldExpression = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), viewField));
				fieldExpression.setAlias("component");
				finalSelect.addSelectExpresssion(fieldExpression);
				// A null or empty relationName falls back to "has_a".
				String curRelationName = (relationName!=null && !relationName.equals("")) ? relationNameCopy : "has_a";
				curExpression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, curRelationName));
				curExpression.setAlias("relationname");
				finalSelect.addSelectExpresssion(curExpression);
				CSQLExpression curRelatedExpression = new CSQLConstantExpression(new CSQLVarcharValue(sqlVarcharType, viewClassName));
				curRelatedExpression.setAlias("relatedclass");
				finalSelect.addSelectExpresssion(curRelatedExpression);
				fieldExpression = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), curField));
				fieldExpression.setAlias("relatedcomponent");
				finalSelect.addSelectExpresssion(fieldExpression);
				//WHERE CLAUSE
				CSQLConstraint fieldNotEmptyAndNotNullConstraint =
						new CSQLAndConstraint(
						getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), curField))),
						getNotEmptyAndNotNull(new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), viewField)))
						);
				// Rows with a null or empty key on either side are dropped.
				finalSelect.setWhere(fieldNotEmptyAndNotNullConstraint);

				CSQLTableName tableName = new CSQLTableName("temp" + System.currentTimeMillis() + (new Random().nextInt(100)), true);
				CSQLCreateTable createTable = new CSQLCreateTable(tableName);
				CSQLCreateTableField cctField = new CSQLCreateTableField("class", CSQLType.createVarChar(150), false, null);
				createTable.addField(cctField);
				cctField = new CSQLCreateTableField("component", CSQLType.createVarChar(500), false, null);
				createTable.addField(cctField);
				cctField = new CSQLCreateTableField("relationname", CSQLType.createVarChar(150), false, null);
				createTable.addField(cctField);
				cctField = new CSQLCreateTableField("relatedclass", CSQLType.createVarChar(150), false, null);
				createTable.addField(cctField);
				cctField = new CSQLCreateTableField("relatedcomponent", CSQLType.createVarChar(500), false, null);
				createTable.addField(cctField);

				CSQLTable finalTable = null;
				try {
					finalTable = ((IViewComposer) viewComposer.getObject()).createTable (tableName.getTableName(), createTable);
					// For "Model" the rows come straight from the select. For any other class they
					// are inner-joined with the class's default view, so only values that match
					// that view's key field are kept.
					if (curClassName.equals("Model")) {
						finalSelect.addFrom(new CSQLSelectTableSource(selectAliasName, newSelect));
					}
					else {
						CSQLJoin parentToTableJoin = addJoinOnParentTable (newSelect, curClassName, viewField);
						finalSelect.addFrom(parentToTableJoin);
					}
					CSQLInsertSelect insertSelect = new CSQLInsertSelect();
					insertSelect.setTable(finalTable);
					insertSelect.setSelect(finalSelect);
					((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
				} catch (Exception e1) {
					CObjectEngineException objectEngineException = new CObjectEngineException();
					objectEngineException.setMessage(CI18n.getString("Object Engine Failed: Creating temporary instance table"));
					objectEngineException.setPreviousException(e1);
					throw objectEngineException;
				}
				((ILog) log.getObject()).printLog("Finish Writing Temp Table: " + ((System.currentTimeMillis() - time)*.001f), ILog.INFO);

				//-------------ADD FROM TABLE TO RELATIONS------------------
				//Select the same field name from relations table and insert into relations table (skip Relation_id field).

				time = System.currentTimeMillis();
				((ILog) log.getObject()).printLog("Inserting values into relation table", ILog.INFO);

				final CSQLSelect mainSelect = new CSQLSelect();
				CSQLVarcharValue tline = new CSQLVarcharValue(CSQLType.createVarChar(150));
				tline.setVarcharValue(((ITimelineManager) timelineManager.getObject()).getTimelineId());
				CSQLExpression timelineIDExpression = new CSQLConstantExpression(tline, "timeline_id");
				// Select over finalTable, shaped like relationTable without relation_id, with
				// timeline_id replaced by the constant for the current timeline.
				buildSelectAccordingtoRelationsTable(mainSelect, (CSQLConstantExpression)timelineIDExpression);
				mainSelect.addFrom(finalTable);

				//Subselect: All relations for a given RELATIONNAME
				final CSQLSelect subselect = new CSQLSelect();
				// Existing rows of relationTable with the same relation name, taking every column
				// except relation_id and including timeline_id. The EXCEPT therefore skips only
				// pairs already recorded in this timeline.
				subselect.addFrom(relationTable);
				for (CSQLField field: relationTable.getSQLFields()) {
					if (field.getName().equalsIgnoreCase("relation_id")) {
						continue;
					}
					else {
						subselect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString(field.getName())));
					}
				}
				//WHERE clause
				fieldExpression = new CSQLFieldExpression(new CSQLFieldString(new CSQLTableName(relationTable.getName(), false), "relationname"));
				// curExpression still holds the relation-name constant that was set for the final
				// select.
				subselect.setWhere(new CSQLCompareConstraint(fieldExpression, CSQLComparisonOperator.EQUALS, curExpression));

				//Except select
				CSQLExceptSelect exceptSelect = new CSQLExceptSelect(mainSelect, subselect);

				//SELECT FROM EXCEPT SELECT
				CSQLSelect finalRelationsSelect = new CSQLSelect(new CSQLSelectTableSource("exceptQuery", exceptSelect));
				CSQLInsertSelect insertSelect = new CSQLInsertSelect();
				insertSelect.setTable(relationTable);
				insertSelect.setSelect(finalRelationsSelect);

				try {
					((IDBEngine) dbEngine.getObject()).executeUpdate(insertSelect);
				} catch (Exception e) {
					CObjectEngineException ex = new CObjectEngineException();
					ex.setMessage(CI18n.getString("Object Engine Failed: "));
					ex.setPreviousException(e);
					throw ex;
				}
				((ILog) log.getObject()).printLog("Finish Inserting Values into Relation Table: " + ((System.currentTimeMillis() - time)*.001f), ILog.INFO);

				time = System.currentTimeMillis();
				((ILog) log.getObject()).printLog("Inserting values into Aggregation Relation table", ILog.INFO);
				//----------------ADD INSTANCE TABLE TO AGGREGATION TABLE-----
				String instancesTable = finalTable.getName();
				// A named aggregation receives the temp table's rows directly; otherwise new
				// aggregation data is built.
				if (aggregation != null) {
					((IAggregationManager) aggregationManager.getObject()).insertAggregationRelations(aggregation.getName(), instancesTable);
				}
				else {
					CAggregationData aggregationData = null;

					CSQLExpression[] expressions = realSelect.getSelectExpressions();
					// With exactly two select expressions, the composed query and both field names
					// are stored. Otherwise fixed id fields are stored and storeInstances is
					// turned off.
					if (expressions != null && expressions.length == 2) {
						String originalQuery = ((ISQLComposer) sqlComposer.getObject()).composeSQL(realSelect);
						String originalField = getFieldString(expressions[positionInfo]);
						String relatedOriginalField = getFieldString(expressions[positionViewInfo]);

						boolean storeInstaceInLoadable = storeInstances;
						aggregationData = new CAggregationData("",
								0, curClassName, viewClassName, originalQuery, originalField, relatedOriginalField, storeInstaceInLoadable);
					}
					else {
						aggregationData = new CAggregationData("",
								1, curClassName, viewClassName, "", "id", "id", false);
					}

					((IAggregationManager) aggregationManager.getObject()).addExternalAggregation(aggregationData, instancesTable);

				}
				((ILog) log.getObject()).printLog("Finish Inserting Values into Aggregation Relation Table: " + ((System.currentTimeMillis() - time)*.001f), ILog.INFO);
				//--------------PROJECT LOADABLE INSTANCES----------------------------------------
				// Project the table containing basics containers into loadable instances
				boolean containerSerialized = false;
				// Only non-Model containers are serialized, and only when a serializer is present
				// and instances are being stored.
				if (componentSerializer != null && !curClassName.equals("Model") && storeInstances) {
					containerSerialized = serializeAggregatedContainers(curClassName, finalTable);

				}
				// Model rows are written whenever instances are stored; rows of other classes only
				// when at least one model was serialized.
				if (storeInstances && (curClassName.equals("Model") || containerSerialized)) {
					((ILog) log.getObject()).printLog("Writing to project loadable instances", ILog.INFO);
					writeLoadableInstances(finalTable);
				}
				//------------------------END PROJECT LOADABLE INSTTANCES SECTION----------------------
				CSQLDropTable dropTable = new CSQLDropTable();
				dropTable.setTable(finalTable);
				((IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);

			} catch (Exception e) {
				CObjectEngineException objectEngineException = new CObjectEngineException();
				objectEngineException.setPreviousException(e);
				objectEngineException.setMessage(CI18n.getString("Error aggregating containers"));
				throw objectEngineException;
			}
			// Fired after the SQL work and before the forward, carrying storeInstances as the
			// flag.
			fireEvent(CProjectKernelEvent.AGGREGATE, storeInstances);
			return oldObjectEngine.aggregate(curClassName, viewClassName, realSelect, curField, viewField, storeInstances, relationName, isConstraintable, aggregation);
		}

		public CContainer[] aggregate(CSQLTable table, CSQLTable parentTable, String parentClass, String parentName,
				String curClass, String curName, String aggregationName) throws CObjectEngineException
		{
			return oldObjectEngine.aggregate(table, parentTable, parentClass, parentName, curClass, curName, aggregationName);

		}

		/**
		 * Adds one select expression per relationTable field in field order, skipping relation_id
		 * and putting the given constant in place of timeline_id. Example: class, component,
		 * relationname, relatedclass, relatedcomponent, timeline_id, relation_id give five field
		 * columns and then the timeline constant.
		 */
		private void buildSelectAccordingtoRelationsTable (CSQLSelect select, CSQLConstantExpression expression) throws Exception
		{
			CSQLField fields[] = relationTable.getSQLFields();
			for(CSQLField field: fields)
			{
				if(field.getName().equalsIgnoreCase("timeline_id"))
				{
					select.addSelectExpresssion(expression);
				}
				else if (field.getName().equalsIgnoreCase("relation_id")) {
					continue;
				}
				else{
					select.addSelectExpresssion(	new CSQLFieldExpression(new CSQLFieldString(field.getName())));
				}
			}
		}

		/**
		 * Joins the v1 subselect to the parent class's default view, on v1.curName equal to
		 * the composed SQL text of the view's key field. Any exception is rethrown unchecked with
		 * its cause kept.
		 */
		private CSQLJoin addJoinOnParentTable (CSQLSelect containerSelect, String curClass, String curName) {
			try {
				CClass cclass = ((IClassManager) classManager.getObject()).getClass(curClass);
				CClassView cclassView = ((IClassDefaultsManager) classDefaultsManager.getObject()).getDefaultClassView(cclass);
				String aliasName = cclassView.getKeyField().getName();
				CSQLField cfield = cclassView.getView().getSQLView().getSQLField(aliasName);
				// The composed SQL text of the key field is used as a raw field string. The ON
				// condition therefore compares v1.curName with that expression as it is written in
				// the view.
				String fieldString = ((ISQLComposer) sqlComposer.getObject()).composeSQLExpression(new CSQLFieldExpression(cfield));
				CSQLFieldExpression onFromExpression = new CSQLFieldExpression(new CSQLFieldString(fieldString));
				CSQLView parentView = cclassView.getView().getSQLView();
				CSQLSelectTableSource selectTableSource = new CSQLSelectTableSource(selectAliasName, containerSelect);
				CSQLFieldExpression aggregatedField = new CSQLFieldExpression(new CSQLFieldString(new CSQLViewName(selectAliasName), curName));

				CSQLCompareConstraint joinOnConstraint = new CSQLCompareConstraint(aggregatedField, CSQLComparisonOperator.EQUALS, onFromExpression);
				return new CSQLJoin(selectTableSource, parentView, CSQLJoin.INNER_JOIN, joinOnConstraint);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public CContainer[] aggregate(CClass aClass, CClassView cclassView, CSQLConstraint constraint, String aggregationKey)
				throws CObjectEngineException {

			try {
				// A view without a key field gives a null select and a null key, and both are
				// passed on unchanged.
				final CSQLSelect select = classView2Select(cclassView, constraint);
				CSQLField sqlField = cclassView.getKeyField();
				String cKey = null;
				if (sqlField != null) {
					cKey = sqlField.getName();
				}
				// The view's key field becomes curField, and aggregationKey becomes viewField.
				return aggregate(aClass.getName(), cclassView.getViewClass().getName(), select,cKey, aggregationKey);
			} catch (Exception e) {
				CObjectEngineException objectEngineException = new CObjectEngineException();
				objectEngineException.setPreviousException(e);
				objectEngineException.setMessage(CI18n.getString("Error Populating containers"));
				throw objectEngineException;
			}
		}

		/**
		 * Returns the field name, the static expression text, or an empty string for any other
		 * kind of expression.
		 */
		private String getFieldString (CSQLExpression expression) {
			if (expression instanceof CSQLFieldExpression) {
				return ((CSQLFieldExpression)expression).getField().getName();
			}
			else if (expression instanceof CSQLExpressionStatic) {
				return ((CSQLExpressionStatic)expression).getExpressionStatic();
			}
			return "";
		}

		/**
		 * Copies the distinct class/component pairs of the given table into
		 * project_loadable_instances for the current timeline, skipping pairs
		 * that are already there.
		 */
		private void writeLoadableInstances(CSQLTable absRelationTable) throws CDBEngineException {
			CSQLSelect sqLSelect = new CSQLSelect();
			sqLSelect.addFrom(absRelationTable);
			sqLSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("class")));
			sqLSelect.addSelectExpresssion(new CSQLFieldExpression(new CSQLFieldString("component")));
			sqLSelect.setDistinct(true);

			// NOT EXISTS correlates on class and component only, so a pair recorded under any
			// timeline is skipped.
			CSQLFieldExpression sqLFieldExpression1 =
					new CSQLFieldExpression(
					new CSQLFieldString(
					new CSQLTableName(
					"project_loadable_instances",
					false),
					"class"));
			CSQLFieldExpression sqLFieldExpression2 =
					new CSQLFieldExpression(
					new CSQLFieldString(
					absRelationTable.getSQLTableName(),
					"class"));
			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression1,
					CSQLComparisonOperator.EQUALS,
					sqLFieldExpression2);

			CSQLFieldExpression sqLFieldExpression3 =
					new CSQLFieldExpression(
					new CSQLFieldString(
					new CSQLTableName(
					"project_loadable_instances",
					false),
					"component"));
			CSQLFieldExpression sqLFieldExpression4 =
					new CSQLFieldExpression(
					new CSQLFieldString(
					absRelationTable.getSQLTableName(),
					"component"));
			CSQLCompareConstraint sQLCompareConstraint2 = new CSQLCompareConstraint(
					sqLFieldExpression3,
					CSQLComparisonOperator.EQUALS,
					sqLFieldExpression4);

			CSQLAndConstraint andConstraint =
					new CSQLAndConstraint(
					sQLCompareConstraint1,
					sQLCompareConstraint2);

			CSQLSelect sqLSelect1 = new CSQLSelect();
			sqLSelect1.addFrom(new CSQLTableSourceString("project_loadable_instances"));
			sqLSelect1.setWhere(andConstraint);

			CSQLExistsConstraint sQLExistsConstraint = new CSQLExistsConstraint(sqLSelect1);
			sqLSelect.setWhere(new CSQLNotConstraint(sQLExistsConstraint));

			CSQLVarcharValue tableName =
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());
			// The timeline constant is the same on every row, so DISTINCT still yields one row per
			// pair. The column order class, component, timeline_id matches the order the table is
			// created with.
			sqLSelect.addSelectExpresssion(new CSQLConstantExpression(tableName, "timeline_id"));

			CSQLInsertSelect sqLInsertSelect = new CSQLInsertSelect();
			sqLInsertSelect.setSelect(sqLSelect);
			sqLInsertSelect.setTable(new CSQLTableSourceString("project_loadable_instances"));

			((IDBEngine)dbEngine.getObject()).executeUpdate(sqLInsertSelect);
		}

		/**
		 * Deletes the container's "has_a" rows in the current timeline whose related class is
		 * relatedClass and whose related component is in selectedSet. It then fires DEPOPULATE and
		 * forwards. A failed delete throws before the wrapped engine is called.
		 */
		public void depopulateContainer(
				CContainer container, CSQLSelect selectedSet,
				CClass relatedClass, String relationName) throws CObjectEngineException {

			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression expression =
					new CSQLFieldExpression(
					new CSQLFieldString("class"));
			CSQLConstantExpression expression2 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getClassId()));
			CSQLCompareConstraint constraint = new CSQLCompareConstraint(
					expression, CSQLComparisonOperator.EQUALS, expression2);

			CSQLFieldExpression expression3 =
					new CSQLFieldExpression(
					new CSQLFieldString("component"));
			CSQLConstantExpression expression4 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getComponentId()));
			CSQLCompareConstraint constraint2 = new CSQLCompareConstraint(
					expression3, CSQLComparisonOperator.EQUALS, expression4);

			CSQLAndConstraint andConstraint =
					new CSQLAndConstraint(constraint, constraint2);

			CSQLFieldExpression expression5 =
					new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));

			CSQLConstantExpression expression6 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					relatedClass.getName()));

			CSQLCompareConstraint constraint5 = new CSQLCompareConstraint(
					expression5,
					CSQLComparisonOperator.EQUALS,
					expression6);

			CSQLFieldExpression expression7 =
					new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"));

			// selectedSet serves as the IN subquery, so it has to return the related component ids
			// as a single column.
			CSQLInSubQueryConstraint constraint6 = new CSQLInSubQueryConstraint(
					expression7,
					selectedSet);

			CSQLAndConstraint andConstraint2 =
					new CSQLAndConstraint(constraint5, constraint6);

			CSQLVarcharValue tableName =
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());

			CSQLFieldExpression sqLFieldExpression5 =
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression7 = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					sqLFieldExpression5,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression7);

			tableName =
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue("has_a");

			CSQLFieldExpression sqLFieldExpression6 =
					new CSQLFieldExpression(new CSQLFieldString("relationname"));
			CSQLConstantExpression sqLConstantExpression = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression6,
					CSQLComparisonOperator.EQUALS,
					sqLConstantExpression);

			CSQLAndConstraint sQLAndConstraint5 = new CSQLAndConstraint(sQLCompareConstraint, sQLCompareConstraint1);

			CSQLAndConstraint andConstraint3 = new CSQLAndConstraint(andConstraint, andConstraint2);

			CSQLAndConstraint andConstraint4 = new CSQLAndConstraint(andConstraint3, sQLAndConstraint5);

			sQLDelete.setWhereClause(andConstraint4);

			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
						"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);

				throw objectEngineException;
			}

			CProjectKernel.this.fireEvent(CProjectKernelEvent.DEPOPULATE);

			oldObjectEngine.
					depopulateContainer(
					container,
					selectedSet,
					relatedClass,
					relationName);
		}

		/**
		 * Deletes every row the container owns in the current timeline. Unlike the other
		 * overloads, this one applies no relationname filter.
		 */
		public void depopulateContainer(CContainer container) throws CObjectEngineException {
			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression expression =
					new CSQLFieldExpression(
					new CSQLFieldString("class"));
			CSQLConstantExpression expression2 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getClassId()));
			CSQLCompareConstraint constraint = new CSQLCompareConstraint(
					expression, CSQLComparisonOperator.EQUALS, expression2);

			CSQLFieldExpression expression3 =
					new CSQLFieldExpression(
					new CSQLFieldString("component"));
			CSQLConstantExpression expression4 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getComponentId()));
			CSQLCompareConstraint constraint2 = new CSQLCompareConstraint(
					expression3, CSQLComparisonOperator.EQUALS, expression4);

			CSQLVarcharValue tableName =
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());

			CSQLFieldExpression sqLFieldExpression1 =
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					sqLFieldExpression1,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression);

			CSQLAndConstraint andConstraint = new CSQLAndConstraint(constraint, constraint2);

			CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(sQLCompareConstraint, andConstraint);

			sQLDelete.setWhereClause(andConstraint2);

			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
						"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);

				throw objectEngineException;
			}

			CProjectKernel.this.fireEvent(CProjectKernelEvent.DEPOPULATE);

			oldObjectEngine.depopulateContainer(container);
		}

		/**
		 * Groups the components by class id, so the delete uses one IN list per class.
		 */
		public void depopulateContainer(
				CContainer container,
				CComponent[] components) throws CObjectEngineException {

			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression sqLFieldExpression =
					new CSQLFieldExpression(
					new CSQLFieldString("class"));

			CSQLConstantExpression sqlConstantExpression =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getClassId()));

			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					sqLFieldExpression,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression);

			CSQLFieldExpression sqLFieldExpression1 =
					new CSQLFieldExpression(
					new CSQLFieldString("component"));

			CSQLConstantExpression sqlConstantExpression1 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getComponentId()));

			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression1,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression1);

			CSQLAndConstraint sQLAndConstraint = new CSQLAndConstraint(
					sQLCompareConstraint,
					sQLCompareConstraint1);

			CSQLVarcharValue tableName = new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue("has_a");

			CSQLFieldExpression sqLFieldExpression2 =
					new CSQLFieldExpression(new CSQLFieldString("relationname"));

			CSQLConstantExpression sqlConstantExpression2 =
					new CSQLConstantExpression(tableName);

			CSQLCompareConstraint sQLCompareConstraint2 = new CSQLCompareConstraint(
					sqLFieldExpression2,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression2);

			CSQLAndConstraint sQLAndConstraint2 =
					new CSQLAndConstraint(
					sQLAndConstraint,
					sQLCompareConstraint2);

			int length = components.length;
			HashMap<String, ArrayList<CSQLConstantExpression>> relatedComponents =
					new HashMap<String, ArrayList<CSQLConstantExpression>>();

			for (int i = 0; i < length; i++) {
				String relatedClassName = components[i].getClassId();
				ArrayList<CSQLConstantExpression> list =
						relatedComponents.get(relatedClassName);

				if (list == null) {
					list = new ArrayList<CSQLConstantExpression>();
					relatedComponents.put(relatedClassName, list);
				}

				list.add(new CSQLConstantExpression(
						new CSQLVarcharValue(
						sqlVarcharType,
						components[i].getComponentId())));
			}

			CSQLConstraint orConstraint = null;

			// Example: Drawing d1, Drawing d2 and Model m3 give (relatedclass = 'Drawing' AND
			// relatedcomponent IN ('d1', 'd2')) OR (relatedclass = 'Model' AND relatedcomponent IN
			// ('m3')), in HashMap order. With no components, orConstraint stays null and is still
			// ANDed in.
			for (String className: relatedComponents.keySet()) {
				sqLFieldExpression =
						new CSQLFieldExpression(
						new CSQLFieldString("relatedclass"));

				sqlConstantExpression =
						new CSQLConstantExpression(
						new CSQLVarcharValue(
						sqlVarcharType,
						className));

				sQLCompareConstraint = new CSQLCompareConstraint(
						sqLFieldExpression,
						CSQLComparisonOperator.EQUALS,
						sqlConstantExpression);

				sqLFieldExpression1 =
						new CSQLFieldExpression(
						new CSQLFieldString("relatedcomponent"));

				ArrayList<CSQLConstantExpression> list=
						relatedComponents.get(className);
				CSQLExpression [] values=new CSQLExpression[list.size()];
				list.toArray(values);

				CSQLInConstraint constraint6 = new CSQLInConstraint(
						sqLFieldExpression1,
						values);

				if (orConstraint == null) {
					orConstraint = new CSQLAndConstraint(
							sQLCompareConstraint,
							constraint6);
				} else {
					CSQLAndConstraint subAndConstraint = new CSQLAndConstraint(
							sQLCompareConstraint,
							constraint6);
					orConstraint = new CSQLOrConstraint(orConstraint, subAndConstraint);
				}
			}

			tableName = new CSQLVarcharValue(CSQLType.createVarChar(150));
			tableName.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());

			CSQLFieldExpression sqLFieldExpression3 =
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression4 = new CSQLConstantExpression(tableName);
			CSQLCompareConstraint sQLCompareConstraint4 = new CSQLCompareConstraint(
					sqLFieldExpression3,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression4);

			CSQLAndConstraint sQLAndConstraint4 = new CSQLAndConstraint(sQLCompareConstraint4, sQLAndConstraint2);

			CSQLAndConstraint andConstraint = new CSQLAndConstraint(sQLAndConstraint4, orConstraint);

			sQLDelete.setWhereClause(andConstraint);

			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
						"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);

				throw objectEngineException;
			}

			CProjectKernel.this.fireEvent(CProjectKernelEvent.DEPOPULATE);

			oldObjectEngine.depopulateContainer(container, components);
		}

		/**
		 * Deletes the single "has_a" row of the current timeline from container to component, then
		 * fires DEPOPULATE and forwards.
		 */
		public void depopulateContainer(
				CContainer container,
				CComponent component) throws CObjectEngineException {
			CSQLDelete sQLDelete = new CSQLDelete(relationTable);

			CSQLFieldExpression expression1 =
					new CSQLFieldExpression(new CSQLFieldString("class"));

			CSQLConstantExpression expression2 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getClassId()));

			CSQLCompareConstraint sQLCompareConstraint = new CSQLCompareConstraint(
					expression1,
					CSQLComparisonOperator.EQUALS,
					expression2);

			CSQLFieldExpression sqLFieldExpression1 =
					new CSQLFieldExpression(new CSQLFieldString("component"));

			CSQLConstantExpression sqlConstantExpression1 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					container.getComponentId()));

			CSQLCompareConstraint sQLCompareConstraint1 = new CSQLCompareConstraint(
					sqLFieldExpression1,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression1);

			CSQLAndConstraint sQLAndConstraint = new CSQLAndConstraint(sQLCompareConstraint, sQLCompareConstraint1);

			CSQLFieldExpression sqLFieldExpression2 =
					new CSQLFieldExpression(
					new CSQLFieldString("relatedclass"));

			CSQLConstantExpression sqlConstantExpression2 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					component.getClassId()));

			CSQLCompareConstraint sQLCompareConstraint2 = new CSQLCompareConstraint(
					sqLFieldExpression2,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression2);

			CSQLFieldExpression sqLFieldExpression3 =
					new CSQLFieldExpression(
					new CSQLFieldString("relatedcomponent"));

			CSQLConstantExpression sqlConstantExpression4 =
					new CSQLConstantExpression(
					new CSQLVarcharValue(
					sqlVarcharType,
					component.getComponentId()));

			CSQLCompareConstraint sQLCompareConstraint3 = new CSQLCompareConstraint(
					sqLFieldExpression3,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression4);

			CSQLAndConstraint sQLAndConstraint3 = new CSQLAndConstraint(sQLCompareConstraint2, sQLCompareConstraint3);

			CSQLVarcharValue varcharValue =
					new CSQLVarcharValue(CSQLType.createVarChar(150));
			varcharValue.setVarcharValue(
					((ITimelineManager)timelineManager.getObject()).getTimelineId());

			CSQLFieldExpression sqLFieldExpression4 =
					new CSQLFieldExpression(new CSQLFieldString("timeline_id"));
			CSQLConstantExpression sqlConstantExpression3 = new CSQLConstantExpression(varcharValue);
			CSQLCompareConstraint sQLCompareConstraint4 = new CSQLCompareConstraint(
					sqLFieldExpression4,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression3);

			varcharValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
			varcharValue.setVarcharValue("has_a");

			CSQLFieldExpression sqLFieldExpression5 =
					new CSQLFieldExpression(new CSQLFieldString("relationname"));
			CSQLConstantExpression sqlConstantExpression5 = new CSQLConstantExpression(varcharValue);
			CSQLCompareConstraint sQLCompareConstraint5 = new CSQLCompareConstraint(
					sqLFieldExpression5,
					CSQLComparisonOperator.EQUALS,
					sqlConstantExpression5);

			CSQLAndConstraint sQLAndConstraint5 =
					new CSQLAndConstraint(sQLCompareConstraint4, sQLCompareConstraint5);

			CSQLAndConstraint andConstraint =
					new CSQLAndConstraint(sQLAndConstraint, sQLAndConstraint3);

			CSQLAndConstraint andConstraint2 = new CSQLAndConstraint(andConstraint, sQLAndConstraint5);

			sQLDelete.setWhereClause(andConstraint2);

			try {
				((IDBEngine)dbEngine.getObject()).executeUpdate(sQLDelete);
			} catch (Exception exception) {
				CObjectEngineException objectEngineException =
						new CObjectEngineException();
				objectEngineException.setMessage(
						CI18n.getString(
						"Object Engine Failed: Updating the instance table"));
				objectEngineException.setPreviousException(exception);

				throw objectEngineException;
			}

			CProjectKernel.this.fireEvent(CProjectKernelEvent.DEPOPULATE);

			oldObjectEngine.depopulateContainer(container, component);
		}

		public CContainer getRootContainer() {
			return oldObjectEngine.getRootContainer();
		}

		public CComponent[] newComponents(
				CComponent[] components,
				CSQLSelect instances,
				String name) throws CObjectEngineException {
			return oldObjectEngine.newComponents(
					components,
					instances,
					name);
		}

		public CContainer newContainer(String className, String name) throws CObjectEngineException {
			return oldObjectEngine.newContainer(className, name);
		}

		public CContainer newContainer(String className, String name, boolean ghost)  throws CObjectEngineException {
			return oldObjectEngine.newContainer(className, name, ghost);
		}

		public CContainer newContainer(CClass theClass, String name) throws CObjectEngineException {
			return oldObjectEngine.newContainer(theClass, name);
		}

		public CContainer[] newContainers(CClass theClass, String[] name) throws CObjectEngineException {
			return oldObjectEngine.newContainers(theClass, name);
		}

		public CContainer[] newContainers(CClass cc, CSQLSelect selectStatement,
				String relationName)
				throws CObjectEngineException
		{
			return oldObjectEngine.newContainers(cc, selectStatement, relationName);
		}

		public CContainer[] newContainers(CClassView view,
				CSQLConstraint constraint) throws
				CObjectEngineException
		{
			return oldObjectEngine.newContainers(view, constraint);
		}

		public CContainer[] newContainers(HashMap specs) throws
				CObjectEngineException
		{
			return oldObjectEngine.newContainers(specs);
		}

		public CContainer populateContainer(CContainer parentContainer
				, String relationName
				, CComponent[] parameters)
				throws CObjectEngineException
		{
			return oldObjectEngine.populateContainer(parentContainer, relationName,
					parameters);
		}

		public CContainer populateContainer(CContainer pc, CComponent[] parameters)
				throws CObjectEngineException
		{
			return oldObjectEngine.populateContainer(pc, parameters);
		}

		/**
		 * Builds a temp table of (container class, container id, relation name or "has_a", the
		 * name of cc, v1.relatedComponentName) from selectStatement. It inserts into relationTable
		 * the rows not yet present for the current timeline, drops the temp table, fires POPULATE
		 * and forwards.
		 */
		public CContainer populateContainer(CContainer parentContainer,
				CSQLSelect selectStatement,
				String relationName,
				CClass cc,
				String relatedComponentName) throws
				CObjectEngineException
		{
			try
			{
				// construct temporary table containing relatedComponents

				CSQLSelect temp = new CSQLSelect();

				CSQLExpression field1 = new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType,
						parentContainer.getClassId())
						);
				field1.setAlias("class");

				CSQLExpression field2 = new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType,
						parentContainer.getComponentId())
						);
				field2.setAlias("component");

				String relationNameVal = relationName;

				if (relationName == null || relationName.equals(""))
					relationNameVal = "has_a";

				CSQLExpression field3 = new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType,
						relationNameVal));
				field3.setAlias("relationname");

				CSQLExpression field4 = new CSQLConstantExpression(
						new CSQLVarcharValue(sqlVarcharType,
						cc.getName()));
				field4.setAlias("relatedclass");

				CSQLExpression field5 = new CSQLFieldExpression(
						new CSQLFieldString(new
						CSQLViewName(selectAliasName),
						relatedComponentName)
						);
				field5.setAlias("relatedcomponent");

				temp.addSelectExpresssion(field1);
				temp.addSelectExpresssion(field2);
				temp.addSelectExpresssion(field3);
				temp.addSelectExpresssion(field4);
				temp.addSelectExpresssion(field5);

				temp.addFrom(new CSQLSelectTableSource(selectAliasName, selectStatement));

				// Named only by the current millisecond, without the random suffix used elsewhere.
				CSQLTableName tmpTableName =
						new CSQLTableName("temp" + System.currentTimeMillis(), true);

				CSQLTable tempTable = null;

				try
				{
					tempTable =
							( (IViewComposer) viewComposer.getObject()).
							createTable(tmpTableName.getTableName(), temp, tmpTableName);
				}
				catch (Exception ex)
				{
					CObjectEngineException e1 = new CObjectEngineException();
					e1.setMessage(CI18n.getString(
							"Object Engine Failed: Creating temporary instance table"));
					e1.setPreviousException(ex);
					throw e1;
				}

				CSQLSelect select = new CSQLSelect();

				CSQLVarcharValue timelineValue =
						new CSQLVarcharValue(CSQLType.createVarChar(150));

				timelineValue.setVarcharValue(
						( (ITimelineManager) timelineManager.getObject()).getTimelineId());

				// Same relationTable layout and timeline constant as in aggregate.
				buildSelectAccordingtoRelationsTable(select,
						new CSQLConstantExpression(
						timelineValue));

				select.addFrom(tempTable);

				// only insert rows that are not yet present in the relation table
				CSQLSelect select2 = new CSQLSelect();
				select2.addFrom(relationTable);

				CSQLFieldExpression relationField1 = new CSQLFieldExpression(
						new CSQLFieldString(new CSQLTableName(relationTable.getName(),
						false),
						"class"));

				CSQLFieldExpression tempField1 = new CSQLFieldExpression(
						new CSQLFieldString(tmpTableName,
						"class"));

				CSQLCompareConstraint cmp1 = new CSQLCompareConstraint(relationField1,
						CSQLComparisonOperator.EQUALS,
						tempField1);

				CSQLFieldExpression relationField2 = new CSQLFieldExpression(
						new CSQLFieldString(new CSQLTableName(relationTable.getName(),
						false),
						"component"));
				CSQLFieldExpression tempField2 = new CSQLFieldExpression(
						new CSQLFieldString(tmpTableName,
						"component"));
				CSQLCompareConstraint cmp2 = new CSQLCompareConstraint(relationField2,
						CSQLComparisonOperator.
						EQUALS,
						tempField2);

				CSQLAndConstraint cmp1And2 = new CSQLAndConstraint(cmp1, cmp2);

				CSQLFieldExpression relationField3 = new CSQLFieldExpression(
						new CSQLFieldString(new CSQLTableName(relationTable.getName(),
						false),
						"relatedclass"));
				CSQLFieldExpression tempField3 = new CSQLFieldExpression(
						new CSQLFieldString(tmpTableName,
						"relatedclass"));

				CSQLCompareConstraint cmp3 = new CSQLCompareConstraint(relationField3,
						CSQLComparisonOperator.EQUALS,
						tempField3);

				CSQLFieldExpression relationField4 = new CSQLFieldExpression(
						new CSQLFieldString(new CSQLTableName(relationTable.getName(),
						false),
						"relatedcomponent"));
				CSQLFieldExpression tempField4 = new CSQLFieldExpression(
						new CSQLFieldString(tmpTableName,
						"relatedcomponent"));
				CSQLCompareConstraint cmp4 = new CSQLCompareConstraint(relationField4,
						CSQLComparisonOperator.
						EQUALS,
						tempField4);

				CSQLAndConstraint cmp3And4 = new CSQLAndConstraint(cmp3, cmp4);
				CSQLFieldExpression relationField5 = new CSQLFieldExpression(
						new CSQLFieldString(new
						CSQLTableName(relationTable.getName(), false),
						"timeline_id"));

				CSQLConstantExpression tempField5 = new CSQLConstantExpression(
						timelineValue);

				CSQLCompareConstraint cmp5 = new CSQLCompareConstraint(relationField5,
						CSQLComparisonOperator.EQUALS,
						tempField5);
				CSQLAndConstraint cmp3And4And5 = new CSQLAndConstraint(cmp3And4, cmp5);

				// The existence check compares class, component, relatedclass, relatedcomponent
				// and timeline but not relationname. A pair already linked under another relation
				// name in this timeline is therefore not inserted again.
				select2.setWhere(new CSQLAndConstraint(cmp1And2, cmp3And4And5));

				CSQLExistsConstraint exists = new CSQLExistsConstraint(select2);
				select.setWhere(new CSQLNotConstraint(exists));

				CSQLInsertSelect insert = new CSQLInsertSelect();
				insert.setTable(relationTable);
				insert.setSelect(select);

				try
				{
					( (IDBEngine) dbEngine.getObject()).executeUpdate(insert);
				}
				catch (Exception ex)
				{
					CObjectEngineException e1 = new CObjectEngineException();
					e1.setMessage(CI18n.getString("Object Engine Failed: "));

					e1.setPreviousException(ex);
					throw e1;
				}

				// Dropped only after a successful insert; a failed insert throws first.
				CSQLDropTable dropTable = new CSQLDropTable();
				dropTable.setTable(tempTable);
				( (IDBEngine) dbEngine.getObject()).executeUpdate(dropTable);
			}
			catch (Exception ex1)
			{
				CObjectEngineException oe = new CObjectEngineException();
				oe.setPreviousException(ex1);
				oe.setMessage(CI18n.getString("Error aggregating containers"));
				throw oe;
			}

			// Fired only when the whole insert step has succeeded.
			fireEvent(CProjectKernelEvent.POPULATE);

			return oldObjectEngine.populateContainer(parentContainer,
					selectStatement, relationName, cc,
					relatedComponentName);
		}

		public CContainer populateContainer(CContainer parentContainer,
				CClassView view,
				String relationName,
				CSQLConstraint constraint) throws
				CObjectEngineException
		{
			try
			{
				// The view's key field names the related component column; a null select or a null
				// key is passed on.
				CSQLSelect selectStatement = classView2Select(view, constraint);
				CSQLField keyField = view.getKeyField();
				String relatedComponentName =
						keyField != null ? keyField.getName() : null;
				return populateContainer(parentContainer, selectStatement,
						relationName,
						view.getViewClass(),
						relatedComponentName);
			}
			catch (Exception ex)
			{
				CObjectEngineException oe = new CObjectEngineException();
				oe.setPreviousException(ex);
				oe.setMessage(CI18n.getString("Error Populating containers"));
				throw oe;

			}
		}

		public CComponent remove(CComponent component) throws CObjectEngineException
		{
			return oldObjectEngine.remove(component);
		}

		public CComponent[] remove(CComponent[] component) throws CObjectEngineException
		{
			return oldObjectEngine.remove(component);
		}

		public CComponent[] removeComponents(CSQLSelect selectStatement,
				String className) throws
				CObjectEngineException
		{
			return oldObjectEngine.removeComponents(selectStatement, className);
		}

		public CComponent[] removeContainers(CSQLSelect select,
				String componentType,
				String thisComponentKeyFieldName) throws
				CObjectEngineException
		{
			return oldObjectEngine.removeContainers(select, componentType,
					thisComponentKeyFieldName);
		}

		public CComponent remove(CContainer container,
				boolean includeComponents) throws
				CObjectEngineException
		{
			return oldObjectEngine.remove(container, includeComponents);
		}

		public CContainer[] removeContainers(CClass cc, CSQLSelect select,
				String relationName) throws
				CObjectEngineException
		{
			return oldObjectEngine.removeContainers(cc, select, relationName);
		}

		public CContainer[] removeContainers(CContainer[] containers) throws
				CObjectEngineException
		{
			return oldObjectEngine.removeContainers(containers);
		}

		public void removeObjectEngineListener(IObjectEngineListener listener)
		{
			oldObjectEngine.removeObjectEngineListener(listener);
		}

		public void addContainerController(IContainerController containerController)
		{
			oldObjectEngine.addContainerController(containerController);
		}

		public void removeContainerController(IContainerController containerController)
		{
			oldObjectEngine.removeContainerController(containerController);
		}
	}

	/**
	 * Creates tempLoadTable and appends load results to it. The table reference lives in the outer
	 * class so that getComponentsTable can reset it.
	 */
	private class ComponentTable
	{

		/**
		 * Type of all three columns.
		 */
		CSQLType sqlType = CSQLType.createVarChar(200);

		private void createTempLoadTable() throws Exception
		{
			// Named by the current millisecond, with the temporary flag set.
			String tableName = "temp_load_components"
					+ System.currentTimeMillis();
			CSQLTableName sqlTableName = new CSQLTableName(tableName, true);
			CSQLCreateTable sqlCreateTable = new CSQLCreateTable(sqlTableName);
			sqlCreateTable.addField(new CSQLCreateTableField(
					"parent_class", sqlType, false, null));
			sqlCreateTable.addField(new CSQLCreateTableField(
					"parent_id", sqlType, false, null));
			sqlCreateTable.addField(new CSQLCreateTableField(
					"component_id", sqlType, false, null));
			tempLoadTable = ((IViewComposer)(viewComposer.getObject()))
					.createTable(tableName, sqlCreateTable);
		}

		public void insertFromSelect(CSQLSelect sqlSelect) throws Exception
		{
			try
			{
				// Created lazily, so the first insert after getComponentsTable clears the field
				// makes a new table.
				if (tempLoadTable == null) createTempLoadTable();
			}
			catch (Exception e)
			{
				throw e;
			}
			try
			{
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(false);
				CSQLInsertSelect insertSelect = new CSQLInsertSelect(
						tempLoadTable, sqlSelect);
				((IDBEngine)(dbEngine.getObject())).executeUpdate(insertSelect);
				((IDBEngine)(dbEngine.getObject())).setAutoCommit(true);
			}
			catch (Exception e)
			{
				throw e;
			}
		}
	}
}
