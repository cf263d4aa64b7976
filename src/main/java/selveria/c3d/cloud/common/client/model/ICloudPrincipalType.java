/*
 * Principal type strings; TYPES holds both, USER first and GROUP second.
 */
package selveria.c3d.cloud.common.client.model;

/**
 * Cloud principal type interface.
 * 
 */
public interface ICloudPrincipalType {

    public static final String USER = "USER";
    public static final String GROUP = "GROUP";

    public static final String[] TYPES = { USER, GROUP };

}
