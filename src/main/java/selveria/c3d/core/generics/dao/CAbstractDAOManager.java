/*
 * Keeps the data objects of one type in memory, keyed by the ID the subclass's IDAOObject gives
 * each, and ties them to the XML binder and the catalog. The constructor builds the mapper and
 * bindable object from the DAO object. init looks up the binder, catalog and exports manager, and
 * start registers a catalog handler and the bindable object. From then on the catalog drives the
 * data: read loads objects through the binder into the map, write calls saveData, and free clears
 * the map. Registered handlers see each loaded object and each reset.
 */
package selveria.c3d.core.generics.dao;

import selveria.c3d.core.generics.exception.CDAOManagerException;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IEncryptedObjectMapper;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CAbstractDAOManager<T> extends CAppObject implements IGenericDAOManager<T>
{
	protected IDAOObject<T> daoObject;

	protected CAbstractDAOManager<T>.Mapper mapper;

	protected ArrayList<IGenericDAOHandler<T>> handlers;
	protected HashMap<String, T> objectsMap;
	protected BindableObject bindableObject;

	protected IContextObject xmlModuleBinder;
	protected IContextObject exportableBindableObjectsManager;
	protected IContextObject catalog;

	/**
	 * getDAOObject runs inside this superclass constructor, before the subclass's own fields are
	 * initialized, so it must not rely on them.
	 */
	public CAbstractDAOManager()
	{
		daoObject = getDAOObject();

		mapper = new Mapper();

		handlers = new ArrayList<IGenericDAOHandler<T>>();
		objectsMap = new HashMap<String, T>();

		bindableObject = new BindableObject(daoObject.getDataClass(), 
				daoObject.getTableKey(), daoObject.getTableName(), mapper);
	}

	public void init() throws Exception
	{
		super.init();

		xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
		if (xmlModuleBinder == null)
		{
			CObjectMissingException e_ = new CObjectMissingException();
			e_.setObjectName("XML Module Binder");
			throw e_;
		}

		catalog = getContextObject("CATALOG");
		if (catalog == null)
		{
			CObjectMissingException e_ = new CObjectMissingException();
			e_.setObjectName("Environment Manager");
			throw e_;
		}

		exportableBindableObjectsManager = getContextObject("EXPORTABLE_BINDABLE_OBJECTS_MANAGER");
		if (exportableBindableObjectsManager == null)
		{
			CObjectMissingException e_ = new CObjectMissingException();
			e_.setObjectName("Exportable Bindable Objects Manager");
			throw e_;
		}
	}


	public void start() throws Exception
	{
		super.start();

		// All three context objects come from init; calling start without it throws
		// NullPointerException.
		addCatalogHandler();

		((IXMLModuleBinder) xmlModuleBinder.getObject()).register(bindableObject);
		((IExportableBindableObjectsManager) exportableBindableObjectsManager.getObject()).registerBindableObject(bindableObject);
	}

	protected void addCatalogHandler()
	{
		((ICatalog) catalog.getObject()).addCatalogHandler(new CCatalogHandler());
	}

	protected void reset() throws Exception
	{
		// The map is emptied before each handler's reset runs, in the order the handlers were
		// added.
		objectsMap.clear();

		int count_ = handlers.size();
		for (int i = 0; i < count_; i++)
		{
			handlers.get(i).reset();
		}
	}

	protected abstract IDAOObject<T> getDAOObject();

	protected void readData() throws Exception
	{
		T[] obj_;
		try
		{
			obj_ = (T[]) ((IXMLModuleBinder) xmlModuleBinder.getObject()).load(bindableObject);
		}
		catch (Exception e_)
		{

			CDAOManagerException e2_ = new CDAOManagerException();
			e2_.setMessage(CI18n.getString("Error Loading {0}", daoObject.getDataClass().getSimpleName()));
			e2_.setPreviousException(e_);
			throw e2_;
		}
		// A null result from the binder leaves the map unchanged. A failed load is rethrown above
		// as CDAOManagerException naming the data class, with the cause attached.
		if (obj_ == null)
			return;

		// Each object reaches every handler before it is stored. Objects sharing an ID overwrite
		// one another, so the last loaded wins. Entries already in the map that the load does not
		// cover are kept.
		for (int i = 0; i < obj_.length; i++)
		{
			T object_ = obj_[i];

			int count_ = handlers.size();
			for (int j = 0; j < count_; j++)
			{
				handlers.get(j).load(object_);
			}
			objectsMap.put(daoObject.getDataObjectID(object_), object_);
		}
	}

	protected abstract void saveData() throws CDAOManagerException;

	/**
	 * Returns null without creating anything when the source is of the wrong type. What gets
	 * stored is the object returned by fillDataObject, which may differ from the new instance, and
	 * it replaces any entry with the same ID.
	 */
	public T createDataObject(Object sourceObject) throws CDAOManagerException
	{
		if (!daoObject.isValidObjectType(sourceObject))
			return null;

		T dataObject;
		try
		{
			dataObject = daoObject.getDataClass().newInstance();
		}
		catch (InstantiationException e_)
		{
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Cannot create instance of class '{0}', default constructor is not available.", 
					daoObject.getDataClass().getSimpleName()));
			exception_.setPreviousException(e_);
			throw exception_;
		}
		catch (IllegalAccessException e_)
		{
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Cannot create instance of class '{0}', default constructor is not available.", 
					daoObject.getDataClass().getSimpleName()));
			exception_.setPreviousException(e_);
			throw exception_;
		}

		dataObject = daoObject.fillDataObject(dataObject, sourceObject);

		objectsMap.put(daoObject.getDataObjectID(dataObject), dataObject);

		return dataObject;
	}

	@SuppressWarnings("unchecked")
	public T updateDataObject(Object sourceObject) throws CDAOManagerException
	{
		if (!daoObject.isValidObjectType(sourceObject))
			return null;

		// The existing entry is found by the source's ID; if there is none, null is passed to
		// fillDataObject. If the filled object's ID differs from the source's, it is stored under
		// the new ID and the old entry stays.
		T dataObject = objectsMap.get(daoObject.getObjectID(sourceObject));

		dataObject = daoObject.fillDataObject(dataObject, sourceObject);

		objectsMap.put(daoObject.getDataObjectID(dataObject), dataObject);

		return dataObject;
	}


	public boolean deleteDataObject(T dataObject) throws CDAOManagerException
	{
		// Matching is by ID, not identity, so any object with the same ID removes the entry. False
		// means nothing was stored under that ID.
		return this.objectsMap.remove(daoObject.getDataObjectID(dataObject)) != null;
	}


	public T getDAOData(Object sourceObject) throws CDAOManagerException
	{
		if (!daoObject.isValidObjectType(sourceObject))
			return null;

		return objectsMap.get(daoObject.getObjectID(sourceObject));
	}

	/**
	 * Builds a data object like createDataObject, but skips the type check and does not put the
	 * result in the map.
	 */
	public T toData(Object source) throws CDAOManagerException
	{
		T dataObject;
		try
		{
			dataObject = daoObject.getDataClass().newInstance();
			return daoObject.fillDataObject(dataObject, source);
		}
		catch (InstantiationException e_)
		{
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Cannot create instance of class '{0}', default constructor is not available.", 
					daoObject.getDataClass().getSimpleName()));
			exception_.setPreviousException(e_);
			throw exception_;
		}
		catch (IllegalAccessException e_)
		{
			CDAOManagerException exception_ = new CDAOManagerException();
			exception_.setMessage(CI18n.getString("Cannot create instance of class '{0}', default constructor is not available.", 
					daoObject.getDataClass().getSimpleName()));
			exception_.setPreviousException(e_);
			throw exception_;
		}
	}

	public void addDAOHandler(IGenericDAOHandler<T> daoHandler)
	{
		handlers.add(daoHandler);
	}

	public void removeDAOHandler(IGenericDAOHandler<T> daoHandler)
	{
		handlers.remove(daoHandler);
	}

	public class Mapper implements IXMLObjectMapper, IEncryptedObjectMapper
	{
		public String getKey(Object _obj)
		{
			if (_obj == null)
				return null;

			if (daoObject.getDataClass().isInstance(_obj))
			{
				return daoObject.getDataObjectID((T)_obj);
			}

			return null;
		}

		public boolean isEncrypted()
		{
			// Mapping counts as encrypted only when the DAO object is a CEncryptedDAOObject that
			// reports encryption.
			return (daoObject instanceof CEncryptedDAOObject) && ((CEncryptedDAOObject) daoObject).isEncrypted();
		}
	}

	/**
	 * Only read, write and free act, loading, saving and clearing this manager's data. The other
	 * callbacks, delete included, do nothing.
	 */
	public class CCatalogHandler implements ICatalogHandler
	{
		public void preRead() throws Exception
		{

		}

		public void read() throws Exception
		{
			readData();
		}

		public void postRead() throws Exception
		{

		}

		public void preWrite() throws Exception
		{

		}

		public void write() throws Exception
		{
			saveData();
		}

		public void postWrite() throws Exception
		{

		}

		public void preFree() throws Exception
		{

		}

		public void free() throws Exception
		{
			reset();
		}

		public void postFree() throws Exception
		{

		}

		public void delete(String _key) throws Exception
		{

		}
	}

	/**
	 * Holds, for the binder and exports manager, the data class, table key, table name and key
	 * mapper given at construction.
	 */
	public class BindableObject implements IBindableModule
	{
		private Class<T> classType;
		private String tableKey;
		private String tableName;
		private IXMLObjectMapper xmlObjectMapper;

		public BindableObject(Class<T> clazz, String tableNameKey, String xmlTableName, IXMLObjectMapper mapper)
		{
			this.classType = clazz;
			this.tableKey = tableNameKey;
			this.tableName = xmlTableName;
			this.xmlObjectMapper = mapper;
		}

		public Class<T> getClassType()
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
}
