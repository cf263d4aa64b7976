package selveria.c3d.cloud.common.client.model;

/**
 * A project whose files are shared on the cloud. No caller reads its members.
 */
public class CCloudSharedProject {
}
