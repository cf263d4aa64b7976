/*
 * Callback that receives scene bound changes as C3DSceneBoundManagerEvent objects.
 */
package com.selveria.c3d.graphics.core.scene;

public interface I3DSceneBoundListener {
    void sceneBoundsChanged(C3DSceneBoundManagerEvent event);
}
