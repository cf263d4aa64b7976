/*
 * Keeps an in-memory catalog that maps keys to table names for the open static scenario instance,
 * and stores it in a database table named after the scenario key and instance. The scenario
 * handler registered in init drives the whole lifecycle. Opening a static scenario loads the
 * catalog and runs the handlers' preRead, read and postRead. Saving drops the old instance, runs
 * preWrite and write, stores the catalog and then runs postWrite. Closing runs preFree, empties
 * the map, then runs free and postFree, and every pass walks handlersList in descending priority.
 */
package selveria.c3d.core.enviroment;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IObjectMapper;
import com.selveria.c3d.core.binder.xml.ITableBinder;
import com.selveria.c3d.core.binder.xml.ITableHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.viewcomposer.CViewException;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.kernel.CCatalogException;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.resource.config.CReaderObject;
import com.selveria.c3d.core.scenario.CScenario;
import com.selveria.c3d.core.scenario.IScenarioActionHandler;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLCreateTable;
import com.selveria.c3d.core.sql.CSQLCreateTableField;
import com.selveria.c3d.core.sql.CSQLDropTable;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;

public class CCatalog extends CAppObject implements ICatalog {
	
	/**
	 * Used both as the last part of every catalog table name and as the first argument to
	 * handleTable and createTable for catalog tables.
	 */
	static final String CATALOG = "Catalog";
	
	/**
	 * Entries keyed by their KEY property; filled by loadCatalog and registerCatalog, written out
	 * by saveCatalog and export, and cleared by emptyCatalog when a scenario closes. Hashtable key
	 * enumeration has no fixed order, so saved rows come out in arbitrary order.
	 */
	private Hashtable<String, CatalogObject> catalogTableList = new Hashtable<String, CatalogObject>(10, 0.5F);
	
	/**
	 * Context objects resolved in init; all but exceptionManager are required, so exceptionManager
	 * is null-checked at every use.
	 */
	private IContextObject tableBinder;
	private IContextObject viewComposer;
	private IContextObject dbEngine;
	private IContextObject scenarioManager;
	private IContextObject exceptionManager;
	/**
	 * Set by the open and save callbacks to the current static scenario and instance;
	 * composeTableName(String) uses them to prefix registered table names, and both become null
	 * after a non-static or null scenario opens.
	 */
	private CScenario staticScenario;
	private String staticInstanceName;
	/**
	 * The direct-save table reference is prepared by prepareDirectSaveCatalog when a static
	 * scenario opens and dropped again by emptyCatalog on close.
	 */
	private boolean isDirectSave;		// When set, registrations are 
	private CSQLTable directSaveCatalogTable;	// saved immediately - at the time of registration
	
	/**
	 * Shared mapper handed to every binder registration, so rows with the key and table columns
	 * are read into and written from CatalogObject instances.
	 */
	private CatalogObjectMapper catalogObjectMapper = new CatalogObjectMapper();

	public CCatalog() {
		super();
	}
	
	/** @see com.selveria.c3d.core.context.IContextObject#init() */
	public void init() throws Exception {
		super.init();
		// The directsave attribute is compared case-insensitively to true; a missing reader or
		// attribute leaves direct save off.
		CReaderObject readerObject = this.getCurrentReaderObject();
		if (readerObject != null) {
			String dirSave = readerObject.getAttribute("directsave");
			this.isDirectSave = (dirSave != null && dirSave.equalsIgnoreCase("true"));
		}
		IContextObject contextObject;
		// Each required collaborator is looked up by name, and a CObjectMissingException with a
		// localized message stops initialization if it is absent.
		if ((contextObject = getContextObject("TABLE_BINDER")) == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setMessage(CI18n.getString("Table Binder"));
			throw exception;
		}
		this.tableBinder = contextObject;
		if ((contextObject = getContextObject("VIEW_COMPOSER")) == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setMessage(CI18n.getString("View Manager"));
			throw exception;
		}
		this.viewComposer = contextObject;
		if ((contextObject = getContextObject("DB_ENGINE")) == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setMessage(CI18n.getString("DB Engine"));
			throw exception;
		}
		this.dbEngine = contextObject;			
		if ((contextObject = getContextObject("SCENARIO_MANAGER")) == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setMessage(CI18n.getString("Scenario Manager"));
			throw exception;
		}
		this.scenarioManager = contextObject;			
		// The exception manager is optional; when it is missing the field stays null and errors
		// that would be reported through it are dropped.
		this.exceptionManager = getContextObject("EXCEPTION_MANAGER");

		IScenarioManager sceManager = (IScenarioManager)this.scenarioManager.getObject();
        // Registered with priority 10; only the open, save, close and pre-recalc callbacks do any
        // work.
        sceManager.registerScenarioActionHandler(new IScenarioActionHandler() {

			@Override
			public void scenarioBlank(CScenario inBlankScenario) throws Exception {
				
			}

			@Override
			public void scenarioClosed(CScenario inClosedScenario) throws Exception {
				catalogScenarioClosed(inClosedScenario);
			}

			@Override
			public void scenarioDebugged(CScenario inDebuggedScenario) throws Exception {
				
			}

			@Override
			public void scenarioOpened(CScenario inOpenedScenario, String instanceName) throws Exception {
				catalogScenarioOpened(inOpenedScenario, instanceName);
			}
			
			@Override
			public void scenarioPreRecalced(CScenario inPreRecalcedScenario) throws Exception {
				// Delegates to a hook that is empty here, so subclasses can act before a recalc.
				catalogScenarioRecalced(inPreRecalcedScenario);
				
			}

			@Override
			public void scenarioRecalced(CScenario inRecalcedScenario) throws Exception {
				
			}

			@Override
			public void scenarioSaved(CScenario inSavedScenario, String instanceName) throws Exception {
				// In direct-save mode saveRegistration inserts entries as they are registered, so
				// the whole rewrite below is skipped.
				if (isDirectSave)
					return;
				
				staticScenario = inSavedScenario;
				staticInstanceName = instanceName;
				
				// delete the previous instance information
				String catalogName = getCatalogTableName(inSavedScenario.getKey(), instanceName);
				// getCatalogTableName always returns a name, so on every non-direct save the
				// tables listed in the stored catalog and the catalog table itself are dropped
				// before any handler writes.
				if (catalogName != null) {
					deleteInstance(inSavedScenario.getKey(), instanceName);
				}

				// Only static scenarios are written; every handler finishes preWrite before any
				// write starts, and saveCatalog runs between write and postWrite so entries
				// registered during write are stored too.
				if (inSavedScenario.isStatic()) {
					ListIterator<PriorityCatalogHandler> it = handlersList.listIterator();
					while (it.hasNext()) {
						PriorityCatalogHandler obj = it.next();
						obj.handler.preWrite();
					}
					it = handlersList.listIterator();
					while (it.hasNext()) {
						PriorityCatalogHandler obj = it.next();
						obj.handler.write();
					}
					saveCatalog(inSavedScenario, instanceName);
					it = handlersList.listIterator();
					while (it.hasNext()) {
						PriorityCatalogHandler obj = it.next();
						obj.handler.postWrite();
					}
				}
			}
			
			@Override
			public void scenarioStopped(CScenario stoppedScenario) throws Exception {
			}
			
			@Override
			public void setUndetected(boolean undetected) {
			}
			
        }, 10);
	}
	
	/**
	 * Three passes over the handlers: all preFree calls run while the catalog map is still filled,
	 * then the map is emptied, then free and postFree run. An exception from any handler stops the
	 * sequence and propagates out of scenarioClosed.
	 */
	protected void catalogScenarioClosed (CScenario toCloseScenario) throws Exception {
		ListIterator<PriorityCatalogHandler> it = handlersList.listIterator();
		while (it.hasNext()) {
			PriorityCatalogHandler obj = it.next();
			obj.handler.preFree();
		}
		emptyCatalog();
		it = handlersList.listIterator();
		while (it.hasNext()) {
			PriorityCatalogHandler obj = it.next();
			obj.handler.free();
		}
		it = handlersList.listIterator();
		while (it.hasNext()) {
			PriorityCatalogHandler obj = it.next();
			obj.handler.postFree();
		}
	}

	protected void catalogScenarioOpened (CScenario opened, String instanceName) throws Exception {
		// Only static scenarios get a catalog; in direct-save mode the catalog table is found or
		// created before the handlers run, so registrations they make can be inserted at once.
		if (opened != null && opened.isStatic()) {	
			staticScenario = opened;
			staticInstanceName = instanceName;
			if (isDirectSave)
				prepareDirectSaveCatalog(staticScenario,  staticInstanceName);
			ListIterator<PriorityCatalogHandler> it = handlersList.listIterator();
			while (it.hasNext()) {
				PriorityCatalogHandler obj = it.next();
				// Handler failures are printed and swallowed here, unlike on save and close, so
				// one failing handler cannot stop the others or the load.
				try {
				obj.handler.preRead();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Entries are loaded after every preRead and before any read, so read can resolve keys
			// through getSQLTableName.
			loadCatalog(opened, instanceName);
			it = handlersList.listIterator();
			while (it.hasNext()) {
				PriorityCatalogHandler obj = it.next();
				try {
				obj.handler.read();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			it = handlersList.listIterator();
			while (it.hasNext()) {
				PriorityCatalogHandler obj = it.next();
				try {
					obj.handler.postRead();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}else {
			// Clearing these makes composeTableName(String) return null, so registerCatalog and
			// getSQLTableName yield null names until a static scenario opens.
			staticScenario = null;
			staticInstanceName = null;
		}
	}
	
	
	
	/** @see com.selveria.c3d.core.kernel.ICatalog#deleteInstance(String scenarioKey, String instanceName) */
	public boolean deleteInstance(String inScenarioKey, String inInstanceName) throws CCatalogException {
		try {
			// figure the static catalog table name
			String catalogTableName = this.getCatalogTableName(inScenarioKey, inInstanceName);
	
			CSQLTableName sqlCatalogTableName = new CSQLTableName(catalogTableName, false);
			CSQLTable staticCatalogTable = null;
			// A lookup failure is treated like a missing table, so deleting an instance that was
			// never saved returns false instead of throwing.
			try {
				staticCatalogTable = ((IViewComposer)this.viewComposer.getObject()).handleTable(CATALOG, sqlCatalogTableName);
			} catch (Exception ex) {
			}
			if (staticCatalogTable == null)
				return false;	// no such instance exists

			// go through the entries first to delete the instance tables
			ITableHandler tableHandler = ((ITableBinder)this.tableBinder.getObject()).register(staticCatalogTable, this.catalogObjectMapper);
			Object[] catalogObjList = tableHandler.load();
			if (catalogObjList != null) {
				for (int i = 0 ; i < catalogObjList.length  ; ++i) {
					if (!(catalogObjList[i] instanceof CatalogObject))
						continue;
					CatalogObject catalogObj = (CatalogObject)catalogObjList[i];

					// delete the registered tables
					CSQLTableName instanceTableName = composeTableName(
														inScenarioKey, 
														inInstanceName, 
														catalogObj.getProperty(CatalogObject.TABLE)); 
					// Each registered table name is prefixed with the given scenario key and
					// instance, not the current static ones, so any saved instance can be removed.
					// A failed drop is caught and handed to the exception manager, if present,
					// rather than being rethrown here.
					CSQLDropTable dropTable = new CSQLDropTable(instanceTableName);
					try {
						((IDBEngine)this.dbEngine.getObject()).executeUpdate(dropTable);
					} catch (Exception ex) {
						if (this.exceptionManager != null)
							((IExceptionManager)this.exceptionManager.getObject()).throwException(ex);
					}
				}
			}
			
			// now, delete the static catalog table
			CSQLDropTable dropCatalog = new CSQLDropTable(staticCatalogTable);
			((IDBEngine)this.dbEngine.getObject()).executeUpdate(dropCatalog);
		} catch (Exception ex) {
		    // Any other failure, including dropping the catalog table itself, is wrapped in a
		    // CCatalogException carrying the cause and its message.
		    CCatalogException exception = new CCatalogException();
		    exception.setPreviousException(ex);
		    exception.setMessage(ex.getMessage());
		    throw exception;
		}
		return true;
	}
	
	/**
	 * Reads the stored catalog rows into catalogTableList, adding to whatever the map already
	 * holds; a missing catalog table means nothing was saved and is not an error. Rows without a
	 * key are skipped, and a later row with the same key replaces an earlier one.
	 */
	private void loadCatalog(CScenario scenario, String instanceName) {
		// find out the catalog table name and load into memory
		String catalogName = this.getCatalogTableName(scenario.getKey(), instanceName);
		CSQLTableName sqlCatalogTableName = new CSQLTableName(catalogName, false);
		CSQLTable staticCatalogTable = null;
		try {
			staticCatalogTable = ((IViewComposer)viewComposer.getObject()).handleTable(CATALOG, sqlCatalogTableName);
		} catch (Exception e) {
		}
		if (staticCatalogTable == null)
			return;		// the catalog does not exist
    	try {
    		ITableHandler tableHandler = 
    			((ITableBinder)this.tableBinder.getObject()).register(staticCatalogTable, this.catalogObjectMapper);
    		// The binder uses catalogObjectMapper to turn each row into a CatalogObject; anything
    		// else in the result is skipped.
    		Object[] catalogObjList = tableHandler.load();
    		if (catalogObjList != null) {
        		for (int i = 0 ; i < catalogObjList.length  ; ++i) {
        			if (!(catalogObjList[i] instanceof CatalogObject))
        				continue;
        			CatalogObject catalogObj = (CatalogObject)catalogObjList[i];
        			String key = catalogObj.getProperty(CatalogObject.KEY);
        			if (key != null)
        				this.catalogTableList.put(key, catalogObj);
        		}
    		}
    	} catch (Exception e) {
    		// Errors go to the exception manager when one exists and are otherwise dropped, rather
    		// than propagating from here.
    		IContextObject excepManager = this.exceptionManager;
    		if (excepManager != null)
    			((IExceptionManager)excepManager.getObject()).throwException(e);
    	}
	}

	/**
	 * Rewrites the catalog table from scratch: an existing table is dropped with any failure
	 * ignored, then a fresh two-column table is created and every in-memory entry inserted.
	 */
	private void saveCatalog(CScenario scenario, String instanceName) {
		// delete the catalog with the same name first
		CSQLTableName sqlCatalogTableName = this.composeCatalogSQLTableName(scenario, instanceName);
		try {
			CSQLTable catalogTable = ((IViewComposer)this.viewComposer.getObject()).handleTable(CATALOG, sqlCatalogTableName);
			if (catalogTable != null) {
				CSQLDropTable dropTable = new CSQLDropTable(catalogTable);
				((IDBEngine)this.dbEngine.getObject()).executeUpdate(dropTable);			
			}
		} catch (Exception e) {
		}
		
		// go through the catalog list and save it to the database
		try {
    		CSQLTable catalogTable = this.createCatalogTable((IViewComposer)this.viewComposer.getObject(), sqlCatalogTableName);
    		ITableHandler tableHandler = 
    			((ITableBinder)this.tableBinder.getObject()).register(catalogTable, this.catalogObjectMapper);
    		Enumeration<String> catalogKeys = this.catalogTableList.keys();
    		while (catalogKeys.hasMoreElements()) {
    			String catalogKey = catalogKeys.nextElement();
    			CatalogObject catalogObj = this.catalogTableList.get(catalogKey);
    			// Every entry is inserted, including those loaded at open, so the saved catalog is
    			// the full in-memory set.
    			tableHandler.insert(catalogObj);
    		}
    	} catch (Exception e) {
    		IContextObject excepManager = this.exceptionManager;
    		if (excepManager != null)
    			((IExceptionManager)excepManager.getObject()).throwException(e);
    	}
	}
	
	/**
	 * This method is used to prepare the save parameters when a direct save is made
	 * 
	 * @param staticScenario
	 * @param instanceName
	 */
	private void prepareDirectSaveCatalog (CScenario staticScenario, String instanceName) {
		CSQLTableName catalogTableName = this.composeCatalogSQLTableName(staticScenario, instanceName);
		try {
			// A CViewException from the lookup leads to creating the table; if handleTable returns
			// null instead, directSaveCatalogTable stays null.
			this.directSaveCatalogTable = ((IViewComposer)this.viewComposer.getObject()).handleTable(CATALOG, catalogTableName);
		} catch (CViewException ex) {
				try {
					this.directSaveCatalogTable = this.createCatalogTable((IViewComposer)this.viewComposer.getObject(), catalogTableName);
				} catch (Exception e) {
					IContextObject excepManager = this.exceptionManager;
					if (excepManager != null)
						((IExceptionManager)excepManager.getObject()).throwException(e);
				}
		} 
	}
	
	/** @return CSQLTable */
	private CSQLTable createCatalogTable (IViewComposer viewComposer, CSQLTableName sqlTableName) throws Exception {
		// Both columns are varchar(128) and are named like CatalogObject.KEY and TABLE, so the
		// mapper's property names line up with the columns; the table is created through the
		// composer passed in, which export supplies from its own caller.
		CSQLCreateTable createTable = new CSQLCreateTable(sqlTableName);
		// add the fields in the table
		CSQLCreateTableField field = new CSQLCreateTableField("key", CSQLType.createVarChar(128), false, null);
		createTable.addField(field);
		field = new CSQLCreateTableField("table", CSQLType.createVarChar(128), true, null);
		createTable.addField(field);
		return viewComposer.createTable(CATALOG, createTable);
	}

	/**
	 * Removes every entry while walking the key enumeration and drops the direct-save table
	 * reference, so a later open must run prepareDirectSaveCatalog again before direct inserts can
	 * happen.
	 */
	private void emptyCatalog () {
		Enumeration<String> catalogKeys = this.catalogTableList.keys();
		while (catalogKeys.hasMoreElements()) {
			String catalogKey = catalogKeys.nextElement();
			this.catalogTableList.remove(catalogKey);
		}	
		this.directSaveCatalogTable = null;
	}

	/**
	 * Helper method to return the input under a given scenario 
	 * 
	 * @param name
	 * @return
	 */
	private CSQLTableName composeTableName (String name) {
	    // Without an open static scenario there is no prefix to apply, so callers get null.
	    if (this.staticScenario == null)
	        return null;
	    
	    return this.composeTableName(this.staticScenario.getKey(), this.staticInstanceName, name);
	}

	private CSQLTableName composeTableName (String scenarioKey, String instanceName, String prefix) {
		String tableName = this.composeName(scenarioKey, instanceName, prefix);
	    return new CSQLTableName(tableName, false);
	}

	private CSQLTableName composeCatalogSQLTableName (CScenario scenario, String instanceName) {
		String catalogTableName = this.getCatalogTableName(scenario.getKey(), instanceName);
		return new CSQLTableName(catalogTableName, false);
	}
	
	private String getCatalogTableName (String scenarioKey, String instanceName) {
		return this.composeName(scenarioKey, instanceName, CATALOG);
	}
	
	/**
	 * Composes a table name from the following three elements:
	 * 		project name
	 * 		instnace name
	 * 		prefix given
	 * 
	 * @param scenarioKey
	 * @param instanceName
	 * @param prefix
	 * @return String
	 */
	private String composeName (String scenarioKey, String instanceName, String prefix) {
	    // Example: scenarioKey proj, instanceName A and prefix Catalog give proj_A_Catalog; a null
	    // instance gives proj_Catalog, and a null key gives just Catalog, dropping the instance
	    // even when it is set.
	    if (scenarioKey == null) 
	        return prefix;
	    if (instanceName == null)
	        return scenarioKey + "_" + prefix;
	    return scenarioKey + "_" +
	    	   instanceName + "_" +
	    	   prefix;
	}
	
	/** @see com.selveria.c3d.core.kernel.ICatalog#load(java.lang.String) */
	public CSQLTable load(String inKey) throws CCatalogException {
		// get the catalog object
		CatalogObject catalogObj = this.getCatalogObject(inKey);
		if (catalogObj == null) {
		    CCatalogException exception = new CCatalogException();
		    exception.setMessage(CI18n.getString("No entry found for the table in the catalog!")); 
		    throw exception;
		}

		// get the table name
		String tableName = catalogObj.getTable();
		// An entry with a null or empty table name is rejected before it reaches the view
		// composer.
		if (tableName == null || tableName.length() == 0) {
		    CCatalogException exception = new CCatalogException();
		    exception.setMessage(CI18n.getString("Invalid table name(s)!"));
		    throw exception;
		}
		
		try {
			// The stored name is used as is, without the scenario prefix that composeTableName
			// adds, and the catalog key is passed where other calls pass CATALOG.
			CSQLTableName sourceTableName = new CSQLTableName(tableName, false);
			CSQLTableName targetTableName = new CSQLTableName(tableName, true);
			return ((IViewComposer)this.viewComposer.getObject()).createTable(inKey, sourceTableName, targetTableName);
		} catch (CViewException ex) {
		    CCatalogException exception = new CCatalogException();
		    exception.setMessage(CI18n.getString("Unable to load table!"));
		    exception.setPreviousException(ex);
		    throw exception;
		}
	}

	/** @see com.selveria.c3d.core.kernel.ICatalog#getSQLTableName(java.lang.String) */
	public CSQLTableName getSQLTableName(String inKey) throws CCatalogException {
		// Null for an unregistered key; otherwise the stored name is prefixed with the current
		// static scenario and instance, which is itself null when no static scenario is open.
		String catalogTableName = this.getTableName(inKey);
		if (catalogTableName == null)
			return null;
		return this.composeTableName(catalogTableName);
	}

	
	/**
	 * Return the table name associated with the registered value
	 * 
	 * @param inKey
	 * @return String
	 * @throws CCatalogException
	 */
	private String getTableName(String inKey) throws CCatalogException {
		// get the catalog object
		CatalogObject catalogObj = this.getCatalogObject(inKey);
		if (catalogObj == null)
			return null;
		return catalogObj.getTable();
	}

	
	
	/** @see com.selveria.c3d.core.kernel.ICatalog#registerCatalog(java.lang.String, java.lang.String) */
	public CSQLTableName registerCatalog(String inKey, String inSourceTableName) throws CCatalogException {
		try {
		    // The returned name comes from the caller's table name, not the stored one, so
		    // re-registering a key with a new table returns the new prefixed name; it is null when
		    // no static scenario is open, though the entry is still recorded.
		    CSQLTableName sqlTable = this.composeTableName(inSourceTableName);
		    CatalogObject catalogObj = this.getCatalogObject(inKey);
			if (catalogObj == null) {
				// New keys go through saveRegistration, which may also insert into the direct-save
				// table; an existing key only has its table changed in memory, with no direct-save
				// insert.
				catalogObj = new CatalogObject(inKey, this.staticInstanceName, inSourceTableName);
				this.saveRegistration(inKey, catalogObj);
			} else {
				catalogObj.setTable(inSourceTableName);
			}
			return sqlTable;
		} catch (Exception e1) {
		    CCatalogException exception = new CCatalogException();
		    exception.setMessage(e1.getMessage());
		    exception.setPreviousException(e1);
		    throw exception;
		}
	}
	

	private void saveRegistration (String inKey, CatalogObject catalogObj) throws Exception {
		// With direct save on, the row is inserted before the map is updated, so an insert failure
		// propagates and leaves the map without the entry.
		if (this.isDirectSave) {
			if (this.directSaveCatalogTable == null)
				return;
			ITableHandler tableHandler = 
				((ITableBinder)this.tableBinder.getObject()).register(this.directSaveCatalogTable, this.catalogObjectMapper);
			tableHandler.insert(catalogObj);
		}
		// memory save
		this.catalogTableList.put(inKey, catalogObj);
	}
	
	/**
	 * Returns the catalog object corresponding to the input key. null if no such catalog object exists
	 * 
	 * @param inKey
	 * @return
	 * @throws CCatalogException
	 */
	private CatalogObject getCatalogObject(String inKey) throws CCatalogException {
	    Object obj = this.catalogTableList.get(inKey);
	    if (obj == null) {
	        return null;
	    }
	    if(!(obj instanceof CatalogObject)) {
	        CCatalogException exception =  new CCatalogException();
	        exception.setMessage(CI18n.getString("Invalid entry in catalog"));
	        throw exception;
	    }
	    return (CatalogObject)obj;
	}
	
	/** @see com.selveria.c3d.core.kernel.ICatalog#export(com.selveria.c3d.core.binder.xml.ITableBinder, com.selveria.c3d.core.database.viewcomposer.IViewComposer, com.selveria.c3d.core.database.dbengine.IDBEngine, java.lang.String[]) */
	public void export(ITableBinder tableBinder, IViewComposer viewComposer, IDBEngine dbEngine, String... catalogKeys) {
		// Writes the in-memory catalog into a new catalog table made through the caller's composer
		// and binder, named for the active scenario and instance rather than the static ones. A
		// scenario named defaultProject is exported under the key project, giving
		// project_<instance>_Catalog; no existing table is dropped first, and failures go to the
		// exception manager.
		CScenario activeScenario = ((IScenarioManager)this.scenarioManager.getObject()).getActiveScenario();
		String instanceName = ((IScenarioManager)this.scenarioManager.getObject()).getActiveInstance();
		String scenarioKey = activeScenario.getKey();
		if ("defaultProject".equals(activeScenario.getName()))
			scenarioKey = "project";
		CSQLTableName catalogTableName = new CSQLTableName(this.getCatalogTableName(scenarioKey, instanceName), false);
		try {
			CSQLTable table = this.createCatalogTable(viewComposer, catalogTableName);
			ITableHandler tableHandler = tableBinder.register(table, this.catalogObjectMapper);
			Enumeration<String> catalogKeyEnum = this.catalogTableList.keys();
			while (catalogKeyEnum.hasMoreElements()) {
				String catalogKey = catalogKeyEnum.nextElement();
				CatalogObject catalogObj = this.catalogTableList.get(catalogKey);
				tableHandler.insert(catalogObj);
			}
		} catch (Exception e) {
			IContextObject excepManager = this.exceptionManager;
    		if (excepManager != null)
    			((IExceptionManager)excepManager.getObject()).throwException(e);
		}
	}

	
	/**
	 * Pairs a handler with its priority so handlersList can keep handlers ordered; the outer class
	 * reads both fields directly.
	 */
	protected class PriorityCatalogHandler {
		
		private ICatalogHandler handler;
		private int priority;
		
		private PriorityCatalogHandler (ICatalogHandler handler, int Priority) {
			this.handler = handler;
			this.priority = Priority;
		}
		
		public ICatalogHandler getHandler () {
			return this.handler;
		}
		public int getPriority () {
			return this.priority;
		}
		
	}
	
	/**
	 * Kept in descending priority order by addCatalogHandler; every lifecycle pass walks it from
	 * front to back.
	 */
	protected ArrayList<PriorityCatalogHandler> handlersList = new ArrayList<PriorityCatalogHandler>();
	
	/**
	 * Default priority 0 places the handler after all handlers with positive priority and ahead of
	 * any already added with 0 or lower.
	 */
	public void addCatalogHandler(ICatalogHandler inCatalogHandler) {
		addCatalogHandler(inCatalogHandler, 0);
	}
	
	public void addCatalogHandler(ICatalogHandler inCatalogHandler, int priority) {
		// Inserts before the first entry whose priority is not higher. Example: with priorities
		// [5, 0], adding 3 lands at index 1, giving [5, 3, 0]; adding another 0 lands before the
		// existing 0, so among equal priorities the newest runs first.
		for (int i = 0 ; i < handlersList.size() ; i++) {
			if (handlersList.get(i).priority <= priority) {
				handlersList.add(i, new PriorityCatalogHandler(inCatalogHandler, priority));
				return;
			}
		}
		handlersList.add(new PriorityCatalogHandler(inCatalogHandler, priority));
	}

	
	public void removeCatalogHandler(ICatalogHandler inCatalogHandler) {
		// Only the first handler equal to the argument is removed; returning right after the
		// removal keeps the for-each loop from touching the modified list, which could otherwise
		// throw ConcurrentModificationException.
		for (PriorityCatalogHandler handler : handlersList) {
			if (handler.handler.equals(inCatalogHandler)) {
				handlersList.remove(handler);
				return;
			}
		}
	}
	
	/**
	 * Empty hook called before each scenario recalc; subclasses can override it.
	 */
	protected void catalogScenarioRecalced (CScenario inPreRecalcedScenario) throws Exception {
		
	}
	
	/**
	 * One catalog row: parallel arrays pair the property names key and table, which match the
	 * catalog columns, with their values. setProperty ignores unknown names, and getProperty
	 * returns null for them.
	 */
	class CatalogObject {
		
		static final String KEY 		= "key";
		static final String TABLE 		= "table";
		
		String[]	arrays = new String[2];
		String[]	values = new String[2];
		
		public CatalogObject () {
			arrays[0] = KEY;
			arrays[1] = TABLE;
		}
		
		public void setTable(String inTableName) {
			this.setProperty(TABLE, inTableName);
		}
		
		public String getTable() {
			return getProperty(TABLE);
		}
		
		public CatalogObject(String inKey, String instanceName, String inTableName) {
			this();
			this.values[0] = inKey;
			this.values[1] = inTableName;
		}
		
		public void setProperty (String inName, String value) {
			for (int i = 0 ; i < this.arrays.length ; ++i) {
				if (inName.equals(this.arrays[i])) {
					this.values[i] = value;
					return;
				}
			}
		}
		
		public String getProperty (String inName) {
			for (int i = 0 ; i < this.arrays.length ; ++i) {
				if (inName.equals(this.arrays[i])) {
					return this.values[i];
				}
			}
			return null;
		}
		
	}
	
	/**
	 * Lets the table binder build CatalogObject rows: newInstance supplies an empty object,
	 * attributes are set and read by column name, and key is the only primary key.
	 */
	class CatalogObjectMapper implements IObjectMapper {

		String[] keys = {CatalogObject.KEY}; 

		/** @see com.selveria.c3d.core.binder.xml.IObjectMapper#newInstance() */
		public Object newInstance() {
		    return  new CatalogObject ();
		}
		
		/** @see com.selveria.c3d.core.binder.xml.IObjectMapper#getPrimaryKeys() */
		public String[] getPrimaryKeys() {
			return keys;
		}
		/** @see com.selveria.c3d.core.binder.xml.IObjectMapper#setAttribute(java.lang.Object, java.lang.String, java.lang.String) */
		public void setAttribute(Object inObjectInstance, String inName, String inValue) {
			((CatalogObject) inObjectInstance).setProperty(inName, inValue);
		}
		
		/** @see com.selveria.c3d.core.binder.xml.IObjectMapper#getAttribute(java.lang.Object, java.lang.String) */
		public String getAttribute(Object inObjectInstance, String inName) {
			return ((CatalogObject) inObjectInstance).getProperty(inName);
		}
	}
}
