/*
 * Default opaque mid-gray color and the LOAD_LAYERS setting key.
 */
package com.selveria.c3d.graphics.core.engine.base;

import com.selveria.c3d.core.geometry.CColor3f;

public interface I3DRenderingProperties {
   /**
    * One instance is shared by every user of this interface.
    */
   CColor3f DEFAULT_COLOR = new CColor3f(0.5F, 0.5F, 0.5F, 1.0F);
   String LOAD_LAYERS = "LOAD_LAYERS";
}
