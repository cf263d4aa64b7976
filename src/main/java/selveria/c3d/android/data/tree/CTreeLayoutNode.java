package selveria.c3d.android.data.tree;

/**
 * Class to capture items for a particular node
 */
public class CTreeLayoutNode {

    // Class Id
    private String classId;

    // Component Id
    private String componentId;

    // Label
    private String label;

    // Used to capture whether more elements
    private boolean isLoadMore;

    /**
     * Node with class, component and label
     *
     * @param classId     Class Id of the node
     * @param componentId Component Id of the node
     * @param label       Label of the node
     */
    CTreeLayoutNode(String classId, String componentId, String label) {
        this.classId = classId;
        this.componentId = componentId;
        this.label = label;
    }

    /**
     * Node without a label. Simply set the component ID to the label.
     *
     * @param classId     Class Id of the node
     * @param componentId Component Id of the node
     */
    CTreeLayoutNode(String classId, String componentId) {
        this.classId = classId;
        this.componentId = componentId;
        // The two-argument constructor falls back to the component id as the label.
        this.label = componentId;
    }

    /**
     * Constructor used for the "Load More..." node
     */
    CTreeLayoutNode(boolean loadMore) {
        // A "Load More..." node leaves the class id and component id null.
        this.isLoadMore = loadMore;
        this.label = "Load More...";
    }

    /**
     * Set the value for the isLoadMore field
     */
    public void setLoadMore() {
        this.isLoadMore = true;
    }

    /**
     * @return the value of the label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * @return the object component Id
     */
    public String getComponentId() {
        return this.componentId;
    }

    /**
     * @return the class id
     */
    public String getClassId() {
        return this.classId;
    }

    /**
     * @return the loadable field
     */
    public boolean isLoadMore() {
        return this.isLoadMore;
    }

    /**
     * Text shown for the node
     */
    @Override
    public String toString() {
        // This is the text shown for the node, e.g. "Valve : V1". A "Load More..." node shows
        // nulls.
        return this.classId + " : " + this.label;
    }

}
