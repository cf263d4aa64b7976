/*
 * Notification for I3DSceneBoundListener when scene bounds become valid or are cleared. It carries
 * one of two int codes and an untyped payload.
 */
package com.selveria.c3d.graphics.core.scene;

public class C3DSceneBoundManagerEvent {

    public final static int SCENE_VALID = 0;
    public final static int SCENE_CLEARED = 1;


    private int type;

    private Object eventObject;

    public C3DSceneBoundManagerEvent(int type, Object eventObject) {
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
