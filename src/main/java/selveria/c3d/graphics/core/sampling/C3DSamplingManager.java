/*
 * Tracks whether the scene needs another render pass, keeps a running count of loaded components,
 * and ends the scene-loading phase. setFullRender(false) records a request under the object's
 * monitor, and isSampled reads and clears it in one step, so each burst of requests is reported
 * once. When a scene is loading and nothing is pending, isSampled notifies either the drawing load
 * manager (if drawings exist) or the general load manager that generation has ended. postInit must
 * run before isSampled, because it resolves the context objects that isSampled uses.
 */
package selveria.c3d.graphics.core.sampling;

import selveria.c3d.graphics.core.drawing.base.I3DHyperDrawingManager;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.load.ILoadManager;
import com.selveria.c3d.core.load.drawing.IDrawingLoadManager;
import com.selveria.c3d.graphics.core.sampling.I3DSamplingManager;

public class C3DSamplingManager extends CAppObject implements I3DSamplingManager
{
   private int numComponents = 0;
   private IContextObject loadManager;
   private IContextObject drawingLoadManager;
   private IContextObject hyperDrawingManager;
   
   private boolean isLoadingScene = false;

   /**
    * Counts pending requests, and only zero versus non-zero matters: two calls to
    * setFullRender(false) leave 2, the next isSampled returns true and resets the count to 0, and
    * a later call returns false.
    */
   private volatile int fullRender = 0;

   @Override
   public void postInit() throws Exception
   {
      super.postInit();

      this.loadManager = this.getContextObject("LOAD_MANAGER");
      this.drawingLoadManager = this.getContextObject("DRAWING_LOAD_MANAGER");
      this.hyperDrawingManager = this.getContextObject("HYPER_DRAWING_MANAGER");
   }

   @Override
   public synchronized void setFullRender(final boolean full)
   {
      // Passing true changes nothing; only false adds a request.
      if(!full)
      {
         ++this.fullRender;
      }
   }

   @Override
   public boolean isSampled()
   {
      final boolean resample;
      synchronized(this)
      {
         resample = (this.fullRender != 0);
         this.fullRender = 0;
      }

      // Check to see if we are loading (if we are loading and not full need to check loading component counts).
      if(this.isLoadingScene && !resample)
      {
         // If drawings are present, notify the drawing load manager that scene generation is done.
         final I3DHyperDrawingManager hyperDrawingManager = (I3DHyperDrawingManager) this.hyperDrawingManager.getObject();
         // The early return means only the drawing load manager is notified when drawings exist;
         // if drawingLoadManager is null, control falls through to the general load manager.
         if(hyperDrawingManager.getDrawingCount() > 0 && this.drawingLoadManager != null)
         {
            final IDrawingLoadManager drawingLoadManager = (IDrawingLoadManager) this.drawingLoadManager.getObject();
            drawingLoadManager.fireEndGeneratingScene();
            this.isLoadingScene = false;

            return resample;
         }

         // If loadManager is null, isLoadingScene stays true, so this check repeats on every later
         // call.
         if(this.loadManager != null)
         {
            final ILoadManager loadman = (ILoadManager) this.loadManager.getObject();
            loadman.fireEndGeneratingScene();

            this.isLoadingScene = false;
         }
      }

      return resample;
   }

   @Override
   public void resetComponentsCount()
   {
      this.numComponents = 0;
   }

   @Override
   public void componentsLoaded(final int count)
   {
      this.numComponents += count;
   }

   @Override
   public void componentsUnloaded(final int count)
   {
      // Nothing clamps the count, so unloading more than was loaded leaves it negative.
      this.numComponents -= count;
   }

   @Override
   public int getNumComponents()
   {
      return this.numComponents;
   }

   @Override
   public void setLoadingScene(final boolean isLoadingScene)
   {
      this.isLoadingScene = isLoadingScene;
   }
}
