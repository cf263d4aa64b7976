package selveria.c3d.cloud.common.client.model;

/**
 * A company a cloud user belongs to. No caller reads its members.
 */
public class CCloudCompany {
}
