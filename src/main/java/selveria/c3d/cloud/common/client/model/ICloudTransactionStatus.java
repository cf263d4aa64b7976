/*
 * Display strings for transaction states. Constant names differ from their values, such as PENDING
 * holding "PENDING APPROVAL".
 */
package selveria.c3d.cloud.common.client.model;

/**
 * Cloud transactions status interface.
 * 
 */
public interface ICloudTransactionStatus {

    public static final String STAGED_FOR_COMMIT = "PENDING SUBMISSION";
    public static final String PENDING = "PENDING APPROVAL";
    public static final String APPROVED = "APPROVED";
    public static final String REJECTED = "REJECTED";

}
