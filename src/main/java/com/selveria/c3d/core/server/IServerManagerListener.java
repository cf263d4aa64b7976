package com.selveria.c3d.core.server;

/**
 * Description: server manager listener interface
 */
public interface IServerManagerListener {
    /**
     * Event type codes to compare against are the constants declared in CServerManagerEvent.
     */
    void serverEventFired(CServerManagerEvent evt);
}
