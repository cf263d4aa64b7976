/*
 * Contract for the service found under ID that holds the scene bounding box, recomputes it on
 * request and notifies I3DSceneBoundListener registrations.
 */
package com.selveria.c3d.graphics.core.scene;

import com.selveria.c3d.core.geometry.CBoundingBox;

public interface I3DSceneBoundManager {

    String ID = "3D_SCENE_BOUND_MANAGER";

    CBoundingBox getBox();

    void updateSceneBound();

    void addSceneBoundsManager(I3DSceneBoundListener listener);

    void removeSceneBoundsManager(I3DSceneBoundListener listener);

    CBoundingBox getVisibleBox(boolean force);

    int getObjectCount();
}
