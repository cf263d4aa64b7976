/*
 * Contract for the navigation service found under ID: it switches the active navigation mode by
 * name and tells registered listeners about the change.
 */
package com.selveria.c3d.graphics.core.navigation;

public interface I3DNavigationManager {

    String ID = "3D_NAVIGATION_MANAGER";

    void setActiveNavigationMode(String navigationMode);

    String getActiveNavigationMode();

    boolean isNavigating();

    void addNavigationManagerListener(INavigationManagerListener listener);

    void removeNavigationManagerListener(INavigationManagerListener listener);
}
