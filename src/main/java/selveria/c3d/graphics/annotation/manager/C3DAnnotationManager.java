/*
 * Keeps the 3D annotations of a scene (labels, comments, issue dimensions, query annotations and
 * pin annotations) in step with what is loaded, stored and shown. `init` must run before `start`:
 * `init` resolves the context services, and `start` uses them to build the renderer, register a
 * per-frame handler and subscribe to scenario, project, camera-view, load and hyper-map events.
 * Annotations enter the id-keyed map through `loadAnnotations` when a scenario opens, or through
 * `saveAnnotation` after a `create*` call has staged one in `creationAnnotation`. Load and unload
 * events re-resolve each annotation's target objects through the search engine, then place it in a
 * scene container or unload it. Containers are keyed by their string form, which also names the
 * camera view saved for them, so switching to that view shows only that container.
 */
package selveria.c3d.graphics.annotation.manager;

import selveria.c3d.core.i18n.CI18n;
import selveria.c3d.graphics.annotation.base.IAnnotationListManager;
import selveria.c3d.graphics.annotation.opengl.es.C3DAnnotationsRenderES;
import selveria.c3d.graphics.core.annotation.base.CAnnotation;
import selveria.c3d.graphics.core.annotation.base.CAnnotationContainer;
import selveria.c3d.graphics.core.annotation.base.CAnnotationManagerEvent;
import selveria.c3d.graphics.core.annotation.base.CCommentObject;
import selveria.c3d.graphics.core.annotation.base.CDimensionObject;
import selveria.c3d.graphics.core.annotation.base.CLabelObject;
import selveria.c3d.graphics.core.annotation.base.CPinAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.CQueryAnnotationObject;
import selveria.c3d.graphics.core.annotation.base.I3DAnnotationManager;
import selveria.c3d.graphics.core.annotation.base.IAnnotationManagerListener;
import selveria.c3d.graphics.core.cad.data.C3DInstanceRelation;
import selveria.c3d.graphics.core.camera.common.ddouble.primative.CVector3d;
import selveria.c3d.graphics.core.common.CMat4;
import selveria.c3d.graphics.core.common.CVector3f;
import selveria.c3d.graphics.core.hyper.utils.CAlgebra;

import com.selveria.c3d.core.appmode.IStudioModeManager;
import com.selveria.c3d.core.classlayout.IClassLayoutManager;
import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.common.CSystemChecker;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.exception.CException;
import com.selveria.c3d.core.exception.IExceptionManager;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.IComponentPropertyManager;
import com.selveria.c3d.core.kernel.IObjectEngine;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.load.CLoadManagerEvent;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.ILoadManagerListener;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.core.objectpermissions.manager.IObjectPermissionsManager;
import com.selveria.c3d.core.project.CProject;
import com.selveria.c3d.core.project.CProjectManagerEvent;
import com.selveria.c3d.core.project.IProjectManager;
import com.selveria.c3d.core.project.IProjectManagerListener;
import com.selveria.c3d.core.scenario.CScenarioEvent;
import com.selveria.c3d.core.scenario.IScenarioListener;
import com.selveria.c3d.core.scenario.IScenarioManager;
import com.selveria.c3d.core.sql.CSQLField;
import com.selveria.c3d.core.sql.constraint.CSQLConstraint;
import com.selveria.c3d.core.sql.tablesource.CSQLView;
import com.selveria.c3d.graphics.cameraview.CCameraView;
import com.selveria.c3d.graphics.cameraview.CCameraViewEvent;
import com.selveria.c3d.graphics.cameraview.ICameraViewsListener;
import com.selveria.c3d.graphics.cameraview.ICameraViewsManager;
import com.selveria.c3d.graphics.core.camera.I3DCamera;
import com.selveria.c3d.graphics.core.engine.C3DEngineState;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngineHandler;
import com.selveria.c3d.graphics.core.map.C3DHyperMapEvent;
import com.selveria.c3d.graphics.core.map.I3DHyperMapListener;
import com.selveria.c3d.graphics.core.map.I3DHyperMapManager;
import com.selveria.c3d.graphics.core.navigation.I3DNavigationManager;
import com.selveria.c3d.graphics.core.scene.I3DSceneAnimator;
import com.selveria.c3d.graphics.core.scene.I3DSceneManager;
import com.jogamp.graph.curve.OutlineShape;
import com.jogamp.graph.curve.opengl.TextRegionUtil;
import com.jogamp.graph.font.FontFactory;
import com.jogamp.opengl.GLAutoDrawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import jogamp.graph.geom.plane.AffineTransform;

/**
 * Application object behind `I3DAnnotationManager`. It owns the annotation and container maps and
 * shares them with its anonymous listeners and its inner frame handler.
 */
public class C3DAnnotationManager extends CAppObject implements I3DAnnotationManager
{
  /**
   * Created in `start` around the camera handle and stays null until then. Every `create*`, place
   * and save path calls it, so those need `start` to have run; the frame handler's `dispose`
   * checks it for null.
   */
  private C3DAnnotationsRenderES renderer = null;

  /**
   * Context handles filled by `init`; each call site reaches the service through `getObject()` and
   * a cast. The twelve from here to `projectManager` are required, and the rest may be null.
   */
  private IContextObject cameraViewManager;
  private IContextObject camera;
  private IContextObject renderingEngine;
  private IContextObject objectEngine;
  private IContextObject searchEngine;
  private IContextObject scenarioManager;
  private IContextObject annotationListManager;
  private IContextObject loadManager;
  private IContextObject drawingLoadManager;
  private IContextObject exceptionManager;
  private IContextObject componentPropertyManager;
  private IContextObject projectManager;
  private IContextObject hyperModelManager;
  private IContextObject hyperMapManager;
  private IContextObject classLayoutManager;
  private IContextObject modeManager;
  private IContextObject objectPermissionManager;
  private IContextObject navigationManager;

  /**
   * Loaded or saved annotations keyed by annotation id. `getLoadedAnnotations` hands out this same
   * map, so callers see later changes.
   */
  private HashMap<String, CAnnotation> annotations = new HashMap<String, CAnnotation>();
  /**
   * Scene containers keyed by `container.toString()`. The camera-view listener looks containers up
   * by view name, and saved views use the container's string as their name, which ties a view to
   * its container.
   */
  private HashMap<String, CAnnotationContainer> annotationContainers = new HashMap<String, CAnnotationContainer>();
  /**
   * The annotation most recently built by a `create*` method and not yet saved or removed. The
   * renderer draws it, but it is not in `annotations`; save and remove clear this field, and a
   * failed save also drops it from the renderer.
   */
  private CAnnotation creationAnnotation = null;
  /**
   * Scene animator taken from the scene manager in `start`; `refresh()` is called after every
   * change to what is drawn or visible.
   */
  private I3DSceneAnimator animator;
  private AnnotationRendererHandler handler = null;

  /**
   * Used only by `calculateAnnotationAlpha`: the pixel width per character is `getSize() /
   * DEFAULT_SIZE * PIXELS_PER_CHAR`, so a query annotation of size 10 gets 10 / 5 * 25 = 50 pixels
   * per character.
   */
  private static final float PIXELS_PER_CHAR = 25, DEFAULT_SIZE = 5;
  private final int PIXEL_SIZE_PPI = 96; // PPI-Points per inch (could avoid
                                         // hard-coding and get system
                                         // one...)

  private CVector3d temp1 = new CVector3d();
  /**
   * `temp1`, `temp2` and `tempMat` are scratch objects overwritten on every call of
   * `getAnnotationProjectedWidth` instead of being allocated per call. Because they are shared
   * fields, nothing may rely on their contents between calls.
   */
  private CVector3d temp2 = new CVector3d();
  private CMat4 tempMat = new CMat4();

  /**
   * Notified in insertion order by `fireEvent`. `add` does not check for duplicates, and `remove`
   * drops only the first equal entry.
   */
  private ArrayList<IAnnotationManagerListener> listeners = new ArrayList<IAnnotationManagerListener>();

  /**
   * Set at the end of `start`; when true, the frame handler treats the view as not navigating,
   * whatever the navigation manager reports.
   */
  private boolean isMobileArch = false;

  /**
   * Looks up each required service by its context name in a fixed order and throws
   * `CObjectMissingException`, carrying that name, at the first one missing, so later services
   * stay unresolved. The last five lookups are optional and are stored even when null; every use
   * of them checks for null first.
   */
  @Override
  public void init() throws Exception
  {
    cameraViewManager = getContextObject("CAMERA_VIEWS_MANAGER");
    if (cameraViewManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("CAMERA_VIEWS_MANAGER");
      throw (e);
    }

    camera = getContextObject("3D_CAMERA");
    if (camera == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("3D_CAMERA");
      throw (e);
    }

    renderingEngine = getContextObject("3D_RENDERING_ENGINE");
    if (renderingEngine == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("3D_RENDERING_ENGINE");
      throw (e);
    }

    objectEngine = getContextObject("OBJECT_ENGINE");
    if (objectEngine == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("OBJECT_ENGINE");
      throw (e);
    }

    searchEngine = getContextObject("SEARCH_ENGINE");
    if (searchEngine == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SEARCH_ENGINE");
      throw (e);
    }

    annotationListManager = getContextObject("ANNOTATION_LIST_MANAGER");
    if (annotationListManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("ANNOTATION_LIST_MANAGER");
      throw (e);
    }

    scenarioManager = getContextObject("SCENARIO_MANAGER");
    if (scenarioManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("SCENARIO_MANAGER");
      throw (e);
    }

    loadManager = getContextObject("LOAD_MANAGER");
    if (loadManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("LOAD_MANAGER");
      throw (e);
    }

    drawingLoadManager = getContextObject("DRAWING_LOAD_MANAGER");
    if (drawingLoadManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("DRAWING_LOAD_MANAGER");
      throw (e);
    }

    exceptionManager = getContextObject("EXCEPTION_MANAGER");
    if (exceptionManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("EXCEPTION_MANAGER");
      throw (e);
    }

    componentPropertyManager = getContextObject("COMPONENT_PROPERTY_MANAGER");
    if (componentPropertyManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("COMPONENT_PROPERTY_MANAGER");
      throw (e);
    }

    projectManager = getContextObject("PROJECT_MANAGER");
    if (projectManager == null)
    {
      CObjectMissingException e = new CObjectMissingException();
      e.setObjectName("PROJECT_MANAGER");
      throw (e);
    }

    // Optional services: without the hyper map no map listener is registered, without the class
    // layout manager no layout switching happens, and without the mode manager deletes always go
    // to storage.
    hyperMapManager = getContextObject("3D_HYPER_MAP_MANAGER");

    classLayoutManager = getContextObject("CLASS_LAYOUT_MANAGER");

    modeManager = getContextObject("STUDIO_MODE_MANAGER");

    objectPermissionManager = getContextObject("OBJECT_PERMISSIONS_MANAGER");

    navigationManager = getContextObject("3D_NAVIGATION_MANAGER");

  }

  /**
   * Runs after `init`. It creates the renderer and frame handler, fetches the animator, then
   * subscribes to scenario, project, camera-view, load, drawing-load and, if present, hyper-map
   * events. Each of these callbacks mutates the two maps of this object.
   */
  @Override
  public void start() throws Exception
  {

    // The renderer receives the camera handle itself, not the camera object.
    renderer = new C3DAnnotationsRenderES(camera);

    // Registering this handler is what makes annotations draw; until an annotation exists or is
    // staged, its `frameChanged` returns early.
    handler = new AnnotationRendererHandler();
    ((I3DRenderingEngine) renderingEngine.getObject()).addRenderingEngineHandler(handler);
    // The scene manager is not checked in `init`, so it must already be in the context when
    // `start` runs, or this line fails.
    animator = ((I3DSceneManager) getContextObject("3D_SCENE_MANAGER").getObject()).getSceneAnimator();

    ((IScenarioManager) scenarioManager.getObject()).addScenarioListener(new IScenarioListener()
    {
      @Override
      public void scenarioUpdate(CScenarioEvent pEvent)
      {
        // `PRE_CLOSED` empties the renderer and both maps before the scenario closes, and
        // `POST_OPENED` reloads from storage, so the maps never mix two scenarios' annotations.
        if (pEvent.getType() == CScenarioEvent.PRE_CLOSED)
        {
          try
          {
            // Failures go to the exception manager, and only if that handle was resolved.
            clearContainers();

          } catch (Exception e)
          {
            if (exceptionManager != null)
            {
              ((IExceptionManager) exceptionManager.getObject()).throwException(e);
            }
          }
        }
        else if (pEvent.getType() == CScenarioEvent.POST_OPENED)
        {
          try
          {
            // A failure here skips the rest of `loadAnnotations`, including the
            // `ANNOTATIONS_LOADED` event, and is not reported.
            loadAnnotations();
          } catch (Exception e)
          {
            // fail silently
          }
        }
      }

    });

    ((IProjectManager) projectManager.getObject()).addProjectManagerListener(new IProjectManagerListener()
    {
      @Override
      public void projectEventFired(CProjectManagerEvent pEvent)
      {
        // On project open: the renderer takes the project's base unit, the class layout switches
        // to "Annotations", and the class "Annotation" is marked reserved. A failure in that last
        // step is ignored.
        if (pEvent.getType() == CProjectManagerEvent.PROJECT_OPENED)
        {
          CProject project = pEvent.getProject();
          if (project != null)
          {
            String baseUnit = project.getBaseUnit();
            renderer.setProjectUnit(baseUnit);
          }

          if (classLayoutManager != null)
          {
            ((IClassLayoutManager) classLayoutManager.getObject()).switchLayout("Annotations");
          }

          if (objectPermissionManager != null)
          {
            try
            {
              ((IObjectPermissionsManager) objectPermissionManager.getObject()).setReserved(
                  "Annotation", IObjectPermissionsManager.Types.CClass);
            } catch (Exception e)
            {
              // fail silently
            }

          }
        }
      }
    });

    ((ICameraViewsManager) cameraViewManager.getObject()).addCameraViewsListener(new ICameraViewsListener()
    {
      @Override
      public void cameraViewAccessed(CCameraViewEvent pEvent)
      {
        // A `CHANGED` view whose name contains "Annotation" and matches a container key makes that
        // container the only visible one. Views with other names are ignored. A `PERSISTED` view
        // hides every annotation container.
        if (pEvent.getType() == CCameraViewEvent.CHANGED)
        {
          CCameraView cameraView = pEvent.getCameraView();
          if (cameraView != null)
          {
            String name = cameraView.getName();
            if (name.contains("Annotation"))
            {
              CAnnotationContainer container = annotationContainers.get(name);
              if (container != null)
              {
                showExclusive(container);
              }
            }
          }
        } else if (pEvent.getType() == CCameraViewEvent.PERSISTED)
        {
          hideAll();
        }
      }
    });

    ((ILoadManager) loadManager.getObject()).addLoadManagerListener(new ILoadManagerListener()
    {
      // After objects unload, annotations whose targets are gone are unloaded. After objects load,
      // every known annotation is re-checked and placed once its targets resolve.
      @Override
      public void loadEventFired(CLoadManagerEvent pEvent)
      {
        // unload the annotations whose related objects are no longer loaded
        if (pEvent.getType() == CLoadManagerEvent.POST_UNLOAD)
        {
          unloadAffectedAnnotations();
        } else if (pEvent.getType() == CLoadManagerEvent.POST_LOAD)
        {
          // Annotations unloaded earlier are still in this map, since `unloadAnnotation` removes
          // only their container, so this loop can place them again.
          for (CAnnotation annotation : annotations.values())
          {
            checkAndPlaceAnnotation(annotation);
          }
        }
      }
    });

    ((IDrawingLoadManager) drawingLoadManager.getObject()).addLoadManagerListener(new ILoadManagerListener()
    {
      // Same handling as the main load manager, applied to drawing load events.
      @Override
      public void loadEventFired(CLoadManagerEvent pEvent)
      {
        // unload the annotations whose related objects are no longer loaded
        if (pEvent.getType() == CLoadManagerEvent.POST_UNLOAD)
        {
          unloadAffectedAnnotations();
        } else if (pEvent.getType() == CLoadManagerEvent.POST_LOAD)
        {
          for (CAnnotation annotation : annotations.values())
          {
            checkAndPlaceAnnotation(annotation);
          }
        }
      }
    });

    // A `MAP_UNLOADED` event unloads annotations only once the manager reports nothing loaded, so
    // partly unloading the map leaves annotations in place; `MAP_LOADED` re-checks every
    // annotation.
    if (hyperMapManager != null)
    {
      ((I3DHyperMapManager) hyperMapManager.getObject()).addHyperMapListener(new I3DHyperMapListener()
      {
        @Override
        public void hyperMapDataChanged(C3DHyperMapEvent pEvent)
        {

          if (pEvent.getType() == C3DHyperMapEvent.MAP_UNLOADED)
          {
            if (!((I3DHyperMapManager) hyperMapManager.getObject()).isLoaded())
            {
              unloadAffectedAnnotations();
            }
          } else if (pEvent.getType() == C3DHyperMapEvent.MAP_LOADED)
          {
            for (CAnnotation annotation : annotations.values())
            {
              checkAndPlaceAnnotation(annotation);
            }
          }
        }
      });
    }

    // Read once per `start`; the frame handler reads it on every frame.
    isMobileArch = CSystemChecker.isMobileArch();

  }

  /**
   * No null or duplicate check: each registration receives its own call per event.
   */
  @Override
  public void addAnnotationManagerListener(IAnnotationManagerListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Removes the first registration equal to the argument; a listener not found leaves the list
   * unchanged.
   */
  @Override
  public void removeAnnotationManagerListener(IAnnotationManagerListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Builds one event object and passes that same instance to every listener in turn; a listener
   * that throws stops delivery to the ones after it.
   */
  private void fireEvent(int type, CAnnotation annotation, Vector<String[]> details)
  {
    CAnnotationManagerEvent event = new CAnnotationManagerEvent(type, annotation, details);
    for (IAnnotationManagerListener listener : listeners)
    {
      listener.annotationModified(event);
    }
  }

  /**
   * Variant for list-wide events, such as `ANNOTATIONS_LOADED`, that carry no annotation or
   * details.
   */
  private void fireEvent(int type)
  {
    CAnnotationManagerEvent event = new CAnnotationManagerEvent(type);
    for (IAnnotationManagerListener listener : listeners)
    {
      listener.annotationModified(event);
    }
  }

  /**
   * Re-resolves every annotation's targets through the search engine after something was unloaded.
   * The same rule is used everywhere: class id "Component" (any case) uses `getComponent(id)`,
   * "Shape2d" uses `getComponent("Shape2d", id)`, and anything else uses `getContainer(classId,
   * id)`. Labels lose their bound object, comments and pins lose relations whose target is gone,
   * and query annotations rebuild their loaded objects. An annotation with no target left is
   * unloaded, but it stays in `annotations`. Errors are printed, and the loop goes on to the next
   * annotation.
   */
  private void unloadAffectedAnnotations()
  {
    for (CAnnotation annotation : annotations.values())
    {
      // Only labels still bound to an object are checked; unbound ones are already unloaded.
      if (annotation.isLabel() && annotation.getLabel().getObject() != null)
      {
        CLabelObject labelObj = annotation.getLabel();
        CComponent labelTarget = null;
        // get the object from the search engine
        if (labelObj.getClassId().equalsIgnoreCase("Component"))
        {
          labelTarget = ((ISearchEngine) searchEngine.getObject()).getComponent(labelObj.getComponentId());

        } else if (labelObj.getClassId().equalsIgnoreCase("Shape2d"))
        {
          labelTarget = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", labelObj.getComponentId());
        } else
        {
          labelTarget = ((ISearchEngine) searchEngine.getObject()).getContainer(labelObj.getClassId(), labelObj.getComponentId());
        }
        // The search engine no longer finds the target, so the label is unbound before its
        // container is dropped; `checkAndPlaceAnnotation` binds it again on a later load.
        if (labelTarget == null)
        { // target is unloaded
          labelObj.setObject(null);
          try
          {
            unloadAnnotation(annotation); // Need to check if stuff in it has
                                          // relations
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      } else if (annotation.isComment() && annotation.getComment().getRelations() != null)
      {
        // Each relation whose child cannot be found is removed from the comment, so
        // `isRelatedLoaded` then reflects only the targets that are left.
        CCommentObject commentObject = annotation.getComment();
        // get all the related relations
        ArrayList<C3DInstanceRelation> relations = commentObject.getRelations();
        // check each one of the relations
        for (C3DInstanceRelation relation : relations)
        {
          CComponent relatedObject = null;
          if (relation.getChild().equalsIgnoreCase("Component"))
          {
            relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent(relation.getChildId());
          } else if (relation.getChild().equalsIgnoreCase("Shape2d"))
          {
            relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", relation.getChildId());
          } else
          {
            relatedObject = ((ISearchEngine) searchEngine.getObject()).getContainer(relation.getChild(), relation.getChildId());
          }
          // The relation's child class id and child id are passed back so the comment can drop
          // that exact target.
          if (relatedObject == null)
          {
            commentObject.removeObject(relation.getChild(), relation
                .getChildId());
          }
        }
        // reset container if annotation could not be loaded
        if (!commentObject.isRelatedLoaded())
        {
          // The comment is unloaded only when `isRelatedLoaded` is false after the pruning above.
          try
          {
            unloadAnnotation(annotation);
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      } else if (annotation.isQueryAnnotation())
      {
        // Query annotations are rebuilt from scratch. With ids [a, b, c] and only b still found,
        // the loaded objects become [b] and the annotation is placed again; with none found, it is
        // unloaded.
        CQueryAnnotationObject queryObject = annotation.getQueryAnnotation();
        String targetClassId = queryObject.getClassId();
        ArrayList<String> targetIds = queryObject.getComponentIds();

        // Without a class id or an id list there is nothing to resolve, so the annotation is left
        // untouched.
        if (targetIds == null || targetClassId == null)
        {
          continue;
        }
        // Clearing first keeps unloaded objects out of the rebuilt list.
        queryObject.clearLoadedObjects();

        for (String targetId : targetIds)
        {
          CComponent object = null;

          if (targetClassId.equalsIgnoreCase("Component"))
          {
            object = ((ISearchEngine) searchEngine.getObject()).getComponent(targetId);
          } else if (targetClassId.equalsIgnoreCase("Shape2d"))
          {
            object = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", targetId);
          } else
          {
            object = ((ISearchEngine) searchEngine.getObject()).getContainer(targetClassId, targetId);
          }
          if (object != null)
          {
            queryObject.addLoadedObject(object);
          }
        }

        // Both a null and an empty loaded list count as nothing left.
        if (queryObject.getLoadedObjects() == null || queryObject.getLoadedObjects().isEmpty())
        {
          try
          {
            unloadAnnotation(annotation); // Need to check if stuff in it has
                                          // relations
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        } else
        {
          try
          {

            // Objects that remain may have changed, so the annotation is placed again rather than
            // left as it was.
            placeAnnotation(annotation);

          } catch (Exception e)
          {
            e.printStackTrace();
          }
        }

      } else if (annotation.isPinAnnotation() && annotation.getPinAnnotation().getRelations() != null)
      {
        // Pin annotations follow the same pruning and unload rule as comments.
        CPinAnnotationObject pinAnnotationObject = annotation.getPinAnnotation();
        // get all the related relations
        ArrayList<C3DInstanceRelation> relations = pinAnnotationObject.getRelations();
        // check each one of the relations
        for (C3DInstanceRelation relation : relations)
        {
          CComponent relatedObject = null;
          if (relation.getChild().equalsIgnoreCase("Component"))
          {
            relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent(relation.getChildId());
          } else if (relation.getChild().equalsIgnoreCase("Shape2d"))
          {
            relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", relation.getChildId());
          } else
          {
            relatedObject = ((ISearchEngine) searchEngine.getObject()).getContainer(relation.getChild(), relation.getChildId());
          }
          if (relatedObject == null)
          {
            pinAnnotationObject.removeObject(relation.getChild(), relation.getChildId());
          }
        }
        // reset container if annotation could not be loaded
        if (!pinAnnotationObject.isRelatedLoaded())
        {
          try
          {
            unloadAnnotation(annotation);
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }

    }

  }

  /**
   * Resolves an annotation's targets and places it once they are present. Comments first get an
   * orientation if they have none. After that, only the first matching branch runs: unbound
   * labels, comments with unloaded relations, comments without relations, query annotations, pins
   * with unloaded relations, and pins without relations. A label already bound, or a comment or
   * pin whose relations are all loaded, matches no branch and stays as it is. Placement errors are
   * printed in the label and query branches and ignored in the comment and pin branches.
   */
  private void checkAndPlaceAnnotation(CAnnotation annotation)
  {
    if (annotation.isComment() && annotation.getUp() == null)
    {
      // The orientation comes from the camera view named after the annotation.
      CCameraView view = ((ICameraViewsManager) cameraViewManager.getObject()).getCameraView(annotation.toString());

      if (view != null)
      {
        annotation.setUp(view.getViewUpDirection());
        // `look` is the unit vector from the view position to the rotation point; a view at
        // (0,0,0) rotating about (0,10,0) gives (0,1,0).
        annotation.setLook(CAlgebra.normalize(CAlgebra.sub(view.getPointOfRotation(), view.getViewPosition())));
      } else
      {
        // Without a saved view, the default is up = +Z and look = +Y.
        annotation.setUp(new float[]
        { 0, 0, 1 });
        annotation.setLook(new float[]
        { 0, 1, 0 });
      }
    }

    if (annotation.isLabel() && annotation.getLabel().getObject() == null)
    {
      CLabelObject labelObj = annotation.getLabel();
      // get the object from the search engine
      CComponent label = null;

      // Same class-id resolution rule as in `unloadAffectedAnnotations`.
      if (labelObj.getClassId().equalsIgnoreCase("Component"))
      {
        label = ((ISearchEngine) searchEngine.getObject()).getComponent(labelObj.getComponentId());
      } else if (labelObj.getClassId().equalsIgnoreCase("Shape2d"))
      {
        label = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", labelObj.getComponentId());
      } else
      {
        label = ((ISearchEngine) searchEngine.getObject()).getContainer(labelObj.getClassId(), labelObj.getComponentId());
      }
      if (label != null)
      {
        // Binding the object before `placeAnnotation` matters: its guard requires a bound object
        // for labels.
        labelObj.setObject(label);
        try
        {
          placeAnnotation(annotation);
        } catch (Exception e)
        {
          e.printStackTrace();
        }

      }
    } else if (annotation.isComment() && (!annotation.getComment().isRelatedLoaded()))
    {
      // Adds every relation target the search engine can now find; targets still missing are
      // simply skipped.
      CCommentObject commentObject = annotation.getComment();
      // get all the related relations
      ArrayList<C3DInstanceRelation> relations = commentObject.getRelations();
      // check each one of the relations
      for (C3DInstanceRelation relation : relations)
      {
        CComponent relatedObject = null;
        if (relation.getChild().equalsIgnoreCase("Component"))
        {
          relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent(relation.getChildId());
        } else if (relation.getChild().equalsIgnoreCase("Shape2d"))
        {
          relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", relation.getChildId());
        } else
        {
          relatedObject = ((ISearchEngine) searchEngine.getObject()).getContainer(relation.getChild(), relation.getChildId());
        }
        // Only found objects are added, so `isRelatedLoaded` decides below whether enough of them
        // are present.
        if (relatedObject != null)
        {
          commentObject.addObject(relatedObject);
        }
      }
      // place the annotation once its related objects are loaded
      if (commentObject.isRelatedLoaded())
      {
        // Placement waits until every related object is present; otherwise the comment stays
        // unplaced until the next load event.
        try
        {
          placeAnnotation(annotation);
        } catch (Exception e)
        {
        }
      }
    } else if (annotation.isComment() && annotation.getComment().getRelations() == null)
    {
      // A comment with no relations has nothing to wait for and is placed directly.
      try
      {
        placeAnnotation(annotation);
      } catch (Exception e)
      {
      }
    }
    // query comment
    else if (annotation.isQueryAnnotation())
    {
      // Rebuilds the loaded objects as in `unloadAffectedAnnotations`, but when none resolve it
      // just returns without unloading, because the annotation may not have been placed yet.
      CQueryAnnotationObject queryObject = annotation.getQueryAnnotation();

      String targetClassId = queryObject.getClassId();
      ArrayList<String> targetIds = queryObject.getComponentIds();

      if (targetIds == null || targetClassId == null)
      {
        return;
      }
      queryObject.clearLoadedObjects();

      for (String targetId : targetIds)
      {
        CComponent object = null;

        if (targetClassId.equalsIgnoreCase("Component"))
        {
          object = ((ISearchEngine) searchEngine.getObject()).getComponent(targetId);
        } else if (targetClassId.equalsIgnoreCase("Shape2d"))
        {
          object = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", targetId);
        } else
        {
          object = ((ISearchEngine) searchEngine.getObject()).getContainer(targetClassId, targetId);
        }
        if (object != null)
        {
          queryObject.addLoadedObject(object);
        }
      }

      if (queryObject.getLoadedObjects() == null || queryObject.getLoadedObjects().isEmpty())
      {
        // Nothing resolved, so the annotation stays unplaced until a later load event.
        return;
      } else
      {
        try
        {

          placeAnnotation(annotation);

        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }

    } else if (annotation.isPinAnnotation() && (!annotation.getPinAnnotation().isRelatedLoaded()))
    {
      // Pins get the same relation resolution as comments, but they take their orientation only
      // after their related objects are all loaded.
      CPinAnnotationObject pinAnnotationObject = annotation.getPinAnnotation();
      // get all the related relations
      ArrayList<C3DInstanceRelation> relations = pinAnnotationObject.getRelations();
      // check each one of the relations
      for (C3DInstanceRelation relation : relations)
      {
        CComponent relatedObject = null;
        if (relation.getChild().equalsIgnoreCase("Component"))
        {
          relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent(relation.getChildId());
        } else if (relation.getChild().equalsIgnoreCase("Shape2d"))
        {
          relatedObject = ((ISearchEngine) searchEngine.getObject()).getComponent("Shape2d", relation.getChildId());
        } else
        {
          relatedObject = ((ISearchEngine) searchEngine.getObject()).getContainer(relation.getChild(), relation.getChildId());
        }
        if (relatedObject != null)
        {
          pinAnnotationObject.addObject(relatedObject);
        }
      }
      // place the annotation once its related objects are loaded
      if (pinAnnotationObject.isRelatedLoaded())
      {
        // An orientation already present, from storage or an earlier pass, is kept.
        if (annotation.getUp() == null)
        {
          CCameraView view = ((ICameraViewsManager) cameraViewManager.getObject()).getCameraView(annotation.toString());

          if (view != null)
          {
            annotation.setUp(view.getViewUpDirection());
            annotation.setLook(CAlgebra.normalize(CAlgebra.sub(view.getPointOfRotation(), view.getViewPosition())));
          } else
          {
            annotation.setUp(new float[]
            { 0, 0, 1 });
            annotation.setLook(new float[]
            { 0, 1, 0 });
          }
        }

        try
        {
          placeAnnotation(annotation);
        } catch (Exception e)
        {
        }
      }
    } else if (annotation.isPinAnnotation() && annotation.getPinAnnotation().getRelations() == null)
    {

      // A pin without relations gets its orientation if needed and is placed at once.
      if (annotation.getUp() == null)
      {
        CCameraView view = ((ICameraViewsManager) cameraViewManager.getObject()).getCameraView(annotation.toString());

        if (view != null)
        {
          annotation.setUp(view.getViewUpDirection());
          annotation.setLook(CAlgebra.normalize(CAlgebra.sub(view.getPointOfRotation(), view.getViewPosition())));
        } else
        {
          annotation.setUp(new float[]
          { 0, 0, 1 });
          annotation.setLook(new float[]
          { 0, 1, 0 });
        }
      }

      try
      {
        placeAnnotation(annotation);
      } catch (Exception e)
      {
      }
    }
  }

  /**
   * Applies the camera view named after the container, if one exists, and refreshes the animator
   * in either case. Visibility is not changed here.
   */
  @Override
  public void showAnnotation(CAnnotationContainer container)
  {
    CCameraView cameraView = ((ICameraViewsManager) cameraViewManager.getObject()).getCameraView(container.toString());
    if (cameraView != null)
    {
      ((ICameraViewsManager) cameraViewManager.getObject()).setCameraView(cameraView);
    }
    animator.refresh();
  }

  /**
   * Hides every annotation container and calls `setVisible` only on those currently visible.
   */
  @Override
  public void hideAll()
  {
    for (CAnnotationContainer annotationContainer : annotationContainers.values())
    {
      if (((IComponentPropertyManager) componentPropertyManager.getObject()).isVisible(annotationContainer))
      {
        ((IComponentPropertyManager) componentPropertyManager.getObject()).setVisible(annotationContainer, false);
      }
    }
    animator.refresh();
  }

  /**
   * Makes `exclusiveContainer` visible and hides every other container, matching containers by
   * reference. The `startBulkChange`/`endBulkChange` pair groups the updates, and `finally` ends
   * the bulk change even if a call throws. A container missing from the map, null included, leaves
   * every container hidden.
   */
  private void showExclusive(CAnnotationContainer exclusiveContainer)
  {
    Iterator<CAnnotationContainer> it = annotationContainers.values().iterator();
    try
    {
      ((IComponentPropertyManager) componentPropertyManager.getObject()).startBulkChange();
      while (it.hasNext())
      {
        CAnnotationContainer annotationContainer = it.next();
        if (annotationContainer == exclusiveContainer)
        {
          ((IComponentPropertyManager) componentPropertyManager.getObject()).setVisible(exclusiveContainer, true);
        } else
        {
          if (((IComponentPropertyManager) componentPropertyManager.getObject()).isVisible(annotationContainer))
          {
            ((IComponentPropertyManager) componentPropertyManager.getObject()).setVisible(annotationContainer, false);
          }
        }
      }
    } finally
    {
      ((IComponentPropertyManager) componentPropertyManager.getObject()).endBulkChange();
    }

    animator.refresh();
  }

  /**
   * Builds a label with a fresh id from the list manager and stages it as `creationAnnotation` so
   * the renderer shows it at once. It is not in `annotations` and not stored until
   * `saveAnnotation` is called with it.
   */
  @Override
  public CAnnotation createLabel(String title, String pAuthor, CVector3f pLocation, CColor3f pColor)
  {
    String annotationId = ((IAnnotationListManager) annotationListManager.getObject()).getNewAnnotationId();
    CAnnotation annotation = new CAnnotation(annotationId);
    annotation.setAuthor(pAuthor);
    CLabelObject label = new CLabelObject();
    label.setText(title);
    annotation.setLabel(label);
    annotation.setColor(pColor);
    annotation.setLocation(pLocation);

    creationAnnotation = annotation;
    renderer.addAnnotation(creationAnnotation);

    animator.refresh();
    return creationAnnotation;
  }

  /**
   * Empties the renderer, removes each container from the object engine, then clears both maps.
   * `creationAnnotation` is not touched.
   */
  private void clearContainers() throws Exception
  {
    renderer.clearAll();

    for (CContainer container : annotationContainers.values())
    {
      ((IObjectEngine) objectEngine.getObject()).remove(container);
    }
    annotationContainers.clear();
    annotations.clear();
  }

  /**
   * Drops the annotation's scene container: the container is found under the annotation's class
   * and component id, its changes are dropped, and it is removed from the object engine and from
   * `annotationContainers`. The annotation itself stays in `annotations` and is only hidden, so a
   * later load can place it again.
   */
  private void unloadAnnotation(CAnnotation annotation) throws Exception
  {
    CContainer container = ((ISearchEngine) searchEngine.getObject()).getContainer(annotation.getClassId(), annotation
        .getComponentId());
    if (container != null && container instanceof CAnnotationContainer)
    {
      // unload any changes done and break
      // link
      container.dropAll(false);

      ((IObjectEngine) objectEngine.getObject()).remove(container);
      // The key here is the container's string form, the same key that `placeAnnotation` and
      // `saveAnnotation` use for insertion.
      annotationContainers.remove(container.toString());
    }
    if (annotation.isVisible())
    {
      annotation.setVisible(false);
      animator.refresh();
    }
  }

  /**
   * The guard lets through only annotations whose own kind has its targets present, since each
   * clause applies only to its own kind. A new hidden container named by the annotation id is
   * created only when the search engine has none yet. An annotation not yet in the map is then
   * added, recoloured and hidden. Either way, it is handed to the renderer.
   */
  private void placeAnnotation(CAnnotation annotation) throws Exception
  {
    if ((!annotation.isLabel() || annotation.getLabel().getObject() != null)
        && (!annotation.isComment() || annotation.getComment().isRelatedLoaded())
        && (!annotation.isQueryAnnotation() || annotation.getQueryAnnotation().getLoadedObjects() != null)
        && (!annotation.isPinAnnotation() || annotation.getPinAnnotation().isRelatedLoaded()))
    {
      // This check keeps repeated placement from adding a second container for the same
      // annotation.
      CContainer existing = ((ISearchEngine) searchEngine.getObject()).getContainer(annotation.getClassId(),
          annotation.getComponentId());
      if (existing == null)
      {
        CAnnotationContainer container = new CAnnotationContainer(String.valueOf(annotation.getId()));
        container.setAnimator(animator);
        container.addElement(annotation);
        container.setAnnotation(annotation);
        ((IObjectEngine) objectEngine.getObject()).add(container);
        ((IComponentPropertyManager) componentPropertyManager.getObject()).setColor(container, annotation.getColor());
        ((IComponentPropertyManager) componentPropertyManager.getObject()).setVisible(container, false);
        annotationContainers.put(container.toString(), container);
      }
    }
    if (annotations.get(annotation.getId()) == null)
    {
      annotations.put(annotation.getId(), annotation);
      // The stored colour is replaced by red (1,0,0) only the first time an annotation enters the
      // map. `loadAnnotations` inserts annotations before placing them, so this branch is skipped
      // for loaded ones.
      annotation.setColor(new CColor3f(1, 0, 0));
      annotation.setVisible(false);
      ((IComponentPropertyManager) componentPropertyManager.getObject()).setColor(annotation.getContainer(), annotation
          .getColor());
      ((IComponentPropertyManager) componentPropertyManager.getObject()).setVisible(annotation.getContainer(), false);
      renderer.addAnnotation(annotation);
    } else
    {
      // annotation exists in the map, just add it again
      renderer.addAnnotation(annotation);
    }
  }

  /**
   * Same staging as `createLabel`, but the title becomes the comment text.
   */
  @Override
  public CAnnotation createComment(String title, String pAuthor, CVector3f pLocation, CColor3f pColor)
  {
    String annotationId = ((IAnnotationListManager) annotationListManager.getObject()).getNewAnnotationId();
    CAnnotation annotation = new CAnnotation(annotationId);
    annotation.setAuthor(pAuthor);
    CCommentObject comment = new CCommentObject(title);
    annotation.setComment(comment);
    annotation.setColor(pColor);
    annotation.setLocation(pLocation);

    creationAnnotation = annotation;
    renderer.addAnnotation(creationAnnotation);
    animator.refresh();
    return annotation;
  }

  /**
   * Issue dimensions carry a start and an end point instead of a location and have no targets, so
   * `saveAnnotation` sends them through `checkAndPlaceAnnotation`.
   */
  @Override
  public CAnnotation createIssueDimension(String pAuthor, CVector3f pStart, CVector3f pEnd, CColor3f pColor)
  {
    String annotationId = ((IAnnotationListManager) annotationListManager.getObject()).getNewAnnotationId();
    CAnnotation annotation = new CAnnotation(annotationId);
    annotation.setAuthor(pAuthor);
    CDimensionObject dimension = new CDimensionObject(pStart, pEnd);
    dimension.setIssueDimension();
    annotation.setDimension(dimension);
    annotation.setColor(pColor);

    creationAnnotation = annotation;
    renderer.addAnnotation(creationAnnotation);
    animator.refresh();
    return annotation;
  }

  /**
   * Stages a query annotation named by the query string. It has no location and no targets yet;
   * those come through the list manager when it is saved.
   */
  @Override
  public CAnnotation createQueryAnnotation(String queryString, String pAuthor, CColor3f pColor)
  {
    String annotationId = ((IAnnotationListManager) annotationListManager.getObject()).getNewAnnotationId();
    CAnnotation annotation = new CAnnotation(annotationId);
    annotation.setAuthor(pAuthor);
    CQueryAnnotationObject queryAnnotation = new CQueryAnnotationObject();
    queryAnnotation.setName(queryString);
    annotation.setQueryAnnotation(queryAnnotation);
    annotation.setColor(pColor);
    creationAnnotation = annotation;
    renderer.addAnnotation(creationAnnotation);
    animator.refresh();
    return annotation;
  }

  /**
   * Stages a pin annotation whose title becomes its description.
   */
  @Override
  public CAnnotation createPinAnnotation(String title, String pAuthor, CVector3f pLocation, CColor3f pColor)
  {
    String annotationId = ((IAnnotationListManager) annotationListManager.getObject()).getNewAnnotationId();
    CAnnotation annotation = new CAnnotation(annotationId);
    annotation.setAuthor(pAuthor);
    CPinAnnotationObject pinAnnotation = new CPinAnnotationObject();
    pinAnnotation.setDescription(title);
    annotation.setPinAnnotation(pinAnnotation);
    annotation.setColor(pColor);
    annotation.setLocation(pLocation);
    creationAnnotation = annotation;
    renderer.addAnnotation(creationAnnotation);
    animator.refresh();
    return annotation;
  }

  public CAnnotation getComment(String id)
  {
    return null;
  }

  public CAnnotation getLabel(String id)
  {
    return null;
  }

  /**
   * Finds only loaded or saved annotations; a staged `creationAnnotation` is not in the map.
   */
  @Override
  public CAnnotation getAnnotation(String id)
  {
    return annotations.get(id);
  }

  @Override
  public CAnnotation createTag(String title, String pAuthor, CVector3f pLocation, CColor3f pColor)
  {
    return null;
  }

  public CAnnotation getTag(String id)
  {
    return null;
  }

  /**
   * Reads every stored annotation through the list manager, inserts each into `annotations`, then
   * tries to place it. `ANNOTATIONS_LOADED` fires even when the result is null. The list manager's
   * map is returned, not this object's map.
   */
  @Override
  public HashMap<String, CAnnotation> loadAnnotations() throws Exception
  {
    HashMap<String, CAnnotation> result = ((IAnnotationListManager) annotationListManager.getObject()).loadAnnotations();
    if (result != null)
    {
      for (CAnnotation annotation : result.values())
      {
        // Inserting before placing means `placeAnnotation` treats the annotation as already known
        // and keeps its stored colour.
        annotations.put(annotation.getId(), annotation);
        checkAndPlaceAnnotation(annotation);
      }
    }
    fireEvent(CAnnotationManagerEvent.ANNOTATIONS_LOADED);
    return result;
  }

  /**
   * Returns the live map, so changes made through it change this manager's state.
   */
  @Override
  public HashMap<String, CAnnotation> getLoadedAnnotations()
  {
    return annotations;
  }

  /**
   * Returns a new map holding only annotations whose `isVisible()` is true at call time; later
   * changes do not reach it.
   */
  @Override
  public HashMap<String, CAnnotation> getVisibleAnnotations()
  {
    HashMap<String, CAnnotation> result = new HashMap<String, CAnnotation>();
    for (CAnnotation annotation : annotations.values())
    {
      if (annotation.isVisible())
      {
        result.put(annotation.getId(), annotation);
      }
    }
    return result;
  }

  /**
   * Saves without capturing the current camera, then stores the given camera as the view for this
   * annotation's container. That happens only when all three vectors and the container are
   * present.
   */
  @Override
  public void saveAnnotation(CAnnotation annotation, Vector<String[]> details, float[] vp, float[] vu, float[] pr, float fov) throws Exception
  {
    saveAnnotation(annotation, details, false);

    if (vp != null && vu != null && pr != null && annotation.getContainer() != null)
    {
      ((ICameraViewsManager) cameraViewManager.getObject()).saveCameraView(annotation.getContainer().toString(),
          annotation.getClassId() + ": " + annotation.getSummary(), vp, vu, pr, fov, false);
    }
  }

  /**
   * Only comments and pins have editable related objects; the edit is delegated to the list
   * manager. When "Annotations" is the active layout, switching to "Default" and back re-enters
   * it. Errors are printed, not rethrown.
   */
  @Override
  public void editRelatedObjects(CAnnotation annotation)
  {
    if (annotation != null)
    {
      if ((annotation.getComment() != null || annotation.getPinAnnotation() != null))
      {
        try
        {
          ((IAnnotationListManager) annotationListManager.getObject()).editRelatedObjects(annotation);

          if (classLayoutManager != null)
          {
            String activeLayoutName = ((IClassLayoutManager) classLayoutManager.getObject()).getActiveLayout().getName();
            if (activeLayoutName.equals("Annotations"))
            {
              ((IClassLayoutManager) classLayoutManager.getObject()).switchLayout("Default");
              ((IClassLayoutManager) classLayoutManager.getObject()).switchLayout(activeLayoutName);
            }
          }

        } catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

  }

  /**
   * Saves and records the current camera as the annotation's view.
   */
  @Override
  public void saveAnnotation(CAnnotation annotation, Vector<String[]> details) throws Exception
  {
    saveAnnotation(annotation, details, true);
  }

  /**
   * Order: compute the query alpha, store through the list manager, re-enter the layout, build or
   * place the container, optionally save the camera view, swap the staged annotation for the saved
   * one in the renderer, add it to the map, and fire `ANNOTATION_ADDED`. A storage failure stops
   * at the first step that changes state: the staged annotation leaves the renderer and the error
   * goes to the exception manager.
   */
  private void saveAnnotation(CAnnotation annotation, Vector<String[]> details, boolean saveCameraView) throws Exception
  {
    // Runs before storing, so an alpha computed here is part of what the list manager saves.
    calculateAnnotationAlpha(annotation);

    try
    {
      ((IAnnotationListManager) annotationListManager.getObject()).saveAnnotation(annotation, details);
    } catch (Exception e)
    {
      if (creationAnnotation != null)
      {
        renderer.removeAnnotation(creationAnnotation);
        creationAnnotation = null;
      }
      animator.refresh();
      CException error = new CException();
      // The error message is looked up through `CI18n` by its English key.
      error.setMessage(CI18n.getString("Error Saving Annotation"));
      error.setPreviousException(e);
      ((IExceptionManager) exceptionManager.getObject()).throwException(error);
      return;

    }

    if (classLayoutManager != null)
    {
      String activeLayoutName = ((IClassLayoutManager) classLayoutManager.getObject()).getActiveLayout().getName();
      if (activeLayoutName.equals("Annotations"))
      {
        ((IClassLayoutManager) classLayoutManager.getObject()).switchLayout("Default");
        ((IClassLayoutManager) classLayoutManager.getObject()).switchLayout(activeLayoutName);
      }

    }

    // True when the annotation's kind has its targets present: a bound label, loaded comment or
    // pin relations, or query objects. A dimension matches none of these and takes the else
    // branch.
    if ((annotation.getLabel() != null && annotation.getLabel().getObject() != null)
        || (annotation.getComment() != null && annotation.getComment().isRelatedLoaded())
        || (annotation.getQueryAnnotation() != null && annotation.getQueryAnnotation().getObjects() != null)
        || (annotation.getPinAnnotation() != null && annotation.getPinAnnotation().isRelatedLoaded()))
    {
      CContainer existing = ((ISearchEngine) searchEngine.getObject()).getContainer(annotation.getClassId(),
          annotation.getComponentId());
      // An existing container under the same class and component id is removed from the engine and
      // the map first, so saving an annotation again leaves only the new container.
      if (existing != null)
      {
        ((IObjectEngine) objectEngine.getObject()).remove(existing);
        annotationContainers.remove(existing.toString());
      }
      CAnnotationContainer container = new CAnnotationContainer(String.valueOf(annotation.getId()));
      container.setAnimator(animator);
      container.addElement(annotation);
      container.setAnnotation(annotation);
      ((IObjectEngine) objectEngine.getObject()).add(new CComponent[] { container }, false);
      ((IComponentPropertyManager) componentPropertyManager.getObject()).setColor(container, annotation.getColor());
      annotationContainers.put(container.toString(), container);
      // A newly saved annotation is shown on its own, and every other container is hidden.
      showExclusive(container);

    } else
    {
      // Annotations without present targets try placement the normal way. They are not yet in the
      // map here, so `placeAnnotation` gives them the first-time red colour and hidden state.
      checkAndPlaceAnnotation(annotation);
      if (annotation.getPinAnnotation() != null)
      {
        if (annotation.getPinAnnotation().isRelatedLoaded())
        {

          // For a pin whose relations are loaded, the container just placed is looked up and shown
          // alone; if the lookup finds nothing, every container is hidden.
          showExclusive((CAnnotationContainer) ((ISearchEngine) searchEngine.getObject()).getContainer(
              annotation.getClassId(), annotation.getComponentId()));

        }

      }

    }

    if (saveCameraView)
    {
      // The view position, up vector, rotation point and field of view are read from the live
      // camera at save time.
      float[] vp = ((I3DCamera) camera.getObject()).getVP();
      float[] vu = ((I3DCamera) camera.getObject()).getVU();
      float[] pr = ((I3DCamera) camera.getObject()).getPR();
      float fov = ((I3DCamera) camera.getObject()).getFieldofView();

      if (annotation.getContainer() != null)
      {
        ((ICameraViewsManager) cameraViewManager.getObject()).saveCameraView(annotation.getContainer().toString(),
            annotation.getClassId() + ": " + annotation.getSummary(), vp, vu, pr, fov, false);
      }
    }

    // The staged copy leaves the renderer before the saved one is added; when they are the same
    // object, it is removed and then added again.
    if (creationAnnotation != null)
    {
      renderer.removeAnnotation(creationAnnotation);
    }
    annotations.put(annotation.getId(), annotation);
    renderer.addAnnotation(annotation);

    // Clearing the staged annotation after the swap lets the next `create*` call stage a fresh
    // one.
    creationAnnotation = null;
    animator.refresh();
    fireEvent(CAnnotationManagerEvent.ANNOTATION_ADDED, annotation, details);

  }

  /**
   * A staged annotation is only taken out of the renderer; a saved one also leaves the map. Its
   * container, if any, is removed from the object engine. Storage is not touched here;
   * `deleteAnnotations` goes through the list manager.
   */
  @Override
  public void removeAnnotation(CAnnotation annotation) throws Exception
  {
    if (creationAnnotation == annotation)
    {
      renderer.removeAnnotation(creationAnnotation);
      creationAnnotation = null;
    } else
    {
      annotations.remove(annotation.getId());
      renderer.removeAnnotation(annotation);
    }
    if (annotation.getContainer() != null)
    {
      ((IObjectEngine) objectEngine.getObject()).remove(annotation.getContainer());
    }

    animator.refresh();
  }

  /**
   * A null or empty list does nothing. When the mode manager reports mode 1, annotations leave
   * only the map and renderer. Otherwise each annotation container is deleted from storage one by
   * one, and other container types are skipped. After the loop, the Annotations layout is
   * re-entered once.
   */
  @Override
  public void deleteAnnotations(ArrayList<CContainer> containers)
  {
    if (containers != null && !containers.isEmpty())
    {
      // in this mode the annotations are only removed from the view, not deleted
      if (modeManager != null && 1 == ((IStudioModeManager) modeManager.getObject()).getCurrentMode())
      {
        for (CContainer container : containers)
        {
          if (container instanceof CAnnotationContainer)
          {
            // In this branch the camera views and storage are kept, and no event is fired.
            CAnnotation annotation = ((CAnnotationContainer) container).getAnnotation();
            annotations.remove(annotation.getId());
            renderer.removeAnnotation(annotation);
          }
        }
        return;
      }

      for (CContainer container : containers)
      {
        if (container instanceof CAnnotationContainer)
        {
          CAnnotation annotation = ((CAnnotationContainer) container).getAnnotation();

          // The annotation leaves the map and renderer only after the storage delete. A failure is
          // reported per container, so the remaining containers are still processed.
          try
          {
            ((IAnnotationListManager) annotationListManager.getObject()).deleteAnnotation(annotation);
            annotations.remove(annotation.getId());
            renderer.removeAnnotation(annotation);
            // The view looked up is the one named after the annotation's string form; the result
            // is passed to `removeCameraView` as is.
            CCameraView cameraView = ((ICameraViewsManager) cameraViewManager.getObject()).getCameraView(annotation.toString());
            ((ICameraViewsManager) cameraViewManager.getObject()).removeCameraView(cameraView);
            fireEvent(CAnnotationManagerEvent.ANNOTATION_REMOVED, annotation, null);
          } catch (Exception ex)
          {
            ((IExceptionManager) exceptionManager.getObject()).throwException(ex);
          }

        }
      }

      // The layout is re-entered once after all deletions, not once per container.
      if (classLayoutManager != null)
      {
        String activeLayoutName = ((IClassLayoutManager) classLayoutManager.getObject()).getActiveLayout().getName();
        if (activeLayoutName.equals("Annotations"))
        {
          ((IClassLayoutManager) classLayoutManager.getObject()).switchLayout("Default");
          ((IClassLayoutManager) classLayoutManager.getObject()).switchLayout(activeLayoutName);
        }
      }

    }
  }

  /**
   * Any failure in the list manager is turned into a null return, so callers must handle null.
   */
  @Override
  public String[] getAdditionalPropertiesList()
  {
    try
    {
      return ((IAnnotationListManager) annotationListManager.getObject()).getAdditionalPropertiesList();
    } catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Passes the view, field, constraint and prefix through unchanged, and lets failures propagate.
   */
  @Override
  public HashMap<String, String> computeAnnotationCaptions(CSQLView pView, CSQLField pField, CSQLConstraint pConstraint, String pPrefix)
      throws Exception
  {
    return ((IAnnotationListManager) annotationListManager.getObject()).computeAnnotationCaptions(pView, pField, pConstraint, pPrefix);
  }

  /**
   * Lays out `text` with the default font of the first font family at a pixel size of
   * `PIXEL_SIZE_PPI`. The visitor grows `bb` by the low and high corners of each glyph outline
   * after applying that glyph's transform. The same box passed in is filled and returned, so a
   * fresh box gives the bounds of the whole string.
   */
  private CBoundingBox extractBoundingBox2dFromText(final CBoundingBox bb, String text) throws IOException
  {
    TextRegionUtil.ShapeVisitor sv = new TextRegionUtil.ShapeVisitor()
    {
      @Override
      public void visit(OutlineShape s, AffineTransform t)
      {

        // Clones are needed because `transform` writes its result into the arrays in place;
        // without them, the outline's own bound arrays would be overwritten.
        float[] low = s.getBounds().getLow().clone();
        float[] high = s.getBounds().getHigh().clone();
        t.transform(low, low);
        t.transform(high, high);

        bb.checkBounding(low[0], low[1], low[2]);
        bb.checkBounding(high[0], high[1], high[2]);
      }
    };
    AffineTransform t1 = new AffineTransform();
    AffineTransform t2 = new AffineTransform();
    TextRegionUtil.processString(sv, new AffineTransform(), FontFactory.get(0).getDefault(), PIXEL_SIZE_PPI, text, t1, t2);

    return bb;
  }

  /**
   * Measures the text's bottom edge on screen. The corners (low x, low y, 0) and (high x, low y,
   * 0) of the text box are moved into the world by a billboard matrix at `location`, then
   * projected by the camera. The result is the distance between the two projected points, a
   * non-negative number.
   */
  private float getAnnotationProjectedWidth(CVector3f location, CBoundingBox bb, float[] camDir, float[] right, float[] up)
  {
    float[] minBb = bb.getLow();

    temp1.set(minBb[0], minBb[1], 0);
    temp2.set(bb.getHigh()[0], bb.getLow()[1], 0);

    createBillboardMat(tempMat, right, up, camDir, location.getCoord());

    temp1.set(CAlgebra.matrixVectorMult(tempMat.getValues(), temp1.getCoord()));
    temp2.set(CAlgebra.matrixVectorMult(tempMat.getValues(), temp2.getCoord()));
    temp1.set(((I3DCamera) camera.getObject()).project(temp1));
    temp2.set(((I3DCamera) camera.getObject()).project(temp2));
    return (float) temp1.distance(temp2);
  }

  /**
   * Builds the matrix from the camera axes and the annotation position, one vector per column:
   * right, up, look, translation. The caller's matrix is reused when given, and a new one is
   * created only for null.
   */
  private CMat4 createBillboardMat(CMat4 mat, float[] right, float[] up, float[] look, float[] translate)
  {
    if (mat == null)
    {
      mat = new CMat4();
    }
    mat.setColumns(right, up, look, translate);
    return mat;
  }

  /**
   * Computes alpha only for a modified query annotation whose alpha is still -1; any other value
   * means it is already set. It picks the target entity nearest the camera's view position,
   * preferring entities inside the view frustum, and measures that entity's text on screen. The
   * result is its needed pixel width divided by its projected width, scaled down by size. Nothing
   * changes when there are no locations or texts, or when the chosen distance is not positive.
   */
  private void calculateAnnotationAlpha(CAnnotation annotation) throws IOException
  {
    CQueryAnnotationObject queryAnnot = annotation.getQueryAnnotation();
    // update alpha
    if (queryAnnot != null)
    {
      if (queryAnnot.isModified())
      {
        if (queryAnnot.getAlpha() != -1f)
        {
          return;
        }
        HashMap<String, CVector3f> locations = queryAnnot.getLocations();
        HashMap<String, String> texts = queryAnnot.getAnnotationTexts();

        if (locations == null || locations.size() == 0 || texts == null || texts.size() == 0)
        {
          return;
        }

        CVector3f pos = null;
        // Both nearest distances start at `Float.MAX_VALUE`, so the first entity with a location
        // always becomes the nearest.
        float d = 0, nearestD = Float.MAX_VALUE, nearestViewD = Float.MAX_VALUE;
        float[] vp = ((I3DCamera) camera.getObject()).getVP();
        String nearestViewEnt = null, nearestAnywhereEnt = null;

        for (String s : locations.keySet()) // find nearest entity
        {
          pos = locations.get(s);
          if (pos == null)
          {
            continue;
          }
          // Null locations are skipped above, so every distance here belongs to a real position.
          d = pos.distance2(vp[0], vp[1], vp[2]);

          // nearest entity inside the view frustum
          if (((I3DCamera) camera.getObject()).getFrustum().pointInFrustum(pos) && d < nearestViewD)
          {
            nearestViewEnt = s;
            nearestViewD = d;
          }
          // nearest entity anywhere
          if (d < nearestD)
          {
            nearestAnywhereEnt = s;
            nearestD = d;
          }
        }

        float[] camDir = ((I3DCamera) camera.getObject()).getVD();
        float[] camRight = ((I3DCamera) camera.getObject()).getCameraRight().getCoord();
        float[] camUp = ((I3DCamera) camera.getObject()).getVU();

        // When no entity lies in the frustum, the nearest one anywhere is used, together with its
        // distance.
        if (nearestViewEnt == null)
        {
          nearestViewEnt = nearestAnywhereEnt;
        } else
        {
          // When a frustum entity was found, its distance replaces the overall minimum, so the
          // test below checks the entity actually chosen.
          nearestD = nearestViewD;
        }

        // A distance of 0 means the camera sits on the entity, and then no alpha is computed.
        if (nearestViewEnt != null && !(nearestD <= 0))
        {
          CBoundingBox bb = new CBoundingBox();
          String text = texts.get(nearestViewEnt);
          extractBoundingBox2dFromText(bb, text);

          float projWidth = getAnnotationProjectedWidth(locations.get(nearestViewEnt), bb, camDir, camRight, camUp);
          if (projWidth == -1)
          {
            return;
          }

          // Example: `getSize()` 5 gives 5 / 5 * 25 = 25 pixels per character.
          float size = (queryAnnot.getSize() / DEFAULT_SIZE) * PIXELS_PER_CHAR;

          // Continuing the example: the text "Pump" needs (int)(4 * 25) = 100 pixels; with a
          // projected width of 50, alpha = 2.0.
          float alpha = (int) (text.length() * size) / projWidth;

          // The stored value is alpha divided by size: 2.0 / 5 = 0.4 in the example.
          queryAnnot.setAlpha(alpha / queryAnnot.getSize());
        }
      }
    }
  }

  /**
   * Delegates class setup to the list manager and lets its failures propagate.
   */
  @Override
  public void setupAnnotationClass() throws Exception
  {
    ((IAnnotationListManager) annotationListManager.getObject()).setupAnnotationClass();
  }

  /**
   * Expects `id` to be a key of `annotations` for a pin annotation, and a container of class
   * "Annotation" with that id to exist; both lookups are dereferenced at once. It updates
   * classification and status, adds the new media, relinks annotation and container, then stores
   * through the list manager and fires `ANNOTATION_MODIFIED`. Storage runs after the in-memory
   * update, so its failure leaves the memory changes in place.
   */
  @Override
  public void editPinAnnotation(String id, String pClassification, String pStatus, ArrayList<byte[]> pMedia,
      ArrayList<String> pMediaType)
  {

    CAnnotation annotation = annotations.get(id);

    CPinAnnotationObject pinAnnotationObject = annotation.getPinAnnotation();
    pinAnnotationObject.setClassification(pClassification);
    pinAnnotationObject.setStatus(pStatus);
    // Null or empty `pMedia` leaves the stored media as it was.
    if (pMedia != null && pMedia.size() != 0)
    {
      ArrayList<byte[]> oldMedia = pinAnnotationObject.getMedia();
      ArrayList<String> oldMediaTypes = pinAnnotationObject.getMediaTypes();
      if (oldMedia != null && oldMedia.size() != 0)
      {
        // New items are appended pairwise with their types by the same index. With two old items
        // and `pMedia` of size 2, both lists reach four entries, so `pMediaType` must be at least
        // as long as `pMedia`.
        for (int i = 0; i < pMedia.size(); i++)
        {
          oldMedia.add(pMedia.get(i));
          oldMediaTypes.add(pMediaType.get(i));
        }
        pinAnnotationObject.setMedia(oldMedia);
        pinAnnotationObject.setMediaTypes(oldMediaTypes);
      } else
      {
        // With no media yet, the given lists are stored as they are.
        pinAnnotationObject.setMedia(pMedia);
        pinAnnotationObject.setMediaTypes(pMediaType);
      }

    }

    annotation.setPinAnnotation(pinAnnotationObject);

    // get the container and update

    CAnnotationContainer container = (CAnnotationContainer) ((ISearchEngine) searchEngine.getObject()).getComponent(
        "Annotation", id);
    container.setAnnotation(annotation);

    annotation.setContainer(container);
    // set annotation in map

    annotations.put(id, annotation);
    ((IAnnotationListManager) annotationListManager.getObject()).editPinAnnotation(id, pClassification, pStatus, pMedia, pMediaType);

    fireEvent(CAnnotationManagerEvent.ANNOTATION_MODIFIED, annotation, null);

  }

  /**
   * Per-frame hook registered with the rendering engine; each frame it draws the saved and staged
   * annotations.
   */
  class AnnotationRendererHandler implements I3DRenderingEngineHandler
  {
    @Override
    public boolean frameChanged(GLAutoDrawable drawing, C3DEngineState state, boolean refreshRequested)
    {

      // With no loaded and no staged annotation, it returns true without drawing.
      if (annotations.isEmpty() && creationAnnotation == null)
      {
        return true;
      }
      // Navigation counts only on non-mobile systems that have a navigation manager; otherwise it
      // is false.
      boolean isNavigating = (isMobileArch || navigationManager == null) ? false : ((I3DNavigationManager) navigationManager.getObject()).isNavigating();

      // The renderer receives true when the view is moving or a refresh was requested, and its
      // return value is passed back to the engine.
      return renderer.renderAnnotations(drawing, isNavigating || refreshRequested);

    }

    @Override
    public int getType()
    {
      // Runs in the engine's first pass.
      return PASS_ONE;
    }

    /**
     * Releases the renderer's resources for this drawable; it does nothing if `start` never
     * created the renderer.
     */
    @Override
    public void dispose(GLAutoDrawable pDrawable)
    {
      if (renderer != null)
      {
        renderer.dispose(pDrawable);
      }

    }
  }

}
