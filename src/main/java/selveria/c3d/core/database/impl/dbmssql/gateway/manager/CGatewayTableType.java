/*
 * Lets gateway tables and gateways be handled as heap and type objects, and overlays named
 * parameter gateway tables on the registered gateway manager. During init, the component wraps the
 * context's gateway manager in a decorating manager that keeps parameter tables in memory and
 * forwards everything else. During start, it registers a heap list object with the heap manager
 * and a gateway type object with the type manager. When the heap adds or removes a variable, that
 * call goes through the decorator, which fires table-added or table-removed events to its
 * listeners. init must run before start, because start reads the fields that init sets.
 */
package selveria.c3d.core.database.impl.dbmssql.gateway.manager;

import selveria.c3d.core.database.impl.dbmssql.gateway.base.ILinkedServerAdapter;
import selveria.c3d.core.database.impl.dbmssql.gateway.base.IMSSQLGatewayManager;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.gateway.CGateway;
import com.selveria.c3d.core.gateway.CGatewayManagerEvent;
import com.selveria.c3d.core.gateway.CGatewayManagerException;
import com.selveria.c3d.core.gateway.IGatewayManager;
import com.selveria.c3d.core.gateway.IGatewayManagerListener;
import com.selveria.c3d.core.heap.IHeapListObject;
import com.selveria.c3d.core.heap.IHeapManager;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.tablesource.CSQLGatewayTable;
import com.selveria.c3d.core.type.ITypeInstance;
import com.selveria.c3d.core.type.ITypeManager;
import com.selveria.c3d.core.type.ITypeObject;
import com.selveria.c3d.core.type.ITypeVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CGatewayTableType extends CAppObject
{
  /**
   * Keys of the content maps built and read by both type variables below.
   */
  private static final String GATEWAY_NAME = "GATEWAY_NAME";
  private static final String GATEWAY_TABLE_NAME = "GATEWAY_TABLE_NAME";
  /**
   * Context entry that holds the gateway manager; stays null when the context has none, which
   * disables the heap registration in start.
   */
  private IContextObject gatewayManager;
  private IContextObject typeManager;
  /**
   * Decorating manager built in init. It exists whenever gatewayManager is non-null, so the heap
   * object that calls it is only registered when it exists.
   */
  private GatewayManager newGatewayManager;
  
  public void init() throws Exception
  {
    super.init();
    gatewayManager = getContextObject("GATEWAY_MANAGER");
    typeManager = getContextObject("TYPE_MANAGER");
    if(gatewayManager != null)
    {
        // The context object is cast to the MSSQL-specific manager interface, because the
        // decorator has to forward the linked-server methods as well.
        newGatewayManager = new GatewayManager((IMSSQLGatewayManager)gatewayManager.getObject());
        
    }
  }
  
  public void start() throws Exception
  {
    super.start();
    IContextObject heapManagerContextObject = getContextObject("HEAP_MANAGER");
    
    // The heap object needs both managers: its list and its add and remove calls go through the
    // gateway manager.
    if(heapManagerContextObject != null 
    		&& gatewayManager != null)
    {
      IHeapListObject heapListObject =
              new GatewayTableHeapObject();
      IHeapManager heapManager = (IHeapManager)heapManagerContextObject.getObject();
      heapManager.registerHeapObject(heapListObject);
    }
    
    if(typeManager != null)
    {
        // Only the gateway type is registered with the type manager; the gateway-table type object
        // is reached only through the heap object's getTypeObject.
        ITypeObject typeObject = new CGatewayVariable();
        ITypeManager typeManager = (ITypeManager)this.typeManager.getObject();
        typeManager.registerTypeObject(typeObject);
    }
  }
  
  /**
   * Heap entry that lists every gateway table and forwards heap variable additions and removals to
   * the decorating manager as parameter tables.
   */
  class GatewayTableHeapObject implements IHeapListObject
  {
    CGatewayTableVariable gatewayTableVariable;
    
    GatewayTableHeapObject()
    {
      gatewayTableVariable = new CGatewayTableVariable();
    }
    
    public ITypeObject getTypeObject()
    {
      return gatewayTableVariable;
    }
    
    /**
     * Walks each gateway and collects its non-null tables, each wrapped for display. Returns null
     * when there are no gateways. A gateway whose table array is null contributes nothing.
     */
    public List getObjectList()
    {
      IGatewayManager gm = (IGatewayManager)
      		gatewayManager.getObject();
      CGateway gateways[] = gm.getGateways();
      if(gateways == null)
      {
        return null;
      }
      ArrayList list = new ArrayList();
      for(int i = 0; i < gateways.length; i++)
      {
        CSQLGatewayTable gatewayTables[] =
                gm.getGatewayTables(gateways[i]);
        for(int j = 0; gatewayTables != null && j < gatewayTables.length; j++)
        {
          if(gatewayTables[j] != null)
          {
            // Wrapped so that heap listings show the table as gateway.table, for example
            // "G1.ORDERS".
            list.add(new Decorator(gatewayTables[j]));
          }
        }
      }
      return list;
    }
    
    public void addVariable(String name, Object obj)
    {
      // The heap object must be a CSQLGatewayTable, otherwise the cast throws; the variable name
      // becomes the parameter table's name.
      newGatewayManager.addParamGateway(name, (CSQLGatewayTable)obj);
    }

    public void removeVariable(String name, Object obj)
    {
      // Only the name is used; the object argument is ignored.
      newGatewayManager.removeParamGateway(name);
    }
    
    public String toString()
    {
      return getTypeObject().getObjectTypeName();
    }
    
    class Decorator
    {
      CSQLGatewayTable table;
      
      Decorator(CSQLGatewayTable table)
      {
        this.table = table;
      }
      
      public String toString()
      {
        return table.getGateway().getName()
                + "." 
                + table.getName();
      }
    }
  }

  /**
   * Type object for gateway tables. It turns a table into a content map holding the gateway name
   * and table name, and turns such a map back into a table through the gateway manager.
   */
  class CGatewayTableVariable implements ITypeVariable
  {
    CGatewayTableVariable()
    {
    }
    
    public Class getObjectClass()
    {
      return CSQLGatewayTable.class;
    }

    public boolean canHandleObject(Object obj)
    {
      return obj instanceof CSQLGatewayTable;
    }
    
    /**
     * For a table ORDERS on gateway G1, the map is {GATEWAY_NAME: "G1", GATEWAY_TABLE_NAME:
     * "ORDERS"}. The values are plain Strings.
     */
    public Map getContentMap(Object obj)
    {
      CSQLGatewayTable gatewayTable = (CSQLGatewayTable)obj;
      HashMap map = new HashMap();
      map.put(GATEWAY_NAME, 
              gatewayTable.getGateway().getName());
      map.put(GATEWAY_TABLE_NAME,
              gatewayTable.getName());
      return map;
    }
    
    /**
     * Expects both map values to be ITypeInstance wrappers holding Strings. A missing key or a
     * null inner string gives null instead of a lookup.
     */
    public Object getObjectValue(Map contentMap)
    {
      ITypeInstance typeInstance1 =
              (ITypeInstance)contentMap.get(GATEWAY_NAME);
      ITypeInstance typeInstance2 =
              (ITypeInstance)contentMap.get(GATEWAY_TABLE_NAME);
      if(typeInstance1 == null || typeInstance2 == null)
      {
        return null;
      }
      String gatewayName = (String)typeInstance1.getObject();
      String gatewayTableName = (String)typeInstance2.getObject();
      if(gatewayName == null || gatewayTableName == null)
      {
        return null;
      }
      // The lookup goes through the context entry, so parameter tables are also found if that
      // entry now holds the decorator.
      IGatewayManager gatewayManager =
              (IGatewayManager)CGatewayTableType.this.gatewayManager.getObject();
      return gatewayManager.
                getGatewayTable(gatewayName, gatewayTableName);
    }
    
    public String getObjectTypeName()
    {
      return "GatewayTable";
    }
  }

  /**
   * Type object for gateways. A gateway is stored by name alone and resolved back by that name
   * through the gateway manager.
   */
  class CGatewayVariable implements ITypeVariable
  {
    public Class getObjectClass()
    {
      return CGateway.class;
    }

    public boolean canHandleObject(Object obj)
    {
      return obj instanceof CGateway;
    }

    public Map getContentMap(Object object)
    {
      CGateway gateway = (CGateway) object;
      HashMap variableMap = new HashMap();
      variableMap.put(GATEWAY_NAME, gateway.getName());
      return variableMap;
    }

    public Object getObjectValue(Map variableMap)
    {
      ITypeInstance typeInstance = (ITypeInstance) variableMap.get(GATEWAY_NAME);
      if (typeInstance == null)
      {
        return null;
      }
      String gatewayName = (String) typeInstance.getObject();
      if (gatewayName == null)
      {
        return null;
      }
      IGatewayManager gm = (IGatewayManager) gatewayManager.getObject();
      return gm.getGateway(gatewayName);
    }

    public String getObjectTypeName()
    {
      return "Gateway";
    }
  }
  
  
  /*
   * This class "decorates" an IGatewayManager and adds
   * the ability to add and remove parameter gateway tables
   * to or from the Heap objects.
   */
  class GatewayManager implements IMSSQLGatewayManager
  {
    /**
     * Maps each parameter name to its ParamGatewayTable.
     */
    HashMap newGateways = new HashMap();
    /**
     * Maps each parameter name to the name of the table it wraps.
     */
    HashMap idsToParams = new HashMap();
    IMSSQLGatewayManager oldGatewayManager;
    /**
     * Listeners added through this decorator. They are also passed to the wrapped manager, so they
     * get its events plus the parameter-table events fired here.
     */
    ArrayList listeners = new ArrayList();
    
    GatewayManager(IMSSQLGatewayManager gatewayManager)
    {
      this.oldGatewayManager = gatewayManager;
      // Puts the decorator into the context under the same key that init read the wrapped manager
      // from.
      context.setObject("GATEWAY_MANAGER", this);
    }
        
    private void reset()
    {
      newGateways.clear();
      idsToParams.clear();
    }
    
    public void addParamGateway(String name,
            CSQLGatewayTable table)
    {
      // Adding under an existing name replaces the earlier entry in both maps, and an added event
      // is still fired.
      ParamGatewayTable pgt = 
              new ParamGatewayTable(name, table);
      idsToParams.put(name, table.getName());
      newGateways.put(name, pgt);
      fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_ADDED,
              pgt.encapsulatedGatewayTable.getGateway(),
              pgt.encapsulatedGatewayTable);
    }
    
    public void removeParamGateway(String name)
    {
      // An unknown name does nothing and fires no event.
      ParamGatewayTable gt = (ParamGatewayTable)newGateways.remove(name);
      if(gt != null)
      {
        idsToParams.remove(gt.getName());
        fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_REMOVED,
                gt.encapsulatedGatewayTable.getGateway(),
                gt.encapsulatedGatewayTable);
      }
    }
    
    /*
     * IMSSQLGatewayManager methods
     */    
    public ILinkedServerAdapter getLinkedServerAdapter(String name)
    {
      return oldGatewayManager.getLinkedServerAdapter(name);
    }

    public ILinkedServerAdapter[] getLinkedServerAdapters()
    {
      return oldGatewayManager.getLinkedServerAdapters();
    }

    public CGateway createGateway(ILinkedServerAdapter adapter, String name, 
            String location, String productName, String providerName,
            String providerString) throws CGatewayManagerException
    {
      return oldGatewayManager.createGateway(adapter, name, location,
              productName, providerName, providerString);
    }


    public CGateway[] getGateways()
    {
      return oldGatewayManager.getGateways();
    }

    public CGateway getGateway(String name)
    {
      return oldGatewayManager.getGateway(name);
    }

    public CSQLGatewayTable createGatewayTableByTableName(String catalog, CGateway gateway,
    		String gatewayTableName) throws CGatewayManagerException
    {
      return oldGatewayManager.createGatewayTableByTableName(catalog, gateway, gatewayTableName);
    }

    public CSQLGatewayTable createGatewayTableBySelectString(String databaseName, CGateway gateway,
    		String providerString) throws CGatewayManagerException
    {
      return oldGatewayManager.createGatewayTableBySelectString(databaseName, gateway, providerString);
    }

    public void deleteGateway(CGateway gateway)
            throws CGatewayManagerException
    {
      oldGatewayManager.deleteGateway(gateway);
    }

    /**
     * The wrapped manager's tables come first, followed by any parameter tables whose gateway
     * equals the one given.
     */
    public CSQLGatewayTable[] getGatewayTables(CGateway gateway)
    {
      return mergeGatewayTables(oldGatewayManager.getGatewayTables(gateway),
              getParamGatewayTables(gateway));
    }
    
    /**
     * Linear scan over all parameter tables. Returns null instead of an empty array when none
     * match.
     */
    private CSQLGatewayTable[] getParamGatewayTables(CGateway gateway)
    {
      ArrayList list = new ArrayList();
      Collection c = newGateways.values();
      Iterator iter = c.iterator();
      while(iter.hasNext())
      {
        CSQLGatewayTable criterion = (CSQLGatewayTable)iter.next();
        if(criterion.getGateway().equals(gateway))
        {
          list.add(criterion);
        }
      }
      int size = list.size();
      if(size == 0)
      {
        return null;
      }
      CSQLGatewayTable gateways[] =
              new CSQLGatewayTable[size];
      list.toArray(gateways);
      return gateways;
    }
    
    /**
     * Parameter tables are keyed by parameter name, so a parameter table wins when that name
     * equals gatewayTableName and its gateway's name matches. Otherwise the wrapped manager is
     * asked.
     */
    public CSQLGatewayTable getGatewayTable(String gatewayName,
            String gatewayTableName)
    {
      CSQLGatewayTable gt = 
              (CSQLGatewayTable)newGateways.get(gatewayTableName);
      if(gt != null)
      {
        if(gt.getGateway().getName().equals(gatewayName))
        {
          return gt;
        }
      }
      return oldGatewayManager.getGatewayTable(gatewayName, gatewayTableName);
    }
    
    /**
     * Same lookup as above, but the gateway is compared with equals instead of by name.
     */
    public CSQLGatewayTable getGatewayTable(CGateway gateway,
            String gatewayTableName)
    {
      CSQLGatewayTable gt = 
              (CSQLGatewayTable)newGateways.get(gatewayTableName);
      if(gt != null)
      {
        if(gt.getGateway().equals(gateway))
        {
          return gt;
        }
      }
      return oldGatewayManager.getGatewayTable(gateway, gatewayTableName);
    }

    /**
     * Parameter tables are recognized by looking up the table's name in both maps. For such a
     * table, the wrapped table is deleted in the wrapped manager and a removed event carrying the
     * parameter wrapper is fired here. Any other table is passed straight to the wrapped manager.
     */
    public void deleteGatewayTable(CSQLGatewayTable table)
            throws CGatewayManagerException
    {
      String id = table.getName();
      String name = (String)idsToParams.get(id);
      if(name != null)
      {
        ParamGatewayTable gt = (ParamGatewayTable)newGateways.get(id);
        if(gt != null)
        {
          oldGatewayManager.deleteGatewayTable(gt.encapsulatedGatewayTable);
          fireEvent(CGatewayManagerEvent.GATEWAY_TABLE_REMOVED,
                  gt.getGateway(),
                  gt);
          return;
        }
      }
      oldGatewayManager.deleteGatewayTable(table);
    }
    
    /**
     * Concatenates two possibly-null arrays. For example, two wrapped tables and one parameter
     * table give a three-element array. Two null or empty inputs give null.
     */
    private CSQLGatewayTable[] mergeGatewayTables(CSQLGatewayTable gtl1[],
            CSQLGatewayTable gtl2[])
    {
      if(gtl1 == null && newGateways == null)
      {
        return null;
      }
      ArrayList list = new ArrayList();
      if(gtl1 != null)
      {
        list.addAll(Arrays.asList(gtl1));
      }
      if(gtl2 != null)
      {
        list.addAll(Arrays.asList(gtl2));
      }
      int size = list.size();
      if(size == 0)
      {
        return null;
      }
      CSQLGatewayTable mergedList[] =
              new CSQLGatewayTable[size];
      list.toArray(mergedList);
      return mergedList;
    }
    
    public void addGatewayManagerListener(IGatewayManagerListener listener)
    {
      oldGatewayManager.addGatewayManagerListener(listener);
      listeners.add(listener);
    }



    public void removeGatewayManagerListener(IGatewayManagerListener listener)
    {
      oldGatewayManager.removeGatewayManagerListener(listener);
      listeners.remove(listener);
    }
    
    /**
     * Events reach only the listeners kept here, in the order they were added. A listener that
     * throws stops delivery to the ones after it.
     */
    private void fireEvent(int type, CGateway gateway,
            CSQLGatewayTable gatewayTable)
    {
      CGatewayManagerEvent event =
              new CGatewayManagerEvent(type, gateway, gatewayTable);
      int size = listeners.size();
      for(int i = 0; i < size; i++)
      {
        IGatewayManagerListener listener =
                (IGatewayManagerListener)listeners.get(i);
        listener.gatewayChanged(event);
      }
    }
    
   /*
    * This class represents a decorator class for the gateway tables
    * that include the parameter gateway tables.  <code>ParamGatewayTable</code>
    * largely delegates to an encapsulated <code>CSQLGatewayTable</code>.
    */
    class ParamGatewayTable extends CSQLGatewayTable
    {
      /**
       * The table whose gateway, source string, fields, select and execution this parameter table
       * reports.
       */
      CSQLGatewayTable encapsulatedGatewayTable;
      /**
       * Parameter name returned by getName in place of the wrapped table's own name.
       */
      String name;
      
      ParamGatewayTable(String name,
              CSQLGatewayTable encapsulatedGatewayTable)
      {
        this.encapsulatedGatewayTable = encapsulatedGatewayTable;
        this.name = name;
      }
      
      public String getName()
      {
        return name;
      }
      
      public CGateway getGateway()
      {
        return encapsulatedGatewayTable.getGateway();
      }

      public String getGatewaySourceString()
      {
        return encapsulatedGatewayTable.getGatewaySourceString();
      }

      public CSQLField[] getSQLFields() throws Exception
      {
        return encapsulatedGatewayTable.getSQLFields();
      }

      public CSQLSelect composeSQLSelect()
      {
        return encapsulatedGatewayTable.composeSQLSelect();
      }

      public IResultSet execute() throws Exception
      {
        return encapsulatedGatewayTable.execute();
      }

      /**
       * Not forwarded: refreshing a parameter table has no effect on the wrapped table.
       */
      public void refresh() throws Exception
      {
      }
      
    }
  }

}
