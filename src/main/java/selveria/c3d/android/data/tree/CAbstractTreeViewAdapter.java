package selveria.c3d.android.data.tree;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter of a CTreeViewList over the shown nodes of a tree state manager. Subclasses make and
 * fill the row of a node; rows are indented by level and follow every change of the tree.
 */
public abstract class CAbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT = 30;

    private final Activity activity;
    private final CTreeStateManager<T> treeStateManager;
    private List<T> visibleList;

    // The highlighted row and the background it had
    protected CTreeNodeInfo currentItem;
    protected View previousItem;
    protected Drawable previousColor;

    public CAbstractTreeViewAdapter(Activity activity, CTreeStateManager<T> treeStateManager) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.visibleList = treeStateManager.getVisibleList();
        treeStateManager.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                visibleList = CAbstractTreeViewAdapter.this.treeStateManager.getVisibleList();
                notifyDataSetChanged();
            }
        });
    }

    public abstract View getNewChildView(CTreeNodeInfo<T> treeNodeInfo);

    public abstract View updateView(View view, CTreeNodeInfo<T> treeNodeInfo);

    public Drawable getBackgroundDrawable(CTreeNodeInfo<T> treeNodeInfo) {
        return null;
    }

    public Activity getActivity() {
        return activity;
    }

    public T getTreeId(int position) {
        return visibleList.get(position);
    }

    /**
     * Shows the children of the node at position if they are hidden, hides them if not.
     */
    public void toggle(int position) {
        CTreeNodeInfo<T> info = treeStateManager.getNodeInfo(getTreeId(position));
        if (info.isExpanded())
            treeStateManager.collapseChildren(info.getId());
        else if (info.isWithChildren())
            treeStateManager.expandDirectChildren(info.getId());
    }

    @Override
    public int getCount() {
        return visibleList.size();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CTreeNodeInfo<T> info = treeStateManager.getNodeInfo(getTreeId(position));
        View view = convertView == null ? getNewChildView(info) : updateView(convertView, info);
        // The highlighted row keeps its highlight when the list is laid out again
        if (view != previousItem || currentItem == null || !currentItem.getId().equals(info.getId()))
            view.setBackground(getBackgroundDrawable(info));
        view.setPadding(INDENT * info.getLevel() + INDENT / 2, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }
}
