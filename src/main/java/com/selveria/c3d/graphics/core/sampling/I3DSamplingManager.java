/*
 * Contract for the sampling service found under ID: it counts loaded components and reports
 * whether the scene is sampled.
 */
package com.selveria.c3d.graphics.core.sampling;

public interface I3DSamplingManager {

    String ID = "3D_SAMPLING_MANAGER";

    void componentsLoaded(int componentsCount);

    void componentsUnloaded(int componentsCount);

    void resetComponentsCount();

    int getNumComponents();

    boolean isSampled();

    void setLoadingScene(boolean load);

    void setFullRender(boolean fullRender);
}
