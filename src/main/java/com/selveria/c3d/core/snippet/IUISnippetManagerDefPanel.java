/*
 * Snippet table panel whose selection is read as a CSnippet but set by name; callers can attach
 * mouse listeners to the table.
 */
package com.selveria.c3d.core.snippet;

import java.awt.Container;
import java.awt.event.MouseListener;

public interface IUISnippetManagerDefPanel {
    
    public CSnippet getSelectedSnippet();
    public void setSelectedSnippet(String name);
    
    public void addSnippetTableMouseListener(MouseListener listener);
    
    public String getContainerTitle();
    
    public Container getContainer();
}
