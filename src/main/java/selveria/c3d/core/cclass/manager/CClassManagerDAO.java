/*
 * Holds class data in a map keyed by string and keeps registered DAO handlers in step with it.
 * init must run before start, because start uses the catalog, binder and exportable manager that
 * init resolves. start registers a catalog handler that routes catalog read to readData, write to
 * saveData and free to reset. It then registers the class-data bindable object with both the XML
 * binder and the exportable manager. Subclasses supply saveData and may replace the catalog
 * handler.
 */
package selveria.c3d.core.cclass.manager;

import selveria.c3d.core.cclass.base.CClassData;
import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.manager.ISecurityManager;

import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.cclass.IDAOHandler;
import com.selveria.c3d.core.cclass.IManagerDAO;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CClassManagerDAO extends CAppObject implements IManagerDAO
{
	// References
	protected ICatalog catalog;
	protected IXMLModuleBinder xmlModuleBinder;
	protected IExportableBindableObjectsManager exportableBindableObjectsManager;
	protected ISecurityManager securityManager;
	protected IClassManager classManager;
	
	/**
	 * Built once in the constructor from CClassData, m_tableKey, "classes" and a Mapper; the same
	 * instance is registered in start and passed to every binder load, save and delete.
	 */
	protected BindableObject m_bindableObject;
	
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * bindable object is built; the project subclass also uses it to look up the SQL table.
	 */
	protected String m_tableKey = "class";
	
	/**
	 * Entries loaded by readData are keyed by getName, the same key Mapper gives the binder.
	 */
	protected HashMap<String,CClassData> m_objectsMap = new HashMap<String,CClassData>();
	
	/**
	 * Handlers are called in registration order; duplicates are allowed, and removeDAOHandler
	 * drops only the first equal one.
	 */
	protected ArrayList<IDAOHandler> m_handlers = new ArrayList<IDAOHandler>();
	
	CClassManagerDAO()
	{
		Class c = CClassData.class;
		Mapper mapper = new Mapper();
		m_bindableObject = new BindableObject(c, m_tableKey, "classes", mapper);
	}
	
	//---------------------------------------------------------------------------------------
	//IObject
	//---------------------------------------------------------------------------------------
	@Override
	public void init() throws Exception
	{
		super.init();
		
		xmlModuleBinder = getObject(IXMLModuleBinder.class);
		catalog = getObject(ICatalog.class);
		exportableBindableObjectsManager = getObject(IExportableBindableObjectsManager.class);
		// Uses the no-error lookup, unlike the others; the project subclass's applySecurity checks
		// this field for null before using it.
		securityManager = getObjectNoError(ISecurityManager.class);
		classManager = getObject(IClassManager.class);
	}
	
	@Override
	public void start() throws Exception
	{
		super.start();
		addCatalogHandler();
		
		xmlModuleBinder.register(m_bindableObject);
		exportableBindableObjectsManager.registerBindableObject(m_bindableObject);
	}
	
	//---------------------------------------------------------------------------------------
	//Catalog Handler
	//---------------------------------------------------------------------------------------
	protected void addCatalogHandler()
	{
		catalog.addCatalogHandler(new classCatalogHandler(), 40);
	}
	
	private class classCatalogHandler implements ICatalogHandler
	{
		@Override
		public void read() throws Exception 
		{
			readData();
		}

		@Override
		public void preRead() throws Exception {}

		@Override
		public void postRead() throws Exception {}

		@Override
		public void write() throws Exception 
		{
			saveData();
		}

		@Override
		public void preWrite() throws Exception {}

		@Override
		public void postWrite() throws Exception {}

		@Override
		public void delete(String timelineKey) throws Exception {}

		@Override
		public void free() throws Exception 
		{
			reset();
		}

		@Override
		public void preFree() throws Exception {}

		@Override
		public void postFree() throws Exception {}
	}
	
	/**
	 * Called on catalog free; empties the map first and then resets every registered handler in
	 * order.
	 */
	protected void reset() throws Exception
	{
		m_objectsMap.clear();
		int size = m_handlers.size();
		for(int i = 0; i < size; i++)
			m_handlers.get(i).reset();
	}
	
	//---------------------------------------------------------------------------------------
	//IManagerDAO
	//---------------------------------------------------------------------------------------
	@Override
	public CClassData createClassData(String cclassKey, String name, String description, boolean isImported) throws Exception
	{
		CClassData cclassData = new CClassData(cclassKey, name, description);
		cclassData.setImported(isImported);
		// Keyed by cclassKey and replaces any entry with the same key; the base class only keeps
		// it in memory and leaves persisting to subclasses.
		m_objectsMap.put(cclassKey, cclassData);
		return cclassData;
	}
	
	@Override
	public void deleteClassData(CClassData cclassData) throws Exception
	{
		// Removes by the data's name, the same key readData uses.
		m_objectsMap.remove(cclassData.getName());
	}
	
	@Override
	public void addDAOHandler(IDAOHandler handler)
	{
		m_handlers.add(handler);
	}
	
	@Override
	public void removeDAOHandler(IDAOHandler handler)
	{
		m_handlers.remove(handler);
	}
	
	protected void readData() throws Exception
	{
		Object[] objs = null;
		try
		{
			objs = xmlModuleBinder.load(m_bindableObject);
		}
		catch (Exception e)
		{
			// A load failure is rethrown as a CClassManagerException with a localized message and
			// the original kept as the previous exception.
			CClassManagerException ccme = new CClassManagerException();
			ccme.setMessage(CI18n.getString("Error Loading Classes")); //$NON-NLS-1$
			ccme.setPreviousException(e);
			throw ccme;
		}
		
		// A null result loads nothing: no handler is called and the map keeps its contents.
		if (objs == null)
			return;
		
		ArrayList<CClassData> cclasses = new ArrayList<CClassData>();
		for (Object obj : objs)
			cclasses.add((CClassData) obj);
			 
		CClassData[] data = new CClassData[cclasses.size()];
		for (int i = 0; i < cclasses.size(); i++)
			data[i] = cclasses.get(i);
	
		// Handlers receive the loaded array before the map is filled, so while they load, the map
		// does not yet hold these entries.
		int size = m_handlers.size();
		for(int i = 0; i < size; i++)
			m_handlers.get(i).load(data);
		
		for (int i = 0; i < data.length; i++)
			m_objectsMap.put(data[i].getName(), data[i]);
	}
	
	protected abstract void saveData() throws CClassManagerException; //scenario and project DAO save differently
}
