package selveria.c3d.core.kernel.admin.base;

/**
 * Constant values repeat across groups: EMPTY and AGGREGATE are 1, NOT_EMPTY and POPULATE are 2. A
 * value alone does not tell which constant was meant.
 */
public class CProjectKernelEvent {

    /**
     * The relations state is EMPTY
     */
    public final static int EMPTY = 1;
    /**
     * The relations state is NOT_EMPTY
     */
    public final static int NOT_EMPTY = 2;
    /**
     * The relations data was POPULATED
     */
    public final static int POPULATE = 2;
    /**
     * The relations data was DEPOPULATED
     */
    public final static int DEPOPULATE = 3;
    /**
     * The Data was AGGREGATED
     */
    public final static int AGGREGATE = 1;
    /**
     * Delete the container event
     */
    public final static int DELETE_CONTAINER = 4;
    /**
     * Edit container event
     */
    public final static int EDIT_CONTAINER = 5;
    /**
     * Others
     */
    public final static int OTHER = 6;
    /**
     * Delete relations event
     */
    public final static int DELETE_RELATIONS = 7;
    /**
     * Event type
     */
    private int type;
    /**
     * The action that occurred
     */
    private int action;
    /**
     * Whether the event is serialized
     */
    private boolean serialized;

    /**
     * Initialize the project kernel event with the given values
     *
     * @param type the change type
     * @param action the action that occurred
     */
    public CProjectKernelEvent(int type, int action) {
        this.type = type;
        this.action = action;
        // This constructor always marks the event as not serialized.
        serialized = false;
    }

    /**
     * Initialize the project kernel event with the given values
     *
     * @param type the change type
     * @param action the action that occurred
     * @param serialized whether the event is serialized
     */
    public CProjectKernelEvent(int type, int action, boolean serialized) {
        this.type = type;
        this.action = action;
        // Only type can be changed later; action and serialized are fixed at construction.
        this.serialized = serialized;
    }

    /**
     * Returns the type
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the change type
     *
     * @param type The type to set
     */
    public void setType(int type) {
        // Type is the only field with a setter.
        this.type = type;
    }

    /**
     * Returns the action
     */
    public int getAction() {
        return action;
    }

    /**
     * Returns whether the event is serialized or not
     */
    public boolean isSerialized() {
        return serialized;
    }
}
