/*
 * AWT container for a snippet definition, giving its current CSnippetData and a title.
 */
package com.selveria.c3d.core.snippet;

import java.awt.Container;

public interface IUISnippetDefPanel {
    
    public CSnippetData getSnippetData();
    
    public String getContainerTitle();
    
    public Container getContainer();
}
