/*
 * Keeps an in-memory map of manager objects of type T keyed by string ID, kept in step with a DAO
 * manager of D objects, and tells listeners about each change. init must run first: it fetches the
 * DAO manager named by the manager object and registers this class as its handler, and start then
 * registers a Controller with the data objects central manager if one is in the context. Each
 * incoming D becomes a T through createManagerObject, which creates and then fills. addObject and
 * deleteObject call the DAO manager before they change the map, while updateObject writes the map
 * entry first. load, delete and reset change only the map and fire events.
 */
package selveria.c3d.core.generics.manager;

import selveria.c3d.core.generics.dao.IGenericDAOHandler;
import selveria.c3d.core.generics.dao.IGenericDAOManager;
import selveria.c3d.core.generics.exception.CDAOManagerException;
import selveria.c3d.core.generics.exception.CManagerException;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * <p>
 * This abstract class implements logic common to all classes where data objects
 * are managed using a data object map
 * <p>
 */
public abstract class CAbstractManager<T, D> extends CAppObject implements IGenericManager<T, D>, IGenericDAOHandler<D>
	{
	/**
	 * Listeners are notified by fireEvent in the order they were added, and a listener added twice
	 * is notified twice.
	 */
	protected ArrayList<IGenericListener<T>> listeners = new ArrayList<IGenericListener<T>>();
	/**
	 * Keyed by the manager object's getManagerObjectID; HashMap.put replaces any earlier entry
	 * that has the same ID.
	 */
	protected HashMap<String, T> objectsMap = new HashMap<String, T>();
	
	/**
	 * Null until init runs, so every method that reaches the DAO needs init to have completed.
	 */
	protected IGenericDAOManager<D> daoManager;
	
	/**
	 * Set during construction, before any subclass field initializer or constructor body runs, so
	 * subclass fields that getManagerObject reads still hold their default values.
	 */
	protected IManagerObject<T, D> managerObject = getManagerObject();
	
	@Override
	public void init() throws Exception
    {
      super.init();
			// The lookup key is the DAO manager ID supplied by the manager object, and the result
			// is cast without a check.
			this.daoManager = (IGenericDAOManager<D>)this.context.getObject(IGenericDAOManager.class, this.managerObject.getDAOManagerID());
			this.daoManager.addDAOHandler(this);
    }
	
	@Override
	public void start() throws Exception
	{
	  super.start();
	  // The Controller's constructor registers it with the central manager, so nothing else has to
	  // keep a reference to it.
	  this.addController();
	}
	
	@Override
	public void load(D dao) throws Exception
		{
		// Replaces any stored object with the same ID. DATA_ADDED fires even when the call
		// replaced an entry, and the DAO manager is not called.
		T obj = createManagerObject(dao);
    objectsMap.put(this.managerObject.getManagerObjectID(obj), obj);
		fireEvent(CManagerEvent.DATA_ADDED, obj);
		}
	
	@Override
	public void delete(D dao) throws Exception
		{
		// The new object is built only to compute its ID. A failure here propagates unwrapped,
		// because it comes before the try.
		T obj = this.createManagerObject(dao);
		try
			{
			// Fires DATA_REMOVED with the removed value, which is null when no entry had that ID.
			// Listener exceptions are caught below and wrapped.
			fireEvent(CManagerEvent.DATA_REMOVED, this.objectsMap.remove(this.managerObject.getManagerObjectID(obj)));
			}
		catch (Exception e)
			{
			CManagerException ce = new CManagerException();
			ce.setPreviousException(e);
			ce.setMessage(CI18n.getString("Could not delete object {0} of ID '{1}'", obj.getClass().getSimpleName(), this.managerObject.getManagerObjectID(obj)));
			throw ce;
			}
		}
	
	@Override
	public void reset()
	{
	  this.objectsMap.clear();
	  // The event source is null because a reset concerns no single object.
	  this.fireEvent(CManagerEvent.DATA_RESET, null);
	}
	
  /**
   * The returned value, not the new instance, is kept, because the fill step may return another
   * object (CManagerSingleObject returns a copy).
   */
  protected T createManagerObject(D dao) throws InstantiationException, IllegalAccessException
		{
		T obj = this.managerObject.newManagerDataObject();
		obj = this.managerObject.fillManagerDataObject(obj, dao);
		return obj;
		}
	
  /**
   * <p>
   * Initializes this manager as a controller of data objects of type T
   * </p>
   */
	private void addController()
	  {
	  new Controller();
	  }

	@SuppressWarnings("unchecked")
	public T addObject(D object) throws CManagerException
		{
		Object obj = null;
		String objectID = null;
		try
			{
			obj = this.createManagerObject(object);
			objectID = this.managerObject.getManagerObjectID((T)obj);
			// An entry mapped to null counts as absent here.
			if (this.objectsMap.get(objectID) != null)
				{
				CManagerException ce = new CManagerException();
				ce.setMessage(CI18n.getString("Object with ID '{0}' already exists", objectID));
				throw ce;
				}
			// The map and listeners are touched only after this call returns without error.
			this.daoManager.createDataObject(obj);
			}
		catch (Exception e)
			{
			// This also wraps the duplicate-ID exception thrown above. For example, adding ID "a1"
			// when "a1" is stored yields "Cannot create object with ID 'a1'" with "already exists"
			// as its previous exception. If creation failed earlier, the ID in the message is
			// null.
			CManagerException ce = new CManagerException();
			ce.setMessage(CI18n.getString("ERROR: Cannot create object with ID '{0}'", objectID));
			ce.setPreviousException(e);
			throw ce;
			}
		this.objectsMap.put(objectID, (T)obj);
		this.fireEvent(CManagerEvent.DATA_ADDED, (T)obj);
		return (T)obj;
		}

	@Override
	public T updateObject(D object) throws CManagerException
		{
		T obj = null;
		String objectID = null;
		try
			{
			// This first object only yields the ID. An unknown ID returns null with no DAO call
			// and no event.
			obj = this.createManagerObject(object);
			objectID = this.managerObject.getManagerObjectID(obj);
			if (!this.objectsMap.containsKey(objectID))
				{
				return null;
				}
			obj = this.objectsMap.get(objectID);
	    // The stored object is refilled with the incoming data, and the result is put back because
	    // the fill step may return a new object.
	    obj = this.managerObject.fillManagerDataObject(obj, object);
	    this.objectsMap.put(objectID, obj);
	    // The map already holds the new value at this point, so if this call throws, the map keeps
	    // it and no DATA_UPDATED event fires.
	    this.daoManager.updateDataObject(obj);
	    this.fireEvent(CManagerEvent.DATA_UPDATED, obj);
			}
		catch (Exception e)
			{
			CManagerException ce = new CManagerException();
			ce.setMessage(CI18n.getString("ERROR: Cannot update object with ID '{0}'", objectID));
			ce.setPreviousException(e);
			throw ce;
			}
		return obj;
		}

	public T getObject(String objectID)
		{
		return this.objectsMap.get(objectID);
		}

	@Override
	public Collection<T> getObjects()
		{
		// HashMap.values is a live view, so later map changes show through it and removals made
		// through it change the map.
		return this.objectsMap.values();
		}

	public T deleteObject(String objectID)
		{
		T obj = null;
		
		// An unknown ID returns null without calling the DAO manager.
		if (!this.objectsMap.containsKey(objectID))
			{
			return null;
			}
		obj = this.objectsMap.get(objectID);
		try
			{
			// getDAOData returns null when its lookup fails, so null can reach deleteDataObject.
			// The boolean result is ignored, so a false result still removes the entry.
			this.daoManager.deleteDataObject(this.getDAOData(obj));
			}
		catch (CDAOManagerException e)
			{
			// A DAO failure is printed. The object is kept locally, no event fires and null is
			// returned.
			e.printStackTrace();
			return null;
			}
		this.objectsMap.remove(objectID);
		this.fireEvent(CManagerEvent.DATA_REMOVED, obj);
		return obj;
		}

	public void deleteAllObjects()
		{
		// Unlike deleteObject, a DAO failure here is only printed, and the object is still
		// reported removed and then cleared. A listener that adds or removes entries during this
		// loop makes the iteration throw ConcurrentModificationException.
		for (String objectID : this.objectsMap.keySet())
			{
			T obj = this.objectsMap.get(objectID);
			try
				{
				this.daoManager.deleteDataObject(this.getDAOData(obj));
				}
			catch (CDAOManagerException e)
				{
				e.printStackTrace();
				}
			this.fireEvent(CManagerEvent.DATA_REMOVED, obj);
			}
		// The map is cleared once after the loop because removing entries while iterating the key
		// set would throw.
		this.objectsMap.clear();
		}

	@Override
	public D getDAOData(T object)
		{
		try
			{
			// DAO failures are printed and turned into a null result, so callers get null rather
			// than an exception.
			return this.daoManager.getDAOData(object);
			}
		catch (CDAOManagerException e)
			{
			e.printStackTrace();
			}
		return null;
		}
	
	@Override
	public D toData(T object)
	{
		try
			{
			// Same as getDAOData: a conversion failure is printed and null is returned.
			return this.daoManager.toData(object);
			}
		catch (CDAOManagerException e)
			{
			e.printStackTrace();
			}
		return null;
	}

	@Override
	public void addListener(IGenericListener<T> listener)
		{
		this.listeners.add(listener);
		}

	@Override
	public boolean removeListener(IGenericListener<T> listener)
		{
		return this.listeners.remove(listener);
		}

	protected void fireEvent(int type, T source)
		{
		// With no listeners the event is never built.
		if (this.listeners == null || this.listeners.size() == 0)
			{
			return;
			}
		// One event instance is shared by all listeners. An exception from a listener stops the
		// loop and propagates to the caller.
		CManagerEvent<T> m = this.managerObject.getEvent(type, source);
		for (IGenericListener<T> mListener : this.listeners)
			{
			mListener.handleEvent(m);
			}
		}
	
	protected abstract IManagerObject<T, D> getManagerObject();
	
	/**
	 * Returns the objects this object depends on, which isDataObjectDefined checks with the
	 * central manager. A null result counts as undefined.
	 */
	protected abstract Object[] getDependencies(Object obj) throws CDataObjectException;
  
  /**
   * Adapter that exposes this manager to the data objects central manager. It decides which
   * objects are of type T, whether they and their dependencies are defined, and saves them through
   * addObject.
   */
  class Controller implements IDataObjectController
    {
    /**
     * Null when the context has no such object, in which case the constructor registers nothing.
     */
    private IContextObject dataObjectsCentralManager = CAbstractManager.this.getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
    
    Controller()
      {
      if (this.dataObjectsCentralManager != null)
        {
        ((IDataObjectsCentralManager)this.dataObjectsCentralManager.getObject()).addDataObjectController(this);
        }
      }

    @Override
		public boolean handles(Object object)
      {
      // Builds a throwaway T on each call to get its runtime class, so instances of subclasses of
      // that class also match.
      return CAbstractManager.this.managerObject.newManagerDataObject().getClass().isInstance(object);
      }

    @SuppressWarnings("unchecked")
		@Override
		public boolean isDataObjectDefined(Object object) throws CDataObjectException
      {
      // A null object counts as defined.
      if (object == null)
        {
        return true;
        }
      if (CAbstractManager.this.objectsMap.get(CAbstractManager.this.managerObject.getManagerObjectID((T)object)) == null)
        {
        return false;
        }
      // An empty dependency array passes, so an object that is stored and has no dependencies is
      // defined. With dependencies {x, y} where y is not defined in the central manager, the
      // result is false.
      Object[] objectIDs = this.getDependencies(object);
      if (objectIDs == null)
        {
        return false;
        }
      for (int i = 0; i < objectIDs.length; i++)
        {
        if (!(((IDataObjectsCentralManager)this.dataObjectsCentralManager.getObject()).isDataObjectDefined(objectIDs[i])))
          {
          return false;
          }
        }
      return true;
      }
  
    @Override
		public Object saveDataObject(Object t) throws CDataObjectException
      {
      Object obj = null;
      try
        {
        // Converts through the DAO manager first, then addObject persists and maps the result. A
        // duplicate ID therefore also ends up in the catch below.
        obj = CAbstractManager.this.addObject(CAbstractManager.this.daoManager.toData(t));
        }
      catch (Exception e)
        {
        CDataObjectException de = new CDataObjectException();
        de.setMessage(CI18n.getString("Can't create {0} object with ID '{1}' to the list. {2}", t.getClass().getSimpleName(), CAbstractManager.this.managerObject.getManagerObjectID((T)t), e.getMessage()));
        de.setMessageDetail(e.getMessage());
        de.setPreviousException(e);
        throw de;
        }
      return obj;
      }
  
    @Override
		public Object[] getDependencies(Object object) throws CDataObjectException
      {
      return CAbstractManager.this.getDependencies(object);
      }
  
    @Override
		public Object[] saveDataObjects(Object[] objects) throws CDataObjectException
      {
      // Saves in array order, and the result holds the saved objects at the same indexes. The
      // first failure propagates and leaves the earlier objects saved.
      Object[] objs = new Object[objects.length];
      for (int i = 0; i < objects.length; i++)
        {
        objs[i] = this.saveDataObject(objects[i]);
        }
      return objs;
      }
    }
	}
