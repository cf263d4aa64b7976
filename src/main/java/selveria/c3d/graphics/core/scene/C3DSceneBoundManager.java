/*
 * Builds the scene's bounding box from the model, volume, drawing and map managers, records object
 * counts, tells listeners when the scene is empty or holds content, and resets the rendering
 * engine's clipping planes. start resolves the managers: the model manager, drawing manager and
 * rendering engine are required, and the volume and map managers are optional. updateSceneBound
 * must follow start; it rebuilds the box, recounts, fires events and then stores the counts.
 * getVisibleBox later reads those stored counts. Listeners added through addSceneBoundsManager
 * receive events synchronously, on the thread that calls updateSceneBound.
 */
package selveria.c3d.graphics.core.scene;

import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;
import selveria.c3d.graphics.core.model.base.I3DHyperModelManager;

import com.selveria.c3d.core.common.CObjectMissingException;
import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.geometry.CBoundingBox;
import com.selveria.c3d.graphics.core.engine.I3DRenderingEngine;
import com.selveria.c3d.graphics.core.map.I3DHyperMapManager;
import com.selveria.c3d.graphics.core.scene.C3DSceneBoundManagerEvent;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundListener;
import com.selveria.c3d.graphics.core.scene.I3DSceneBoundManager;
import com.selveria.c3d.graphics.core.volume.I3DVolumeManager;

import java.util.ArrayList;

public class C3DSceneBoundManager extends CAppObject implements I3DSceneBoundManager
{
   /**
    * Replaced with a new object on each update, so a box obtained earlier from getBox keeps its
    * old bounds.
    */
   CBoundingBox box = new CBoundingBox();

   /**
    * Reused and reset on every getVisibleBox call, so a reference returned earlier changes on the
    * next call.
    */
   CBoundingBox visibleBox = new CBoundingBox();

   private IContextObject modelManager;
   private IContextObject drawingManager;
   private IContextObject renderingEngine;
   private IContextObject volumeManager;
   private IContextObject hyperMapManager;

   /**
    * Total element count from the last update, including models, visible volumes, the map model
    * and drawings; a zero here makes getVisibleBox skip the model box.
    */
   private int modelCount = 0;
   private int drawingCount = 0;
   
   /**
    * Like modelCount, except that it leaves out the map model.
    */
   private int objectCount = 0;

   private ArrayList<I3DSceneBoundListener> listeners = new ArrayList<I3DSceneBoundListener>();

   @Override
   public void init() throws Exception
   {
      super.init();
   }

   @Override
   public void start() throws Exception
   {
      super.start();

      // Because these lookups run in start, calling updateSceneBound or getVisibleBox before start
      // fails on the null fields.
      this.modelManager = this.getContextObject("3D_HYPER_MODEL_MANAGER");
      if(this.modelManager == null)
      {
         final CObjectMissingException er = new CObjectMissingException();
         er.setObjectName("Hyper Model Manager");
         throw (er);
      }

      this.drawingManager = this.getContextObject("HYPER_DRAWING_MANAGER");
      if(this.drawingManager == null)
      {
         final CObjectMissingException er = new CObjectMissingException();
         er.setObjectName("Hyper Drawing Manager");
         throw (er);
      }

      this.renderingEngine = this.getContextObject("3D_RENDERING_ENGINE");
      if(this.renderingEngine == null)
      {
         final CObjectMissingException er = new CObjectMissingException();
         er.setObjectName("3D_RENDERING_ENGINE");
         throw (er);
      }
      
      // The volume manager is optional.
      this.volumeManager = this.getContextObject("VOLUME_MANAGER");
      
      // May be null; every use below checks it.
      this.hyperMapManager = this.getContextObject("3D_HYPER_MAP_MANAGER");
   }

   @Override
   public void updateSceneBound()
   {
      // A fresh box is built on each call so that it can shrink when content is removed; each
      // source that is present is then merged in with checkBounding.
      this.box = new CBoundingBox();

      CBoundingBox modelsbox = ((I3DHyperModelManager) this.modelManager.getObject()).getVisibleBox(false);
      this.box.checkBounding(modelsbox);

      if(this.volumeManager != null)
      {
         final CBoundingBox volumesBox = ((I3DVolumeManager) this.volumeManager.getObject()).getVolumesBoundingBox(false);
         this.box.checkBounding(volumesBox);
      }
      
      if(this.drawingManager != null)
      {
         final CBoundingBox drawingsBox = ((I3DHyperDrawingManager) this.drawingManager.getObject()).getDrawingsBoundingBox();
         this.box.checkBounding(drawingsBox);
      }

      // The map's box is included only when the map reports it is loaded, while the map count
      // below depends on getModel() being non-null instead.
      if(this.hyperMapManager != null && ((I3DHyperMapManager)this.hyperMapManager.getObject()).isLoaded())
      {
         final CBoundingBox mapBox = ((I3DHyperMapManager)this.hyperMapManager.getObject()).getBox();
         this.box.checkBounding(mapBox);
      }
      
      // Fire event if number of elements has changed to 0.
      int modelCount = ((I3DHyperModelManager) this.modelManager.getObject()).getModelCount();
      
      // add volume count
      if(this.volumeManager != null)
         modelCount += ((I3DVolumeManager)this.volumeManager.getObject()).getVisibleVolumeCount();
      
      // Taken before the map is counted. With 3 models, 2 visible volumes, a map model and 4
      // drawings, modelCount becomes 5, then 6, then 10, and objectCount ends at 9.
      objectCount = modelCount;
      
      // add map
      if(this.hyperMapManager != null && ((I3DHyperMapManager)this.hyperMapManager.getObject()).getModel() != null)
         ++modelCount;

      int drawingCount = ((I3DHyperDrawingManager)drawingManager.getObject()).getDrawingCount();
      
      modelCount += drawingCount;
      objectCount += drawingCount;

      // SCENE_CLEARED fires on every update while the scene is empty. SCENE_VALID fires when the
      // new total is non-zero and either stored count from the previous update was 0, so a scene
      // with models but no drawings gets SCENE_VALID on every update.
      if(modelCount == 0)
      {
         // Scene is empty.
         fireEvent(C3DSceneBoundManagerEvent.SCENE_CLEARED, null);
      }
      else if(modelCount != 0 && (this.modelCount == 0 || this.drawingCount == 0))
      {
         // Scene is not empty.
         fireEvent(C3DSceneBoundManagerEvent.SCENE_VALID, null);
      }

      // When the merged box reports NaN, the engine keeps its previous clipping planes.
      if(!this.box.isNAN())
      {
         ((I3DRenderingEngine) this.renderingEngine.getObject()).resetClippingPlanes(this.box);
      }

      // The counts are stored only after the event checks, so those checks compare against the
      // previous update's values.
      this.modelCount = modelCount;
      this.drawingCount = drawingCount;
   }

   public int getModelCount()
   {
      return modelCount;
   }

   public void setModelCount(int modelCount)
   {
      // This value is overwritten by the next updateSceneBound. Setting it to 0 makes
      // getVisibleBox skip models, and the next non-empty update will fire SCENE_VALID.
      this.modelCount = modelCount;
   }
   
   @Override
   public int getObjectCount()
   {
      return objectCount;
   }

   public void setObjectCount(int objectCount)
   {
      this.objectCount = objectCount;
   }

   @Override
   public CBoundingBox getBox()
   {
      return box;
   }
   
   /**
    * Uses the counts stored by the last updateSceneBound rather than fresh ones.
    * showOnlyOriginBase is passed to the model and drawing shell boxes, while volumes always use
    * false.
    */
   @Override
   public CBoundingBox getVisibleBox(boolean showOnlyOriginBase)
   {
      visibleBox.reset();
      
      CBoundingBox box;
      
      // Add the boxes of all the model shells if there are any.
      if(modelCount != 0)
      {
         box = ((I3DHyperModelManager)modelManager.getObject()).getVisibleBox(showOnlyOriginBase);
         visibleBox.checkBounding(box);
      }
      
      // Add the boxes of all the drawing shells if there are any.
      if (drawingCount != 0)
      {
         box = ((I3DHyperDrawingManager)drawingManager.getObject()).getDrawingShells().getVisibleBox(showOnlyOriginBase);
         visibleBox.checkBounding(box);
      }
      
      if (this.hyperMapManager != null && ((I3DHyperMapManager)this.hyperMapManager.getObject()).isLoaded())
      {
         final CBoundingBox mapBox = ((I3DHyperMapManager)this.hyperMapManager.getObject()).getBox();
         this.visibleBox.checkBounding(mapBox);
      }
      
      if(this.volumeManager != null)
      {
         final CBoundingBox volumesBox = ((I3DVolumeManager)this.volumeManager.getObject()).getVolumesBoundingBox(false);
         this.visibleBox.checkBounding(volumesBox);
      }
      
      // Callers get null instead of a NaN box and must handle it.
      if(this.visibleBox.isNAN())
         return null;
      
      return this.visibleBox;
   }

   @Override
   public void addSceneBoundsManager(I3DSceneBoundListener listener)
   {
      // Duplicates are allowed, so a listener added twice receives each event twice; remove takes
      // out only the first occurrence.
      this.listeners.add(listener);
   }

   @Override
   public void removeSceneBoundsManager(I3DSceneBoundListener listener)
   {
      this.listeners.remove(listener);
   }

   private void fireEvent(int eventId, Object data)
   {
      C3DSceneBoundManagerEvent event = new C3DSceneBoundManagerEvent(eventId, data);

      // Listeners are called in the order they were added; adding or removing a listener from
      // inside sceneBoundsChanged would make this loop throw ConcurrentModificationException.
      for (I3DSceneBoundListener i3DSceneBoundsManager : listeners)
      {
         i3DSceneBoundsManager.sceneBoundsChanged(event);
      }
   }

}
