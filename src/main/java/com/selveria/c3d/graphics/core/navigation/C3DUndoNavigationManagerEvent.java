/*
 * Carries a change in undo or redo availability to I3DUndoNavigationListener callbacks. It pairs
 * one of four int codes with an untyped payload object.
 */
package com.selveria.c3d.graphics.core.navigation;

/**
 * Event that is sent when the state of the UndoNavigationManager changes.
 */
public class C3DUndoNavigationManagerEvent {

    /**
     * The four codes are 0 to 3, one per undo or redo state; the constructor stores any int
     * without checking it.
     */
    public final static int UNDO_DISABLED = 0;
    public final static int UNDO_ENABLED = 1;
    public final static int REDO_DISABLED = 2;
    public final static int REDO_ENABLED = 3;

    /**
     * Both fields are set only in the constructor and have no setters, so an event never changes
     * after it is built.
     */
    private int type;

    private Object eventObject;

    public C3DUndoNavigationManagerEvent(int type, Object eventObject) {
        this.type = type;
        this.eventObject = eventObject;
    }

    public int getType() {
        return type;
    }

    public Object getEventObject() {
        return eventObject;
    }

}
