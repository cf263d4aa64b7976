package selveria.c3d.cloud.common.client.model;

/**
 * A user found by a cloud user search. No caller reads its members.
 */
public class CCloudUserInfo {
}
