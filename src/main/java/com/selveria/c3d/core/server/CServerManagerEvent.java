/*
 * Immutable notice carrying an int event code and the CServer it concerns, delivered to
 * IServerManagerListener.serverEventFired. Codes 0 to 9 cover opening, connecting, disconnecting
 * and closing, including two abort codes. Codes 20 to 22 cover server creation, deletion and
 * update. The constructor sets both fields once, and the getters only read them.
 */
package com.selveria.c3d.core.server;

/**
 * Description: Server manager Event class
 */

public class CServerManagerEvent {

    /**
     * Each code is an offset from SERVER_OPENING, so SERVER_CLOSED is 9 and SERVER_CREATED is 20,
     * leaving 10 to 19 unassigned.
     */
    public static final int SERVER_OPENING = 0;
    public static final int SERVER_OPENED = SERVER_OPENING + 1;
    public static final int SERVER_CONNECTING = SERVER_OPENING + 2;
    public static final int SERVER_CONNECTED = SERVER_OPENING + 3;
    public static final int SERVER_ABORT_CONNECTION = SERVER_OPENING + 4;
    public static final int SERVER_DISCONNECTING = SERVER_OPENING + 5;
    public static final int SERVER_DISCONNECTED = SERVER_OPENING + 6;
    public static final int SERVER_ABORT_DISCONNECTION = SERVER_OPENING + 7;
    public static final int SERVER_CLOSING = SERVER_OPENING + 8;
    public static final int SERVER_CLOSED = SERVER_OPENING + 9;
    public static final int SERVER_CREATED = SERVER_OPENING + 20;
    public static final int SERVER_DELETED = SERVER_OPENING + 21;
    public static final int SERVER_UPDATED = SERVER_OPENING + 22;

    /**
     * Package-private, so code in this package could read them directly without the getters.
     */
    int type;
    CServer server;

    /**
     * create new Server event.
     * @param type: int
     * @param server: CServer
     */
    public CServerManagerEvent(int type, CServer server){
        this.type = type;
        this.server = server;
    }

    /**
     * get server event Type.
     * @return: int
     */
    public int getType() {
        return type;
    }

    /**
     * get server information.
     * @return : CServer
     */
    public CServer getServer() {
        return server;
    }

}
