/*
 * Keeps a registry of database tables whose rows are tagged with a scenario key. When a scenario
 * is about to be recalculated or is deleted, it removes that scenario's rows from each registered
 * table. The registry lives in memory as a map from table name to timeline column, plus a list of
 * tables to drop once empty. It is mirrored in a control table that is read and written through
 * the table binder and the inner Mapper. init must run first: it resolves the shared services and
 * hooks the project, scenario and scenario-list events, and each project open reloads the registry
 * from the control table.
 */
package selveria.c3d.core.project.projectcontroller.timeline;

import com.selveria.c3d.core.binder.xml.IObjectMapper;
import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.binder.xml.ITableHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.projectcontroller.IProjectTimelineController;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.CScenarioListManagerHandlerException;
import com.selveria.c3d.core.scenario.IScenarioListManager;
import com.selveria.c3d.core.scenario.IScenarioListManagerHandler;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLCreateIndex;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpressionStatic;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.expression.CSQLFunctionExpression;
import com.selveria.c3d.core.sql.function.CSQLCountFunction;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CProjectTimelineController extends CAppObject implements IProjectTimelineController, IScenarioListener {

	/**
	 * These three names serve both as keys of the row maps and as the column names of the control
	 * table.
	 */
	private static String delete_if_empty = "delete_if_empty";
	private static String table_name = "table_name";
	private static String timeline_id_field = "timeline_id_field";

	private IContextObject viewComposer;
	private IContextObject dbEngine;
	private IContextObject catalog;
	private IContextObject scenarioListManager;
	private IContextObject scenarioManager;
	protected IContextObject tableBinder;
	private IContextObject projectManager;
	private IContextObject exceptionManager;

	/**
	 * Maps each registered table name to the column holding the scenario key; it stays null until
	 * the first register or load, so every reader checks for null.
	 */
	private HashMap<String, String> tables;

	//names of registered tables that are dropped once they are empty
	private ArrayList<String> tablesToDelete;
	
	/**
	 * Catalog key and physical name of the control table; getTableControlledTable registers the
	 * one against the other.
	 */
	protected String tableKey = "timelineControlledTables";
	private String tableName = "timeline_controlled_tables";

	/**
	 * One Mapper is shared by every binder registration, turning control-table rows into maps and
	 * back.
	 */
	private Mapper mapper;
	
	public CProjectTimelineController() {
		mapper = new Mapper();
	}
	
	@Override
	public void init() throws Exception {
		super.init();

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

		catalog = getContextObject("CATALOG");
		if (catalog == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Catalog");
			throw ex;
		}
		
		scenarioListManager = getContextObject("SCENARIO_LIST_MANAGER");
		if (scenarioListManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Scenario List Manager");
			throw ex;
		}
		
		scenarioManager = getContextObject("SCENARIO_MANAGER");
		if (scenarioManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Scenario Manager");
			throw ex;
		}

		tableBinder = getContextObject("TABLE_BINDER");
		if (tableBinder == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Table Binder");
			throw ex;
		}

		projectManager = getContextObject("PROJECT_MANAGER");
		if (projectManager == null) {
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Project Manager");
			throw ex;
		}
		
		// Unlike the services above, the exception manager may be missing; register then drops
		// persistence errors without reporting them.
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
		
		((IProjectManager) projectManager.getObject()).addProjectHandler(new IProjectHandler() {
			
			@Override
			public void openProject(CProject project) throws Exception {
				// Rebuilds the in-memory registry from the control table each time a project
				// opens.
				readData();
			}
			
			@Override
			public void closeProject(CProject project) throws Exception {
			}
			
			@Override
			public void postOpenProject(CProject project) throws Exception {
			}
			
			@Override
			public void postCloseProject(CProject project) throws Exception {
			}
		});
		
		((IScenarioManager) scenarioManager.getObject()).addScenarioListener(this);
		
		((IScenarioListManager) scenarioListManager.getObject()).addScenarioListHandler(new IScenarioListManagerHandler() {
			
			@Override
			public void deleteScenario(CScenario scenario)
					throws CScenarioListManagerHandlerException {
				// Rows tagged with the deleted scenario's key are removed from every registered
				// table, and any flagged tables left empty are dropped.
				clearTables(scenario.getKey());
			}
			
			@Override
			public void postDeleteScenario(CScenario scenario)
					throws CScenarioListManagerHandlerException {
			}
			
			@Override
			public boolean preDeleteScenario(CScenario scenario) {
				return true;
			}
		});
	}
	
	/**
	 * Empties both collections and reloads them; because create is false, a missing control table
	 * yields null and the registry stays empty instead of a table being made.
	 */
	protected void readData() throws Exception {
		if (tables != null) {
			tables.clear();
		}
		if (tablesToDelete != null) {
			tablesToDelete.clear();
		}
		CSQLTable table = getTableControlledTable(false);
		Object[] objects = null;
		
		if(table != null)
		{
			objects = ((ITableBinder) tableBinder.getObject()).register(table, mapper).load();
		}
		
		if(objects == null)
		{
			return;
		}
		
		HashMap<String,Object> values[] = new HashMap[objects.length];
		for(int i = 0;i < objects.length;i ++) {
			values[i] = (HashMap<String, Object>) objects[i];
			// Loaded rows are put in memory only, and flagged tables also land in tablesToDelete. The
			// Boolean cast holds because Mapper.setAttribute stores that column as a Boolean.
			String loadedName = values[i].get(table_name).toString();
			if (tables == null) {
				tables = new HashMap<String, String>();
			}
			tables.put(loadedName, values[i].get(timeline_id_field).toString());
			// The contains check keeps a table name from entering tablesToDelete twice.
			if (((Boolean) values[i].get(delete_if_empty)).booleanValue() && (tablesToDelete == null || !tablesToDelete.contains(loadedName))) {
				if (tablesToDelete == null) {
					tablesToDelete = new ArrayList<String>();
				}
				tablesToDelete.add(loadedName);
			}
		}
	}

	@Override
	public void register(String tableName, String timelineFieldName) {
		// Registers the table without the drop-if-empty flag.
		register(tableName, timelineFieldName, false);
	}
	
	@Override
	public void register(final String tableName, final String timelineFieldName, boolean deleteIfEmpty) {
		if (tables == null) {
			tables = new HashMap<String, String>();
		}

		// A table already registered is left untouched, so a second call cannot change its column
		// or its drop flag and stores no second row.
		if(tables.get(tableName) != null)
		{
			return;
		}
		
		tables.put(tableName, timelineFieldName);
		
		if (deleteIfEmpty) {
			if (tablesToDelete == null) {
				tablesToDelete = new ArrayList<String>();				
			}
			tablesToDelete.add(tableName);
		}
		
		// The memory entry is made before the row is persisted, so if creating the control table
		// or inserting fails, the table stays registered for this session only.
		try {
			final CSQLTable table = getTableControlledTable(true);
			ITableHandler handler = ((ITableBinder) tableBinder.getObject()).register(table, mapper);
			
			HashMap<String,Object> values = new HashMap<String,Object>();
			// The flag is stored as a Boolean; Mapper.getAttribute writes it out through toString,
			// giving "true" or "false".
			values.put(delete_if_empty, Boolean.valueOf(deleteIfEmpty));
			values.put(table_name, tableName);
			values.put(timeline_id_field, timelineFieldName);
			
			handler.insert(values);
		} catch(Exception e) {
			if(exceptionManager != null)
			{
				((IExceptionManager) exceptionManager.getObject()).throwException(e);
			}
		}
	}

	@Override
	public void unregister(String tableName) {
		// Only the in-memory maps change; the matching row in the control table is kept.
		if(tables != null && !tables.isEmpty())
		{
			tables.remove(tableName);
			
			if(tablesToDelete != null && !tablesToDelete.isEmpty())
			{
				tablesToDelete.remove(tableName);
			}
		}
	}
	
	@Override
	public void scenarioUpdate(CScenarioEvent event) {
		int type = event.getType();
		if (event.getScenario() != null) {
			final String scenarioKey = event.getScenario().getKey();
			// Only the pre-recalculation event triggers a clear, so a recalculation starts without
			// the scenario's previous rows; other event types and events without a scenario are
			// ignored.
			if (type == CScenarioEvent.PRE_RECALCED) {
				clearTables(scenarioKey);
			}
		}
	}
	
	/**
	 * Builds one DELETE per registered table; for example, {results -> scen_key} with key S1 gives
	 * DELETE FROM results WHERE scen_key = 'S1'. The catalog's name is used when it knows the
	 * table, otherwise the raw registered name.
	 */
	private void clearTables(String scenarioKey) {
		if (tables == null) {
			return;
		}
		Iterator<String> iter = tables.keySet().iterator();
		// The varchar constant is built once and shared by all the DELETE statements.
		CSQLVarcharValue sqlValue = new CSQLVarcharValue(new CSQLType(Types.VARCHAR), scenarioKey);
		CSQLConstantExpression value = new CSQLConstantExpression(sqlValue);
		
		while (iter.hasNext()) {
			try {
				String tableName = iter.next();
				
				CSQLTableName name = ((ICatalog) catalog.getObject()).getSQLTableName(tableName);
				if (name == null) {
					name = new CSQLTableName(tableName, false);
				}

				String timelineFieldName = tables.get(tableName);
				
				CSQLDelete delete = new CSQLDelete();	
				CSQLTable table = ((IViewComposer)viewComposer.getObject()).handleTable(name.getTableName(), name);
				CSQLCompareConstraint constraint = new CSQLCompareConstraint(new CSQLFieldExpression(table.getSQLField(timelineFieldName)), CSQLComparisonOperator.EQUALS, value);
				
				delete.setTable(table);
				delete.setWhereClause(constraint);
				
				((IDBEngine)dbEngine.getObject()).executeUpdate(delete);

			} catch (Exception e) {
				// If we can't clear the table we want to continue with the rest of the tables
			}
		}
		
		// Runs after the deletes so that tables they emptied can be dropped in the same pass.
		deleteEmptyTables();
	}
	
	private void deleteEmptyTables() {
		if (tablesToDelete == null || tablesToDelete.isEmpty()) {
			return;
		}
		
		for (String tableName : tablesToDelete) {
			try {
				//determine if table empty
				CSQLSelect select = new CSQLSelect();
				select.addSelectExpresssion(new CSQLFunctionExpression(new CSQLCountFunction(new CSQLExpressionStatic("*"))));
				// Uses the registered name as given, not the catalog-resolved name used for the
				// deletes.
				select.addFrom(new CSQLTableSourceString(tableName));
	
				IResultSet rs = ((IDBEngine)dbEngine.getObject()).executeQuery(select);
				try {
				if (rs.next()) {
					if (rs.getInt(1) == 0) {
						//table is empty
						CSQLDropTable dropTable = new CSQLDropTable(new CSQLTableSourceString(tableName));
						((IDBEngine)dbEngine.getObject()).executeUpdate(dropTable);
					}
				}
				} finally {
					// The result set is closed even when reading the count or dropping the table
					// throws.
					rs.close();
				}
			} catch(Exception e) {
				// If we can't drop the table just move on to the next
			}
		}
	}
	
	/**
	 * Returns the control table, or null when it does not exist and create is false; a
	 * CViewException from handleTable is taken to mean the table is missing.
	 */
	protected CSQLTable getTableControlledTable(boolean create) throws Exception {
		CSQLTableName name = ((ICatalog) catalog.getObject()).registerCatalog(tableKey, tableName);
		CSQLTable table = null;
		
		try {
			table = ((IViewComposer)viewComposer.getObject()).handleTable(tableKey, name);
		} catch(CViewException e) {
			if (create) {
				CSQLCreateTable create_table = new CSQLCreateTable(name);
				// All three columns are varchar(150); the flag column holds the text form of the
				// Boolean written by Mapper.
				create_table.addField(new CSQLCreateTableField(table_name, CSQLType.createVarChar(150), false, null));
				create_table.addField(new CSQLCreateTableField(timeline_id_field, CSQLType.createVarChar(150), true, null));
				create_table.addField(new CSQLCreateTableField(delete_if_empty, CSQLType.createVarChar(150), true, null));
				((IViewComposer) viewComposer.getObject()).createTable(name.getTableName(), create_table);
				
			  	table = ((IViewComposer)viewComposer.getObject()).handleTable(name.getTableName(), name);

			  	// With the default names, the index is called
			  	// timeline_controlled_tables_timeline_id_index.
			  	CSQLCreateIndex index = new CSQLCreateIndex(tableName + "_timeline_id_index", table);
			  	index.addField(table.getSQLField(timeline_id_field));
			  	((IDBEngine)dbEngine.getObject()).executeUpdate(index);
			}
		}
		
		return table;
	}

	//determines if table is controlled by timeline 
	@Override
	public boolean isTableControled(String tableName) {
		// Answers from memory only, so it returns false until readData or register has filled the
		// map.
		return (tables != null && tables.get(tableName) != null);
	}
	
	/**
	 * Maps a control-table row to a HashMap keyed by the column names and declares table_name as
	 * the primary key.
	 */
	private class Mapper implements IObjectMapper {
		String[] keys = new String[] { CProjectTimelineController.table_name };
		
		@Override
		public Object newInstance() {
			return new HashMap<String,Object>();
		}
		
		@Override
		public String[] getPrimaryKeys() {
			return keys;
		}
		
		@Override
		public String getAttribute(Object value, String attribute) {
			if (value instanceof HashMap) {
				if (attribute.equals(CProjectTimelineController.table_name)) {
					return(String) ((HashMap<String,Object>)value).get(table_name);				
				} else if (attribute.equals(CProjectTimelineController.timeline_id_field)) {
					return (String)((HashMap<String,Object>)value).get(CProjectTimelineController.timeline_id_field);
				} else if (attribute.equals(CProjectTimelineController.delete_if_empty)) {
					Object obj = ((HashMap<String,Object>)value).get(CProjectTimelineController.delete_if_empty);
					// Returns null for a missing flag, for any other attribute and for a value
					// that is not a map.
					if (obj != null) return obj.toString();
				}
			}
			return null;
		}
		
		@Override
		public void setAttribute(Object value, String attribute, String attrValue) {
			if (value instanceof HashMap) {
				// Only the text "true", in any case, becomes Boolean.TRUE; null, "1" or "yes" all
				// become FALSE.
				if (attribute.equals(CProjectTimelineController.table_name)) {
					((HashMap<String,Object>)value).put(table_name, attrValue);
				} else if (attribute.equals(CProjectTimelineController.timeline_id_field)) {
					((HashMap<String,Object>)value).put(CProjectTimelineController.timeline_id_field,attrValue);
				} else if (attribute.equals(CProjectTimelineController.delete_if_empty)) {
					((HashMap<String,Object>)value).put(CProjectTimelineController.delete_if_empty, Boolean.valueOf(attrValue != null && attrValue.equalsIgnoreCase("true")));
				}
			}
		}
	}
}
