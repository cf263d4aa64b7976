package com.selveria.c3d.graphics.core.navigation;

/**
 * Event that is sent when the state of the NavigationManager changes.
 */
public class CNavigationManagerEvent {


    /**
     * Values for type. The constructor accepts any int without checking it.
     */
    public final static int ACTIVATED = 0;
    public final static int DESACTIVATED = 1;

    /**
     * These fields are package-private, so classes in this package can read them without the
     * getters.
     */
    int type;
    String mode;

    public CNavigationManagerEvent(int type, String mode) {
        this.type = type;
        this.mode = mode;
    }

    public int getEventType() {
        return type;
    }

    public String getNavigationMode() {
        return mode;
    }
}
