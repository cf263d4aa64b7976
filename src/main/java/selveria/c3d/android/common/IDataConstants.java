/*
 * Shared string keys and labels used across the app. CListDisplay checks table names for
 * quantitiesTable and offers propAndQuant as the extra combined choice.
 */
package selveria.c3d.android.common;

/**
 * This interface contains common data stuff used across the application.
 *
 *
 */
public interface IDataConstants {

	String PIN = "Pin";
	String PINTYPE = "Type";
	String NEWPIN = "Create";
	String EDITPIN = "Update";
	String VERIFYPIN = "Verify";
	String propAndQuant = "ALL";
	String PinDesription = "description";

	String ROOT_NODES = "root_nodes";
	String fileId = "fileId";

    String ISDRAWING = "IsDrawing";
    String DOCUMENTS = "Documents";
    String JOBCARD = "JobCard";
    String TRANSACTIONS = "transactions";
    String LOAD_MORE_NODES = "More...";
    String oneTable="One";
    /**
     * Matched with contains, so any name that includes this suffix counts as a quantities table.
     */
    String quantitiesTable="_quantities";
    String ISCOMBINED = "isCombined";
}
