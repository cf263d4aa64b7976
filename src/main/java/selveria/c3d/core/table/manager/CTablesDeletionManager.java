/*
 * Builds a map from each class known to the class manager to the objects that depend on it: its
 * class views, each view's table when one is found, and each view's data view. It resolves any
 * node to the class that owns it, drops that class's entry, and stamps rows of a table with a new
 * timeline value. init must resolve all five context objects before other calls.
 * setAllClassesDependencies rebuilds the map, removeObjectNode and findNodeKeyInTable read it, and
 * updateTableWithNewTimeline issues one SQL UPDATE.
 */
package selveria.c3d.core.table.manager;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.CSQLUpdate;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.value.CSQLConstantValue;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;
import com.selveria.c3d.core.table.ITablesDeletionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class CTablesDeletionManager extends CAppObject implements ITablesDeletionManager
{
  private IContextObject classManager;
  private IContextObject classViewManager;
  private IContextObject dataObjectsCentralManager;
  private IContextObject dbEngine;
  private IContextObject tableManager;
  /**
   * Column matched against the id list in the UPDATE's IN constraint.
   */
  private String tableID="id";
  /**
   * Written into the timeline column; stays empty until setNewTimelineValue is called.
   */
  private String newTimelineValue="";
  private String timelineID = "timeline_id";
  /**
   * Keyed by CClass; each list holds, per class view, the view, then its table if found, then its
   * data view.
   */
  private HashMap<Object, ArrayList<Object>> dependenciesToBeDeleted = new HashMap<Object, ArrayList<Object>>();
 	
  /**
   * Lookups run in order, and the first missing object throws, leaving later fields null.
   */
  public void init() throws Exception
  {
    super.init();
    dbEngine = getContextObject("DB_ENGINE");
    if (dbEngine == null)
    {
      CObjectMissingException om = new CObjectMissingException();
      om.setObjectName("DB Engine");
      throw om;
    }

    classManager = getContextObject("CLASS_MANAGER");
    if (classManager == null)
    {
      CObjectMissingException om = new CObjectMissingException();
      om.setObjectName("Class Manager");
      throw om;
    }

    tableManager = getContextObject("TABLE_MANAGER");
    if (tableManager == null)
    {
      CObjectMissingException om = new CObjectMissingException();
      om.setObjectName("Table Manager");
      throw om;
    }

    classViewManager = getContextObject("CLASS_VIEW_MANAGER");
    if (classViewManager == null)
    {
      CObjectMissingException om = new CObjectMissingException();
      om.setObjectName("Class View Manager");
      throw om;
    }

    dataObjectsCentralManager = getContextObject("DATA_OBJECTS_CENTRAL_MANAGER");
    if (dataObjectsCentralManager == null)
    {
      CObjectMissingException om = new CObjectMissingException();
      om.setObjectName("Data Objects Central Manager");
      throw om;
    }
  }
 	
  /**
   * Clearing first drops entries for classes no longer reported; every class gets an entry, even
   * one with an empty list.
   */
  public void setAllClassesDependencies()
  {
    dependenciesToBeDeleted.clear();
    Iterator iter = Arrays.asList(((IClassManager)classManager.getObject()).getClasses()).iterator();
    while (iter.hasNext())
    {
      CClass cc = (CClass)iter.next();
      ArrayList<Object> dependencyList = new ArrayList<Object>();
      addDependencies(cc, dependencyList);
      dependenciesToBeDeleted.put(cc, dependencyList);
    }
  }

  private void addDependencies(Object nodeKey, ArrayList<Object> dependencyList)
  {
    addClassClassViews((CClass)nodeKey,dependencyList);
  }

  private void addClassClassViews(CClass nodeKey, ArrayList<Object> dependencyList)
  {
    CClassView[] views = ((IClassViewManager)classViewManager.getObject()).getClassViews(nodeKey);
    // A null result from getClassViews adds nothing, so the class keeps an empty list.
    if (views!=null)
    {
      for (int i=0;i<views.length;i++)
      {
        // For views v1 and v2 whose tables t1 and t2 are found, the list becomes [v1, t1, data
        // view of v1, v2, t2, data view of v2].
        dependencyList.add(views[i]);
        addClassViewTable(views[i],dependencyList);
        addDataView(views[i],dependencyList);
      }
    }
  }

  private void addClassViewTable(CClassView nodeKey, ArrayList<Object> dependencyList)
  {
    String tableName = ((IClassViewManager)classViewManager.getObject()).getClassViewTableName(nodeKey);
    // The table is looked up by the name the view manager reports; a name with no table adds
    // nothing.
    ITable table = ((ITableManager)tableManager.getObject()).findTable(tableName);
    if (table != null)
      dependencyList.add(table);
  }

  private void addDataView(CClassView nodeKey, ArrayList<Object> dependencyList)
  {
    // Added as returned by getView, with no null check.
    dependencyList.add(nodeKey.getView());
  }

  /**
   * When no key or list matches, findNodeKeyInTable yields null and remove is called with null.
   */
  public void removeObjectNode(Object nodeKey)
  {
    Object keyObj = findNodeKeyInTable(nodeKey);
    dependenciesToBeDeleted.remove(keyObj);
  }

  /**
   * Returns the node itself when it is a key, else the first key whose list contains it by equals;
   * HashMap iteration order decides which key wins if several lists contain it.
   */
  public Object findNodeKeyInTable(Object nodeKey)
  {
    if (dependenciesToBeDeleted.get(nodeKey)!=null)
    {
      return nodeKey;
    }
    //search value
    Iterator iter = dependenciesToBeDeleted.keySet().iterator();
    while (iter.hasNext())
    {
      ArrayList values = new ArrayList();
      Object key = iter.next();
      ArrayList<Object> dependencyList = dependenciesToBeDeleted.get(key);
      if (dependencyList.contains(nodeKey))
        return key;
    }
    return null;
  }
 	
  public void setNewTimelineValue(String value)
  {
    newTimelineValue = value;
  }
           	
  /**
   * Builds UPDATE table SET timeline_id = newTimelineValue WHERE id IN (ids); for ids ["7","9"]
   * both ids become varchar(100) constants in the IN list, and the timeline value is a
   * varchar(150).
   */
  public void updateTableWithNewTimeline(CSQLTable table, ArrayList<String> ids)
  {
    try
    {
      int idsCount = ids.size();
      CSQLFieldExpression symbolicTableIDFieldExpression = new CSQLFieldExpression(new CSQLFieldString(tableID));
      CSQLConstantExpression[] tableIDConstantExpressions = new CSQLConstantExpression[idsCount];
      for (int i=0;i<idsCount;i++)
      {
        CSQLConstantValue tableIDValue = new CSQLVarcharValue(CSQLType.createVarChar(100));
        tableIDValue.setValue(ids.get(i));
        tableIDConstantExpressions[i] = new CSQLConstantExpression(tableIDValue);
      }
      CSQLInConstraint cc = new CSQLInConstraint(symbolicTableIDFieldExpression,tableIDConstantExpressions);
  
      CSQLUpdate update = new CSQLUpdate(table);
      CSQLConstantValue timelineIDValue = new CSQLVarcharValue(CSQLType.createVarChar(150));
      timelineIDValue.setValue(newTimelineValue);
      CSQLConstantExpression timelineIDExpression = new CSQLConstantExpression(timelineIDValue);
      update.addFieldExpression(new CSQLFieldString(timelineID),timelineIDExpression);
      update.setWhereClause(cc);
      ((IDBEngine)dbEngine.getObject()).setAutoCommit(false);
      try
      {
        ((IDBEngine)dbEngine.getObject()).executeUpdate(update);
      }
      finally
      {
        ((IDBEngine)dbEngine.getObject()).setAutoCommit(true);
      }
    }
    catch (Exception ex)
    {
      // Errors are printed to standard output and not rethrown, so callers cannot tell that the
      // update failed.
      System.out.println("Error : "+ex.getMessage());
    }
  }
  
  /**
   * Returns true for every argument, without consulting the dependency map.
   */
  public boolean objectExistsInList(Object nodeKey)
  {
	return true;
  }
}
