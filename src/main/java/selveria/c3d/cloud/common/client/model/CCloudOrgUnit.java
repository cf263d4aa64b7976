package selveria.c3d.cloud.common.client.model;

/**
 * An organisation unit (group) of the cloud. No caller reads its members.
 */
public class CCloudOrgUnit {
}
