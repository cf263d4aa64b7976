/*
 * Minimal read-only identity of a user or group principal.
 */
package selveria.c3d.cloud.common.client.model;

/**
 * Cloud principal interface.
 * 
 */
public interface ICloudPrincipal {

    String getPrincipalName();

    String getPrincipalId();

    String getPrincipalType();
}
