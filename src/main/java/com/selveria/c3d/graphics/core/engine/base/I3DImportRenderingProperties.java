/*
 * Import rendering precision levels run from 0 (low) to 3 (finest), and IMPORT_RENDERING_PRECISION
 * names their setting.
 */
package com.selveria.c3d.graphics.core.engine.base;

public interface I3DImportRenderingProperties {
   int LOW_PRECISION = 0;
   int MEDIUM_PRECISION = 1;
   int HIGH_PRECISION = 2;
   int FINEST_PRECISION = 3;
   String IMPORT_RENDERING_PRECISION = "IMPORT_RENDERING_PRECISION";
}
