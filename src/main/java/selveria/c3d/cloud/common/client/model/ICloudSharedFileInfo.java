/*
 * Identifies a shared file together with its project and project role.
 */
package selveria.c3d.cloud.common.client.model;

public interface ICloudSharedFileInfo {

	String getProjectRole();

	String getProjectId();

	String getSharedFileId();

}
