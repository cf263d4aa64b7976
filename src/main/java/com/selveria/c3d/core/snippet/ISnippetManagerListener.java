/*
 * Callback for snippet add and remove events, registered through ISnippetManager.
 */
package com.selveria.c3d.core.snippet;

public interface ISnippetManagerListener {
    public void snippetEventFired(CSnippetManagerEvent event);
}
