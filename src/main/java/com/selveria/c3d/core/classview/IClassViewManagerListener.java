package com.selveria.c3d.core.classview;

/**
 * An interface to be implemented by objects willing to handle changes in the
 * available class views.
 */
public interface IClassViewManagerListener {

    /**
     * The kind of change comes from the event's getEventType, and isReset on the event carries a
     * separate flag.
     */
    void classViewChanged(CClassViewManagerEvent clsViewEvent);
}
