package selveria.c3d.android.data.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * List of the shown nodes of a tree. When collapsible, a tap on a node that has children shows
 * or hides them before the item click listener hears of the tap.
 */
public class CTreeViewList extends ListView {

    private boolean collapsible;

    public CTreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (collapsible && getAdapter() instanceof CAbstractTreeViewAdapter)
            ((CAbstractTreeViewAdapter<?>) getAdapter()).toggle(position);
        return super.performItemClick(view, position, id);
    }
}
