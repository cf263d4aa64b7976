/*
 * Contract for the 3D scene host found under ID. It registers NEWT mouse and key listeners and
 * JOGL GLEventListeners, and exposes its animator and its pixel width and height. It returns the
 * underlying component as an untyped Object, along with an AWT overlay container.
 */
package com.selveria.c3d.graphics.core.scene;

import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseListener;
import com.jogamp.opengl.GLEventListener;

import java.awt.Container;

public interface I3DSceneManager {

    String ID = "3D_SCENE_MANAGER";

    void addGLMouseListener(MouseListener glMouseListener);

    void removeGLMouseListener(MouseListener glMouseListener);

    void addGLKeyListener(KeyListener glKeyListener);

    void removeGLKeyListener(KeyListener glKeyListener);

    void addGLEventListener(GLEventListener glEventListener);

    void removeGLEventListener(GLEventListener glEventListener);

    I3DSceneAnimator getSceneAnimator();

    int getSceneWidth();

    int getSceneHeight();

    Object getComponent();

    Container getOverlayContainer();

    boolean isOglES2Capable();
}
