/*
 * Declares a snippet with name, caption, type and description that runs with parameters either
 * directly or threaded; neither run method returns a value.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptSnippet {
	public abstract String getName();

	public abstract String getCaption();

	public abstract String getType();

	public abstract String getDescription();

	public abstract void execute(Object[] params);

	public abstract void executeThreaded(Object[] params);

}
