/*
 * Contract for the handler of a snippet type. It converts between CSnippetData and
 * CAgentSpecificSnippetData, executes a snippet with runtime parameters, and reports whether it is
 * silent.
 */
package com.selveria.c3d.core.snippet;

import selveria.c3d.core.snippet.exception.CSnippetAgentException;

public interface ISnippetAgent {
	public CSnippetData createSnippetData(CAgentSpecificSnippetData data) throws CSnippetAgentException;
	public CAgentSpecificSnippetData createAgentSpecificSnippetData(CSnippetData data) throws CSnippetAgentException;
    public Object executeSnippet(CSnippet snippet, Object[][] runtimeparams) throws CSnippetAgentException;
    public boolean isSilentSnippetAgent();
}
