/*
 * Keeps the current granularity class, maps a component to the container that stands for it at
 * that level, and tracks a set of classes that may be toggled. init resolves its collaborators
 * from the context, then registers listeners that keep this state current. A scenario PRE_CLOSED
 * event resets the granularity. Project open and close fill and empty the toggle set. Aggregation
 * events add or drop classes. getGranularityContainer climbs the parent graph supplied by the
 * container relation engine according to the chosen class. setClassGranularity notifies registered
 * listeners only when the class really changes.
 */
package selveria.c3d.core.granulator;

import com.selveria.c3d.core.aggregation.CAggregationManagerEvent;
import com.selveria.c3d.core.aggregation.IAggregationManager;
import com.selveria.c3d.core.aggregation.IAggregationManagerListener;
import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.cclass.IClassManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.granulator.IGranulator;
import com.selveria.c3d.core.granulator.IGranulatorListener;
import com.selveria.c3d.core.kernel.IContainerRelationEngine;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.IProjectHandler;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;

import java.util.ArrayList;
import java.util.HashSet;

public class CGranulator extends CAppObject implements IGranulator
{
  /**
   * Null means no level is chosen: getGranularityContainer then returns the component itself,
   * while getClassGranularity reports the Component class instead.
   */
  private CClass granularityClass;

  /**
   * Classes for which canBeToggled is true; filled by the project handler and aggregation listener
   * installed in init, and emptied on project close.
   */
  private HashSet<CClass> granulatorClasses = new HashSet<CClass>();
  /**
   * Called in insertion order by fireClassChanged; duplicates are not filtered, so a listener
   * added twice is notified twice.
   */
  private ArrayList<IGranulatorListener> listeners = new ArrayList<IGranulatorListener>();

  private IContextObject classManager;
  private IContextObject containerRelationEngine;
  private IContextObject scenarioManager;
  private IContextObject projectManager;
  private IContextObject aggregationManager;

  public CGranulator()
  {
  }

  /**
   * @see com.selveria.c3d.core.context.CAppObject#init()
   */
  public void init() throws Exception
  {
    super.init();

    // Class manager, container relation engine and scenario manager are required; a missing one
    // aborts init with a CObjectMissingException naming it, before any listener has been
    // registered.
    classManager = getContextObject("CLASS_MANAGER");
    if (classManager == null)
    {
      // include error in the exception
      CObjectMissingException ex = new CObjectMissingException();
      ex.setObjectName("Class Manager");
      throw ex;
    }

    containerRelationEngine = getContextObject("CONTAINER_RELATION_ENGINE");
    if (containerRelationEngine == null)
    {
      // include error in the exception
      CObjectMissingException ex = new CObjectMissingException();
      ex.setObjectName("Container Relation Engine");
      throw ex;
    }

    scenarioManager = getContextObject("SCENARIO_MANAGER");
    if (scenarioManager == null)
    {
      // include error in the exception
      CObjectMissingException ex = new CObjectMissingException();
      ex.setObjectName("Scenario Manager");
      throw ex;
    }

    // The Aggregation Manager is not a mandatory component.
    aggregationManager = getContextObject("AGGREGATION_MANAGER");

    ((IScenarioManager) scenarioManager.getObject()).addScenarioListener(new IScenarioListener()
    {
      // The reset goes through setClassGranularity, so listeners hear of it unless the level was
      // already null.
      public void scenarioUpdate(CScenarioEvent event)
      {
        // reset the granularity class
        if (event.getType() == CScenarioEvent.PRE_CLOSED)
        {
          setClassGranularity(null);
        }
      }
    });

    // add project handler
    projectManager = getContextObject("PROJECT_MANAGER");

    ((IProjectManager) projectManager.getObject()).addProjectHandler(new IProjectHandler()
    {
      public void openProject(CProject project) throws Exception
      {
        // Component is added as soon as the project opens; Shape2d is added only in
        // postOpenProject, and only when the class manager returns it.
        granulatorClasses.add(((IClassManager) classManager.getObject()).getClass("Component"));
      }

      public void postOpenProject(CProject project) throws Exception
      {
        CClass cl = ((IClassManager) classManager.getObject()).getClass("Shape2d");
        if (cl != null)
        {
          granulatorClasses.add(cl);
        }
      }

      public void closeProject(CProject project) throws Exception
      {
        // After close, canBeToggled answers false for every class until the next project opens.
        granulatorClasses.clear();
      }

      public void postCloseProject(CProject project) throws Exception
      {
      }
    });

    if (aggregationManager != null)
    {
      ((IAggregationManager) aggregationManager.getObject()).addAggregationManagerListener(new IAggregationManagerListener()
      {
        /**
         * @param event
         */
        public void aggregationEventFired(CAggregationManagerEvent event)
        {
          // Event types other than added and removed are ignored.
          switch (event.getType())
          {
          case CAggregationManagerEvent.AGGREGATION_ADDED:
            granulatorClasses.add(event.getAggregation().getParentClass());

            // add the child class of Drawing aggregations
            if(event.getAggregation().getParentClass().getName().equalsIgnoreCase("Drawing"))
            {
              // For a parent named Drawing, compared without regard to case, the child class of
              // that aggregation becomes toggleable as well.
              granulatorClasses.add(event.getAggregation().getChildClass());
            }
            break;
          case CAggregationManagerEvent.AGGREGATION_REMOVED:
            CClass parentClass = event.getAggregation().getParentClass();
            // The parent is dropped only when the aggregation manager lists no remaining
            // aggregations under its name; child classes added for Drawing stay in the set.
            if ((((IAggregationManager) aggregationManager.getObject()).getParentClassAggregations(parentClass.getName())).length == 0)
            {
              granulatorClasses.remove(parentClass);
            }
            break;
          }
        }
      });
    }
  }

  /**
   * @see com.selveria.c3d.core.granulator.IGranulator#getClassGranularity()
   */
  public CClass getClassGranularity()
  {
    // Not synchronized, unlike the setter; a null level is reported as the Component class,
    // fetched from the class manager on each call.
    return (granularityClass == null) ? ((IClassManager) classManager.getObject()).getClass("Component") : granularityClass;
  }

  /* (non-Javadoc)
   * @see com.selveria.c3d.core.granulator.IGranulator#setClassGranularity(com.selveria.c3d.core.cclass.CClass)
   */
  public synchronized void setClassGranularity(CClass clGranularity)
  {
    // Identical references, including both null, count as no change; otherwise a null old value or
    // an unequal class counts as a change. Example: null to Component fires, Component to the same
    // instance does not, Component to null fires.
    if (granularityClass != clGranularity && (granularityClass == null || !granularityClass.equals(clGranularity)))
    {
      granularityClass = clGranularity;
      // Listeners run while this object's lock is held, because the method is synchronized.
      fireClassChanged(clGranularity);
    }
  }

  /**
   * @see com.selveria.c3d.core.granulator.IGranulator#getGranularityContainer(com.selveria.c3d.core.geometry.CComponent)
   */
  public synchronized CComponent getGranularityContainer(CComponent component)
  {
    if (granularityClass == null)
    {
      return component;
    }

    // The <auto> pseudo-class picks the nearest meaningful parent instead of a named class.
    if (granularityClass.getName().equals("<auto>"))
    {
      return getFirstLevelParent(component);
    }

    // A direct class-id match returns the component itself; otherwise the parent search below may
    // return null when no ancestor has that class.
    if (granularityClass.getName().equals(component.getClassId()))
    {
      return component;
    }

    // the granularity class does not have to be necessary a superclass of the component's class
    return getParent(component);
  }

  /**
   * @param component
   * @return
   */
  private CComponent getFirstLevelParent(CComponent component)
  {
    // Only direct parents are examined, in the engine's order. The first one that has a component
    // id wins, provided it is neither one of the four excluded container ids nor of class Model,
    // Drawing or COLORIZATION_CONTAINER. With no such parent, the component stands for itself.
    CContainer[] parents = ((IContainerRelationEngine) containerRelationEngine.getObject()).getParents(component);

    if (parents != null)
    {
      for (int i = 0; i < parents.length; i++)
      {
        if (parents[i] != null
            && parents[i].getComponentId() != null
            && !parents[i].getComponentId().equals("IBoxTransParentContainer")
            && !parents[i].getComponentId().equals("IBoxTransParentVolumeContainer")
            && !parents[i].getComponentId().equals("IBoxVisibleParentContainer")
            && !parents[i].getComponentId().equals("IBoxVisibleParentVolumeContainer")
            && !parents[i].getClassId().equals("Model")
            && !parents[i].getClassId().equals("Drawing") && !parents[i].getClassId().equals("COLORIZATION_CONTAINER"))
        {
          return parents[i];
        }
      }
    }

    return component;
  }

  /**
   * @param component
   * @return
   */
  private CContainer getParent(CComponent component)
  {
    // Depth-first search: each parent's class id is compared with the granularity class name, then
    // its own parents are searched before the next sibling. Example: parents [A, B], A not
    // matching, A's parent D matching, so D is returned and B is never checked. The caller holds
    // the lock, so granularityClass cannot change during the walk; null means no ancestor matched.
    CContainer[] parents = ((IContainerRelationEngine) containerRelationEngine.getObject()).getParents(component);

    if (parents != null)
    {
      for (int i = 0; i < parents.length; i++)
      {
        if (parents[i].getClassId().equals(granularityClass.getName()))
        {
          return parents[i];
        }

        CContainer result = getParent(parents[i]);

        if (result != null)
        {
          return result;
        }
      }
    }

    return null;
  }

  /**
   * @see com.selveria.c3d.core.granulator.IGranulator#addGranulatorListener(com.selveria.c3d.core.granulator.IGranulatorListener)
   */
  public void addGranulatorListener(IGranulatorListener listener)
  {
    listeners.add(listener);
  }

  /**
   * @see com.selveria.c3d.core.granulator.IGranulator#removeGranulatorListener(com.selveria.c3d.core.granulator.IGranulatorListener)
   */
  public void removeGranulatorListener(IGranulatorListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * @param clGranularity
   */
  private void fireClassChanged(CClass clGranularity)
  {
    // The size is read once, so a listener added during dispatch is not called for this change.
    int size = listeners.size();
    for (int i = 0; i < size; i++)
    {
      listeners.get(i).granularityClassChanged(clGranularity);
    }
  }

  /**
   * @see com.selveria.c3d.core.granulator.IGranulator#canBeToggled(com.selveria.c3d.core.cclass.CClass)
   */
  public boolean canBeToggled(CClass cl)
  {
    // Membership follows CClass equality and hashing.
    return granulatorClasses.contains(cl);
  }

} // end CGranulator
