/*
 * Stand-in for NEWT's Window (stubs/, see README): found first on the class path, it holds only the members that
 * the project calls on a NEWT window. The stand-in GLWindow and the Android WindowDriver implement it.
 */
package com.jogamp.newt;

import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseListener;
import com.jogamp.newt.event.WindowListener;

public interface Window {

    Window getDelegatedWindow();

    void setSize(int width, int height);

    int getWidth();

    int getHeight();

    void setTitle(String title);

    void setVisible(boolean visible);

    boolean isVisible();

    boolean isNativeValid();

    void destroy();

    void addWindowListener(WindowListener listener);

    void addKeyListener(KeyListener listener);

    void addKeyListener(int index, KeyListener listener);

    void removeKeyListener(KeyListener listener);

    void addMouseListener(int index, MouseListener listener);

    void removeMouseListener(MouseListener listener);
}
