/*
 * Callback type whose one method receives a CCameraModeEvent describing a projection mode change.
 */
package com.selveria.c3d.graphics.core.camera;

public interface I3DCameraListener {
   void cameraModeChanged(CCameraModeEvent event);
}
