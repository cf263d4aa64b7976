/*
 * Contract for driving rendering: it runs plain and GL commands, starts and stops animation and
 * rendering animation, and is given the active INavigationMode.
 */
package com.selveria.c3d.graphics.core.scene;

import com.selveria.c3d.graphics.core.navigation.INavigationMode;

public interface I3DSceneAnimator {
    void executeCommand(final CRunnable r);

    void refresh();

    void executeGLCommand(final C3DRunnable r, boolean wait);

    void startAnimation();

    void stopAnimation();

    boolean isAnimating();

    void animate(int delay);

    boolean isNavigating();

    void setNavigation(INavigationMode navMode);

    boolean startRenderingAnimation();

    boolean stopRenderingAnimation();
}
