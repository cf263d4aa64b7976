/*
 * Holds a tree of named configuration nodes: each node keeps string attributes and, per child
 * name, a list of child nodes, with both maps keyed by upper-cased names so every lookup ignores
 * case. Path methods split a slash-separated path into segments and walk it level by level,
 * carrying all nodes matched so far, so one path can fan out across sibling lists.
 * setElementByPath builds missing levels and merges the final element into existing siblings
 * through addReaderNodes, which matches nodes by their id attribute; the get methods only read.
 * Child lists are stored and handed out by reference, so callers share them with the tree.
 */
package com.selveria.c3d.core.resource.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CReaderObject {

    /**
     * Maps an upper-cased child name to the list of children with that name; a list passed in for
     * a new name is kept as given, not copied.
     */
    private HashMap nodes = new HashMap(10, 0.5f);
    /**
     * Maps an upper-cased attribute name to its string value.
     */
    private HashMap attributes = new HashMap(10, 0.5f);
    private String readerName = "";
    private String readerText = "";
    private boolean isIncludeText = false;
    /**
     * Attribute name read by toString; like every attribute it is stored upper-cased.
     */
    public static final String ELEMENTNAME = "elementname";
    public static final String ATTRIBUTENAME = "attributename";

    public CReaderObject() {
    }

    /**
     * setElementByPath uses this constructor to name each intermediate level it creates after its
     * path segment.
     */
    public CReaderObject(String newReaderName) {
        readerName = newReaderName;
    }

    public void addNode(String nodeName, ArrayList<CReaderObject> newNodes) {
        addNode(nodeName, newNodes, false);
    }

    /**
     * With forceAdd the given list replaces any existing one; otherwise a new name stores newNodes
     * itself, and an existing name gets its items appended, leaving newNodes unchanged. Adding [b]
     * under "x" and then [c] under "X" gives one list [b, c] held under "X".
     */
    public void addNode(String nodeName, ArrayList<CReaderObject> newNodes, boolean forceAdd) {
        // caseless insertion
        nodeName = nodeName.toUpperCase();
        if (forceAdd) {
            nodes.put(nodeName, newNodes);
        } else {
            Object todes = nodes.get(nodeName);

            if (todes == null) {
                nodes.put(nodeName, newNodes);
            } else {
                ((ArrayList) todes).addAll(newNodes);
            }
        }
    }

    /**
     * Returns null both when the name is absent and when its list is empty.
     */
    public CReaderObject getNode(String nodeName) {
        // caseless lookup
        nodeName = nodeName.toUpperCase();
        ArrayList list = (ArrayList) nodes.get(nodeName);
        return (list == null || list.isEmpty()) ? null : (CReaderObject) list.get(0);
    }

    /**
     * Drops every child under the name at once.
     */
    public void removeNode(String nodeName) {
        // caseless removal
        nodeName = nodeName.toUpperCase();
        nodes.remove(nodeName);
    }

    public void removeAllNodes() {
        nodes.clear();
    }

    public String getName() {
        return readerName;
    }

    /**
     * A null path or element does nothing.
     */
    public void setElementByPath(String path, CReaderObject element) {
        if (path == null || element == null) {
            return;
        }

        // trim it
        path = path.trim();

        // trim trailing slashes
        if (path.endsWith("/")) {
            // Only one trailing slash is removed, so "a//" still ends in an empty segment, which
            // is looked up under the key "".
            path = path.substring(0, path.length() - 1);
        }

        // now parse the path
        ArrayList processNodes = new ArrayList();
        processNodes.add(this);

        int index = 0;
        boolean lastNode = false;

        // Each pass handles the next segment; the text after the last slash sets lastNode, so the
        // loop ends after that pass.
        while (!lastNode) {
            String tonRead;

            if ((index = path.indexOf('/')) != -1) {
                final int indexPlus = index + 1;
                tonRead = path.substring(0, index);
                path = path.substring(indexPlus);
            } else {
                tonRead = path;
                lastNode = true;
            }

            ArrayList found = null;
            ArrayList first = null;

            // Gathers the segment's children from every current node. found takes the first
            // non-null list as it is and is copied only when a second non-null list arrives, so
            // appending never alters a node's stored list. With branches holding [p] and [q],
            // found becomes a new list [p, q] while first stays the stored [p].
            for (Iterator processor = processNodes.iterator(); processor.hasNext();) {
                CReaderObject reader = (CReaderObject) processor.next();
                ArrayList children = reader.getNodes(tonRead);

                if (found == null) {
                    found = children;
                    first = children;
                } else if (children != null) {
                    if (found == first) {
                        found = new ArrayList(first);
                    }
                    for (Iterator child = children.iterator(); child.hasNext();) {
                        found.add(child.next());
                    }
                }
            }

            // Runs only when no current node has the segment: each current node then gets a fresh
            // child named after it, or at the last segment the same element instance, so one
            // element can end up under several parents.
            if (found == null) {
                // no valid nodes found, create them below every current node
                ArrayList end = new ArrayList();
                Iterator processor = processNodes.iterator();

                while (processor.hasNext()) {
                    CReaderObject next;

                    if (lastNode) {
                        next = element;
                    } else {
                        next = new CReaderObject(tonRead);
                    }

                    ArrayList newChildren = new ArrayList();
                    newChildren.add(next);
                    ((CReaderObject) processor.next()).addNode(tonRead, newChildren, true);
                    end.add(next);
                }

                processNodes = end;
            } else {
                if (lastNode) {
                    // exists already we need to add the new nodes of the element to it
                    int before = found.size();
                    // addReaderNodes either merges element into a sibling with the same id,
                    // leaving the size unchanged, or appends it to found.
                    addReaderNodes(found, element);
                    // An append into a combined copy would be lost, so it is repeated on first,
                    // the stored list of the first branch that had the segment; when found ==
                    // first the append already reached stored data. With stored [p] and [q] and an
                    // element without id, the copy grows from 2 to 3 and element is added to the
                    // list holding p only.
                    if (found != first && found.size() > before) {
                        first.add(element);
                    }
                }

                // Only existing children go forward; current nodes lacking the segment get nothing
                // created under them.
                processNodes = found;
            }
        }
    }

    /**
     * If newReaderNode has an id attribute and a node in the list has an equal id, the first such
     * match takes all its attributes, overwriting same-named ones, and each of its children is
     * merged the same way into the match's list of that name. Otherwise newReaderNode is appended,
     * so a node without id is always added even when an equal one exists.
     */
    private void addReaderNodes(ArrayList<CReaderObject> currentReaderNodes, CReaderObject newReaderNode) {
        Iterator nodes = currentReaderNodes.iterator();
        boolean updatedExistingNode = false;
        String nodeID = newReaderNode.getAttribute("id");

        if (nodeID != null) {
            while ((!updatedExistingNode) && nodes.hasNext()) {
                CReaderObject currentNode = (CReaderObject) nodes.next();
                String currentNodeID = currentNode.getAttribute("id");

                if ((currentNodeID != null) && currentNodeID.equals(nodeID)) {
                    updatedExistingNode = true;

                    // first move all attributes over
                    Iterator attributeKeys = newReaderNode.getAttributeKeys();

                    while (attributeKeys.hasNext()) {
                        String aKey = (String) attributeKeys.next();
                        currentNode.addAttribute(aKey, newReaderNode.getAttribute(aKey));
                    }

                    // walk all nodes of the reader
                    Iterator nodeKeys = newReaderNode.getNodeKeys();

                    while (nodeKeys.hasNext()) {
                        String aKey = (String) nodeKeys.next();
                        ArrayList toProcess = newReaderNode.getNodes(aKey);
                        // Ensures the match has a list under this name before merging; addNode
                        // stores the given empty list because the name is new.
                        if (currentNode.getNodes(aKey) == null) {
                            currentNode.addNode(aKey, new ArrayList<CReaderObject>());
                        }

                        for (Iterator processor = toProcess.iterator(); processor.hasNext();) {
                            CReaderObject newInnerReader = (CReaderObject) processor.next();
                            // getNodes is called each time to fetch the stored list, so recursive
                            // appends land in the match itself rather than in a copy.
                            addReaderNodes(currentNode.getNodes(aKey), newInnerReader);
                        }
                    }
                }
            }
        }

        if (!updatedExistingNode) {
            currentReaderNodes.add(newReaderNode);
        }
    }

    /**
     * Returns the first node found at the path, or null. Path handling matches setElementByPath. A
     * branch that lacks an intermediate segment is skipped; when every branch lacks it, the
     * exception raised inside the try is swallowed and turned into null. A null path throws before
     * the try.
     */
    public CReaderObject getElementByPath(String path) {
        // trim it
        path = path.trim();

        // trim trailing slashes
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // now parse the path
        ArrayList processNodes = new ArrayList();
        processNodes.add(this);

        int index = 0;

        try {
            while ((index = path.indexOf('/')) != -1) {
                // get the first subnode
                String tonRead = path.substring(0, index);
                // iterate over existing nodes
                Iterator processor = processNodes.iterator();

                processNodes = null;

                while (processor.hasNext()) {
                    CReaderObject reader = (CReaderObject) processor.next();

                    if (processNodes == null) {
                        // copyOf keeps later appends from other branches out of the first branch's
                        // stored list; a branch without the segment adds nothing, and the next
                        // branch fills the list while it is still null.
                        processNodes = copyOf(reader.getNodes(tonRead));
                    } else if (reader.getNodes(tonRead) != null) {
                        for (Iterator childern = reader.getNodes(tonRead).iterator(); childern.hasNext();) {
                            processNodes.add(childern.next());
                        }
                    }
                }

                // now cut the first part out...
                final int indexPlus = index + 1;
                path = path.substring(indexPlus);
            }

            // now loop over the resulting nodes and get the last part of the path
            for (Iterator processor = processNodes.iterator(); processor.hasNext();) {
                CReaderObject reader = (CReaderObject) processor.next();
                ArrayList result = reader.getNodes(path);

                if (result != null) {
                    Iterator end = result.iterator();

                    if (end.hasNext()) {
                        return (CReaderObject) end.next();
                    }
                }
            }
        } catch (Exception e) {
            // path could not be resolved
        }

        return null;
    }

    /**
     * Collects every node at the path across all branches, in branch order. A path that matches
     * nothing gives an empty iterator; null comes back only if an exception is raised during the
     * walk, and a null path throws before the try.
     */
    public Iterator<CReaderObject> getElementsByPath(String path) {
        // trim it
        path = path.trim();

        // trim trailing slashes
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        // now parse the path
        ArrayList processNodes = new ArrayList();
        processNodes.add(this);

        int index = 0;

        try {
            while ((index = path.indexOf('/')) != -1) {
                // get the first subnode
                String tonRead = path.substring(0, index);
                // iterate over existing nodes
                Iterator processor = processNodes.iterator();

                processNodes = null;

                while (processor.hasNext()) {
                    CReaderObject reader = (CReaderObject) processor.next();

                    if (processNodes == null) {
                        processNodes = copyOf(reader.getNodes(tonRead));
                    } else {
                        ArrayList arrayList = reader.getNodes(tonRead);

                        if (arrayList != null) {
                            Iterator iterator = arrayList.iterator();

                            while (iterator.hasNext()) {
                                processNodes.add(iterator.next());
                            }
                        }
                    }
                }

                // Unlike getElementByPath, a level no branch has becomes an empty list, so the
                // walk finishes with an empty result instead of an exception.
                if (processNodes == null) {
                    processNodes = new ArrayList();
                }

                // now cut the first part out...
                final int indexPlus = index + 1;
                path = path.substring(indexPlus);
            }

            // now loop over the resulting nodes and get the last part of the path
            ArrayList result = null;
            ArrayList first = null;

            // Same copy-on-second-list rule as in setElementByPath; with a single matching branch
            // the iterator runs over that node's stored list itself.
            for (Iterator processor = processNodes.iterator(); processor.hasNext();) {
                CReaderObject reader = (CReaderObject) processor.next();

                if (result == null) {
                    result = reader.getNodes(path);
                    first = result;
                } else {
                    ArrayList arrayList = reader.getNodes(path);

                    if (arrayList != null) {
                        if (result == first) {
                            result = new ArrayList(first);
                        }
                        Iterator iterator = arrayList.iterator();

                        while (iterator.hasNext()) {
                            result.add(iterator.next());
                        }
                    }
                }
            }

            if (result == null) {
                result = new ArrayList();
            }

            return result.iterator();
        } catch (Exception e) {
            // path could not be resolved
        }

        return null;
    }

    /**
     * Returns the stored list itself, or null when the name is absent; changing it changes this
     * node.
     */
    public ArrayList<CReaderObject> getNodes(String nodeName) {
        // caseless lookup
        nodeName = nodeName.toUpperCase();
        return (ArrayList) nodes.get(nodeName);
    }

    /**
     * Shallow copy that passes null through, so callers can still test for a missing level.
     */
    private static ArrayList copyOf(ArrayList list) {
        return list == null ? null : new ArrayList(list);
    }

    /**
     * Exposes the internal map itself, with upper-cased keys.
     */
    public HashMap getNodesMap() {
        return nodes;
    }

    public Iterator getNodes() {
        return nodes.values().iterator();
    }

    public Iterator getNodeKeys() {
        return nodes.keySet().iterator();
    }

    /**
     * Names are upper-cased, so "id" and "ID" are one attribute and a second add replaces the
     * value.
     */
    public void addAttribute(String attrName, String newXValue) {
        // caseless insertion
        attrName = attrName.toUpperCase();
        attributes.put(attrName, newXValue);
    }

    public String getAttribute(String attrName) {
        // caseless lookup
        attrName = attrName.toUpperCase();
        return (String) attributes.get(attrName);
    }

    public void removeAttribute(String attrName) {
        // caseless removal
        attrName = attrName.toUpperCase();
        attributes.remove(attrName);
    }

    public Iterator getAttributeKeys() {
        return attributes.keySet().iterator();
    }

    @Override
    public String toString() {
        // Without an ELEMENTNAME attribute it falls back to Object's default text.
        String result = getAttribute(ELEMENTNAME);

        if (result != null) {
            return result;
        } else {
            return super.toString();
        }
    }

    /**
     * HashMap.clone copies only the maps, so the clone and this node share the same child lists
     * and child objects: adding to an existing list through either shows in both, while putting a
     * new name or attribute affects only one.
     */
    public CReaderObject cloneObject() {
        CReaderObject result = new CReaderObject();

        result.attributes = (HashMap) attributes.clone();
        result.nodes = (HashMap) nodes.clone();
        result.readerName = new String(readerName.toCharArray());
        return result;
    }

    public void setReaderText(String i_structureText) {
        readerText = i_structureText;
    }

    public String getReaderText() {
        return readerText;
    }

    public void setIsIncludeText(boolean isIncludeText) {
        this.isIncludeText = isIncludeText;
    }

    public boolean isIncludeText() {
        return isIncludeText;
    }
}
