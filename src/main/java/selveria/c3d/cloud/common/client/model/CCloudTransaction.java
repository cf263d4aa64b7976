package selveria.c3d.cloud.common.client.model;

/**
 * A transaction committed on a shared file. No caller reads its members.
 */
public class CCloudTransaction {
}
