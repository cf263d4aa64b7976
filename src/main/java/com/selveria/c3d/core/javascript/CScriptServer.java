/*
 * Describes a server connection by name, address, port, user, password, catalog and reference ID,
 * all returned as strings.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptServer {
	public abstract String getServerName();

	public abstract String getServerAddress();

	public abstract String getPort();

	public abstract String getUser();

	public abstract String getPassword();

	public abstract String getCatalog();

	public abstract String getServerReferenceID();
}
