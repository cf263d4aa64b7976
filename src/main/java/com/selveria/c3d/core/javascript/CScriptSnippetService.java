/*
 * Lists snippet types, fetches the snippets of one type, and looks a snippet up by name.
 */
package com.selveria.c3d.core.javascript;

public abstract class CScriptSnippetService {
	public abstract String[] getSnippetTypes();

	public abstract CScriptSnippet[] getSnippetsOfType(String type);

	public abstract CScriptSnippet getSnippet(String name);
}
