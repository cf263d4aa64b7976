/*
 * Stand-in for NEWT's Android window driver (jogamp.newt.driver.android.WindowDriver, whose jar isn't served), for a
 * machine with no device and no GPU (stubs/, see README). It keeps the window's size, title, visibility and
 * listeners, and gives the activity that registers with it a plain SurfaceView to lay out. Nothing is drawn on it.
 */
package jogamp.newt.driver.android;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.View;

import com.jogamp.newt.Window;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseListener;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.event.WindowListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WindowDriver implements Window {

    private final List<WindowListener> windowListeners = new CopyOnWriteArrayList<WindowListener>();
    private final List<KeyListener> keyListeners = new CopyOnWriteArrayList<KeyListener>();
    private final List<MouseListener> mouseListeners = new CopyOnWriteArrayList<MouseListener>();
    private int width, height;
    private String title;
    private boolean visible, nativeValid;
    private View androidView;

    public WindowDriver() {
    }

    public void registerActivity(Activity activity) {
        androidView = new SurfaceView(activity);
    }

    public View getAndroidView() {
        return androidView;
    }

    @Override
    public Window getDelegatedWindow() {
        return this;
    }

    @Override
    public void setSize(int width, int height) {
        if (width == this.width && height == this.height) {
            return;
        }
        this.width = width;
        this.height = height;
        WindowEvent e = new WindowEvent(WindowEvent.EVENT_WINDOW_RESIZED, this, System.currentTimeMillis());
        for (WindowListener l : windowListeners) {
            l.windowResized(e);
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        nativeValid |= visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isNativeValid() {
        return nativeValid;
    }

    @Override
    public void destroy() {
        if (!nativeValid) {
            return;
        }
        visible = false;
        nativeValid = false;
        WindowEvent e = new WindowEvent(WindowEvent.EVENT_WINDOW_DESTROYED, this, System.currentTimeMillis());
        for (WindowListener l : windowListeners) {
            l.windowDestroyed(e);
        }
    }

    @Override
    public void addWindowListener(WindowListener listener) {
        windowListeners.add(listener);
    }

    @Override
    public void addKeyListener(KeyListener listener) {
        keyListeners.add(listener);
    }

    @Override
    public void addKeyListener(int index, KeyListener listener) {
        keyListeners.add(Math.min(index, keyListeners.size()), listener);
    }

    @Override
    public void removeKeyListener(KeyListener listener) {
        keyListeners.remove(listener);
    }

    @Override
    public void addMouseListener(int index, MouseListener listener) {
        mouseListeners.add(Math.min(index, mouseListeners.size()), listener);
    }

    @Override
    public void removeMouseListener(MouseListener listener) {
        mouseListeners.remove(listener);
    }

    @Override
    public String toString() {
        return "WindowDriver[" + title + ", " + width + "x" + height + (visible ? ", visible" : "") + "]";
    }
}
