/*
 * Role name strings. ROLES holds only EDITOR and VIEWER, so OWNER is left out of it.
 */
package selveria.c3d.cloud.common.client.model;

/**
 * Cloud Roles interface.
 * 
 */
public interface ICloudRoles {

    public static final String EDITOR = "EDITOR";
    public static final String VIEWER = "VIEWER";
    public static final String OWNER = "OWNER";

    public static final String[] ROLES = { EDITOR, VIEWER };
}
