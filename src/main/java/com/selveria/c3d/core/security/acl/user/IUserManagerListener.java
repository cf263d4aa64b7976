/*
 * Callback interface that receives a CUserManagerEvent for each user add, remove or update.
 */
package com.selveria.c3d.core.security.acl.user;

public interface IUserManagerListener{
    void eventFired(CUserManagerEvent evt);
}
