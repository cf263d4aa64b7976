package selveria.c3d.core.kernel.admin;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.kernel.admin.base.CProjectKernelEvent;
import selveria.c3d.core.kernel.admin.base.CProjectKernelException;
import selveria.c3d.core.kernel.admin.base.IProjectKernel;
import selveria.c3d.core.kernel.admin.base.IProjectKernelListener;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.kernel.CObjectEngineException;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.projectcontroller.IProjectTimelineController;
import com.selveria.c3d.core.sql.CSQLBatchStatement;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLInsert;
import com.selveria.c3d.core.sql.CSQLInsertSelect;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLPlaceholderValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Kernel that keeps project-level relations, visual properties and loadable-instance tables for
 * the open project. It swaps in a project-aware container relation engine and notifies listeners
 * when relation data changes.
 */
public class CProjectKernel extends CAppObject implements IProjectKernel 
{
	private CSQLTable relationTable;
	
	private IContextObject dbEngine;

	private IContextObject viewComposer;
	
	private IContextObject projectManager;
	
	private IContextObject timelineManager;
	
	private IContextObject dbGeometryTableManager;
	
	private final String OBJECT_ENGINE_ID = "ADMIN_OBJECT_ENGINE";
	
	private CProjectObjectEngine projectObjectEngine;
	
	private IObjectEngine oldObjectEngine;
	
	private static final String objectClass = "object_class";
	
	private static final String objectID = "object_id";
	
	private static final String relationID = "relationid";
	
	private static final String aggregateTableName = "aggregation_";

	private static final String childClass = "child_class";
	
	private static final String childID = "child_id";

	private IContextObject objectEngine;

	private IContextObject log;
	
	private IContextObject aggregationManager;
	
	private IContextObject projectTimelineController;

	private IContextObject sqlComposer;
	
	private IContextObject componentSerializer;
	
	private IContextObject classManager;
	
	private IContextObject classDefaultsManager;
	
	private IContextObject exceptionManager;
	
	private ArrayList<IProjectKernelListener> listeners;
	
	private CSQLType sqlType;
	
	private CSQLTable projectRelationsTable;
	
	private CSQLTable tempLoadTable;
	
	private final String TEMP_LOAD_COMPONENT_ID = "component_id";
	private final String TEMP_LOAD_PARENT_CLASS = "parent_class";
	private final String TEMP_LOAD_PARENT_ID = "parent_id";
	
	private int temp_counter;
	
	private ComponentTable componentsToBeAdded;
	
	
	/**
	 * Constructor - Initializes the attributes.
	 * 
	 */
	public CProjectKernel() 
	{
		listeners = new ArrayList<IProjectKernelListener>();
		// All columns built from sqlType are varchar(1000).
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
		// Registered in preInit so other objects can find it under ADMIN_OBJECT_ENGINE during
		// their own init.
		contextManager.setObject(OBJECT_ENGINE_ID, projectObjectEngine);
	}
	
	public void init() throws Exception 
	{
		super.init();		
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
		
		// No null check here, so this may stay null and users of it must allow for that.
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
		
		// Optional as well; exceptionManager and componentSerializer may be null after init.
		this.exceptionManager = this.getContextObject("EXCEPTION_MANAGER");
		
		this.componentSerializer = getContextObject("COMPONENT_SERIALIZER");
		// Wraps the engine currently in the context. It must be read before the context entry is
		// replaced below, or the wrapper would wrap itself.
		ProjectContainerRelationEngine projectContainerRelationEngine = 
			new ProjectContainerRelationEngine((IContainerRelationEngine) containerRelationEngine.getObject());
		
		// plug the project container relation engine into the context in place of the original one
		context.setObject("CONTAINER_RELATION_ENGINE", projectContainerRelationEngine);
	}
	
	public void postInit() throws Exception
	{
		super.postInit();
		// Read in postInit, after every object's init, so this picks up whatever is registered
		// under OBJECT_ENGINE at that point, not the value seen in init.
		oldObjectEngine = (IObjectEngine) getContextObject("OBJECT_ENGINE").getObject();
	}
	
	public void start() throws Exception 
	{
		super.start();
		((IProjectManager)this.projectManager.getObject()).addProjectHandler(new IProjectHandler() 
		{
				public void openProject(CProject project) throws Exception 
				{
					createTables();
				}

				// Runs after openProject has created the tables. Each table is registered with the
				// timeline controller by its timeline_id column before listeners are told.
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
					
					// Listeners are notified only once all four tables are registered.
					fireEvent(6);
				}

				public void closeProject(CProject project) throws Exception 
				{
				}
	
				public void postCloseProject(CProject project) throws Exception 
				{
					
				}
		});
	
	}
	
	/**
	 * Creates the four project tables and their indexes if they are absent, then binds
	 * relationTable. Table names are passed unquoted to CSQLTableName, the same as on lookup.
	 */
	private void createTables()
	{
		try
		{
			String[] tableNames = ((IDBEngine) dbEngine.getObject()).getTableNames("project_relations", 3);
			// Tables are only created when missing. An existing table keeps its columns and
			// indexes unchanged, so a schema change here does not reach projects that were already
			// opened.
			if (tableNames == null || tableNames.length == 0)
			{

				// create table if not exists
				CSQLTableName tableName = new CSQLTableName("project_relations", false);
				CSQLCreateTable sqlCreateTable = new CSQLCreateTable(tableName);
				sqlCreateTable.addField(new CSQLCreateTableField("class", CSQLType.createVarChar(200), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("component", CSQLType.createVarChar(200), false, null));
				// Rows inserted without a relationname get "has_a" as the database default.
				CSQLConstantValue constantValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
				constantValue.setValue("has_a");
				sqlCreateTable.addField(new CSQLCreateTableField("relationname", CSQLType.createVarChar(150), false,
						constantValue));
				sqlCreateTable.addField(new CSQLCreateTableField("relatedclass", CSQLType.createVarChar(200), false, null));
				sqlCreateTable
						.addField(new CSQLCreateTableField("relatedcomponent", CSQLType.createVarChar(200), false, null));
				sqlCreateTable.addField(new CSQLCreateTableField("timeline_id", CSQLType.createVarChar(100), false, null));

				CSQLTable tempTable = ((IViewComposer) viewComposer.getObject()).createTable("project_relations",
						sqlCreateTable);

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

				// Reuses the field objects fetched for the two-column indexes above, so this block
				// must stay after them.
				createIndex = new CSQLCreateIndex(
						"project_relations_class_relatedclass_component_relatedcomponent_index", tempTable);
				createIndex.addField(class1);
				createIndex.addField(component1);
				createIndex.addField(relatedclass);
				createIndex.addField(relatedcomponent);
				((IDBEngine) this.dbEngine.getObject()).executeUpdate(createIndex);
			}
			// Assigned whether the table was just created or already existed. isTableEmpty()
			// relies on this field, so it must run before any event is fired.
			relationTable = ((IViewComposer) viewComposer.getObject()).handleTable("project_relations",
					new CSQLTableName("project_relations", false));
			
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
		}
	}
	
	/**
	 * The same listener can be added more than once and is then called once per registration.
	 */
	public void addProjectKernelListener(IProjectKernelListener listener) {
		listeners.add(listener);
	}
	
	public void relationsChanged() {
		fireEvent(6);
	}

	public void removeProjectKernelListener(IProjectKernelListener listener) {
		// Removes only the first matching registration.
		listeners.remove(listener);

	}
	
	private boolean isTableEmpty()
	{
		boolean isEmpty = true;
		int cnt = 0;
		try
		{
			// Counts the first field of the relation table. When this class created the table,
			// that field is "class", which is declared not null, so the count equals the row
			// count.
			CSQLCountFunction countFunction = new CSQLCountFunction(new CSQLFieldExpression(relationTable.getSQLFields()[0]));
			CSQLSelect select = new CSQLSelect();
			select.addSelectExpresssion(new CSQLFunctionExpression(countFunction));
			select.addFrom(relationTable);
			
			IResultSet rs = ((IDBEngine) this.dbEngine.getObject()).executeQuery(select);
			rs.next();
			cnt = rs.getInt(1);
			rs.close();
		}
		catch(Exception e)
		{				
			//nothing to do
		}
		
		// If the count query throws, including when relationTable has not been set yet, cnt stays
		// 0 and the table is reported as empty.
		if (cnt!=0)
			isEmpty = false;
		
		return isEmpty;
	}
	
	
	private void fireEvent(int eventType)
	{
		// The table state is recomputed with a COUNT query on every event, so each notification
		// costs one database round trip.
		if(isTableEmpty())
			fireEvent(1,eventType);
		else
			fireEvent(2,eventType);
	}
	
	private void fireEvent(int eventType,boolean flag)
	{
		if(isTableEmpty())
			fireEvent(1,eventType,flag);
		else
			fireEvent(2,eventType,flag);
	}
	
	/**
	 * tableState is 1 when isTableEmpty() reported the relation table empty and 2 otherwise.
	 * Listeners receive it alongside the event type.
	 */
	private void fireEvent(int tableState,int eventType)
	{
		CProjectKernelEvent event = new CProjectKernelEvent(tableState, eventType);
		// The size is re-read on every pass, so a listener added during dispatch is also called in
		// this round.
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
	
	public void deleteProjectRelation(ArrayList<String[]> components) throws CProjectKernelException 
	{
		// A null or empty list is a no-op.
		if (components == null || components.size() == 0)
			return;
		
		int rowCount = components.size();
		int columnCount = 2;
		int[] dim = { rowCount, columnCount };
		// Array.newInstance with {rowCount, 2} builds a String[rowCount][2], so toArray fills it
		// in place rather than allocating a new array. Each slot then holds the caller's own row
		// array, not the preallocated pair. For example, three components give a 3x2 array whose
		// rows are the list's arrays.
		deleteProjectRelation(components.toArray((String[][]) Array.newInstance(String.class, dim)));
	}

	public void deleteProjectRelation(String class_id, String component_id) throws CProjectKernelException {
		// Wraps a single pair as a one-row array of {class, component}.
		deleteProjectRelation(new String[][] { new String[] { class_id, component_id } });
	}
		
	private CSQLTable insertLoadableObject(CSQLTable tempComponentTable, String[][] params) throws Exception
	{
		// The suffix is the current time in milliseconds. The table lives only until
		// createAggregationTable has read it.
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
		// Each params row supplies object_class then object_id, in the order of the placeholders
		// added above.
		batch.setParams(params); 
		((IDBEngine)dbEngine.getObject()).executeUpdate(batch);
		
		CSQLTable aggregateTable = createAggregationTable(tempComponentTable,tempTable3, true, true);
		// The temporary input table is dropped as soon as aggregation is done, so only the
		// returned table carries the data onward. That table is left for the caller to drop.
		dropTable(tempTable3); //drop the temporary table
		// createAggregationTable may return null. In that case nothing is inserted and null is
		// returned.
		if (aggregateTable != null)
		{
			CSQLFieldExpression objectclassfield = new CSQLFieldExpression(new CSQLFieldString("class"));
			CSQLConstantExpression objectclassvalue = new CSQLConstantExpression(new CSQLVarcharValue(type, "Model"));
			
			// Fills the aggregation table with the related class and component columns of the
			// relations, matched on child_class and child_id.
			CSQLSelect aggregateSelect = createAggregationSelect(tempComponentTable, aggregateTable, childClass, childID, "relatedclass", "relatedcomponent", null);
			CSQLInsertSelect aggregateInsertSelect = new CSQLInsertSelect(aggregateTable, aggregateSelect);
			((IDBEngine) dbEngine.getObject()).executeUpdate(aggregateInsertSelect);
			}
		return aggregateTable;
	}
	
}
