/*
 * Stand-in for NEWT's GLWindow, for a machine with no GPU and no display (stubs/, see README). The jar's class needs
 * the native windowing and GL libraries; this one, found first on the class path, wraps the Android WindowDriver
 * stand-in and a HostGLContext, and runs its GLEventListeners (init, reshape, display, dispose) and GLRunnables the
 * way a drawable does, so that the project's renderers run their own code against a GL that only takes the calls.
 */
package com.jogamp.newt.opengl;

import com.jogamp.newt.Window;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseListener;
import com.jogamp.newt.event.WindowListener;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilitiesImmutable;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jogamp.newt.driver.android.WindowDriver;

public class GLWindow implements GLAutoDrawable, Window {

    private final Window window;
    private final HostGLContext context;
    private final List<GLEventListener> listeners = new CopyOnWriteArrayList<GLEventListener>();
    private final Set<GLEventListener> initialized = Collections.newSetFromMap(new IdentityHashMap<GLEventListener, Boolean>());
    private final List<GLRunnable> runnables = new ArrayList<GLRunnable>();
    private boolean autoSwapBuffers = true;
    private int reshapedWidth = -1, reshapedHeight = -1;

    protected GLWindow(Window window, GLCapabilitiesImmutable caps) {
        this.window = window;
        this.context = new HostGLContext(this, caps.getGLProfile());
    }

    public static GLWindow create(GLCapabilitiesImmutable caps) {
        return new GLWindow(new WindowDriver(), caps);
    }

    // --- GLAutoDrawable ---

    @Override
    public GL getGL() {
        return context.getGL();
    }

    @Override
    public GLContext getContext() {
        return context;
    }

    @Override
    public boolean isRealized() {
        return window.isNativeValid();
    }

    /**
     * Draws one frame when the window is realized: listeners added since the last frame are initialised, all are
     * reshaped when the size changed, queued GLRunnables run, then every listener displays.
     */
    @Override
    public synchronized void display() {
        if (!isRealized()) {
            return;
        }
        boolean fresh = context.makeCurrent() == GLContext.CONTEXT_CURRENT_NEW;
        try {
            if (fresh) {
                initialized.clear();
            }
            int w = getSurfaceWidth(), h = getSurfaceHeight();
            boolean resized = w != reshapedWidth || h != reshapedHeight;
            reshapedWidth = w;
            reshapedHeight = h;
            for (GLEventListener l : listeners) {
                if (initialized.add(l)) {
                    l.init(this);
                    l.reshape(this, 0, 0, w, h);
                } else if (resized) {
                    l.reshape(this, 0, 0, w, h);
                }
            }
            List<GLRunnable> queued;
            synchronized (runnables) {
                queued = new ArrayList<GLRunnable>(runnables);
                runnables.clear();
            }
            for (GLRunnable r : queued) {
                r.run(this);
            }
            for (GLEventListener l : listeners) {
                l.display(this);
            }
            if (autoSwapBuffers) {
                swapBuffers();
            }
        } finally {
            context.release();
        }
    }

    /** Queues the runnable and draws a frame that runs it; false when the window is not realized. */
    @Override
    public boolean invoke(boolean wait, GLRunnable glRunnable) {
        if (!isRealized()) {
            return false;
        }
        synchronized (runnables) {
            runnables.add(glRunnable);
        }
        display();
        return true;
    }

    /** There is no front buffer to show on this host. */
    @Override
    public void swapBuffers() {
    }

    @Override
    public void addGLEventListener(GLEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public GLEventListener removeGLEventListener(GLEventListener listener) {
        return listeners.remove(listener) ? listener : null;
    }

    @Override
    public void setAutoSwapBufferMode(boolean enable) {
        autoSwapBuffers = enable;
    }

    @Override
    public int getSurfaceWidth() {
        return window.getWidth();
    }

    @Override
    public int getSurfaceHeight() {
        return window.getHeight();
    }

    // --- Window, handed to the delegated window ---

    @Override
    public Window getDelegatedWindow() {
        return window;
    }

    @Override
    public void setSize(int width, int height) {
        window.setSize(width, height);
    }

    @Override
    public int getWidth() {
        return window.getWidth();
    }

    @Override
    public int getHeight() {
        return window.getHeight();
    }

    @Override
    public void setTitle(String title) {
        window.setTitle(title);
    }

    @Override
    public void setVisible(boolean visible) {
        window.setVisible(visible);
    }

    @Override
    public boolean isVisible() {
        return window.isVisible();
    }

    @Override
    public boolean isNativeValid() {
        return window.isNativeValid();
    }

    /** Disposes the initialised listeners in the context, then destroys the window and the context. */
    @Override
    public synchronized void destroy() {
        if (isRealized() && !initialized.isEmpty()) {
            context.makeCurrent();
            try {
                for (GLEventListener l : listeners) {
                    if (initialized.contains(l)) {
                        l.dispose(this);
                    }
                }
            } finally {
                context.release();
            }
        }
        initialized.clear();
        context.destroy();
        window.destroy();
    }

    @Override
    public void addWindowListener(WindowListener listener) {
        window.addWindowListener(listener);
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        window.addKeyListener(listener);
    }

    @Override
    public void addKeyListener(int index, KeyListener listener) {
        window.addKeyListener(index, listener);
    }

    @Override
    public void removeKeyListener(KeyListener listener) {
        window.removeKeyListener(listener);
    }

    @Override
    public void addMouseListener(int index, MouseListener listener) {
        window.addMouseListener(index, listener);
    }

    @Override
    public void removeMouseListener(MouseListener listener) {
        window.removeMouseListener(listener);
    }
}
