/*
 * Stores session ids, each paired with a java.util.Date. It supports saving, updating, looking up
 * and removing one session, removing expired sessions by a maximum age, and setting up or reading
 * the session table.
 */
package com.selveria.c3d.core.database.dbsession;

import java.util.Date;

public interface IDBSessionDAOManager {

   public static final String ID = "DB_SESSION_DAO_MANAGER";

   /**
    * Unlike the write and lookup methods, this method and initDbSessionsTable declare no checked
    * exception.
    */
   public void readDbSessions();

   public void saveDbSession(String zSessionId, Date date) throws Exception;

   public void updateDbSession(String zSessionId, Date newDate) throws Exception;

   public void removeDbSession(String zSessionId) throws Exception;

   public Date getDbSession(String zSessionId) throws Exception;

   public void removeExpiredSessions(int maxAge) throws Exception;

   public void initDbSessionsTable();
}
