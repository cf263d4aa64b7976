/*
 * Abstract base for keeping camera views: it loads them through the XML module binder when the
 * catalog reads, holds them in objectsMap keyed by name, and passes each one to the registered DAO
 * handlers. init resolves the context objects and throws CObjectMissingException for every
 * required one; the project view class manager is optional. start then registers a catalog handler
 * whose read, write and free calls go to readData, the subclass's saveData and reset. It also
 * registers a listener that records the current project view and registers the bindable object for
 * export. While a project view is recorded, loaded views are narrowed to those linked to it in the
 * project_relations table.
 */
package selveria.c3d.graphics.cameraview;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.core.security.base.EC3DObject;
import selveria.c3d.core.security.base.ESecurityAction;
import selveria.c3d.core.security.manager.ISecurityManager;

import com.selveria.c3d.core.binder.xml.IBindableModule;
import com.selveria.c3d.core.binder.xml.IExportableBindableObjectsManager;
import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.binder.xml.IXMLObjectMapper;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.kernel.ICatalog;
import com.selveria.c3d.core.kernel.ICatalogHandler;
import com.selveria.c3d.core.projectviews.CProjectViewClassManagerEvent;
import com.selveria.c3d.core.projectviews.CProjectViewInstance;
import com.selveria.c3d.core.projectviews.IProjectViewClassManager;
import com.selveria.c3d.core.projectviews.IProjectViewClassManagerListener;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLAndConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.cameraview.CCameraException;
import com.selveria.c3d.graphics.cameraview.CCameraViewData;
import com.selveria.c3d.graphics.cameraview.ICameraViewsDAOHandler;
import com.selveria.c3d.graphics.cameraview.ICameraViewsDAOManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public abstract class CAbstractCameraViewsDAOManager extends CAppObject implements ICameraViewsDAOManager
{
  protected IContextObject exportableBindableObjectsManager;
  protected IContextObject xmlModuleBinder;
  protected IContextObject catalog;
  protected IContextObject dbEngine;
  protected IContextObject viewComposer;
  protected IContextObject projectViewClassManager;
  
  protected ISecurityManager securityManager;
 
  
  private CProjectViewInstance projectViewInstance;
  
  
  protected String tableKey = "cameraview";
  
  private String tableName = "cameraviews";
  
  private Mapper mapper = new Mapper();
  
  protected ArrayList<ICameraViewsDAOHandler> handlers = new ArrayList<ICameraViewsDAOHandler>();
  
  /**
   * Keyed by view name, so a view with a name already present replaces the earlier entry.
   */
  protected HashMap objectsMap = new HashMap();
  
  protected BindableObject bindableObject = new BindableObject(CCameraViewData.class, tableKey, tableName, mapper);
  
  /**
   * Must run before start, which dereferences catalog and exportableBindableObjectsManager without
   * checks.
   */
  @Override
  public void init() throws Exception
  {
    super.init();
    catalog = getContextObject("CATALOG");
    if (catalog == null)
    {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("Catalog");
      throw exception;
    }
    viewComposer = getContextObject("VIEW_COMPOSER");
    if (viewComposer == null)
    {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("VIEW_COMPOSER");
      throw exception;
    }
    dbEngine = getContextObject("DB_ENGINE");
    if (dbEngine == null)
    {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("DB_ENGINE");
      throw exception;
    }
    xmlModuleBinder = getContextObject("XML_MODULE_BINDER");
    if (xmlModuleBinder == null)
    {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("XML Module Binder");
      throw exception;
    }
    exportableBindableObjectsManager = getContextObject("EXPORTABLE_BINDABLE_OBJECTS_MANAGER");
    if (exportableBindableObjectsManager == null)
    {
      CObjectMissingException exception = new CObjectMissingException();
      exception.setObjectName("Exportable Bindable Objects Manager");
      throw exception;
    }
    this.projectViewClassManager = getContextObject("PROJECT_VIEW_CLASS_MANAGER");
    securityManager = getObject(ISecurityManager.class);
  }
  
  
  @Override
  public void start() throws Exception
  {
    super.start();
    addCatalogHandler();
    // The recorded project view instance decides whether readData filters its results; reset
    // clears it again.
    if(this.projectViewClassManager != null)
    {
      ((IProjectViewClassManager)this.projectViewClassManager.getObject()).addProjectViewClassManagerListener(
        new IProjectViewClassManagerListener() 
        {
          @Override
          public void projectViewClassEventFired(CProjectViewClassManagerEvent event)
          {
            projectViewInstance = event.getProjectViewInstance();
          }
  
        });
    }
    ((IExportableBindableObjectsManager)this.exportableBindableObjectsManager.getObject()).registerBindableObject(bindableObject);
  }
  
  
  /**
   * The new view is only put in objectsMap under its name; handlers are not notified.
   */
  @Override
  public CCameraViewData createCameraViewData(String name, String description, float[] position, float[] target, float[] up, float fov, boolean isSystem) throws CCameraException
  {
    CCameraViewData data = new CCameraViewData(name, description, position, target, up, fov, isSystem);
    objectsMap.put(data.getName(), data);
    return data;
  }
  
  /**
   * Removes by name alone and returns true whether or not a view with that name was present.
   */
  @Override
  public boolean deleteCameraViewData(CCameraViewData viewData) throws CCameraException
  {
    objectsMap.remove(viewData.getName());
    return true;
  }
  
  @Override
  public void addDAOManagerHandler(ICameraViewsDAOHandler handler)
  {
    handlers.add(handler);
  }
  
  @Override
  public void removeDAOManagerHandler(ICameraViewsDAOHandler handler)
  {
    handlers.remove(handler);
  }
  
  /**
   * Clears the map, lets each handler reset in registration order, and forgets the project view,
   * so the next read is unfiltered until the listener fires again.
   */
  protected void reset() throws Exception
  {
    objectsMap.clear();
    int size = handlers.size();
    for (int i = 0; i < size; i++)
    {
      ICameraViewsDAOHandler handler = handlers.get(i);
      handler.reset();
    }
    this.projectViewInstance = null;
  }
  
  /**
   * Without Camera_View read permission data stays null and nothing is loaded; a failure while
   * loading is rethrown as a CCameraException that carries a translated message and the original
   * exception.
   */
  protected void readData() throws Exception
  {
    Object []data;
   
    try 
    {
      if(securityManager.hasPermission(EC3DObject.Camera_View, ESecurityAction.Read))
        data = ((IXMLModuleBinder)xmlModuleBinder.getObject()).load(bindableObject);
      else 
        data = null;  
    } 
    catch (Exception ex)
    {
    	CCameraException e = new CCameraException();
    	e.setMessage(CI18n.getString("Error Loading Camera Views"));
    	e.setPreviousException(ex);
    	throw e;
    }
    if (data == null)
    {
      return;
    }
    if(this.projectViewInstance != null)
    {
      data = readFilteredData(data);
    }
    // Each view goes to every handler, except that a view whose name contains "Annotation" reaches
    // handlers only with Annotation read permission. For example, "Annotation 1" without that
    // permission skips the handlers but still goes into objectsMap.
    for (int i = 0; i < data.length; i++)
    {
      CCameraViewData cameraViewData = (CCameraViewData)data[i];
      int size = handlers.size();
      for (int j = 0; j < size; j++)
      {
        ICameraViewsDAOHandler handler = handlers.get(j);
        if(cameraViewData.getName().contains("Annotation")){
        	if(securityManager.hasPermission(EC3DObject.Annotation, ESecurityAction.Read))
        	    handler.load(cameraViewData);
        } 
        else
        	 handler.load(cameraViewData);
      }
      objectsMap.put(cameraViewData.getName(), cameraViewData);
    }
  }
  
  /**
   * Selects project_relations rows where class equals the parent class name, component equals the
   * internal id and relationname is "has_cameraview", then keeps each view whose name equals a
   * row's relatedcomponent, in row order. No matching rows gives an empty array, a view named by
   * two rows appears twice, and a null table leaves the input unchanged.
   */
  private Object[] readFilteredData(Object[] currentData) throws Exception
  {
    ArrayList currentResults = new ArrayList(Arrays.asList(currentData));
    ArrayList resultList = new ArrayList();
    CSQLTable projectRelationsTable;
    try
    {
      projectRelationsTable = ((IViewComposer)viewComposer.getObject()).handleTable("project_relations", new CSQLTableName("project_relations", false));
    }
    catch (Exception ex)
    {
      throw ex;
    }
    if (projectRelationsTable != null)
    {
      CSQLSelect sqlSelect = new CSQLSelect(projectRelationsTable);
      CSQLCompareConstraint c1 = new CSQLCompareConstraint(new CSQLFieldExpression(projectRelationsTable.getSQLField("class")), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), this.projectViewInstance.getParentClassName())));
      CSQLCompareConstraint c2 = new CSQLCompareConstraint(new CSQLFieldExpression(projectRelationsTable.getSQLField("component")), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), this.projectViewInstance.getInternalId())));
      CSQLCompareConstraint c3 = new CSQLCompareConstraint(new CSQLFieldExpression(projectRelationsTable.getSQLField("relationname")), CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(new CSQLVarcharValue(CSQLType.createVarChar(40), "has_cameraview")));
      CSQLAndConstraint andConstraint1 = new CSQLAndConstraint(c1, c2);
      sqlSelect.setWhere(new CSQLAndConstraint(andConstraint1, c3));
      IResultSet rs = ((IDBEngine)dbEngine.getObject()).executeQuery(sqlSelect);
      while (rs.next())
      {
        String relatedComponentName = rs.getString("relatedcomponent");
        Iterator it = currentResults.iterator();
        while (it.hasNext())
        {
          CCameraViewData currentCameraView = (CCameraViewData)it.next();
          if (currentCameraView.getName().equals(relatedComponentName))
          {
            resultList.add(currentCameraView);
          }
        }
      }
      currentData = resultList.toArray();
    }
    return currentData;
  }
  
  protected abstract void saveData() throws Exception;
  
  /**
   * Protected so that a subclass can register a different catalog handler.
   */
  protected void addCatalogHandler()
  {
    ((ICatalog)catalog.getObject()).addCatalogHandler(new CameraViewsCatalogHandler());
  }
  
  
  /**
   * Only read, write and free do work; the other catalog callbacks are empty.
   */
  private class CameraViewsCatalogHandler implements ICatalogHandler
  {
    @Override
    public void read() throws Exception
    {
      readData();
    }
    
    @Override
    public void write() throws Exception
    {
      saveData();
    }
    
    @Override
    public void free() throws Exception
    {
      reset();
    }
    
    @Override
    public void preRead() throws Exception
    {
    }
    
    @Override
    public void postRead() throws Exception
    {
    }
    
    @Override
    public void preWrite() throws Exception
    {
    }
    
    @Override
    public void postWrite() throws Exception
    {
    }
    
    @Override
    public void preFree() throws Exception
    {
    }
    
    @Override
    public void postFree() throws Exception
    {
    }
    
    @Override
    public void delete(String tableName) throws Exception
    {
    }
  }
  
  
  /**
   * Keys camera views by name; null or any other type gives a null key.
   */
  private class Mapper implements IXMLObjectMapper
  {
    @Override
    public String getKey(Object data)
    {
      if (data == null)
        return null;
      if ((data instanceof CCameraViewData))
        return ((CCameraViewData)data).getName();
      return null;
    }
  }
  
  
  /**
   * Fixed description of the camera-view table (class, table name, key and mapper) handed to the
   * XML binder for loading and export.
   */
  private class BindableObject implements IBindableModule
  {
    private Class classType;
    
    private String tableName;
    
    private String tableKey;
    
    private IXMLObjectMapper xmlObjectMapper;
    
    public BindableObject(Class a_class, String tableKey, String tableName, IXMLObjectMapper xmlObjectMapper)
    {
      this.classType = a_class;
      this.tableKey = tableKey;
      this.tableName = tableName;
      this.xmlObjectMapper = xmlObjectMapper;
    }
    
    @Override
    public Class getClassType()
    {
      return this.classType;
    }
    
    @Override
    public String getTableName()
    {
      return this.tableName;
    }
    
    @Override
    public String getTableKey()
    {
      return this.tableKey;
    }
    
    @Override
    public IXMLObjectMapper getXMLObjectMapper()
    {
      return this.xmlObjectMapper;
    }
  }
}
