/*
 * Stand-in for JOGL's GLAutoDrawable (stubs/, see README): found first on the class path, it holds only the members
 * that the project calls on a drawable. The stand-in GLWindow implements it.
 */
package com.jogamp.opengl;

public interface GLAutoDrawable {

    GL getGL();

    GLContext getContext();

    void display();

    void swapBuffers() throws GLException;

    boolean isRealized();

    boolean invoke(boolean wait, GLRunnable glRunnable) throws IllegalStateException;

    void addGLEventListener(GLEventListener listener);

    GLEventListener removeGLEventListener(GLEventListener listener);

    void setAutoSwapBufferMode(boolean enable);

    int getSurfaceWidth();

    int getSurfaceHeight();
}
