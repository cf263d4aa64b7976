/*
 * Binds modules' objects to database tables whose names come from the catalog, so stored tables
 * follow the current scenario and instance. preInit resolves the view composer, catalog and XML
 * table binder, and must run before load, save or delete. load only reads tables already
 * registered under the module's table key. save and delete first register the module's table name,
 * then work on the prefixed table through an XML table handler built for that call.
 */
package selveria.c3d.core.enviroment;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.CXMLModuleBinderException;
import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

public class CObjectAgent extends CAppObject implements IXMLModuleBinder {
	
	/**
	 * Context objects resolved by preInit; each one is required.
	 */
	private IContextObject 	catalog;
	private IContextObject	viewComposer;
	private IContextObject 	xmlTableBinder;


	public CObjectAgent () {
		super();
	}
	
	/** @see com.selveria.c3d.core.context.CAppObject#preInit(com.selveria.c3d.core.context.IContextManager) */
	public void preInit(IContextManager manager) throws Exception {
		super.preInit(manager);
		
		// set-up all neccessary objects 
		IContextObject contextObject;
		// A missing collaborator raises CObjectMissingException naming the object, failing preInit
		// before any binding is attempted.
		if ((contextObject = getContextObject("VIEW_COMPOSER")) == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("View Manager");
			throw exception;
		}
		this.viewComposer = contextObject;
		if ((contextObject = getContextObject("CATALOG")) == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("Catalog");
			throw exception;
		}
		this.catalog = contextObject;
		if ((contextObject = getContextObject("XML_TABLE_BINDER")) == null) {
			CObjectMissingException exception = new CObjectMissingException();
			exception.setObjectName("XML Table Binder");
			throw exception;
		}
		this.xmlTableBinder = contextObject;
	}
	
	/** @see com.selveria.c3d.core.binder.xml.IXMLModuleBinder#load(com.selveria.c3d.core.binder.xml.IBindableModule) */
	public Object[] load(IBindableModule inBindableModule) throws CXMLModuleBinderException {
		try {
			// give the table key
			String tableKey = inBindableModule.getTableKey();
			
			// get the table name from the catalog
			CSQLTableName sqlTableName = ((ICatalog)this.catalog.getObject()).getSQLTableName(tableKey);
			
			// A key with no catalog entry, or no open static scenario, yields null, which this
			// method passes on as nothing to load instead of an empty array.
			if (sqlTableName == null)
				return null; // nothing to load
			
			// create an instance of IXMLTableHandler
			IXMLTableHandler xmlTableHandler = 
				((IXMLTableBinder)this.xmlTableBinder.getObject()).register(
						inBindableModule.getClassType(), sqlTableName, inBindableModule.getXMLObjectMapper());
			
			// The handler is built on each call from the module's class type, the prefixed table
			// name and the module's object mapper.
			return xmlTableHandler.load();
		} catch (Exception e) {
		    // Any failure, including the catalog lookup, is wrapped with its cause and a localized
		    // message.
		    CXMLModuleBinderException exception = new CXMLModuleBinderException();
		    exception.setPreviousException(e);
		    exception.setMessage(CI18n.getString("Cant load objects") );
		    throw exception;
		    
		}
	}
	
	/** @see com.selveria.c3d.core.binder.xml.IXMLModuleBinder#register(com.selveria.c3d.core.binder.xml.IBindableModule) */
	public void register(IBindableModule inBindableModule) {
	}
	
	/** @see com.selveria.c3d.core.binder.xml.IXMLModuleBinder#delete(com.selveria.c3d.core.binder.xml.IBindableModule, Object[] objects) */
	public void delete(IBindableModule inBindableModule, Object[] objects) throws CXMLModuleBinderException {
	    // A null array returns before the catalog is touched, so no registration happens.
	    if (objects == null)
	        return;
	    // table name
	    String tableName = inBindableModule.getTableName();
	    
		// registerCatalog both records the module's table under its key and returns the
		// scenario-prefixed name, so deleting or saving makes the table known to later loads.
		try {
			// give the table key
			String tableKey = inBindableModule.getTableKey();
			
			// get the table name from the catalog
			CSQLTableName sqlTableName = ((ICatalog)this.catalog.getObject()).registerCatalog(tableKey, tableName);
			
			// create an instance of IXMLTableHandler
			IXMLTableHandler xmlTableHandler = 
				((IXMLTableBinder)this.xmlTableBinder.getObject()).register(
						inBindableModule.getClassType(), sqlTableName, inBindableModule.getXMLObjectMapper());
			
			// Objects are deleted one at a time; a failure stops the loop, and earlier deletions
			// are not undone here.
			for (int i = 0 ; i < objects.length ; ++i) {
				xmlTableHandler.delete(objects[i]);
			}
		} catch (Exception e) {
		    CXMLModuleBinderException exception = new CXMLModuleBinderException();
		    exception.setPreviousException(e);
		    exception.setMessage(CI18n.getString("Cant delete objects"));
		    throw exception;	
		}
	}
	/** @see com.selveria.c3d.core.binder.xml.IXMLModuleBinder#save(com.selveria.c3d.core.binder.xml.IBindableModule, Object[] objects) */
	public void save(IBindableModule inBindableModule, Object[] objects) throws CXMLModuleBinderException {
		if (objects == null)
			return;
	    // table name
	    String tableName = inBindableModule.getTableName();
	    
		// Same registration as in delete; a save can be the first time a key enters the catalog,
		// and with direct save on, that entry is also written to the catalog table at once.
		try {
			// give the table key
			String tableKey = inBindableModule.getTableKey();
			
			// get the table name from the catalog
			CSQLTableName sqlTableName = ((ICatalog)this.catalog.getObject()).registerCatalog(tableKey, tableName);
			
			// create an instance of IXMLTableHandler
			IXMLTableHandler xmlTableHandler = 
				((IXMLTableBinder)this.xmlTableBinder.getObject()).register(
						inBindableModule.getClassType(), sqlTableName, inBindableModule.getXMLObjectMapper());
			
			// Each object is saved separately, so a failure part way is not rolled back here for
			// objects already saved.
			for (int i = 0 ; i < objects.length ; ++i) {
				xmlTableHandler.save(objects[i]);
			}
		} catch (Exception e) {
		    CXMLModuleBinderException exception = new CXMLModuleBinderException();
		    exception.setPreviousException(e);
		    exception.setMessage(CI18n.getString("Cant save objects"));
		    throw exception;	
		}
	}
}
