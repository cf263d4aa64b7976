/*
 * A shared file with a version creation time, kept as text rather than as a Date.
 */
package selveria.c3d.cloud.common.client.model;

public class CCloudSharedFileVersion extends CCloudSharedFile {

	private String versionCreated;

	public CCloudSharedFileVersion(){}
	
	public String getVersionCreated() {
		return versionCreated;
	}

	public void setVersionCreated(String versionCreated) {
		this.versionCreated = versionCreated;
	}
}
