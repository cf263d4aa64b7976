/*
 * Keeps a registry of heap objects and a table of named variables, and links each variable to the
 * registered heap object whose type best fits its value. The inner StorageHandler owns both maps.
 * HeapComponent wraps each heap object with an ordering by class hierarchy, which the lookups use
 * to prefer the most specific type. init must run before any other call, since it creates the
 * StorageHandler. setVariable fires PRE_SET and POST_SET events around a change, while
 * removeVariable and reset change variables silently and leave registrations in place.
 */
package selveria.c3d.core.heap;

import selveria.c3d.core.common.utils.CUtilities;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.heap.CHeapManagerEvent;
import com.selveria.c3d.core.heap.IHeapConstantObject;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.heap.IHeapManagerListener;
import com.selveria.c3d.core.heap.IHeapObject;
import com.selveria.c3d.core.type.ITypeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CHeapManager extends CAppObject implements IHeapManager
{
  private IContextObject typeManager;
  private IContextObject scenarioManager;

  /**
   * Null listeners are rejected on add; duplicates are kept.
   */
  ArrayList<IHeapManagerListener> listeners = new ArrayList<IHeapManagerListener>();

  /**
   * Created only in init; until then every storage call throws NullPointerException.
   */
  private StorageHandler storageHandler;

  public CHeapManager()
  {
  }

  /**
   * @see com.selveria.c3d.core.context.CAppObject#init()
   */
  public void init() throws Exception
  {
    super.init();

    typeManager = getContextObject("TYPE_MANAGER");
    if (typeManager == null)
    {
      CObjectMissingException ex = new CObjectMissingException();
      ex.setObjectName("Type Manager");
      throw ex;
    }

    scenarioManager = getContextObject("SCENARIO_MANAGER");
    if (scenarioManager == null)
    {
      CObjectMissingException ex = new CObjectMissingException();
      ex.setObjectName("Scenario Manager");
      throw ex;
    }

    storageHandler = new StorageHandler();
  }

  /**
   * @param obj
   */
  public void registerHeapObject(IHeapObject obj)
  {
    // Registrations are keyed by the heap object itself, so registering an equal object again
    // replaces its component; the object's type object is then registered with the type manager.
    storageHandler.addHeapObject(obj);
    ((ITypeManager) typeManager.getObject()).registerTypeObject(obj.getTypeObject());
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#getHeapObjects()
   */
  public IHeapObject[] getHeapObjects()
  {
    return storageHandler.getHeapObjects();
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#getHeapListObjects()
   */
  public IHeapListObject[] getHeapListObjects()
  {
    return storageHandler.getHeapListObjects();
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#getHeapConstantObjects()
   */
  public IHeapConstantObject[] getHeapConstantObjects()
  {

    return storageHandler.getHeapConstantObjects();

  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#getListInstances(IHeapListObject, boolean)
   */
  public List getListInstances(IHeapListObject heapListObject, boolean includeChildren)
  {

    // Returns null when the list object was never registered; without children, the object's own
    // list is returned as getObjectList gives it.
    HeapComponent component = storageHandler.getHeapComponentForHeapObject(heapListObject);
    if (component == null)
    {
      return null;
    }

    if (!includeChildren)
    {
      return ((IHeapListObject) component.heapObject).getObjectList();
    }

    // components cannot be null here, since the map holds at least the component found above. The
    // loop gathers every component for which compareTo returns 1, that is, where
    // CUtilities.isSuperClassOf(own class, other class) holds. Each gathered heap object is cast
    // to IHeapListObject, so all of them must be list objects.
    HeapComponent[] components = storageHandler.getHeapComponents();
    ArrayList list = new ArrayList();
    list.add(component);
    for (int i = 0; i < components.length; i++)
    {
      HeapComponent tmp = components[i];
      if (component.compareTo(tmp) == 1)
      {
        list.add(tmp);
      }
    }

    int len = list.size();
    ArrayList returnedList = new ArrayList();
    for (int i = 0; i < len; i++)
    {
      // Lists are concatenated: the requested object's own entries come first, then the others in
      // map iteration order.
      returnedList.addAll(((IHeapListObject) ((HeapComponent) list.get(i)).heapObject).getObjectList());
    }
    return returnedList;
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#getVariablesMap()
   */
  public Map getVariablesMap()
  {
    // A shallow HashMap clone: later variable changes do not affect it, but the values themselves
    // are shared.
    return storageHandler.cloneMap();
  }

  // ¿how to define an interface for this functionality in a clean way?
  /**
   * @param name
   * @param obj
   */
  public void setVariable(String name, Object obj)
  {
    // Order matters: PRE_SET sees the old value while it is still stored, and the old value is
    // detached from its heap object before the new one is attached. A null new value leaves the
    // name unset. Example: with x=5, setVariable("x", null) fires PRE_SET(x, 5), removes x, skips
    // the add and fires POST_SET(x, null).
    Object oldValue = storageHandler.getVariable(name);
    firePreVariableSetEvent(name, oldValue);
    storageHandler.removeObject(name, oldValue);
    storageHandler.addObject(name, obj);
    firePostVariableSetEvent(name, obj);
  }

  /**
   * @param name
   */
  public void removeVariable(String name)
  {
    // Fires no events, unlike setVariable; an unknown name does nothing, because removeObject
    // ignores a null value.
    Object obj = storageHandler.getVariable(name);
    storageHandler.removeObject(name, obj);
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#reset()
   */
  public void reset()
  {
    // Only variables are cleared; registered heap objects stay.
    storageHandler.clear();
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#getHeapObjectFor(Object)
   */
  public IHeapObject getHeapObjectFor(Object instance)
  {
    HeapComponent comp = getHeapComponentForInstance(instance);

    if (comp == null)
    {
      return null;
    }
    return comp.heapObject;
  }

  /**
   * @param instance
   * @return
   */
  private HeapComponent getHeapComponentForInstance(Object instance)
  {
    // Candidates are the components whose object class accepts the instance. compareTo returns 1
    // when isSuperClassOf(own class, other class) holds, so such a component sorts after the other
    // and the first element is the most specific match. Unrelated candidates compare as 0 and keep
    // map iteration order, since the object sort is stable.
    HeapComponent[] components = storageHandler.getHeapComponents();
    if (components == null)
    {
      return null;
    }
    ArrayList comp = new ArrayList();

    for (int i = 0; i < components.length; i++)
    {
      HeapComponent tmp = components[i];
      if (tmp.heapObject.getTypeObject().getObjectClass().isInstance(instance))
      {
        comp.add(tmp);
      }
    }
    if (comp.size() == 0)
    {
      return null;
    }
    Object returnedObjects[] = comp.toArray();
    Arrays.sort(returnedObjects);
    return (HeapComponent) returnedObjects[0];
  }

  // following methods have poor accuracy
  // is there a way to disambiguate long chains of extended types?
  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#getHeapObjectFor(Class)
   */
  public IHeapObject getHeapObjectFor(Class clazz)
  {
    // clazz has static type Class, so the Class overload below is chosen: it matches registered
    // object classes by equality, not by isInstance.
    HeapComponent comp = getHeapComponentForInstance(clazz);

    if (comp == null)
    {
      return null;
    }
    return comp.heapObject;
  }

  /**
   * @param clazz
   * @return
   */
  private HeapComponent getHeapComponentForInstance(Class clazz)
  {
    HeapComponent[] components = storageHandler.getHeapComponents();
    if (components == null)
    {
      return null;
    }
    ArrayList comp = new ArrayList();

    for (int i = 0; i < components.length; i++)
    {
      HeapComponent tmp = components[i];
      // Exact equality only: a subclass of a registered type finds nothing here.
      if (tmp.heapObject.getTypeObject().getObjectClass().equals(clazz))
      {
        comp.add(tmp);
      }
    }
    if (comp.size() == 0)
    {
      return null;
    }
    Object returnedObjects[] = comp.toArray();
    Arrays.sort(returnedObjects);
    return (HeapComponent) returnedObjects[0];
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#addHeapManagerListener(com.selveria.c3d.core.heap.IHeapManagerListener)
   */
  public void addHeapManagerListener(IHeapManagerListener listener)
  {
    if (listener != null)
    {
      listeners.add(listener);
    }
  }

  /**
   * @see com.selveria.c3d.core.heap.IHeapManager#removeHeapManagerListener(com.selveria.c3d.core.heap.IHeapManagerListener)
   */
  public void removeHeapManagerListener(IHeapManagerListener listener)
  {
    if (listener != null)
    {
      listeners.remove(listener);
    }
  }

  /**
   * @param name
   * @param oldValue
   */
  private void firePreVariableSetEvent(String name, Object oldValue)
  {
    fireHeapManagerEvent(new CHeapManagerEvent(CHeapManagerEvent.PRE_SET, name, oldValue));
  }

  /**
   * @param name
   * @param newValue
   */
  private void firePostVariableSetEvent(String name, Object newValue)
  {
    fireHeapManagerEvent(new CHeapManagerEvent(CHeapManagerEvent.POST_SET, name, newValue));
  }

  private void fireHeapManagerEvent(CHeapManagerEvent event)
  {
    // The size is re-read on each pass, so a listener added during dispatch also receives this
    // event.
    for (int i = 0; i < listeners.size(); i++)
    {
      listeners.get(i).heapEventFired(event);
    }
  }

  /**
   * variablesMap maps names to values, and heapComponentsMap maps each registered heap object to
   * its HeapComponent; both are raw maps, so entries are cast on the way out.
   */
  private class StorageHandler
  {

    private HashMap variablesMap = new HashMap();
    private HashMap heapComponentsMap = new HashMap();

    public StorageHandler()
    {
      super();
    }

    /**
     * @param obj
     * @return
     */
    public HeapComponent getHeapComponentForHeapObject(IHeapListObject obj)
    {
      return ((HeapComponent) heapComponentsMap.get(obj));
    }

    /**
     * @return
     */
    private HeapComponent[] getHeapComponents()
    {
      // Returns null rather than an empty array when nothing is registered; callers check for it.
      Collection tmp = heapComponentsMap.values();
      int size = tmp.size();
      if (size == 0)
      {
        return null;
      }
      HeapComponent heapComponents[] = new HeapComponent[size];
      tmp.toArray(heapComponents);
      return heapComponents;
    }

    /**
     * @return
     */
    private IHeapObject[] getHeapObjects()
    {
      // The array follows HashMap key iteration order, which is unspecified.
      int size = heapComponentsMap.keySet().size();
      Iterator it = heapComponentsMap.keySet().iterator();
      IHeapObject heapObjects[] = new IHeapObject[size];
      for (int i = 0; i < size; i++)
        heapObjects[i] = (IHeapObject) it.next();
      return heapObjects;
    }

    /**
     * @return
     */
    private IHeapListObject[] getHeapListObjects()
    {
      // Same walk as getHeapObjects, keeping only keys that are list objects.
      int size = heapComponentsMap.keySet().size();
      Iterator it = heapComponentsMap.keySet().iterator();
      ArrayList list = new ArrayList();
      Object tmp;
      for (int i = 0; i < size; i++)
      {
        tmp = it.next();
        if (tmp instanceof IHeapListObject)
          list.add(tmp);
      }
      IHeapListObject heapListObjects[] = new IHeapListObject[list.size()];
      list.toArray(heapListObjects);
      list.clear();
      return heapListObjects;
    }

    /**
     * @return
     */
    private IHeapConstantObject[] getHeapConstantObjects()
    {
      // Same walk again, keeping only constant objects.
      int size = heapComponentsMap.keySet().size();
      Iterator it = heapComponentsMap.keySet().iterator();
      ArrayList list = new ArrayList();
      Object tmp;
      for (int i = 0; i < size; i++)
      {
        tmp = it.next();
        if (tmp instanceof IHeapConstantObject)
          list.add(tmp);
      }
      IHeapConstantObject heapConstantObjects[] = new IHeapConstantObject[list.size()];
      list.toArray(heapConstantObjects);
      list.clear();
      return heapConstantObjects;
    }

    /**
     * @param obj
     */
    public void addHeapObject(IHeapObject obj)
    {
      heapComponentsMap.put(obj, new HeapComponent(obj));
    }

    /**
     * @param name
     * @param obj
     */
    private void addObject(String name, Object obj)
    {
      if (obj == null)
      {
        return;
      }
      // Resolves to the outer manager's Object overload, so even a Class value is matched by
      // isInstance. The value is attached to the most specific heap object and stored in the map
      // even when no registered type fits.
      HeapComponent comp = getHeapComponentForInstance(obj);
      if (comp != null)
      {
        comp.heapObject.addVariable(name, obj);
      }
      variablesMap.put(name, obj);
    }

    /**
     * @param name
     * @return
     */
    private Object getVariable(String name)
    {
      return variablesMap.get(name);
    }

    /**
     * @param name
     * @param value
     */
    private void removeObject(String name, Object value)
    {
      // Null values are never stored by addObject, so there is nothing to detach.
      if (value == null)
      {
        return;
      }
      HeapComponent comp = getHeapComponentForInstance(value);
      if (comp != null)
      {
        comp.heapObject.removeVariable(name, value);
      }
      variablesMap.remove(name);
    }

    /**
     * @return
     */
    private Map cloneMap()
    {
      return (Map) variablesMap.clone();
    }

    public void clear()
    {
      // Iterates over a copy, because removeObject deletes from variablesMap and would break an
      // iterator on the live map; each value is detached from its heap object before the final
      // clear.
      Map auxMap = (Map) variablesMap.clone();
      Iterator iter = auxMap.keySet().iterator();
      while (iter.hasNext())
      {
        String key = (String) iter.next();
        removeObject(key, variablesMap.get(key));
      }
      auxMap.clear();
      variablesMap.clear();
    }

  }

  /**
   * Orders components by class hierarchy: 1 when CUtilities.isSuperClassOf reports this object
   * class as a superclass of the other, -1 for the reverse, and 0 for unrelated classes or any
   * non-HeapComponent.
   */
  class HeapComponent implements Comparable
  {
    IHeapObject heapObject;

    /**
     * @param heapObject
     */
    HeapComponent(IHeapObject heapObject)
    {
      super();
      this.heapObject = heapObject;
    }

    /**
     * @see java.lang.Comparable#compareTo(Object)
     */
    public int compareTo(Object o)
    {
      if (o instanceof HeapComponent)
      {
        IHeapObject auxHeap = ((HeapComponent) o).heapObject;
        Class class1 = heapObject.getTypeObject().getObjectClass();
        Class class2 = auxHeap.getTypeObject().getObjectClass();

        if (CUtilities.isSuperClassOf(class1, class2))
        {
          return 1;
        }
        if (CUtilities.isSuperClassOf(class2, class1))
        {
          return -1;
        }
      }

      return 0;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
      // Uses the type object's name rather than the wrapper's identity.
      return heapObject.getTypeObject().getObjectTypeName();
    }

  }

}
