/*
 * Exercises CTreeViewList with an adapter over an in-memory state manager. The builder adds two
 * root nodes. The test's own item-click listener loads two children for a tapped node that has
 * none, after removing its siblings' children. The collapsible list itself hides and shows the
 * children of a node that already has some. tap() lays out the list so row views exist before the
 * click, and shown() reads the ids of the rows the adapter currently exposes.
 */
package selveria.c3d.android.data.tree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import selveria.c3d.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tree widget driven as CTreeLayout drives it: roots added in sequence, a tap on a node
 * without children adds them after unloading its siblings' children, and the collapsible list
 * hides and shows the children of a tapped node that has them.
 */
@RunWith(RobolectricTestRunner.class)
public class CTreeViewListTest {

    private CTreeViewList list;
    private CAbstractTreeViewAdapter<String> adapter;

    /**
     * The adapter counts only visible rows, so collapsed children are absent from the result.
     */
    private List<String> shown() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getTreeId(i));
        return rows;
    }

    private void tap(String node) {
        // The index in shown() equals the list child position because all rows fit in the 480x800
        // layout, starting from the first one.
        int position = shown().indexOf(node);
        // Without measure and layout the ListView has no child views and getChildAt returns null.
        // It is repeated on each tap because the rows change after every click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void nodeExpandsAndCollapses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = (CTreeViewList) activity.getLayoutInflater().inflate(R.layout.tree_layout_fragment, null)
                .findViewById(R.id.mainTreeView);
        final CTreeStateManager<String> manager = new CInMemoryTreeStateManager<String>();
        final CTreeViewBuilder<String> builder = new CTreeViewBuilder<String>(manager);
        // Level 0 makes both nodes roots, shown in the order they are added.
        builder.sequentiallyAddNextNode("Wall", 0);
        builder.sequentiallyAddNextNode("Floor", 0);
        adapter = new CAbstractTreeViewAdapter<String>(activity, manager) {
            public View getNewChildView(CTreeNodeInfo<String> info) {
                return updateView(new TextView(getActivity()), info);
            }

            public View updateView(View view, CTreeNodeInfo<String> info) {
                ((TextView) view).setText(info.getId());
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setCollapsible(true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String node = adapter.getTreeId(position);
                // Only a childless node loads children. One that already has them is left to the
                // collapsible list, which is why the second tap on Wall hides its children and the
                // third shows them again.
                if (manager.getChildren(node).isEmpty()) {
                    // Removing the siblings' children leaves only one branch loaded at a time.
                    for (String sibling : manager.getAllSiblings(node))
                        manager.removeNodeChildren(sibling);
                    builder.addRelation(node, node + " 1");
                    builder.addRelation(node, node + " 2");
                }
            }
        });
        assertEquals(Arrays.asList("Wall", "Floor"), shown());

        tap("Wall");
        assertEquals(Arrays.asList("Wall", "Wall 1", "Wall 2", "Floor"), shown());
        // Children added through addRelation sit one level below their parent.
        assertEquals(1, manager.getLevel("Wall 2"));
        assertEquals("Wall", manager.getParent("Wall 2"));

        tap("Wall");
        assertEquals(Arrays.asList("Wall", "Floor"), shown());
        tap("Wall");
        assertEquals(Arrays.asList("Wall", "Wall 1", "Wall 2", "Floor"), shown());

        // expanding a sibling unloads the branch that was open
        tap("Floor");
        assertEquals(Arrays.asList("Wall", "Floor", "Floor 1", "Floor 2"), shown());

        // a grouping node collapsed before it has children shows them once they are added
        manager.collapseChildren("Floor 1");
        tap("Floor 1");
        assertEquals(Arrays.asList("Wall", "Floor", "Floor 1", "Floor 1 1", "Floor 1 2", "Floor 2"), shown());
        // The grandchild of a root is at level 2.
        assertEquals(2, manager.getNodeInfo("Floor 1 2").getLevel());
    }
}
