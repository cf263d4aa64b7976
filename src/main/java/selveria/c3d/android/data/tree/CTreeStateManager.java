package selveria.c3d.android.data.tree;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of a tree, their order and which of them are shown. Observers hear of every change.
 */
public interface CTreeStateManager<T> {

    /**
     * Adds child as the last child of parent; a null parent adds a root. The new node is shown
     * when its parent is.
     */
    void addAfterChild(T parent, T child);

    void removeNodeRecursively(T id);

    void removeNodeChildren(T id);

    void collapseChildren(T id);

    void expandDirectChildren(T id);

    List<T> getChildren(T id);

    T getParent(T id);

    /**
     * The other children of id's parent (the other roots for a root).
     */
    ArrayList<T> getAllSiblings(T id);

    int getLevel(T id);

    CTreeNodeInfo<T> getNodeInfo(T id);

    /**
     * The shown nodes, in display order.
     */
    List<T> getVisibleList();

    void registerDataSetObserver(DataSetObserver observer);
}
