package selveria.c3d.core.classcompositekey.manager;

import selveria.c3d.core.classcompositekey.base.CClassCompositeKeyData;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKey;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKeyManagerException;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *	Implements a DAO (data access object) model for classes.  This class
 *	maintains a data structure which represents the classes contained in the
 *	model.  Additionally, the data structure maintains handlers (which
 *	fulfill the IClassCompositeKeyDAOHandler interface) in order to further
 *	process any data structures being maintained by the handler.
 *
 *	Important:  Data within this class will NOT be synchronized with classes
 *	in the kernel.  Therefore, resources should NOT persist things like
 *	image resources in the classes
*/
@SuppressWarnings("unchecked")
public abstract class CClassCompositeKeyDAOManager extends CAppObject implements IClassCompositeKeyDAOManager
{

	protected IContextObject catalog;
	private IContextObject classManager;

	protected IContextObject xmlModuleBinder;
	protected String tableKey = "classcompositekey";
	private String tableName = "classcompositekeys";

	/**
	 * Supplies the binder's key for each record, which is the class name.
	 */
	private Mapper mapper = new Mapper();

	//	The HashMap maintains a list of objects which have an easy read and write
	//	interface, with lookups provided by class name
	protected HashMap<String, CClassCompositeKeyData> objectsMap = new HashMap<String, CClassCompositeKeyData>();

	//	List of handlers
	protected ArrayList<IClassCompositeKeyDAOHandler> handlers = new ArrayList<IClassCompositeKeyDAOHandler>();


	public CClassCompositeKeyDAOManager()
	{
		super();

		// Field initializers for tableKey, tableName and mapper run before this body, so the
		// bindable object sees their values. A subclass cannot change them through its own field
		// initializers, because those run after this constructor.
		this.bindableObject = new BindableObject(CClassCompositeKeyData.class, this.tableKey, this.tableName, this.mapper);
	}


	//	-------------------------------------------------------------------------
	//	 Initialize/reset methods
	//	-------------------------------------------------------------------------

	/**
	 *	Initialize method looks for the XML module binder, catalog and class
	 *	manager context objects
	*/
	public void init() throws Exception
	{
		super.init();

		// Each required context object is checked in turn. The first missing one stops init with a
		// CObjectMissingException.
		this.xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
		if (this.xmlModuleBinder == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("XML Module Binder");
			throw ex;
		}

		this.catalog = getContextObject("CATALOG");
		if (this.catalog == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Environment Manager");
			throw ex;
		}

		this.classManager = getContextObject("CLASS_MANAGER");
		if (this.classManager == null)
		{
			CObjectMissingException ex = new CObjectMissingException();
			ex.setObjectName("Class Manager");
			throw ex;
		}
	}		//	end init()


	/**
	 *	Start method adds data manager catalog handler
	*/
	public void start() throws Exception
	{
		super.start();
		// start must follow init, which sets the catalog and binder references used here.
		addCatalogHandler();

		((IXMLModuleBinder)this.xmlModuleBinder.getObject()).register(this.bindableObject);
	}		//	end start()


	/**
	 *	Destroy all objects within manager
	*/
	protected void reset() throws Exception
	{
		// Called when the catalog is freed. It clears this manager's records first, then resets
		// every handler.
		this.objectsMap.clear();

		int handlerSize = this.handlers.size();
		for (int i = 0; i < handlerSize; i++)
		{
			this.handlers.get(i).reset();
		}
	}


	//	-------------------------------------------------------------------------
	//	 Catalog methods
	//	-------------------------------------------------------------------------

	protected void addCatalogHandler()
	{
		ICatalog catalog = (ICatalog)this.catalog.getObject();
		catalog.addCatalogHandler(new classCompositeKeyCatalogHandler());
	}

	/**
	 * Called after the catalog is read. The map is not cleared first, so loaded records replace
	 * existing ones with the same class name and leave the others in place.
	 */
	protected void readData() throws Exception
	{
		Object[] objectsData;
		try
		{
			objectsData = ((IXMLModuleBinder)this.xmlModuleBinder.getObject()).load(this.bindableObject);
		}
		catch (Exception e)
		{
			CClassCompositeKeyManagerException ex = new CClassCompositeKeyManagerException();
			ex.setMessage(CI18n.getString("Error Loading Composite Keys"));
			ex.setPreviousException(e);
			throw ex;
		}

		// With no data from the binder, neither the handlers nor the map are touched.
		if (objectsData == null)
		{
			return;
		}

		// The binder is registered with CClassCompositeKeyData.class. Any other element type
		// throws ClassCastException here, before any handler sees the data.
		CClassCompositeKeyData[] cckeys = new CClassCompositeKeyData[objectsData.length];
		for (int i = 0; i < objectsData.length; i++)
		{
			cckeys[i] = (CClassCompositeKeyData)objectsData[i];

		}

		//	Pass down to handlers to load
		int handlerSize = this.handlers.size();
		// Handlers receive the whole array before the map is filled, so getClassCompositeKeyData
		// does not yet return these records during a handler's load.
		for (int i = 0; i < handlerSize; i++)
		{
			this.handlers.get(i).load(cckeys);
		}

		//	Load up objects map
		for (int i = 0; i < objectsData.length; i++)
		{
			//	Insert in mapped list
			CClassCompositeKeyData objectData = cckeys[i];
			// If class names repeat, the later record in the array is the one kept.
			this.objectsMap.put(objectData.getClassName(), objectData);
		}
	}

	/**
	 * Called on catalog write. Subclasses decide whether and how records are stored.
	 */
	protected abstract void saveData()  throws CClassCompositeKeyManagerException;

	//	-------------------------------------------------------------------------
	//	 Interface methods
	//	-------------------------------------------------------------------------

	/**
	 *	Creates a new classcompositekey data object from the given key and
	 *	records it in the objects map
	*/
	public CClassCompositeKeyData createClassCompositeKeyData(CClassCompositeKey classCompositeKey) throws CClassCompositeKeyManagerException
	{
		// getTable() must not return null. A record already held under the same class name is
		// replaced, not merged.
		CClassCompositeKeyData objectData = new CClassCompositeKeyData(classCompositeKey.getClassName(),
						classCompositeKey.getTable().getName(),
						classCompositeKey.getField(),
						classCompositeKey.getSeparator(),
						classCompositeKey.getCompositionOrder());

		this.objectsMap.put(classCompositeKey.getClassName(), objectData);

		return objectData;
	}			//	end createClassCompositeKeyData()


	/**
	 *	Updates an existing classcompositekey
	 */
	public CClassCompositeKeyData updateClassCompositeKeyData(CClassCompositeKey classCompositeKey) throws CClassCompositeKeyManagerException
	{
		// A record must already exist for this class name; otherwise objectData is null and the
		// first setter call throws NullPointerException. Null fields on the key leave the old
		// values, and the table name is never updated here.
		CClassCompositeKeyData objectData = this.objectsMap.get(classCompositeKey.getClassName());

		if (classCompositeKey.getClassName() != null)
		{
			objectData.setClassName(classCompositeKey.getClassName());
		}

		if(classCompositeKey.getField() != null)
		{
			objectData.setField(classCompositeKey.getField());
		}

		if(classCompositeKey.getSeparator() != null)
		{
			objectData.setSeparator(classCompositeKey.getSeparator());
		}

		if(classCompositeKey.getCompositionOrder() != null)
		{
			objectData.setCompositionOrder(classCompositeKey.getCompositionOrder());
		}

		// The record was changed in place, so put returns that same record as the previous
		// mapping, and the caller gets the updated record.
		return this.objectsMap.put(classCompositeKey.getClassName(), objectData);
	}			//	end updateClassCompositeKeyData()


	/**
	 *	Gets a classcompositekey having the specified className.
	*/
	public CClassCompositeKeyData getClassCompositeKeyData(String className) throws Exception
	{
		return this.objectsMap.get(className);
	}			//	end getClassCompositeKeyData()


	/**
	 *	Deletes an existing classcompositekey
	 */
	public void deleteClassCompositeKeyData(CClassCompositeKeyData objectData) throws CClassCompositeKeyManagerException
	{
		// Removal is by class name, so whatever record is held under that name goes, even if it is
		// a different instance.
		this.objectsMap.remove(objectData.getClassName());
	}			//	end deleteClassCompositeKeyData()


	/**
	 *	Adds a handler to the local list
	*/
	public void addDAOHandler(IClassCompositeKeyDAOHandler handler)
	{
		// Duplicates are not checked. A handler added twice is loaded and reset twice, and
		// removeDAOHandler takes out only one occurrence.
		this.handlers.add(handler);
	}		//	end addDAOHandler()


	/**
	 *	Removes a handler from the local list
	*/
	public void removeDAOHandler(IClassCompositeKeyDAOHandler handler)
	{
		this.handlers.remove(handler);
	}		//	end removeDAOHandler()


	/**
	 * Catalog hooks: postRead loads records, free resets them and write saves them. All other
	 * events do nothing.
	 */
	private class classCompositeKeyCatalogHandler implements ICatalogHandler
	{
		public void read() throws Exception
		{
		}

		public void postRead() throws Exception
		{
			readData();
		}

		public void preFree() throws Exception
		{
		}

		public void preRead() throws Exception
		{
		}

		public void free() throws Exception
		{
			reset();
		}

		public void write() throws Exception
		{
			saveData();
		}

		public void delete(String resourceId) throws Exception
		{
		}

		public void postWrite() throws Exception
		{
		}

		public void postFree() throws Exception
		{
		}

		public void preWrite() throws Exception
		{
		}
	}


	//	-------------------------------------------------------------------------
	//	 XML module handler interface
	//	-------------------------------------------------------------------------

	/**
	 * For use with XML binder
	*/
	class BindableObject implements IBindableModule
	{
		private Class classType;
		private String tableKey;
		private String tableName;
		private IXMLObjectMapper xmlObjectMapper;

		/**
		 * Describes this module to the XML binder: the record class, the table key and name, and
		 * the mapper that gives each record's key.
		 */
		public BindableObject(Class classType, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper)
		{
			this.classType = classType;
			this.tableKey = tableKey;
			this.tableName = tableName;
			this.xmlObjectMapper = xmlObjectMapper;
		}

		public Class getClassType()
		{
			return this.classType;
		}

		public String getTableName()
		{
			return this.tableName;
		}

		public String getTableKey()
		{
			return this.tableKey;
		}

		public IXMLObjectMapper getXMLObjectMapper()
		{
			return this.xmlObjectMapper;
		}
	}

	//	For use with XML Binder
	class Mapper implements IXMLObjectMapper
	{
		/**
		 * Gives the class name for a composite key record, and null for null or for any other
		 * object.
		 */
		public String getKey(Object object)
		{
			if (object == null)
			{
				return null;
			}

			if (object instanceof CClassCompositeKeyData)
			{
				CClassCompositeKeyData objectData = (CClassCompositeKeyData)object;
				return objectData.getClassName();
			}

			return null;
		}

	}		//	end Mapper

	//	For use with XML Binder
	protected BindableObject bindableObject;

}		//	end abstract class CClassCompositeKeyDAOManager()
