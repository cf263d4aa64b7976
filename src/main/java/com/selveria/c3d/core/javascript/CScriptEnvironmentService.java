/*
 * Reports the active project, its database name, the active server name and details, and a user
 * name to scripts.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptEnvironmentService {

	public abstract String getActiveProjectDatabaseName();

	public abstract String getActiveProject();

	public abstract String getUsername();

	public abstract CScriptServer getServer();

	public abstract String getActiveServer();
}
