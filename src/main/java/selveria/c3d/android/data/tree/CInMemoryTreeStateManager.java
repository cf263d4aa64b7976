/*
 * Keeps a tree of ids in memory and tells registered observers of every change. Each id maps to a
 * node holding its parent, its ordered children and a visible flag, and the roots sit in their own
 * list. Adding, removing, collapsing and expanding edit these nodes and then notify the observers;
 * CAbstractTreeViewAdapter re-reads getVisibleList when notified. That list is rebuilt on each
 * call by walking the roots depth first and skipping any node whose flag is false, together with
 * its whole subtree.
 */
package selveria.c3d.android.data.tree;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state held in memory. A node is shown when it is visible and so are all its ancestors;
 * collapsing a node hides its direct children.
 */
public class CInMemoryTreeStateManager<T> implements CTreeStateManager<T> {

    /**
     * A node starts visible, so a new child shows whenever its parent's subtree does; the flag is
     * changed only for all children of one parent at once.
     */
    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        boolean visible = true;

        Node(T id, Node<T> parent) {
            this.id = id;
            this.parent = parent;
        }
    }

    private final List<Node<T>> roots = new ArrayList<Node<T>>();
    private final Map<T, Node<T>> nodes = new HashMap<T, Node<T>>();
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    @Override
    public void addAfterChild(T parent, T child) {
        // A null or unknown parent gives a null parent node, which makes the child a root. Adding
        // an id that is already present points the map at the new node, while the old node stays
        // in its sibling list.
        Node<T> parentNode = parent == null ? null : nodes.get(parent);
        Node<T> node = new Node<T>(child, parentNode);
        siblingsOf(node).add(node);
        nodes.put(child, node);
        changed();
    }

    @Override
    public void removeNodeRecursively(T id) {
        Node<T> node = nodes.get(id);
        if (node != null) {
            // forget clears the map entries of the whole subtree, but the node keeps its parent
            // link, so siblingsOf can still find the list to take it out of.
            forget(node);
            siblingsOf(node).remove(node);
            changed();
        }
    }

    @Override
    public void removeNodeChildren(T id) {
        Node<T> node = nodes.get(id);
        if (node != null && !node.children.isEmpty()) {
            for (Node<T> child : node.children)
                forget(child);
            node.children.clear();
            changed();
        }
    }

    @Override
    public void collapseChildren(T id) {
        setChildrenVisible(id, false);
    }

    @Override
    public void expandDirectChildren(T id) {
        setChildrenVisible(id, true);
    }

    @Override
    public List<T> getChildren(T id) {
        List<T> children = new ArrayList<T>();
        Node<T> node = nodes.get(id);
        if (node != null)
            for (Node<T> child : node.children)
                children.add(child.id);
        return children;
    }

    @Override
    public T getParent(T id) {
        Node<T> node = nodes.get(id);
        return node == null || node.parent == null ? null : node.parent.id;
    }

    @Override
    public ArrayList<T> getAllSiblings(T id) {
        ArrayList<T> siblings = new ArrayList<T>();
        Node<T> node = nodes.get(id);
        if (node != null)
            for (Node<T> sibling : siblingsOf(node))
                if (sibling != node)
                    siblings.add(sibling.id);
        return siblings;
    }

    @Override
    public int getLevel(T id) {
        int level = 0;
        // Counts parent links up to a root: a root is 0, and a child of a root's child is 2. An
        // unknown id throws a NullPointerException here.
        for (Node<T> node = nodes.get(id).parent; node != null; node = node.parent)
            level++;
        return level;
    }

    @Override
    public CTreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = nodes.get(id);
        boolean withChildren = !node.children.isEmpty();
        // Expanded is read from the first child alone; collapse and expand set every child alike.
        return new CTreeNodeInfo<T>(id, getLevel(id), withChildren, withChildren && node.children.get(0).visible);
    }

    @Override
    public List<T> getVisibleList() {
        List<T> visible = new ArrayList<T>();
        // Example: root A has children B (hidden) and C, and B has a visible child D; the result
        // is A, C, because D is never reached once B is skipped.
        addVisible(roots, visible);
        return visible;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    private void addVisible(List<Node<T>> level, List<T> visible) {
        for (Node<T> node : level) {
            if (node.visible) {
                visible.add(node.id);
                addVisible(node.children, visible);
            }
        }
    }

    private List<Node<T>> siblingsOf(Node<T> node) {
        return node.parent == null ? roots : node.parent.children;
    }

    private void forget(Node<T> node) {
        nodes.remove(node.id);
        for (Node<T> child : node.children)
            forget(child);
    }

    private void setChildrenVisible(T id, boolean visible) {
        Node<T> node = nodes.get(id);
        // An unknown id or a node without children changes nothing and sends no event.
        if (node != null && !node.children.isEmpty()) {
            for (Node<T> child : node.children)
                child.visible = visible;
            changed();
        }
    }

    private void changed() {
        for (DataSetObserver observer : observers)
            observer.onChanged();
    }
}
