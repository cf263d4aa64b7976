/*
 * No-op GLRunnable base type that I3DSceneAnimator.executeGLCommand accepts. Returning true
 * reports the framebuffer as left intact.
 */
package com.selveria.c3d.graphics.core.scene;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLRunnable;

public class C3DRunnable implements GLRunnable {

    @Override
    public boolean run(GLAutoDrawable drawable) {
        return true;
    }
}
