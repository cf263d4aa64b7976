package selveria.c3d.android.data.tree;

/**
 * Adds nodes to a tree state manager, either under a given parent or in reading order by level.
 */
public class CTreeViewBuilder<T> {

    private final CTreeStateManager<T> manager;
    private T lastAdded;

    public CTreeViewBuilder(CTreeStateManager<T> manager) {
        this.manager = manager;
    }

    public void addRelation(T parent, T child) {
        manager.addAfterChild(parent, child);
        lastAdded = child;
    }

    /**
     * Adds id at the given level after the node added last: level 0 makes a root, and a deeper
     * level puts it under the last added node one level up.
     */
    public void sequentiallyAddNextNode(T id, int level) {
        T parent = null;
        if (level > 0) {
            parent = lastAdded;
            while (manager.getLevel(parent) >= level)
                parent = manager.getParent(parent);
        }
        addRelation(parent, id);
    }
}
