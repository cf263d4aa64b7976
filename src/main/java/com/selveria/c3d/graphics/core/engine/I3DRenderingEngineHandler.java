/*
 * Plug-in contract for I3DRenderingEngine. frameChanged gets the drawable, the shared
 * C3DEngineState and a changed flag, and returns a boolean.
 */
package com.selveria.c3d.graphics.core.engine;

import com.jogamp.opengl.GLAutoDrawable;

public interface I3DRenderingEngineHandler {
   /**
    * Possible values returned by getType.
    */
   int PASS_ONE = 1;
   int PASS_TWO = 2;

   int getType();

   boolean frameChanged(GLAutoDrawable drawable, C3DEngineState state, boolean changed);

   void dispose(GLAutoDrawable drawable);
}
