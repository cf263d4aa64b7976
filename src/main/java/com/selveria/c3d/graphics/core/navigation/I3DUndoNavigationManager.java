/*
 * Contract for a camera-position history found under ID. Positions are pushed as a
 * CCameraPosition, as eye, center and up vectors with a zoom, or taken from the current camera.
 * undoNavigation and redoNavigation then step back and forward through them.
 */
package com.selveria.c3d.graphics.core.navigation;

import selveria.c3d.graphics.core.camera.CCameraPosition;

public interface I3DUndoNavigationManager {

    String ID = "UNDO_NAVIGATION_MANAGER";

    /**
     * configuration property
     */
    String UNDO_NAV_COUNTER = "UNDO_COUNTER";

    void addCameraPosition(CCameraPosition position);

    void addCurrentCameraPosition();

    void addCameraPosition(float[] eye, float[] center, float[] up,
                           float zoom);

    void undoNavigation();

    void redoNavigation();

    /**
     * The parameter is an I3DUndoNavigationListener, which receives the availability events.
     */
    void addUndoNavigationManager(I3DUndoNavigationListener listener);

    void removeUndoNavigationManager(I3DUndoNavigationListener listener);

    void setEnabled(boolean enable);

    boolean isEnabled();

}
