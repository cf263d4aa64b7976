/*
 * Declares listing of database and project names and name-to-id lookups: string ids for databases,
 * int ids for projects.
 */
package com.selveria.c3d.core.javascript.primavera;

public abstract class CPrimaveraService {
    public abstract String getDatabaseId(String dbName);

    public abstract String[] getDatabaseNames();

    public abstract int getProjectId(String projName);

    public abstract String[] getProjectNames();
}
