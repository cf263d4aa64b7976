package selveria.c3d.android.data.tree;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selveria.c3d.android.R;

/**
 * CustomTree View Adapter
 */
public class CTreeLayoutViewAdapter extends CAbstractTreeViewAdapter<CTreeLayoutNode> {

    public CTreeLayoutViewAdapter(CTreeLayout treeLayout, CTreeStateManager<CTreeLayoutNode> treeStateManager) {
        // The fragment must be attached, since the adapter keeps its activity for inflating rows
        // and reading resources.
        super(treeLayout.getActivity(), treeStateManager);
    }

    @Override
    public View getNewChildView(CTreeNodeInfo<CTreeLayoutNode> treeNodeInfo) {
        LinearLayout viewLayout = (LinearLayout) getActivity()
                .getLayoutInflater()
                .inflate(R.layout.tree_layout_list_item, null);
        // A freshly inflated row is filled through the same path as a recycled one.
        return this.updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public LinearLayout updateView(View view, CTreeNodeInfo<CTreeLayoutNode> treeNodeInfo) {

        // Declare and initialize the view and description widget
        LinearLayout viewLayout = (LinearLayout) view;
        TextView descWidget = (TextView) viewLayout.findViewById(R.id.tree_layout_item_description);
        TextView levelWidget = (TextView) viewLayout.findViewById(R.id.tree_layout_item_level);

        // Declare and initialize the level and description
        CTreeLayoutNode demoDescription = treeNodeInfo.getId();
        // The class id is shown in the level widget, e.g. "Valve: ", with the label beside it; a
        // "Load More..." node has none.
        String demoLevel = demoDescription.getClassId();

        descWidget.setText(demoDescription.getLabel());
        descWidget.setTextColor(Color.BLACK);

        levelWidget.setText(demoLevel != null ? demoLevel + ": " : "");
        levelWidget.setTextColor(this.getActivity().getResources().getColor(R.color.c3d_btn_dark));
        return viewLayout;
    }

    /**
     * @param position Position of the node in the adapter
     * @return The CTreeId if it's the id in the adapter
     */
    public CTreeLayoutNode getLayoutItemId(int position) {
        // Clicks are resolved to nodes by position, because getItemId does not identify rows.
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id passed to click listeners carries no information.
        return 0;
    }

    @Override
    public Drawable getBackgroundDrawable(
            CTreeNodeInfo<CTreeLayoutNode> treeNodeInfo) {
        // Pick the background depending on level
        switch (treeNodeInfo.getLevel()) {
            case 0:
                return new ColorDrawable(Color.WHITE);
            case 1:
                return new ColorDrawable(Color.LTGRAY);
            case 2:
                return new ColorDrawable(Color.GRAY);
            case 3:
                return new ColorDrawable(Color.DKGRAY);
            case 4:
                return new ColorDrawable(Color.GRAY);
            case 5:
                return new ColorDrawable(Color.LTGRAY);
            case 6:
                return new ColorDrawable(Color.WHITE);
            default:
                return new ColorDrawable(Color.LTGRAY);
        }
    }

    /**
     * Highlights an item and remove the highlighting
     * of the last clicked item
     *
     * @param view The view to highlight
     */
    public void highlightItem(CTreeNodeInfo currentItem, View view) {
        // Store the current item
        this.currentItem = currentItem;

        // Remove the highlight of the previous
        // item
        if (previousItem != null) {
            // The previous row is restored before this row's background is saved. If the same row
            // is clicked twice, the restored color is saved rather than yellow.
            previousItem.setBackground(previousColor);
        }

        // Store the color of the current view's background
        // for later retrieval
        previousColor = view.getBackground();

        // Then highlight this one
        view.setBackground(new ColorDrawable(Color.YELLOW));

        // Set the previous item to the current item
        previousItem = view;
    }

}
