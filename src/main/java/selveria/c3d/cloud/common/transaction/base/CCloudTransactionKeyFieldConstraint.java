package selveria.c3d.cloud.common.transaction.base;

/**
 * Key constraint of an entry that is found by its key field alone.
 */
public class CCloudTransactionKeyFieldConstraint extends CloudTransactionKeyConstraint {
}
