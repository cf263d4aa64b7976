/*
 * Keeps an in-memory table of property bags keyed by bag id and ties it to a database table
 * through the XML table binder. preInit looks up the project manager, XML table binder and DB
 * engine, so it has to run before start, which registers a project handler that loads every stored
 * bag when a project opens. getPropertyBag serves bags from the shared hashtable and creates empty
 * ones on demand, and save writes a single bag back through a newly registered table handler.
 * Loading and saving both use XMLProjectMapper, so rows are keyed by bag id.
 */
package selveria.c3d.core.dbstorage;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.binder.xml.IXMLTableBinder;
import com.selveria.c3d.core.binder.xml.IXMLTableHandler;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dbstorage.IDBPropertyManager;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerException;
import com.selveria.c3d.core.project.CPropertyBag;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.property.CPropertyException;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * DB Property manager
 * 
 * It manages property bags stored in the database.
 */
public class CDBPropertyManager extends CAppObject implements
		IDBPropertyManager {
	private final static String PROPERTY = "PROPERTY";

	// Property bags Table name
	CSQLTableName propertiesTable;

	// Project manager context object
	IContextObject projectManager;

	// Exception manager object
	IContextObject exceptionManager;

	// Our xml table binder
	IContextObject xmlTableBinder;

	// DB engine
	IContextObject dbEngine;

	// Hash of property bags
	Hashtable propertyBags = new Hashtable(10, 0.5f);

	/**
	 * The table name is fixed here, and both readProperties and save register against this same
	 * table.
	 */
	public CDBPropertyManager() {
		propertiesTable = new CSQLTableName("properties", false);
	}

	/**
	 * Application object contract
	 */
	public void preInit(IContextManager manager) throws Exception {
		super.preInit(manager);
		projectManager = getContextObject("PROJECT_MANAGER");
		// Each of the three required objects aborts initialisation with a CObjectMissingException
		// naming it when absent; the exception manager fetched last is optional and may stay null.
		if (projectManager == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("Project Manager");
			throw e;
		}
		xmlTableBinder = getContextObject("XML_TABLE_BINDER");
		if (xmlTableBinder == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("XML Table Binder");
			throw e;
		}
		dbEngine = getContextObject("DB_ENGINE");
		if (dbEngine == null) {
			CObjectMissingException e = new CObjectMissingException();
			e.setObjectName("DB Engine");
			throw e;
		}
		exceptionManager = getContextObject("EXCEPTION_MANAGER");
	}

	/**
	 * Application object contract
	 */
	public void start() throws Exception {
		super.start();
		((IProjectManager) projectManager.getObject())
				.addProjectHandler(new IProjectHandler() {
					// Load failures go to the exception manager when one exists; otherwise the
					// error is discarded and openProject returns normally.
					public void openProject(CProject project) throws Exception {
						try {
							readProperties();
						} catch (Exception e) {
							if (exceptionManager != null) {
								((IExceptionManager) exceptionManager
										.getObject()).throwException(e);
							}
						}
					}

					public void closeProject(CProject project)
							throws Exception {
					}

					public void postOpenProject(CProject project)
							throws Exception {
					}

					public void postCloseProject(CProject project)
							throws Exception {
					}

				});
	}

	// Private methods

	/*
	 * Read property bags from the properties table
	 */
	private void readProperties() throws CProjectManagerException {
		IXMLTableHandler handler;
		try {
			XMLProjectMapper mapper = new XMLProjectMapper();
			// Registration binds CDBPropertyBag to the properties table, with the mapper supplying
			// each row's key.
			handler = ((IXMLTableBinder) xmlTableBinder.getObject()).register(
					CDBPropertyBag.class, propertiesTable, mapper);
		} catch (Exception e) {
			CProjectManagerException e2 = new CProjectManagerException();
			e2.setMessage(CI18n.getString("Unable to register environment table!"));
			e2.setPreviousException(e);
			throw e2;
		}
		try {
			Object[] objects = handler.load();
			if (objects != null && objects.length > 0) {
				for (int i = 0; i < objects.length; i++) {
					CDBPropertyBag bag = (CDBPropertyBag) objects[i];
					// Bags are stored under their own id, so a loaded bag replaces a cached one
					// with the same id, while cached bags not found in the table stay in the
					// hashtable.
					propertyBags.put(bag.getPropertyBagId(), bag);
				}
			}
		} catch (Exception e) {
			CProjectManagerException e2 = new CProjectManagerException();
			e2.setMessage(CI18n.getString("Error while loading the environment list"));
			e2.setPreviousException(e);
			throw e2;
		}
	}

	// Public methods from IDBPropertyManager
	public CPropertyBag getPropertyBag(String bagId) {
		CDBPropertyBag bag = (CDBPropertyBag) propertyBags.get(bagId);
		// An unknown id yields a new empty bag that is cached at once, so later calls with the
		// same id return the same object; nothing reaches the database until save is called with
		// it.
		if (bag == null) {
			bag = new CDBPropertyBag();
			bag.setPropertyBagId(bagId);
			propertyBags.put(bagId, bag);
		}
		return bag;
	}

	private CPropertyBag[] getDBPropertyBags() {
		Enumeration elements = propertyBags.elements();
		Vector v = new Vector(10, 5);
		while (elements.hasMoreElements()) {
			v.addElement(elements.nextElement());
		}
		int size = v.size();
		// Returns null rather than an empty array when no bag is cached.
		if (size == 0) {
			return null;
		}
		CPropertyBag[] bags = new CPropertyBag[size];
		v.copyInto(bags);
		return bags;
	}

	class XMLProjectMapper implements IXMLObjectMapper {
		public XMLProjectMapper() {
		}

		/**
		 * The binder's key for each row is the bag id; any other object type gets a null key.
		 */
		public String getKey(Object obj) {
			if (obj instanceof CDBPropertyBag) {
				return ((CDBPropertyBag) obj).getPropertyBagId();
			}
			return null;
		}
	}

	public void save(CPropertyBag bag) throws CPropertyException {
		// Bags not created by this manager are ignored without an error.
		if (!(bag instanceof CDBPropertyBag)) {
			return;
		}
		IXMLTableHandler handler;
		try {
			// Registration is repeated on each save, using the same class, table and mapper as
			// readProperties.
			XMLProjectMapper mapper = new XMLProjectMapper();
			handler = ((IXMLTableBinder) xmlTableBinder.getObject()).register(
					CDBPropertyBag.class, propertiesTable, mapper);
		} catch (Exception e) {
			CPropertyException e2 = new CPropertyException();
			e2.setMessage(CI18n.getString("Unable to register propertybag table!"));
			e2.setPreviousException(e);
			throw e2;
		}
		try {
			handler.save(bag);
		} catch (Exception e) {
			CPropertyException e2 = new CPropertyException();
			e2.setMessage(CI18n.getString("Unable to save propertybag to database"));
			e2.setPreviousException(e);
			throw e2;
		}
	}
}
