/*
 * Keeps annotation data and the class model in step, handing storage to the object registered as
 * ANNOTATION_DAO_MANAGER while making sure an "Annotation" class, its class view over
 * annotation_properties, and one class relation from Annotation to each annotated object's class
 * exist. init must run before any other method, because it resolves every context object the other
 * methods cast and call. saveAnnotation exports first, then ensures the class and view, then
 * creates relations; editRelatedObjects does only the export-side edit and relation step. Newly
 * created relations are announced to registered listeners as ANNOTATION_ADDED events.
 */
package selveria.c3d.graphics.annotation.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.annotation.base.IAnnotationDAOManager;
import selveria.c3d.graphics.annotation.base.IAnnotationListListener;
import selveria.c3d.graphics.annotation.base.IAnnotationListManager;
import selveria.c3d.graphics.annotation.common.CAnnotationListEvent;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.CQueryAnnotationObject;
import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.CClassManagerException;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.classrelation.CClassRelation;
import com.selveria.c3d.core.classrelation.IClassRelationManager;
import com.selveria.c3d.core.classview.IClassViewManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.sqlcomposer.ISQLComposer;
import com.selveria.c3d.core.database.viewcomposer.IViewComposer;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.sql.CSQLComparisonOperator;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLCompareConstraint;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;
import com.selveria.c3d.core.sql.tablesource.CSQLTableName;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.table.ITableManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class CAnnotationListManager extends CAppObject implements IAnnotationListManager
{
  /**
   * Each of these holds a context handle resolved in init; methods call getObject() on it at use
   * time and cast the result to the matching manager interface.
   */
  private IContextObject classManager;
  private IContextObject viewComposer;
  private IContextObject tableManager;
  private IContextObject classViewManager;
  private IContextObject dbEngine;
  private IContextObject projectManager;
  private IContextObject annotationDAOManager;
  private IContextObject classRelationManager;
  private IContextObject sqlComposer;
  /**
   * Notification order follows registration order, and the list accepts the same listener more
   * than once, which makes it receive each event once per registration.
   */
  private ArrayList<IAnnotationListListener> listeners;

  public CAnnotationListManager()
  {
    listeners = new ArrayList<IAnnotationListListener>();
  }

  @Override
  public void init() throws Exception
  {
    // The parent is initialised first so that getContextObject can resolve names; the checks below
    // then run in fixed order and stop at the first missing object, leaving the later fields null.
    super.init();
    
    classManager = getContextObject("CLASS_MANAGER");
    if (classManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("CLASS_MANAGER");
      throw e;
    }
    
    viewComposer = getContextObject("VIEW_COMPOSER");
    if (viewComposer == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("VIEW_COMPOSER");
      throw e;
    }
    
    tableManager = getContextObject("TABLE_MANAGER");
    if (tableManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("TABLE_MANAGER");
      throw e;
    }
    
    classViewManager = getContextObject("CLASS_VIEW_MANAGER");
    if (classViewManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("CLASS_VIEW_MANAGER");
      throw e;
    }

    dbEngine = getContextObject("DB_ENGINE");
    if (dbEngine == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("DB_ENGINE");
      throw e;
    }
    
    projectManager = getContextObject("PROJECT_MANAGER");
    if (projectManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("PROJECT_MANAGER");
      throw e;
    }

    annotationDAOManager = getContextObject("ANNOTATION_DAO_MANAGER");
    
    if (annotationDAOManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("ANNOTATION_DAO_MANAGER");
      throw e;
    }
    
    classRelationManager = getContextObject("CLASS_RELATION_MANAGER");
    if (classRelationManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("CLASS_RELATION_MANAGER");
      throw e;
    }
    
    sqlComposer = getContextObject("SQL_COMPOSER");
    if (sqlComposer == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SQL_COMPOSER");
      throw e;
    }
  }

  @Override
  public void setupAnnotationClass() throws Exception
  {
  }
	
  @Override
  public void start() throws Exception
  {
    // Needs projectManager from init; calling start before init fails on the null handle.
    super.start();
    ((IProjectManager)projectManager.getObject()).addProjectManagerListener(
    		new IProjectManagerListener()
    		{
    			@Override
    			public void projectEventFired(CProjectManagerEvent event)
    			{
    				event.getType();
    			}
    		});
  }  
	
  public void addAnnotationListListener(IAnnotationListListener listener)
  {
    listeners.add(listener);
  }

  public void removeAnnotationListListener(IAnnotationListListener listener)
  {
    // ArrayList.remove drops only the first matching registration, so a listener added twice is
    // still notified once after one removal.
    listeners.remove(listener);
  }
	
  public String getNewAnnotationId() 
  {
    // Id generation belongs wholly to the DAO manager; nothing here checks or caches the value.
    return ((IAnnotationDAOManager)annotationDAOManager.getObject()).getNewAnnotationId();
  }

  @Override
  public void saveAnnotation(CAnnotation annotation, Vector<String[]> components) throws Exception
  {
    ((IAnnotationDAOManager)annotationDAOManager.getObject()).exportAnnotation(annotation, components);
    // The order matters: if exportAnnotation throws, neither the class nor any relation is
    // created, and the class must exist before createAnnotationRelation looks up "Annotation".
    createAnnotationClass();
    createAnnotationRelationClass(annotation);
  }

  @Override
  public void editRelatedObjects(CAnnotation annotation) throws Exception
  {
    ((IAnnotationDAOManager)annotationDAOManager.getObject()).editRelatedObjects(annotation);
    // Unlike saveAnnotation this does not call createAnnotationClass, so relation creation here
    // relies on the Annotation class made by an earlier save.
    createAnnotationRelationClass(annotation);    
  }
	
  private void fireEvent(int type, CClassRelation oRel)
  {
    // Whatever the type argument, every listener receives the event through annotationCreated,
    // synchronously and in list order; an exception from one listener stops the rest from being
    // called.
    CAnnotationListEvent evt = new CAnnotationListEvent(type,oRel);
    for (IAnnotationListListener l : listeners)
    {
      l.annotationCreated(evt);
    }
  }

  public HashMap<String, CAnnotation> loadAnnotations()throws Exception 
  {
    CClass annotationClass = ((IClassManager)classManager.getObject()).getClass("Annotation");
    // Returns null rather than an empty map while no Annotation class exists, for example before
    // the first save, so callers must check for null.
    if (annotationClass == null)
    {
      return null;
    }
    else
    {
      return ((IAnnotationDAOManager)annotationDAOManager.getObject()).loadAnnotations();
    }
  }
		
  public void deleteAnnotation(CAnnotation annotation) throws Exception
  {
    ((IAnnotationDAOManager)annotationDAOManager.getObject()).deleteAnnotation(annotation);				
  }

  public void createAnnotationClass() throws Exception
  {
    // The class is looked up first so that, when createClass throws CClassManagerException, the
    // existing class is kept and the method can carry on.
    CClass annotationClass = ((IClassManager)classManager.getObject()).getClass("Annotation");
    String description = CI18n.getString("Annotation Class");
    try
    {
      annotationClass = ((IClassManager)classManager.getObject()).createClass("Annotation",null, description, true);
    }
    catch (CClassManagerException e)
    {
      // the class already exists
    }
    
    CSQLTableName tableName = new CSQLTableName("annotation_properties", false);
    // The view composer supplies the SQL descriptor of annotation_properties, which later provides
    // the id field and the table name.
    CSQLTable table = ((IViewComposer)viewComposer.getObject()).handleTable("annotation_properties", tableName);

    ITable table1 = ((ITableManager)tableManager.getObject()).findTable("annotation_properties");
    // The table is registered only when the table manager does not know it yet, so repeated saves
    // do not create it twice.
    if (table1 == null)
    {				
      table1 = ((ITableManager)tableManager.getObject()).createTable("annotation_properties", table.getSQLTableName());
    }
	  
    // The view is named after the class, giving "Annotation_cv", keyed on the id column, and is
    // created only on the first call.
    if (((IClassViewManager)classViewManager.getObject()).getClassView(annotationClass.getName()+"_cv") == null)
    {
      CSQLFieldExpression idField = new CSQLFieldExpression();
      idField.setField(table.getSQLField("id"));

      ((IClassViewManager)classViewManager.getObject()).createClassView(annotationClass.getName()+"_cv", annotationClass, table1, idField, null,null);
    }
  }
	
  protected void createAnnotationRelationClass(CAnnotation a) throws Exception
  {
    CClassRelation oRel = null;
    
    // Annotation kinds are checked in priority order label, comment, query, pin, and only the
    // first non-null kind is handled; an annotation with both a label and a comment gets relations
    // for its label only.
    if (a.getLabel() != null)
    {
      oRel = createAnnotationRelation(a.getLabel().getClassId());
      if (oRel != null)
      {
        fireEvent(CAnnotationListEvent.ANNOTATION_ADDED,oRel);
      }
    }
    else
    {
      if (a.getComment() != null)
      {
        ArrayList<CComponent> objects = a.getComment().getObjects();
        if (objects != null)
        {
          if (objects.size() > 0)
          {
            for (CComponent component : objects)
            {
              // Each comment object yields one relation attempt, and every attempt that creates a
              // relation fires its own event.
              oRel = createAnnotationRelation(component.getClassId());
              if (oRel != null)
              {
                fireEvent(CAnnotationListEvent.ANNOTATION_ADDED,oRel);
              }
            }
          }
        }
      }
      else
      {
        if (a.getQueryAnnotation() != null)
        {
          CQueryAnnotationObject object = a.getQueryAnnotation();
          HashMap<String, CComponent> oggetti = object.getObjects();
          if (oggetti != null)
          {
            if (oggetti.size() > 0)
            {
              // only the last created relation is notified
              CClassRelation lastRelationCreated = null;
              // HashMap iteration order is unspecified, so which relation counts as last is not
              // fixed. Example: objects of classes Wall, Door, Wall where Wall's relation already
              // exists give null, new Door relation, null, so a single event carries the Door
              // relation.
              for (CComponent o : oggetti.values())
              {
                // Every query object is recorded as loaded, including those whose relation already
                // exists.
                object.addLoadedObject(o);
                oRel = createAnnotationRelation(o.getClassId());
                if (oRel != null)
                {
                  lastRelationCreated = oRel;
                }
              }
              if (lastRelationCreated != null)
              {
                fireEvent(CAnnotationListEvent.ANNOTATION_ADDED,lastRelationCreated);
              }
            }
          }
        }
        else
        {
          if (a.getPinAnnotation() != null) 
          {
            CPinAnnotationObject pObject = a.getPinAnnotation();
            ArrayList<CComponent> objects = pObject.getObjects();
            // Pin objects take precedence; the pin's instance relations are used only when the
            // object list is null or empty.
            if (objects != null && objects.size() > 0)
            {
              for (CComponent objectComponent : objects)
              {
                oRel = createAnnotationRelation(objectComponent.getClassId());
                if (oRel != null)
                {
                  fireEvent(CAnnotationListEvent.ANNOTATION_ADDED,oRel);
                }
              }
            }
            else
            {
              ArrayList<C3DInstanceRelation> relazioni = pObject.getRelations();
              if (relazioni != null)
              {
                if (relazioni.size() > 0)
                {
                  for (C3DInstanceRelation relation : relazioni)
                  {
                    // The child of each instance relation is passed as the class name for the
                    // target class.
                    oRel = createAnnotationRelation(relation.getChild());
                    if (oRel != null)
                    {
                      fireEvent(CAnnotationListEvent.ANNOTATION_ADDED,oRel);
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  private CClassRelation createAnnotationRelation(String className) throws Exception
  {
    // Delegates with override set to false.
    return createAnnotationRelation(className, false);
  }

  private CClassRelation createAnnotationRelation(String className, boolean override) throws Exception
  {
	// On mobile architecture no relation is ever created, so callers fire no events.
	if(CSystemChecker.isMobileArch())return null;	  
	  
    CClass targetClass = ((IClassManager)classManager.getObject()).getClass(className);
    if (targetClass == null)
    {
      // Unknown target classes yield null, which callers treat as nothing to announce.
      return null;
    }

    CClass anClass = ((IClassManager)classManager.getObject()).getClass("Annotation");

    // Relation names combine a fixed prefix with the target class, e.g. "Annotation_Door" for
    // class Door.
    String annotationRelationName = "Annotation_"+className;
    CClassRelation clrel = ((IClassRelationManager)classRelationManager.getObject()).findRelation(annotationRelationName,anClass,targetClass);
    if (clrel != null)
    {
      // Returning null for an existing relation is what keeps each class from being announced
      // twice, since callers fire only on a non-null result.
      return null;
    }

    // The aliases source_key and destination_key mark which selected columns join the Annotation
    // side (component) and the target side (relatedcomponent).
    CSQLFieldExpression sourceKey = new CSQLFieldExpression(new CSQLFieldString("component"));
    sourceKey.setAlias("source_key");

    CSQLFieldExpression destinationKey = new CSQLFieldExpression(new CSQLFieldString("relatedcomponent"));
    destinationKey.setAlias("destination_key");

    CSQLTableName tableName = new CSQLTableName("annotation_relations", false);
    CSQLTable table = ((IViewComposer)viewComposer.getObject()).handleTable("annotation_relations", tableName);

    CSQLSelect select = new CSQLSelect();
    select.addFrom(table);

    CSQLFieldExpression fieldRC= new CSQLFieldExpression(table.getSQLField("relatedclass"));
    // The class name is bound as a varchar(100) constant; for Door the select filters
    // annotation_relations rows whose relatedclass equals 'Door'.
    CSQLVarcharValue valRelatedClass = new CSQLVarcharValue(CSQLType.createVarChar(100));
    valRelatedClass.setVarcharValue(className);

    select.setWhere(new CSQLCompareConstraint(fieldRC, CSQLComparisonOperator.EQUALS, new CSQLConstantExpression(valRelatedClass)));

    // The SQL composer turns the select tree into the query text that the relation manager stores
    // for the new relation.
    String sql = ((ISQLComposer)sqlComposer.getObject()).composeSQL(select);
    return ((IClassRelationManager)classRelationManager.getObject()).createRelation(annotationRelationName,anClass,sourceKey,sql,targetClass,destinationKey);
  }

  public String[] getAdditionalPropertiesList() throws Exception
  {
    // The list of additional properties comes directly from the DAO manager.
    return ((IAnnotationDAOManager)annotationDAOManager.getObject()).getAdditionalPropertiesList();
  }

  public HashMap<String, String> computeAnnotationCaptions(CSQLView view, CSQLField label, CSQLConstraint labelCond, String description) throws Exception
  {
    // Caption computation is delegated unchanged; the view, label field, label condition and
    // description are passed straight through.
    return ((IAnnotationDAOManager)annotationDAOManager.getObject()).computeAnnotationCaptions(view,label,labelCond,description);
  }

  /**
   * Unlike the other edit paths this declares no checked exception and creates no class relations;
   * the label byte arrays and object ids go to the DAO manager as given.
   */
  public void editPinAnnotation(String annotationId, String title, String modelId, ArrayList<byte[]> labels, ArrayList<String> objectsId)
  {
    ((IAnnotationDAOManager)annotationDAOManager.getObject()).editPinAnnotation(annotationId, title, modelId, labels, objectsId);
  }
}
