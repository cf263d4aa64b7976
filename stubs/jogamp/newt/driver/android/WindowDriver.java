/*
 * Stand-in for NEWT's Android window driver (jogamp.newt.driver.android.WindowDriver, whose jar isn't served), for a
 * machine with no device and no GPU (stubs/, see README). It keeps the window's size, title, visibility and
 * listeners, and gives the activity that registers with it a plain SurfaceView to lay out, whose touches it hands to
 * the mouse listeners as NEWT pointer events. Nothing is drawn on the view.
 */
package jogamp.newt.driver.android;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.jogamp.newt.Window;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseEvent.PointerType;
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
    private boolean moved;

    public WindowDriver() {
    }

    public void registerActivity(Activity activity) {
        // A plain view with no GL surface behind it; the real driver renders into its view, but
        // nothing reaches this one.
        androidView = new SurfaceView(activity);
        androidView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                touched(event);
                return true;
            }
        });
    }

    /** A touch goes to the mouse listeners as a press, drag or release of its pointers; a tap that didn't move, as a click too. */
    private void touched(MotionEvent e) {
        short type;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            moved = false;
            type = MouseEvent.EVENT_MOUSE_PRESSED;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            type = MouseEvent.EVENT_MOUSE_PRESSED;
            break;
        case MotionEvent.ACTION_MOVE:
            moved = true;
            type = MouseEvent.EVENT_MOUSE_DRAGGED;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            type = MouseEvent.EVENT_MOUSE_RELEASED;
            break;
        default:
            return;
        }
        int n = e.getPointerCount();
        PointerType[] types = new PointerType[n];
        short[] ids = new short[n];
        int[] x = new int[n], y = new int[n];
        float[] pressure = new float[n];
        for (int i = 0; i < n; i++) {
            types[i] = PointerType.TouchScreen;
            ids[i] = (short) e.getPointerId(i);
            x[i] = (int) e.getX(i);
            y[i] = (int) e.getY(i);
            pressure[i] = e.getPressure(i);
        }
        mouse(new MouseEvent(type, this, e.getEventTime(), 0, types, ids, x, y, pressure, 1f, MouseEvent.BUTTON1, (short) 1, new float[3], 1f));
        // This stub makes the click itself, after the release of a single-touch tap that never
        // moved.
        if (e.getActionMasked() == MotionEvent.ACTION_UP && !moved) {
            mouse(new MouseEvent(MouseEvent.EVENT_MOUSE_CLICKED, this, e.getEventTime(), 0, types, ids, x, y, pressure, 1f, MouseEvent.BUTTON1, (short) 1, new float[3], 1f));
        }
    }

    /** Each listener in turn, until one consumes the event. */
    private void mouse(MouseEvent e) {
        for (MouseListener l : mouseListeners) {
            if (e.isConsumed()) {
                return;
            }
            switch (e.getEventType()) {
            case MouseEvent.EVENT_MOUSE_PRESSED:
                l.mousePressed(e);
                break;
            case MouseEvent.EVENT_MOUSE_DRAGGED:
                l.mouseDragged(e);
                break;
            case MouseEvent.EVENT_MOUSE_RELEASED:
                l.mouseReleased(e);
                break;
            default:
                l.mouseClicked(e);
            }
        }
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
        // No native window is made. The window counts as native-valid from the first time it is
        // shown until destroy, and hiding it keeps it valid.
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
        // Key listeners are only kept: no key events are ever sent to them, unlike the real
        // driver.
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
