/*
 * Manages databases addressed by path. It creates and deletes them, creates the system database
 * for a server, adds and removes users, and lists the databases of a server. Every failure
 * surfaces as CDBCreatorException.
 */
package com.selveria.c3d.core.database.dbengine;

import com.selveria.c3d.core.server.CServer;

import java.util.Set;

public interface IDBCreator {

    public static final String ID = "DB_CREATOR";

    public void setRootDbDir(String zDir);

    public boolean createDataBase(String zPath) throws CDBCreatorException;

    public boolean deleteDataBase(CServer zServer, String zPath) throws CDBCreatorException;

    public void createSystemDataBase(CServer zServer) throws CDBCreatorException;

    public void addUserToDatabase(String zPath, String zUser, String zPassword) throws CDBCreatorException;

    public void removeUserFromDatabase(String zPath, String zUser) throws CDBCreatorException;

    public Set getDatabasesSet(CServer zServer) throws CDBCreatorException;

    /**
     * Installs a callback that answers user or password requests through IUserCallback.
     */
    public void setUserCallback(IUserCallback zCallback);
}
