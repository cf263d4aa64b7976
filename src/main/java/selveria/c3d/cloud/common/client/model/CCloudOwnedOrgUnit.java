package selveria.c3d.cloud.common.client.model;

/**
 * An organisation unit owned by a user. No caller reads its members.
 */
public class CCloudOwnedOrgUnit extends CCloudOrgUnit {
}
