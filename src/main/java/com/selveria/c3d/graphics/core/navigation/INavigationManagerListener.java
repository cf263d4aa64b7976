/*
 * Callback that receives navigation mode changes as CNavigationManagerEvent objects.
 */
package com.selveria.c3d.graphics.core.navigation;

public interface INavigationManagerListener {
    void navigationModeChanged(CNavigationManagerEvent event);
}
