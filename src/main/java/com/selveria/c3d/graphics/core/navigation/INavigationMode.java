/*
 * A pluggable navigation behaviour that takes NEWT mouse and key events directly. It is bound to a
 * context manager and can be set to continuous or non-continuous mode.
 */
package com.selveria.c3d.graphics.core.navigation;

import com.selveria.c3d.core.context.IContextManager;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseListener;

public interface INavigationMode extends MouseListener, KeyListener {

	void setEnabled(boolean enable);

    void setContext(IContextManager contextManager);

    void resetNavigation();

    boolean requireAnimation();

    boolean continueNavigation();

    void setContinuousMode(boolean isContinuous);
}
