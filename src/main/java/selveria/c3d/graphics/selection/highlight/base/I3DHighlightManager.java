/*
 * Contract for highlighting components: mark one or several, clear the mark, and ask whether
 * anything is marked and which components are.
 */
package selveria.c3d.graphics.selection.highlight.base;

import com.selveria.c3d.core.geometry.CComponent;

public interface I3DHighlightManager
{
    public static final String ID = "GRAPHIC_HIGHLIGHT_MANAGER";
    
    public void highlight(CComponent c);

    public void highlightObjects(CComponent[] c);

    public void clearHighlight();
    
    public boolean isHighlighting();

    public CComponent[] getHighlightedObjects();

}
