/*
 * UI counterpart of ISnippetAgent that builds a definition panel for a snippet's data.
 */
package com.selveria.c3d.core.snippet;

public interface IUISnippetAgent {
    
    public IUISnippetDefPanel getSnippetDefPanel(CSnippetData data);
}
