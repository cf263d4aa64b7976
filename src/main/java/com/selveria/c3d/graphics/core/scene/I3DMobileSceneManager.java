/*
 * Scene manager variant that exposes a NEWT GLWindow and a settable clear colour.
 */
package com.selveria.c3d.graphics.core.scene;

import com.jogamp.newt.opengl.GLWindow;

public interface I3DMobileSceneManager extends I3DSceneManager {

    void setBackgroundColor(float[] clearColor);

    GLWindow getGLWindow();
}
