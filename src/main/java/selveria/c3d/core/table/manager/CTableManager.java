/*
 * CTableManager keeps a case-insensitive registry of user tables and a separate one of system
 * tables. Each entry wraps a SQL table resolved through the view composer, and listeners hear of
 * every add, remove and update. Persistence runs in one of two modes chosen by the "directsave"
 * reader attribute. In deferred mode the catalog write copies each user table into a
 * catalog-registered "Table_" copy and saves the descriptors through the XML binder, and the
 * catalog read copies them back. In direct mode each create, remove and modify saves or deletes
 * its descriptor at once, and timeline deletion purges catalog rows. init must run before start,
 * which hooks the catalog callbacks and registers the bindable module and data-object controller.
 */
package selveria.c3d.core.table.manager;

import selveria.c3d.core.database.viewcomposer.CSQLTableIMP;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.manager.ISecurityManager;
import selveria.c3d.core.table.base.CTableData;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionBagListManager;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.log.ILog;
import com.selveria.c3d.core.project.projectcontroller.IProjectTimelineController;
import com.selveria.c3d.core.projectsession.IProjectSession;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLDelete;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLSelectStatic;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLNotConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.CTableManagerEvent;
import com.selveria.c3d.core.table.CTableManagerException;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;
import com.selveria.c3d.core.table.ITableManagerListener;
import com.selveria.c3d.core.table.ITablesDeletionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Acts as the table registry and as the catalog lifecycle participant for tables; the inner
 * classes supply the data-object adapter, the XML key mapper, the table wrapper and the bindable
 * module description.
 */
public class CTableManager extends CAppObject implements ITableManager{
	private IXMLModuleBinder        xmlModuleBinder;
	private ICatalog                catalog;
	private IDBEngine               dbEngine;
	private IViewComposer           viewComposer;
	/**
	 * User tables keyed case-insensitively, so "Orders" and "ORDERS" share one entry; only these
	 * are persisted, filtered by security and purged by timeline deletion.
	 */
	private TreeMap<String,ITable>             tables = new TreeMap<String,ITable>(String.CASE_INSENSITIVE_ORDER);
	private IExportableBindableObjectsManager exportableBindableObjectsManager;
	private ArrayList<ITableManagerListener>   listeners;
	private ITablesDeletionManager           tablesDeletionManager;
	private IProjectTimelineController         projectTimelineController;
	private ISecurityManager                 securityManager;
	/**
	 * System tables, also case-insensitive; findTable looks here first, they are never saved
	 * through the binder, and they are cleared only on free.
	 */
	private TreeMap<String,ITable>           systemTables = new TreeMap<String,ITable>(String.CASE_INSENSITIVE_ORDER);
	private IExceptionManager                 exceptionManager;
	private ILog                               log;
	 /**
	  * False unless the reader attribute "directsave" equals "true" ignoring case; it picks
	  * between saving on catalog write and saving on each change.
	  */
	 private boolean isDirectSave;
	 private IExceptionBagListManager exceptionBagListManager;
	 /**
	  * Serves both as the binder key of the bindable module and as the catalog key used to find
	  * the table catalog during timeline deletion.
	  */
	 private String tableKey = "table";
	 /**
	  * Tables created with doBinding; in deferred mode reset drops their SQL tables on free, and
	  * modifyTable takes a table out of this list when it unbinds it.
	  */
	 private ArrayList<ITable> tablesTobeDeleted = new ArrayList<ITable> ();
	
	public CTableManager(){
		// The module description is built here, before init, because start registers it and every
		// binder load, save and delete call passes it.
		bindableObject = new BindableObject(CTableData.class,tableKey,"tables",new Mapper());

	}
	/**
	 * The collaborators fetched with getObjectNoError may be null, and each use of them (timeline
	 * controller, security, exception manager, log) is null-checked.
	 */
	public void init() throws Exception{
		super.init();
		xmlModuleBinder               = getObject(IXMLModuleBinder.class);
		catalog                       = getObject(ICatalog.class);
		dbEngine                      = getObject(IDBEngine.class);
		viewComposer                  = getObject(IViewComposer.class);
		exportableBindableObjectsManager = getObject(IExportableBindableObjectsManager.class);
		tablesDeletionManager         = getObject(ITablesDeletionManager.class);
		projectTimelineController     = getObjectNoError(IProjectTimelineController.class);
		securityManager               = getObjectNoError(ISecurityManager.class);
		exceptionManager              = getObjectNoError(IExceptionManager.class);
		log                           = getObjectNoError(ILog.class);
		// Inside a project session, exceptions are collected by that session's bag list manager;
		// otherwise by the one in this context.
		IProjectSession project = getObjectNoError(IProjectSession.class);
		if (project==null)
			exceptionBagListManager = getObject(IExceptionBagListManager.class);
		else
			exceptionBagListManager = project.getProjectSession().getObject(IExceptionBagListManager.class);
		// With no reader object, isDirectSave keeps its default of false.
		CReaderObject reader = this.getCurrentReaderObject();
		if(reader!=null){
			String value = reader.getAttribute("directsave");
 	     	isDirectSave = value!=null&&value.equalsIgnoreCase("true");
		}
	}
	public void start()throws Exception{
		super.start();
		// Maps catalog phases to this manager: read loads tables, postRead then applies security
		// to the loaded set, write saves only in deferred mode, free resets, and timeline delete
		// purges only in direct mode.
		catalog.addCatalogHandler(new ICatalogHandler(){
			public void read() throws Exception{
				readData();
			}
			public void preRead() throws Exception{ }
			public void postRead() throws Exception{
				applySecurity();
			}
			public void preWrite() throws Exception{ }
			public void write() throws Exception{
				 if(!isDirectSave)
				 	saveData();
			}
			public void postWrite() throws Exception{ }
			public void preFree() throws Exception{ }
			public void free() throws Exception{
				reset();
			}
			public void postFree() throws Exception{  }
			public void delete(String timelineId) throws Exception{
				if(isDirectSave){
					deleteTimelineObjects(timelineId);
				}
			}
		},50);
		// Controller registers itself with the data objects central manager in its constructor, so
		// no reference is kept here.
		addController();
		xmlModuleBinder.register(bindableObject);
		exportableBindableObjectsManager.registerBindableObject(bindableObject);
	}
	/**
	 * Loads descriptors from the binder and turns each into a table entry. A descriptor whose
	 * table can't be resolved becomes an invalid placeholder instead of aborting the load, and
	 * every entry, valid or not, is put in the map with an ADDED event.
	 */
	private void readData() throws CTableManagerException{
		boolean error = false;
		CTableImpl table = null;
		Object[] objs;
		String name = null;
		CTableData d = null;
		int i = 0;
		try{
			objs= xmlModuleBinder.load(bindableObject);		
		}catch(Exception e){
			CTableManagerException ex = new CTableManagerException();
			ex.setMessage(CI18n.getString("Error Loading Tables"));
			ex.setPreviousException(e);
			throw ex;
		}
		// The index is advanced in the finally block, so every path through the body moves on to
		// the next descriptor.
		while(objs!=null&&i<objs.length)
		{
			try
			{	
				name = ((CTableData)objs[i]).getName();
				if(objs[i] instanceof CTableData){

					d = (CTableData)objs[i];
					if(!isDirectSave){
						if(d.getBindedName()!=null){
							// Copy the binded table back into the working table
							CSQLSelect sel = new CSQLSelect();
							// Deferred mode: a select-into from the binded copy recreates the
							// working table under the descriptor's SQL name before it is resolved.
							sel.setIntoTableName(new CSQLTableName(d.getSQLTableName().getTableName(),true));
							sel.addFrom(new CSQLTableSourceString(new CSQLTableName(d.getBindedName(),false)));
							dbEngine.executeUpdate(sel);
						}
					}
					CSQLTable ta = viewComposer.handleTable(d.getName(),d.getSQLTableName());
					table = new CTableImpl(d.getName(),ta,d.getBindedName()!=null);
				}else {
					continue;
				}
			}catch(CException e){
				// If building the message or reporting it throws, including when the caught
				// exception has no previous exception, error is set and a combined exception is
				// raised after the loop.
				try{
					String msg = "Cannot load table '"+d.getName()+"': "+e.getPreviousException().getMessage();
					exceptionBagListManager.handleException(e, msg);
				}
				catch(Exception ex){
					error=true;
				}
				// The placeholder has no SQL table, so its descriptor is kept in tableData;
				// removeTable reads the SQL name from it, and saveData skips invalid tables.
				table = new CTableImpl(d.getName(),null,false);
				table.tableData = d;
				table.setInvalid();
				if(log!=null)
					log.showException(e,ILog.ERROR);
			}			
			finally{
				tables.put(name,table);
				fireEvent(CTableManagerEvent.ADDED,table);
				i++;
			}
		}
		// The combined failure is only reported through the exception manager; when that manager
		// is absent, readData returns normally.
		if (error)
		{
			CTableManagerException ex = new CTableManagerException();
			ex.setMessage(CI18n.getString("Some or All Tables were not properly loaded. Refer to the log file for more details"));
			IExceptionManager eM = exceptionManager;
			if (eM!=null)eM.throwException(ex);
		}
	}
	/**
	 * Removes from the user map each table the security manager lists under "TABLES", firing
	 * REMOVED for each; the listed objects must be this manager's table wrappers, and system
	 * tables are not touched.
	 */
	private void applySecurity(){
		if(securityManager==null)
			return;
		Object[] objs   = securityManager.getDependentObjects("TABLES");
		int i           = 0;
		CTableImpl table= null;
		if(objs!=null&&objs.length>0)
			for ( i=0;i<objs.length;i++){
				table=(CTableImpl)objs[i];
				if(tables.get(table.getName())!=null){
					tables.remove(table.getName());
					fireEvent(CTableManagerEvent.REMOVED,table);
				}
			}
	}
	/**
	 * For each valid user table, registers a catalog name "Table_<name>" (for example
	 * "Table_Orders" for "Orders"), copies the table into it and records that as the binded name.
	 * All descriptors are then saved in one binder call. A failing table is skipped and only the
	 * last such exception is rethrown after the save.
	 */
	private void saveData() throws CTableManagerException{
		ITable[] tables = getNonSystemTables();
		if(tables==null)
			return;
		int i        = 0;
		int length   = tables.length;
		if(length==0)
			return;
		ArrayList<CTableData> vector = new ArrayList<CTableData>(length);
		Exception ex     = null;
		CTableImpl cTable;
		for ( i=0;i<length;i++)	{
			cTable = (CTableImpl)tables[i];
			if(cTable.isInvalid()){
				continue;
			}
			try{
				CTableData data = new CTableData();
				data.setName(cTable.getName());
				data.setSQLTableName(cTable.getSQLTable().getSQLTableName());
				String name = "Table_"+cTable.getName();
				CSQLTableName bindedName = catalog.registerCatalog(cTable.getName(),name);
				CSQLSelect sel = new CSQLSelect();
				sel.setIntoTableName(bindedName);
				sel.addFrom(cTable.getSQLTable());
				dbEngine.executeUpdate(sel);
				data.setBindedName(bindedName.getTableName());
				vector.add(data);	
			}catch(Exception e){
				ex = e;
			}
		}
		CTableData[] dataList = new CTableData[vector.size()];
		vector.toArray(dataList);
		// When every table was invalid or failed, the binder save is skipped entirely.
		if(dataList.length>0){
			try{
				xmlModuleBinder.save(bindableObject,dataList);	
			}catch(Exception e){
				CTableManagerException ee = new CTableManagerException();
				ee.setMessage(CI18n.getString("Error Saving Tables"));
				ee.setPreviousException(e);
				throw ee;
			}	
		}
		if(ex!=null){
			CTableManagerException ee = new CTableManagerException();
			ee.setMessage(CI18n.getString("Some or All Tables were not saved correctly"));
			ee.setPreviousException(ex);
			throw ee;
		}
	}
	/**
	 * In deferred mode, drops the SQL tables of the binded tables queued this session, ignoring
	 * drop errors. It then fires REMOVED for every user and system table and empties all three
	 * collections.
	 */
	private void reset(){
		if(!isDirectSave){
			CTableImpl table;
			for(ITable t : tablesTobeDeleted){
				table = (CTableImpl)t;
				try{
					CSQLDropTable dTable = new CSQLDropTable(table.sqlTable);
					dbEngine.executeUpdate(dTable);
				}
				catch(Exception e){	}
			}
		}
		tablesTobeDeleted.clear();
		// The snapshot is taken before clearing, so each table's REMOVED event is sent while the
		// maps still hold it.
		ITable [] tabs = getTables();
		for(ITable t: tabs){
			fireEvent(CTableManagerEvent.REMOVED,t);
		}
		tables.clear();
		systemTables.clear();
	}
	/**
	 * Finds the ids of user tables whose catalog rows carry the given timeline_id. A table still
	 * used by other timelines is kept and reassigned; any other table is removed from the map,
	 * dropped if binded, and its catalog rows are deleted in one statement. Any failure is wrapped
	 * as "Error Deleting Tables".
	 */
	private void deleteTimelineObjects(String timelineId) throws Exception{
		try{
			CSQLTableName tableName = catalog.getSQLTableName(tableKey);
			if(tableName==null)
				return;
			// When the lookup finds no table for the catalog name, there is nothing to purge and
			// the method returns quietly.
			String[] tables = dbEngine.getTableNames(tableName.getTableName(),3);
			if(tables == null||tables.length ==0)
				return;
			tablesDeletionManager.setAllClassesDependencies();
			CSQLFieldExpression timelineIDField = new CSQLFieldExpression(new CSQLFieldString("timeline_id") );
			CSQLFieldExpression nameField = new CSQLFieldExpression(new CSQLFieldString("id") );
			CSQLTableSourceString tableS = new CSQLTableSourceString(tableName);
			CSQLSelect sel              = new CSQLSelect();
			sel.setDistinct(true);
			sel.addSelectExpresssion(nameField);
			sel.addFrom(tableS);
			CSQLConstantValue v= new CSQLVarcharValue(CSQLType.createVarChar(150));
			v.setValue(timelineId);
			CSQLConstantExpression idConstant = new CSQLConstantExpression(v);
			CSQLCompareConstraint id = new CSQLCompareConstraint(timelineIDField,
									CSQLComparisonOperator.EQUALS,idConstant);
			sel.setWhere(id);
			IResultSet resultSet = dbEngine.executeQuery(sel);
			ArrayList<String> ofDelete = new ArrayList<String>();
			ArrayList<String> ofUpdate = new ArrayList<String>();
			String tableName1;
			CTableImpl table; 
			try{
			while(resultSet.next()){
				String[] timelineIds=null;
				tableName1  = resultSet.getString(1);
				table       = (CTableImpl)this.tables.get(tableName1);
				// A null result means the other-timelines query failed; throwing here aborts the
				// whole deletion through the outer catch.
				if(projectTimelineController!=null&&projectTimelineController.isTableControled(tableName1)){
					timelineIds = timelineIdsUsingThisTable(tableName1,timelineIDField,idConstant);
					if(timelineIds==null)
						throw new CTableManagerException();
				}
				// Example: deleting timeline T1 when "Prices" is also used by T2 gives ["T2"], so
				// the table is kept and reassigned to T2. If only T1 used it, the array is empty
				// and the table is deleted.
				if(timelineIds!=null&&timelineIds.length>0){
					ofUpdate.add(tableName1);
					tablesDeletionManager.setNewTimelineValue(timelineIds[0]);
					tablesDeletionManager.removeObjectNode(table);
				}
				else{
					ofDelete.add(tableName1);
					this.tables.remove(tableName1);
					if(table!=null&&table.isBinded()){
						try{
							CSQLDropTable dTable = new CSQLDropTable(table.sqlTable);
							dbEngine.executeUpdate(dTable);
						}
						catch(Exception e){	}
					}
					// The table is null when a catalog row names a table not in memory; its
					// catalog row is still deleted, but no event fires.
					if(table!=null)
						fireEvent(CTableManagerEvent.REMOVED,table);
				}
			}
			}finally{
				// Closing in finally frees the result set even when a row's handling throws.
				resultSet.close();
			}
			if(ofUpdate.size()>0)
				tablesDeletionManager.updateTableWithNewTimeline(tableS,ofUpdate);
			int length = ofDelete.size();
			if(length>0){
				// Each table name becomes a varchar(100) constant in an IN list, so one DELETE
				// removes every collected row from the catalog table.
				CSQLConstantExpression[] expressions = new CSQLConstantExpression[length];
				for (int i =0;i<length;i++){
					CSQLConstantValue value = new CSQLVarcharValue(CSQLType.createVarChar(100));
					value.setValue(ofDelete.get(i));
					expressions[i] = new CSQLConstantExpression(value);
				}
				CSQLInConstraint inConstraint = new CSQLInConstraint(nameField, expressions);
				CSQLDelete dEL                = new CSQLDelete(tableS);
				dEL.setWhereClause(inConstraint);
				dbEngine.executeUpdate(dEL);
			}
		}catch(Exception e){
			CTableManagerException ee = new CTableManagerException();
			ee.setMessage(CI18n.getString("Error Deleting Tables"));
			ee.setPreviousException(e);
			throw ee;
		}
	}
	private void addController(){
		new Controller();
	}
	// type: 0 added, 1 removed, 2 modified
	private void fireEvent(int type, ITable table){
		// The event is built before the null check, and the size is read once, so a listener added
		// during dispatch doesn't get this event.
		CTableManagerEvent event = new CTableManagerEvent(type,table);
		if(listeners==null)
			return;
		int i =0; 
		int size = listeners.size();
		for ( i=0;i<size;i++)
			listeners.get(i).tablesChanged(event); 
	}
	/**
	 * Returns the user tables only, in case-insensitive key order, as a new array.
	 */
	private ITable[] getNonSystemTables(){
		Iterator<String> iterator = tables.keySet().iterator();
		ArrayList<ITable> tables = new ArrayList<ITable>(10);
		Object key;
		while(iterator.hasNext()){
			key=iterator.next();
			tables.add(this.tables.get(key));
		}
		ITable[] t = new ITable[tables.size()];
		tables.toArray(t);
		return t;
	}
	/**
	 * Returns the distinct timeline ids in the named table other than the given one. Any error is
	 * printed and gives null, which makes the caller fail the delete.
	 */
	private String[] timelineIdsUsingThisTable(String tableName,CSQLExpression timelineIdField
			,CSQLExpression idConstant)throws Exception{
		// Runs SELECT DISTINCT timeline_id FROM the table WHERE NOT timeline_id equals the given
		// id. An empty array means no other timeline uses it, which the caller treats differently
		// from null.
		try{
			ArrayList<String> vector = new ArrayList<String>();
			CSQLTableSourceString tableS = new CSQLTableSourceString(tableName);
			CSQLSelect sel              = new CSQLSelect();
			sel.setDistinct(true);
			sel.addSelectExpresssion(timelineIdField);
			sel.addFrom(tableS);
			CSQLCompareConstraint id          = new CSQLCompareConstraint(timelineIdField,
									CSQLComparisonOperator.EQUALS,idConstant);
			CSQLNotConstraint notId = new CSQLNotConstraint(id);
			sel.setWhere(notId);
			IResultSet resultSet = dbEngine.executeQuery(sel);
			try{
			while(resultSet.next()){
				vector.add(resultSet.getString(1));
			}
			}finally{
				resultSet.close();
			}
			return vector.toArray(new String[vector.size()]);
		}catch(Exception e){ 
			System.out.println("Error : "+e.getMessage());
		}
		return null;
	}

	/**
	 * The descriptor built here carries no binded name.
	 */
	public CTableData toData (ITable table){
		return new CTableData(table.getName(), table.getSQLTable().getSQLTableName(), null);
	}
	/**
	 * Fails when the key is already used in either map, since findTable checks both. A system
	 * table is never binded or persisted, but listeners still get ADDED.
	 */
	public ITable registerSystemTable(String key,CSQLTableName tableName) throws CTableManagerException{
		checkKeyExistance(key);
		CSQLTable table;
		try{
			table = viewComposer.handleTable(key,tableName);
		}catch(CViewException e){
			CTableManagerException ex = new CTableManagerException();
			ex.setPreviousException(e);
			ex.setMessage("Table not found");
			throw ex;
		}
		CTableImpl t = new CTableImpl(key,table,false);
		systemTables.put(key,t);
		fireEvent(CTableManagerEvent.ADDED,t);
		return t;
	}
	
	/**
	 * Matching is case-insensitive through the map's comparator.
	 */
	public boolean isSystemTable (String key) {
		if (key==null) return false;
		return systemTables.containsKey(key);
	}
	/**
	 * A null or unknown key is ignored; removal fires REMOVED but drops no SQL table.
	 */
	public void unregisterSystemTable (String key) throws CTableManagerException{
		if (key==null)return;
		ITable t = systemTables.remove(key);
		if (t==null) return;
		fireEvent(CTableManagerEvent.REMOVED,t);
	}
	public ITable createTable(String key,CSQLTableName tableName) throws CTableManagerException{
		return createTable(key,tableName,false);
	}
	/**
	 * If the key already maps to a table with an equal SQL table name, that table is returned with
	 * no save and no event. Otherwise the new entry replaces any user-map entry under the key.
	 */
	public ITable createTable(String key,CSQLTableName tableName,boolean doBinding) throws CTableManagerException{
		ITable check = checkExistingTable(key,tableName);
		if(check!=null)
			return check;
		CSQLTable table;
		try{
			table = viewComposer.handleTable(key,tableName);
		}catch(CViewException e){
			CTableManagerException ex = new CTableManagerException();
			ex.setPreviousException(e);
			ex.setMessage("Table not found");
			throw ex;
		}
		try{
			// The direct-mode save happens before the map is touched, so a binder failure leaves
			// the registry unchanged. When doBinding is set, the binded name is the table's own
			// SQL name.
			if(isDirectSave){
				CTableData data = new CTableData(table.getName(), table.getSQLTableName(),doBinding?table.getSQLTableName().getTableName():null);
				xmlModuleBinder.save(bindableObject,new Object[]{data});
			}
		}
		catch(Exception e){
			CTableManagerException ex = new CTableManagerException();
			ex.setMessage("Error Saving Table");
			ex.setPreviousException(e);
			throw ex;
		}
		CTableImpl t = new CTableImpl(key,table,doBinding);
		tables.put(key,t);
		// Binded tables are queued so reset can drop them on free in deferred mode.
		if(doBinding)
			tablesTobeDeleted.add(t);
		fireEvent(CTableManagerEvent.ADDED,t);
		return t;
	}
	/**
	 * System tables take precedence, so a user table sharing a system key is hidden from lookups.
	 */
	public ITable findTable (String key){
		if(key==null)return null;
		ITable t = systemTables.get(key);
		if(t!=null)
			return t;
		return tables.get(key);
	}
	/**
	 * Only user tables can be removed here. An invalid table takes its SQL name from the stored
	 * descriptor, while a valid one with no SQL table returns null and stays registered. A binder
	 * failure aborts before the map changes, and the SQL table is dropped only if binded.
	 */
	public ITable removeTable(String key) throws CTableManagerException{
		if(key==null)
			return null;
		CTableImpl table = (CTableImpl)tables.get(key);
		if(table!=null){
			CSQLTable ta = table.getSQLTable();
			CSQLTableName name;
			if(table.isInvalid())
				name = table.tableData.getSQLTableName();
			else{
				if(ta==null)
					return null;
				name = ta.getSQLTableName();
			}
			try{
				if(isDirectSave){
					CTableData data = new CTableData(table.getName(), name,name.getTableName());
					xmlModuleBinder.delete(bindableObject,new Object[]{data});
				}
			}
			catch(Exception e){
				CTableManagerException ex = new CTableManagerException();
				ex.setMessage("Error Deleting Table");
				ex.setPreviousException(e);
				throw ex;
			}
			dropTableIfBinded(table);
			tables.remove(key);
			fireEvent(CTableManagerEvent.REMOVED,table);
			return table;
		}
		else
			return null;
	}
	@Override
	public ITable removeTableForced(String key) throws CTableManagerException {
		if(key==null)
			return null;
		CTableImpl table = (CTableImpl)tables.get(key);
		if(table!=null){
			CSQLTable ta = table.getSQLTable();
			CSQLTableName name;
			if(table.isInvalid())
				name = table.tableData.getSQLTableName();
			else{
				if(ta==null)
					return null;
				name = ta.getSQLTableName();
			}
			try{
				if(isDirectSave){
					CTableData data = new CTableData(table.getName(), name,name.getTableName());
					xmlModuleBinder.delete(bindableObject,new Object[]{data});
				}
			}
			catch(Exception e){
				CTableManagerException ex = new CTableManagerException();
				ex.setMessage("Error Deleting Table");
				ex.setPreviousException(e);
				throw ex;
			}
			try{
				CSQLDropTable dTable = new CSQLDropTable(table.sqlTable);
				dbEngine.executeUpdate(dTable);
			}catch(Exception e){
				if(log!=null){
					log.printLog(table.getName()+" Couldn't be dropped",ILog.WARNING);
					log.showException(e,ILog.WARNING);
				}
			}
			tables.remove(key);
			fireEvent(CTableManagerEvent.REMOVED,table);
			return table;
		}
		else
			return null;
	}
	/**
	 * Drop failures are logged, not thrown, so callers go on removing the entry.
	 */
	private void dropTableIfBinded(CTableImpl table){
		if(table.isBinded()){
			try{
				CSQLDropTable dTable = new CSQLDropTable(table.sqlTable);
				dbEngine.executeUpdate(dTable);
			}catch(Exception e){
				if(log!=null){
					log.printLog(table.getName()+" Couldn't be dropped",ILog.WARNING);
					log.showException(e,ILog.WARNING);
				}
			}
		}
	}
	/**
	 * Compares exactly with Objects.equals, so unlike the registry maps the match is
	 * case-sensitive; any exception while listing gives false.
	 */
	public boolean databaseTableExists(String tableName){
		try{
			String tables[] = getDatabaseTableNames();
			if (tables==null) return false;
			for (int i=0;i<tables.length;i++)
				if(Objects.equals(tables[i],tableName))return true;
		}catch(Exception e){ }
		return false;
	}
	@Override
	public String[] getDatabaseTableNames() throws Exception {
		return getDatabaseTableNames(true);
	}
	@Override
	public String[] getDatabaseTableNames(boolean showViews) throws Exception {
		if(dbEngine==null||viewComposer==null)
			return null;
		Vector<String> tableV = new Vector<String>(20,5);
		String sql="";
		if(showViews)sql="select TABLE_NAME from INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE' OR TABLE_TYPE='VIEW'";
		else sql="select TABLE_NAME from INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE='BASE TABLE'";
		IResultSet rs = dbEngine.executeQuery(new CSQLSelectStatic(sql));
		while(rs.next()){
			try{
				tableV.addElement(rs.getString(1));
			}catch(Exception e){
				throw e;
			}
		}
		rs.close();
		String[] t = new String[tableV.size()];
		tableV.copyInto(t);
		return t;
	}
	/**
	 * User tables come first, then system tables, each in case-insensitive key order, in a fresh
	 * array on every call.
	 */
	public ITable[] getTables(){
		Iterator<String> iterator = tables.keySet().iterator();
		ArrayList<ITable> tables = new ArrayList<ITable>(10);
		Object key;
		while(iterator.hasNext()){
			key=iterator.next();
			tables.add(this.tables.get(key));
		}
		iterator=systemTables.keySet().iterator();
		while(iterator.hasNext()){
			key=iterator.next();
			tables.add(this.systemTables.get(key));
		}
		ITable[] t = new ITable[tables.size()];
		tables.toArray(t);
		return t;
	}
	/**
	 * Also works on system tables. Drops the old SQL table only if binded, points to the new name,
	 * and in direct mode replaces the stored entry of a user table with one that has no binded name.
	 */
	public void modifyTable(String key,CSQLTableName newTableName) throws CTableManagerException{
		// Looked up through findTable, so a system table with the key is the one changed; the SQL
		// table must be the view composer's CSQLTableIMP implementation.
		CTableImpl table = (CTableImpl)findTable(key);
		if(table==null){
			CTableManagerException ex = new CTableManagerException();
			ex.setMessage("Table does not exist");
			throw ex;
		}
		CSQLTableIMP ta = (CSQLTableIMP)table.getSQLTable();
		if(ta==null){
			CTableManagerException ex = new CTableManagerException();
			ex.setMessage("Table does not exist");
			throw ex;
		}
		try{
			// The descriptor is built from the old names so the direct-mode delete matches the
			// stored entry; the same object is reused for the save with the new name.
			CTableData data = new CTableData(ta.getName(), ta.getSQLTableName(),ta.getSQLTableName().getTableName());
			if(isDirectSave)
				xmlModuleBinder.delete(this.bindableObject,new Object[]{data});
			dropTableIfBinded(table);
			// Clearing the flag and dequeuing ensure the new SQL table is never dropped by reset
			// or by removeTable.
			table.isBinded = false;
			tablesTobeDeleted.remove(table);
			ta.setSQLTableName(newTableName);
			ta.setInvalid(false);
			// The in-memory table already points at the new name here, so a failing save leaves it
			// renamed while the caller gets an exception.
			if(isDirectSave&&!isSystemTable(key)){
				data.setSQLTableName(newTableName);
				data.setBindedName(null);
				xmlModuleBinder.save(this.bindableObject,new Object[]{data});
			}
			fireEvent(CTableManagerEvent.UPDATED,table);
		}
		catch(Exception e){
			CTableManagerException ex = new CTableManagerException();
			ex.setMessage("Error Saving Table");
			ex.setPreviousException(e);
			throw ex;
		}
	}
	/**
	 * The list is created lazily; adding a listener twice makes it receive each event twice.
	 */
	public void addTableManagerListener (ITableManagerListener listener){
		if(listeners ==null) 
			listeners= new ArrayList<ITableManagerListener>();
		listeners.add(listener);
	}
	public void removeTableManagerListener (ITableManagerListener listener){
		if(listeners!=null)
			listeners.remove(listener);
	}
	private void checkKeyExistance(String key) throws CTableManagerException{
		if(findTable(key)!=null)
		{	CTableManagerException ex = new CTableManagerException();
		ex.setMessage("Key is already in use.");
		throw ex;
		}
	}
	/**
	 * Returns the existing table only when its SQL table name equals the requested one; an invalid
	 * entry has no SQL table, so createTable replaces it.
	 */
	private ITable checkExistingTable(String key,CSQLTableName sqlTableName) throws CTableManagerException{
		ITable existingTable = findTable(key);
		if(existingTable!=null&&existingTable.getSQLTable()!=null){
			if(Objects.equals(existingTable.getSQLTable().getSQLTableName(),sqlTableName))
				return existingTable;
		}
		return null;
	}

	/**
	 * Adapts the manager to the data-object framework; it registers only when a central manager is
	 * available.
	 */
	private class Controller implements IDataObjectController{
		private IDataObjectsCentralManager dataObjectsCentralManager;
		private Controller(){
			dataObjectsCentralManager = getObjectNoError(IDataObjectsCentralManager.class);
			if(dataObjectsCentralManager!=null)
				dataObjectsCentralManager.addDataObjectController(this);
		}
		public boolean handles( Object someobject ) {
			if (someobject instanceof ITable )
				return true;
			return false;
		}

		/**
		 * Re-creates the table through createTable under the SQL table's name, which returns the
		 * existing entry when the same SQL name is already registered.
		 */
		public Object saveDataObject( Object someobject ) throws CDataObjectException{
			try{
				CSQLTable table = ((ITable)someobject).getSQLTable();
				return createTable(table.getName(),table.getSQLTableName());
			}catch(Exception e){
				CDataObjectException ex = new CDataObjectException();
				ex.setMessage(e.getMessage());
				ex.setPreviousException(e);
				throw ex;
			}
		}

		/**
		 * Stops at the first failure, and the tables saved before it stay registered.
		 */
		public Object[] saveDataObjects(Object[] objects) throws CDataObjectException{
			Object[] returnObjects = new Object[objects.length];
			for (int i = 0 ; i<objects.length;i++){
				returnObjects[i] = saveDataObject(objects[i]);
			}
			return returnObjects;
		}

		/**
		 * A null table or null SQL table counts as defined. Otherwise the lookup uses the SQL
		 * table's own name, and the answer is true only if that entry exists and has a SQL table.
		 */
		public boolean isDataObjectDefined(Object someobject)throws CDataObjectException{
			ITable table = (ITable)someobject;
			if(table==null)
				return true;
			CSQLTable tableD = table.getSQLTable();
			if(tableD==null)
				return true;
			ITable existingTable = findTable(tableD.getName());
			if(existingTable==null)
				return false;
			return existingTable.getSQLTable()!=null;
		}
		public Object[] getDependencies( Object someobject ) throws CDataObjectException{
			return null;
		}
	}
	private class Mapper implements IXMLObjectMapper{

		/**
		 * Gives the descriptor's name as its binder key, and null for anything that isn't a
		 * descriptor.
		 */
		public String getKey(Object o){
			if(o==null)
				return null;
			if(o instanceof CTableData){
				return ((CTableData)o).getName();
			}
			return null;
		}
	}
	private class CTableImpl implements ITable {
		/**
		 * Set only by readData for a table that failed to load; such a table has a null sqlTable
		 * and a stored tableData.
		 */
		private boolean        isInvalid; 
		private CTableData      tableData;
		private String         name;
		private CSQLTable       sqlTable;
		/**
		 * Mutable because modifyTable clears it once the table points at a new, unbound SQL name.
		 */
		private boolean isBinded;
		CTableImpl(String name,CSQLTable table,boolean isBinded){
			this.name       = name;
			this.sqlTable   = table;
			this.isBinded   = isBinded;
		}
		boolean isBinded(){return isBinded;}
		@Override
		public CSQLView getSQLView() {
			return getSQLTable();
		}

		public String getName(){
			return this.name;
		}
		public void refresh() throws Exception{
			sqlTable.refresh();
		}
		public String getDisplaySQLSelectString() throws Exception{
			return sqlTable.getDisplaySQLSelectString();
		}
		public CSQLTable getSQLTable(){
			return sqlTable;
		}
		public boolean isInvalid() {
			return isInvalid;
		}

		private void setInvalid() {
			isInvalid = true;
		}
		public String toString(){
			return getName();
		}
		public boolean isInner() {
			return false;
		}
	}
	/**
	 * Assigned in the constructor and passed to every binder call and to both registrations in
	 * start.
	 */
	private BindableObject bindableObject;
	/**
	 * Describes the persisted module: CTableData entries stored under key "table" and name
	 * "tables", keyed by the Mapper.
	 */
	private class BindableObject implements IBindableModule{
		Class classType;
		String tableKey;
		IXMLObjectMapper xmlObjectMapper;
		String tableName;
		public BindableObject(Class classType, String tableKey,String tableName,IXMLObjectMapper xmlObjectMapper ){
			this.classType        = classType;
			this.tableKey         = tableKey;
			this.tableName        = tableName;
			this.xmlObjectMapper  = xmlObjectMapper;
		}
		public Class   getClassType(){
			return classType;
		}
		public String  getTableName(){
			return tableName;
		}
		public String  getTableKey(){
			return tableKey;
		}
		public IXMLObjectMapper getXMLObjectMapper(){
			return xmlObjectMapper;
		}
	}
}
