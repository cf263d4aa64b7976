/*
 * Creates IConnection objects from a type, URL, schema and login credentials. It also accepts
 * visitors through paired add and remove calls.
 */
package com.selveria.c3d.core.database.dbengine;

public interface IConnectionManager {

    public static final String ID = "CONNECTION_MANAGER";

    public void addConnectionManagerVisitor(IConnectionManagerVisitor zVisitor);

    public void removeConnectionManagerVisitor(IConnectionManagerVisitor zVisitor);

    public IConnection createConnection(String zType,String zURL, String zSchema, String zLogin, String zPassword) throws CConnectionManagerException;
}
