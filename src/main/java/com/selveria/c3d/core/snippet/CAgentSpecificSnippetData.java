/*
 * Agent-side form of a snippet that ISnippetAgent converts to and from CSnippetData.
 */
package com.selveria.c3d.core.snippet;

public abstract class CAgentSpecificSnippetData {	
	public abstract String getCaption();
	public abstract String getDescription();
	public abstract String getName();
	public abstract CSnippetParameter[] getParameters();
}
