/*
 * A highlight-type group selection holding a component array; deselecting a component rebuilds the
 * array without it, while select requests change nothing.
 */
package selveria.c3d.graphics.selection.highlight.common;

import selveria.c3d.graphics.selection.core.base.CGroupSelection;
import selveria.c3d.graphics.selection.core.base.ISelectionType;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CObject;

import java.util.ArrayList;

public class CHighlightSelection extends CGroupSelection
{

    CComponent[] components = null;

    public CHighlightSelection(CComponent[] c)
    {
        components = c;
        setType(ISelectionType.HIGHLIGHT_SELECTION);
    }

    /**
     * Only deselecting a CComponent has an effect: every entry identical to the object is dropped,
     * and true is returned even when none matched; non-components and select requests return
     * false.
     */
    public boolean updateObjectSelection(CObject object, boolean isSelect)
    {
        if (!(object instanceof CComponent))
            return false;
        if (!isSelect)
        {
            ArrayList l = new ArrayList();
            for (CComponent c : components)
                if (c != object)
                    l.add(c);
            CComponent[] nc = new CComponent[l.size()];
            l.toArray(nc);
            components = nc;
            return true;
        }
        return false;
    }

    public CObject[] getObjects()
    {
        // Returns the stored array itself, not a copy.
        return components;
    }

    public int getNumObjects()
    {
        return (components == null) ? 0 : components.length;
    }

    public String toString()
    {
        return "Highlight Selection";
    }

    public CClass getSelectionClass()
    {
        return null;
    }

    public void refresh()
    {

    }

}
