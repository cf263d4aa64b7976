/*
 * UI registry of IUISnippetAgent instances keyed by snippet type and found under ID; it also
 * supplies the panel that lists snippets.
 */
package com.selveria.c3d.core.snippet;

public interface IUISnippetManager {
    public static final String ID = "UI_SNIPPET_MANAGER";
    
    public void registerUISnippetAgent(IUISnippetAgent agent, String type);
    public void unregisterUISnippetAgent(IUISnippetAgent agent, String type);
    public IUISnippetAgent getUISnippetAgent(String type);
    public IUISnippetManagerDefPanel getUISnippetManagerDefPanel();
}
