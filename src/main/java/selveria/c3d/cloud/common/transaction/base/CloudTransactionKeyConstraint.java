/*
 * Empty base type for key constraints; an entry chooses the element name of each subclass by its
 * runtime class.
 */
package selveria.c3d.cloud.common.transaction.base;

public class CloudTransactionKeyConstraint {

}
