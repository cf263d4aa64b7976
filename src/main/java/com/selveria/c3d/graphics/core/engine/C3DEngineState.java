/*
 * Mutable bag of public rendering settings that I3DRenderingEngine hands out and passes to each
 * handler's frameChanged. Any caller can overwrite the fields directly.
 */
package com.selveria.c3d.graphics.core.engine;

import selveria.c3d.graphics.core.hyper.utils.tess.I3DTriangulator;

import com.jogamp.opengl.util.gl2.GLUT;
import com.jogamp.opengl.util.glsl.ShaderState;

public class C3DEngineState {
   public float[] backColor;
   public float transperancy;
   public int type;
   public int mode;
   public int precision;
   public I3DTriangulator gluTess;
   public GLUT glut;
   public int selectionType;
   public float sampleAmount;
   public float flatmix;
   public int samplingPreference;
   public ShaderState shaderState;

   /**
    * Sets selectionType to 1 and backColor to opaque black RGBA. Numeric fields not set here stay
    * 0 and object fields stay null.
    */
   public C3DEngineState() {
      this.selectionType = 1;
      this.backColor = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
      this.flatmix = 0.0F;
   }
}
