/*
 * Reports the id of the session currently in use.
 */
package com.selveria.c3d.core.database.dbsession;

public interface IDBSessionManager {

   public static final String ID = "DB_SESSION_MANAGER";

   public String getCurrentSessionId();
}
