/*
 * Rendering engine contract. It covers display toggles (grid, flat mix, animation), background
 * color, FPS, an ordered set of I3DRenderingEngineHandler plug-ins, engine listeners, GL drawable
 * access and the shared C3DEngineState.
 */
package com.selveria.c3d.graphics.core.engine;

import selveria.c3d.graphics.core.engine.base.I3DRenderingEngineListener;

import com.selveria.c3d.core.geometry.CBoundingBox;
import com.jogamp.opengl.GLAutoDrawable;

public interface I3DRenderingEngine {
   String ID = "3D_RENDERING_ENGINE";

   void setGridEnabled(boolean enabled);

   void setFlatMix(boolean flatMix);

   boolean getFlatMix();

   boolean isGridEnabled();

   void setAnimationMode(boolean animationMode);

   /**
    * Takes the color as a single int, while getBackgroundColor returns a float array.
    */
   void updateBackgroundColor(int color);

   float[] getBackgroundColor();

   float getFPS();

   void addRenderingEngineHandler(I3DRenderingEngineHandler handler);

   /**
    * The overloads add a boolean first or an int index to place the handler among the others.
    */
   void addRenderingEngineHandler(I3DRenderingEngineHandler handler, boolean first);

   void addRenderingEngineHandler(I3DRenderingEngineHandler handler, int index);

   void removeRenderingEngineHandler(I3DRenderingEngineHandler handler);

   GLAutoDrawable getGLDrawable();

   /**
    * Declares a checked Exception, so callers must catch it or rethrow it.
    */
   void reInitEngine() throws Exception;

   void addListener(I3DRenderingEngineListener listener);

   void removeListener(I3DRenderingEngineListener listener);

   int getMaxTextureSize();

   void resetClippingPlanes(CBoundingBox box);

   C3DEngineState getEngineState();
}
