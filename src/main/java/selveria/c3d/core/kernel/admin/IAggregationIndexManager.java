package selveria.c3d.core.kernel.admin;

/**
 * Contains methods needed for adding, removing an aggregation index into the
 * Project Hierarchy
 */
public interface IAggregationIndexManager {

    /**
     * Key for this manager, in the same style as the other context IDs.
     */
    public final static String ID = "AGGREGATION_INDEX_MANAGER";

    /**
     * Automatically create an aggregation index for the current library
     */
    public void createAggregationIndex() throws Exception;

    /**
     * Returns whether the current library is aggregated or not
     */
    public boolean isAggregated();
}
