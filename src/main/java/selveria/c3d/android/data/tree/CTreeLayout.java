package selveria.c3d.android.data.tree;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import selveria.c3d.android.R;
import selveria.c3d.android.common.C3DBaseAppActivity;
import selveria.c3d.android.database.IDBAndroidConnection;
import selveria.c3d.android.graphics.C3DSceneActivity;
import selveria.c3d.graphics.selection.highlight.base.I3DHighlightManager;

import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.database.dbengine.IConnection;
import com.selveria.c3d.core.database.dbengine.IDBEngine;
import com.selveria.c3d.core.database.dbengine.IResultSet;
import com.selveria.c3d.core.geometry.CComponent;
import com.selveria.c3d.core.geometry.CContainer;
import com.selveria.c3d.core.kernel.ISearchEngine;
import com.selveria.c3d.core.sql.CSQLFieldString;
import com.selveria.c3d.core.sql.CSQLSelect;
import com.selveria.c3d.core.sql.CSQLType;
import com.selveria.c3d.core.sql.constraint.CSQLInConstraint;
import com.selveria.c3d.core.sql.expression.CSQLConstantExpression;
import com.selveria.c3d.core.sql.expression.CSQLFieldExpression;
import com.selveria.c3d.core.sql.tablesource.CSQLTableSourceString;
import com.selveria.c3d.core.sql.value.CSQLVarcharValue;
import com.selveria.c3d.graphics.core.camera.I3DCamera;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Class used to create a tree layout for Android
 */
public class CTreeLayout extends Fragment {

    // Logging
    private static final String TAG = "CTreeLayout";

    // Whether the tree is shown for a drawing
    private boolean isDrawing;

    // State manager for Tree
    private CTreeStateManager<CTreeLayoutNode> treeStateManager = null;

    // Tree builder
    private CTreeViewBuilder<CTreeLayoutNode> treeBuilder;

    // Tree view list
    private CTreeViewList treeViewList;

    // Tree view adapter
    private CTreeLayoutViewAdapter treeAdapter;

    // Root nodes of the tree
    private ArrayList<String> rootNodes;

    // Collapsed value for tree loaded
    private boolean collapsible;

    // Determine whether the list is truncated
    private boolean truncatedList = false;

    // Store leftover component list
    private ArrayList<CComponent> tempExtraElements = null;

    // Tree display state
    private boolean treeDisplayed;

    // Parent view
    private View view = null;

    // Previous item clicked
    private View previousItem = null;

    // Context objects used by the tree
    CDummyActivity tempActivty = new CDummyActivity();
    /**
     * These handles are looked up by name once, when the fragment object is constructed and before
     * onCreate runs. Every later call to the search engine, database engine, highlight manager,
     * camera or connection manager goes through them.
     */
    private IContextObject searchEngine = tempActivty.getContextObject("SEARCH_ENGINE");
    private IContextObject dbEngine = tempActivty.getContextObject("DB_ENGINE");
    private IContextObject highlightManager = tempActivty.getContextObject("GRAPHIC_HIGHLIGHT_MANAGER");
    private IContextObject camera = tempActivty.getContextObject("3D_CAMERA");
    private IContextObject connectionManager = tempActivty.getContextObject("CONNECTION_MANAGER");

    // Store the collapsible flag and pass it on to the tree view
    protected final void setCollapsible(boolean collapsible) {
        // treeViewList must already be inflated, so this is only valid from onCreateView onward.
        this.collapsible = collapsible;
        this.treeViewList.setCollapsible(collapsible);
    }

    /**
     * Default onCreate method for fragments.
     *
     * @param savedInstanceState Parameters passed between fragment creations
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Default onCreateView to inflate the XML layout and present the user
     * with the tree layout.
     *
     * @param inflater           The layout inflater factory
     * @param container          The space in which to place the view
     * @param savedInstanceState The state of the last fragment from which
     *                           we are passing data
     * @return The new view that is displayed on the screen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialize the view
        view = inflater.inflate(R.layout.tree_layout_fragment, container, false);
        // The list view is looked up again on every onCreateView, because each call inflates a new
        // view.
        treeViewList = (CTreeViewList) view.findViewById(R.id.mainTreeView); // get the listview

        // The state manager, builder, root nodes and adapter are built only on the first
        // onCreateView. When the view is created again, the existing adapter and tree state are
        // reattached, so expanded branches survive.
        if (treeAdapter == null) {
            treeStateManager = new CInMemoryTreeStateManager<CTreeLayoutNode>();
            treeBuilder = new CTreeViewBuilder<CTreeLayoutNode>(treeStateManager);
            // The fragment must be created with an arguments Bundle. addRootNodes also needs it to
            // hold "root_nodes".
            isDrawing = getArguments().getBoolean("IsDrawing", false);

            //Initialize the rootNodes
            addRootNodes();

            // The adapter takes getActivity() from this fragment, so it can only be built while
            // the fragment is attached.
            treeAdapter = new CTreeLayoutViewAdapter(this, treeStateManager);
        }

        treeViewList.setAdapter(treeAdapter);
        setCollapsible(true);
        // This is cleared in onDestroyView, so isTreeDisplayed reports whether a view currently
        // exists.
        treeDisplayed = true;

        treeViewList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    // A node is only expanded when it has no children loaded yet. Clicking an
                    // already expanded node only highlights it and opens its related tables.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // Declaring and initializing the tree node id
                        CTreeLayoutNode treeId = treeAdapter.getLayoutItemId(position);

                        // Declare and initialize the depth of the clicked node
                        int depth = treeStateManager.getLevel(treeId);

                        //List of children to actual object component
                        List<CTreeLayoutNode> listOfChildren = treeStateManager.getChildren(treeId);

                        //If there are no children nodes
                        if (listOfChildren == null || listOfChildren.size() == 0) {

                            // A "Load More..." node adds the leftover elements to its parent
                            if (isLoadMoreNodes(treeId) && tempExtraElements != null) {
                                // If we are loading more, then remove the "Load More..."
                                CTreeLayoutNode parentNode = treeStateManager.getParent(treeId);
                                treeStateManager.removeNodeRecursively(treeId);
                                addExtraChildren(parentNode);
                                // The removed node stands for no object: nothing to highlight or open
                                return;
                            } else {
                                //Add the children of the node
                                addDirectChildren(parent, depth, treeId);
                            }
                        }

                        String classId = treeId.getClassId();
                        String componentId = treeId.getComponentId();

                        // Highlight the clicked item
                        highlight(classId, componentId);

                        // Open the list of tables that relate to the clicked object
                        openObjectRelatedTablesList(classId, componentId);

                        // Highlight the clicked row in the list
                        treeAdapter.highlightItem(treeStateManager.getNodeInfo(treeId), view);
                    }

                });
        // Finally, return the view
        return view;
    }

    /**
     * Method to highlight an item in the tree
     *
     * @param classId     ID of the class of the item we are going to highlight
     * @param componentId ID of the component we are going to highlight
     */
    private void highlight(String classId, String componentId) {
        // Only a component that has a bounding box is highlighted and zoomed to.
        CComponent component = ((ISearchEngine) searchEngine.getObject()).getComponent(classId, componentId);

        if (component != null && component.getBoundingBox() != null) {
            try {
                ((I3DHighlightManager) highlightManager.getObject()).highlight(component);
                ((I3DCamera) camera.getObject()).zoomToObject(component);
            } catch (Exception ex) {
                // A failure in highlight or zoom is printed and swallowed, so the click still
                // opens the related tables list and highlights the row.
                ex.printStackTrace();
            }

        }
    }

    /**
     * Function to add the direct children of a tree node
     */
    private void addDirectChildren(AdapterView<?> parent, int depth, CTreeLayoutNode treeId) {

        // Children of every sibling are removed first, so only the clicked branch stays expanded
        // at this level.
        unloadSiblings(treeId);

        ArrayList<String> classesArrayList = new ArrayList<String>();
        ArrayList<Integer> numberOfObjectsWithClassArrayList = new ArrayList<Integer>();

        Boolean notEqual = false; // Whether the clicked node is a grouping node

        // A grouping node is recognised by its Component Id being NULL
        // Declare and initialize the class id and component id of the clicked node
        String classIdOfClickedNode = treeId.getClassId();
        String componentOfClickedNode = treeId.getComponentId();

        String componentIdFound = null;
        String classIdFound = null;

        String componentIdOfParent = null;
        String classIdOfParent = null;

        // Declaring the ArrayList for a particular tree node
        ArrayList<CComponent> arrayListOfChild = null;

        // Check if the component related to the ID is NULL
        // For a grouping node, the component ID is NULL
        if (componentOfClickedNode == null) {
            // A grouping node has a null component id. Its children must come from the nearest
            // ancestor that has a component id.
            notEqual = true;
            // First, find the first non-empty component ID and class ID
            CTreeLayoutNode tempTreeId = treeId;
            // depth counts the levels left above the current node. The walk stops at level 0 so
            // getParent is never asked for a root's parent. For a grouping node at depth 2 whose
            // parent has an id, one step is taken and depth ends at 1.
            while (componentIdFound == null && depth != 0) {
                tempTreeId = treeStateManager.getParent(tempTreeId);
                componentIdFound = tempTreeId.getComponentId();
                classIdFound = tempTreeId.getClassId();

                depth--;
            }

            // If the component is null and the depth is zero, do nothing
            if (componentIdFound == null && depth == 0) {
                // No ancestor has a component id, so there is nothing to enumerate.
                return;
            }

            // Pass the parent component ID and class ID
            // so we can add appropriate children
            componentIdOfParent = componentIdFound;
            classIdOfParent = classIdFound;
        }

        // Initialize the array list of children
        if (notEqual) {
            // Grouping node
            arrayListOfChild = getGroupingNodeElements(classIdOfClickedNode,
                    classIdOfParent, componentIdOfParent);
        } else {
            // Non-grouping node
            arrayListOfChild = getNonGroupingNodeElements(
                    classIdOfClickedNode, componentOfClickedNode);
        }

        // Count the children per class id
        if (arrayListOfChild.size() != 0) {
            // This counts children per class in first-seen order. Child classes A, B, A give
            // classes [A, B] and counts [2, 1].
            for (int i = 0; i < arrayListOfChild.size(); i++) {
                // check the class id vs the classes ArrayList
                // If not there, add it and set the object count
                // Otherwise, increment the object count
                CComponent component = arrayListOfChild.get(i);
                String classId = component.getClassId();
                int index = classesArrayList.indexOf(classId);
                if (index == -1) {
                    classesArrayList.add(classId);
                    numberOfObjectsWithClassArrayList.add(1);
                } else {
                    int newCount = numberOfObjectsWithClassArrayList.get(index) + 1;
                    numberOfObjectsWithClassArrayList.set(index, newCount);
                }
            }
        }
        // addChildrenToTree chooses between direct child nodes (one class) and grouping nodes
        // (several classes).
        addChildrenToTree(arrayListOfChild, classesArrayList, numberOfObjectsWithClassArrayList, treeId);
    }

    /**
     * Function to add more elements to an already-loaded tree layout
     * node.
     */
    private void addExtraChildren(CTreeLayoutNode parentNode) {
        // Add up to 200 of the leftover elements as children of the parent;
        // anything beyond that stays in tempExtraElements behind a new
        // "Load More..." node
        if (tempExtraElements.size() <= 200) {
            // tempExtraElements is only created from the part of a list past index 200, so it
            // always has at least one element. Truncation only happens when all children share one
            // class, so the first element's class id applies to all of them.
            String classId = tempExtraElements.get(0).getClassId();
            CComponent components[] = tempExtraElements.toArray(new CComponent[0]);
            HashMap labels = getLabels(classId, components);
            for (int i = 0; i < tempExtraElements.size(); i++) {
                String componentId = tempExtraElements.get(i).getComponentId();
                CTreeLayoutNode newchildNode = new CTreeLayoutNode(classId, componentId, (String) labels.get(componentId));
                treeBuilder.addRelation(parentNode, newchildNode);
            }

            // Once we're done with adding these, this list is no longer needed
            tempExtraElements = null;
        } else {
            // newList is a view backed by tempExtraElements. It is only read before the clear
            // below.
            List<CComponent> newList = tempExtraElements.subList(0, 200);
            String classId = newList.get(0).getClassId();
            CComponent components[] = tempExtraElements.toArray(new CComponent[0]);
            HashMap labels = getLabels(classId, components);
            for (int i = 0; i < newList.size(); i++) {
                String componentId = newList.get(i).getComponentId();
                CTreeLayoutNode newchildNode = new CTreeLayoutNode(classId, componentId, (String) labels.get(componentId));
                treeBuilder.addRelation(parentNode, newchildNode);
            }
            // The elements are copied out before clearing, because a subList of tempExtraElements
            // would be emptied by the clear. With 450 leftovers, this click adds 200 and keeps
            // 250, the next adds 200 and keeps 50, and the last adds 50.
            ArrayList<CComponent> newArrayList = new ArrayList<CComponent>();
            newArrayList.addAll(tempExtraElements);

            tempExtraElements.clear();

            // Keep only the elements that were not added yet
            tempExtraElements.addAll(newArrayList.subList(200, newArrayList.size()));

            // Add another node for "Load More..."
            CTreeLayoutNode newNode = new CTreeLayoutNode(true);
            treeBuilder.addRelation(parentNode, newNode);
        }
    }

    /**
     * Method to create an array list for children of non-grouping nodes
     */
    private ArrayList<CComponent> getNonGroupingNodeElements(String classIdOfClickedNode,
                                                             String componentOfClickedNode) {
        ArrayList<CComponent> arrayListOfChild = new ArrayList<CComponent>();
        // Only a CContainer has children. Any other component, or one that is not found, yields an
        // empty list.
        CComponent componentForEnumeration = ((ISearchEngine) searchEngine.getObject()).getComponent(classIdOfClickedNode, componentOfClickedNode);
        Enumeration enumerationOfElements;
        if (componentForEnumeration instanceof CContainer) {
            enumerationOfElements = ((CContainer) componentForEnumeration).getElements();
            while (enumerationOfElements.hasMoreElements()) {
                CComponent component = (CComponent) enumerationOfElements.nextElement();
                if (component != null) {
                    arrayListOfChild.add(component);
                }
            }
        }
        return arrayListOfChild;
    }

    /**
     * Method to obtain the array list for a grouping node
     */
    private ArrayList<CComponent> getGroupingNodeElements(String classIdOfClickedNode,
                                                          String classIdOfParent, String componentIdOfParent) {
        ArrayList<CComponent> arrayListOfChild = new ArrayList<CComponent>();
        Enumeration enumerationOfElements;
        // The grouping node's children are the parent component's elements, filtered by the
        // grouping node's class id.
        CComponent componentForEnumeration = ((ISearchEngine) searchEngine.getObject()).getComponent(classIdOfParent, componentIdOfParent);
        if (componentForEnumeration == null) {
            return arrayListOfChild;
        }
        if (componentForEnumeration instanceof CContainer) {
            enumerationOfElements = ((CContainer) componentForEnumeration).getElements();
            if (enumerationOfElements == null) {
                return null;
            }
            while (enumerationOfElements.hasMoreElements()) {
                CComponent component = (CComponent) enumerationOfElements.nextElement();
                if (component != null && classIdOfClickedNode.equals(component.getClassId())) {
                    arrayListOfChild.add(component);
                }
            }
        }
        return arrayListOfChild;
    }

    /**
     * Function that takes in a list of components, the corresponding list of class Ids
     * of those components, and an integer list of number of components for each class Id.
     * It uses these two to add the children for the tree node that has those components
     * in this list.
     */
    private void addChildrenToTree(ArrayList<CComponent> listOfComponents, ArrayList<String> classIds,
                                   ArrayList<Integer> numberOfComponentsWithClassId, CTreeLayoutNode id) {
        // If it's either grouping or a node, we treat
        // the elements slightly differently
        if (classIds.isEmpty()) {
            // No children were found, so nothing is added to the tree.
            return;
        }
        // When all children share one class, they are added directly, at most 200 at a time.
        if (classIds.size() == 1) {
            // Now that we have our array list,
            // we add each individual node as a child node
            //
            // First, we determine if we display the "Load More..."
            // option and save our parameters for when
            // we click on "Load More..." in the event we
            // have that
            if (listOfComponents.size() > 200) {
                // tempExtraElements holds the leftovers of the most recent truncated expansion
                // only. A later truncation replaces it. With 350 children, 200 are shown and 150
                // are kept.
                truncatedList = true;
                // Save some of the additional class ids/components
                tempExtraElements = new ArrayList<CComponent>();
                tempExtraElements.addAll(listOfComponents.subList(200, listOfComponents.size()));
                ArrayList<CComponent> newArrayList = new ArrayList<CComponent>();
                newArrayList.addAll(listOfComponents.subList(0, 200));
                listOfComponents = newArrayList;
            }

            // Get the class Id
            String classId = listOfComponents.get(0).getClassId();
            // Labels for the whole page are fetched in one query rather than one query per
            // component.
            CComponent components[] = new CComponent[listOfComponents.size()];
            listOfComponents.toArray(components);
            HashMap labels = getLabels(classId, components);

            for (int i = 0; i < listOfComponents.size(); i++) {
                String componentId = listOfComponents.get(i).getComponentId();
                CTreeLayoutNode newchildNode = new CTreeLayoutNode(classId, componentId, (String) labels.get(componentId));
                treeBuilder.addRelation(id, newchildNode);
            }
            if (truncatedList) {
                // Add the "Load More..." node
                CTreeLayoutNode truncationNode = new CTreeLayoutNode(true);
                treeBuilder.addRelation(id, truncationNode);
                // This is reset here so the next call starts untruncated.
                truncatedList = false;
            }
            return;
        }
        // Several classes each become a collapsed grouping node with a null component id and a
        // label such as "Valve (3)".
        if (classIds.size() > 1) {
            for (int i = 0; i < classIds.size(); i++) {
                String classId = classIds.get(i);
                CTreeLayoutNode newNode = new CTreeLayoutNode(classId, null, classId + " (" + numberOfComponentsWithClassId.get(i) + ")");
                treeBuilder.addRelation(id, newNode);
                treeStateManager.collapseChildren(newNode);
            }
            return;
        }
    }

    /**
     * Function used to unload children nodes of siblings if
     * they were expanded at any point
     */
    private void unloadSiblings(CTreeLayoutNode id) {
        // Only the children of siblings are removed. The siblings themselves stay in the tree.
        ArrayList<CTreeLayoutNode> listOfSiblings = treeStateManager.getAllSiblings(id);
        if (listOfSiblings != null) {
            for (int i = 0; i < listOfSiblings.size(); i++) {
                treeStateManager.removeNodeChildren(listOfSiblings.get(i));
            }
        }
    }

    /**
     * Determine if we are trying to load more children
     */
    private boolean isLoadMoreNodes(CTreeLayoutNode id) {
        if (id.isLoadMore()) {
            return true;
        }
        return false;
    }

    /**
     * This function takes all root nodes and adds the root
     * nodes according to the class ID and the component id.
     */
    private void addRootNodes() {
        // rootNodes comes from the "root_nodes" argument and must not be null.
        setRootNodes();

        for (int i = 0; i < rootNodes.size(); i++) {
            String currentClassId = rootNodes.get(i);

            // A class with no components (null) adds no root nodes. Each component becomes a
            // level-0 node, in the order returned.
            CComponent components[] = ((ISearchEngine) searchEngine.getObject()).getComponents(currentClassId);
            if (components != null) {
                HashMap labels = getLabels(currentClassId, components);
                for (int j = 0; j < components.length; j++) {
                    CTreeLayoutNode newNode = new CTreeLayoutNode(currentClassId,
                            components[j].getComponentId(), (String) labels.get(components[j].getComponentId()));
                    treeBuilder.sequentiallyAddNextNode(newNode, 0);
                }

            }
        }
    }

    /**
     * Function used to determine the label of an element given the
     * class Id and the component Id
     */
    private HashMap<String, String> getLabels(String classId, CComponent[] components) {

        // Set up the label list
        HashMap<String, String> labelList = new HashMap<String, String>();

        try {
            // Return a connection
            IConnection connection = ((IDBAndroidConnection) connectionManager.getObject()).returnConnection();

            // First, get the appropriate properties table
            String tableName = null;

            // The first table whose name contains the class id together with "_Properties" or
            // "_properties" is used as the label source.
            String[] tableNames = connection.getConnectionTableNames(null, IConnection.TABLES);

            if (tableNames != null) {
                for (String tempTableName : tableNames) {
                    if (tempTableName.contains(classId) && (tempTableName.contains("_Properties") || tempTableName.contains("_properties"))) {
                        tableName = tempTableName;
                        break;
                    }
                }
            }

            // Get the primary key
            String primaryKey;
            // "Component" and "Shape2D" (case-insensitive) use fixed key columns. Any other class
            // asks the connection for the primary key of the table found above.
            if (classId.equalsIgnoreCase("Component")) {
                primaryKey = "_component_id";
            } else if (classId.equalsIgnoreCase("Shape2D")) {
                primaryKey = "_shape2d_id";
            } else {
                primaryKey = ((IDBAndroidConnection) connectionManager.getObject()).returnConnection().getTablePrimaryKey(tableName);
            }

            CSQLTableSourceString fromTable = new CSQLTableSourceString(tableName);

            // Now, create the SQL query to only get elements of that table
            CSQLSelect selectStatement = new CSQLSelect();

            // Set up the primary key
            selectStatement.setDistinct(true);
            // The select is: DISTINCT key, Label FROM table WHERE key IN (component ids). The key
            // expression is reused in the IN constraint.
            CSQLFieldExpression primaryKeyExpression = new CSQLFieldExpression(
                    new CSQLFieldString(primaryKey));

            selectStatement.addSelectExpresssion(primaryKeyExpression);

            // Set up the label
            CSQLFieldExpression labelExpression = new CSQLFieldExpression(
                    new CSQLFieldString("Label"));

            selectStatement.addSelectExpresssion(labelExpression);

            // Add the table
            selectStatement.addFrom(fromTable);

            // Add the where constraint
            if (components != null && components.length > 0) {
                CSQLConstantExpression constantExpressions[] = new CSQLConstantExpression[components.length];
                for (int j = 0; j < components.length; j++) {
                    constantExpressions[j] = new CSQLConstantExpression(
                            new CSQLVarcharValue(CSQLType.createVarChar(200),
                                    components[j].getComponentId()));
                }

                CSQLInConstraint constraint = new CSQLInConstraint(
                        primaryKeyExpression, constantExpressions);
                // With no components there is no WHERE clause, so every row of the table is read.
                selectStatement.setWhere(constraint);
            }

            // Finally, execute the query
            IResultSet resultSet = ((IDBEngine) dbEngine.getObject()).executeQuery(selectStatement);

            // Store the label for each primary key, or the key itself if there is no label
            while (resultSet.next()) {
                // Keys are returned as strings and matched against getComponentId() when nodes are
                // built.
                String pKey = resultSet.getString(primaryKey);

                String labelString = resultSet.getString("Label");
                // A row with a null Label is shown by its key.
                if (labelString != null) {
                    labelList.put(pKey, labelString);
                } else {
                    labelList.put(pKey, pKey);
                }
            }

            resultSet.close();

            // If we have no hashtable elements, then we set the labels to
            // be equivalent to the component Ids
            if (labelList.size() == 0) {
                for (int i = 0; i < components.length; i++) {
                    labelList.put(components[i].getComponentId(), components[i].getComponentId());
                }
            }

            return labelList;

        } catch (Exception ex) {
            // On any exception, partial results are dropped and every component is labelled by its
            // own id.
            labelList.clear();
            // We should display the component ids in this case
            for (int i = 0; i < components.length; i++) {
                labelList.put(components[i].getComponentId(), components[i].getComponentId());
            }
        }

        return labelList;
    }

    /**
     * Set up the Root Nodes for the tree layout
     */
    private void setRootNodes() {
        rootNodes = getArguments().getStringArrayList(
                "root_nodes");
    }

    /**
     * Opens the object-relationship list to allow the user to
     * view objects of other tables that relate to the clicked
     * object.
     */
    private void openObjectRelatedTablesList(String classId,
                                             String componentId) {
        ((C3DSceneActivity) getActivity()).openObjectRelatedTablesListFromTree(classId, componentId);
    }

    /**
     * This private subclass is used only to reach getContextObject for the handles above.
     */
    private class CDummyActivity extends C3DBaseAppActivity { // dummy activity to access context objects

        @Override
        public IContextObject getContextObject(String contextObjName) {
            return super.getContextObject(contextObjName);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tree state and adapter remain. Only the flag reports that no view is shown.
        treeDisplayed = false;
    }

    public boolean isTreeDisplayed() {
        return treeDisplayed;
    }

}
