/*
 * Callback that receives undo and redo availability changes as C3DUndoNavigationManagerEvent
 * objects.
 */
package com.selveria.c3d.graphics.core.navigation;

public interface I3DUndoNavigationListener {
    void undoNavigationChanged(C3DUndoNavigationManagerEvent event);
}
