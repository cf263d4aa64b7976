/*
 * A shared file entry that adds an event id and the caller's project role to the base file data.
 * This lets one object serve as both a notification and file info.
 */
package selveria.c3d.cloud.common.client.model;

import java.util.Date;

/**
 * Shared file model object.
 * 
 */
public class CCloudSharedFile extends CCloudSharedFileBase implements ICloudNotification, ICloudSharedFileInfo {

	
	private String eventId;
	private String projectRole;
	
	public CCloudSharedFile(){}
	public CCloudSharedFile(String projectRole){
		this.projectRole = projectRole;
	}
	
	public String getProjectRole() {
		return projectRole;
	}

	public void setProjectRole(String projectRole) {
		this.projectRole = projectRole;
	}

	/**
	 * Adapts the base getCreated to the name ICloudNotification expects; a null created date is
	 * returned as null.
	 */
	@Override
	public Date getCreatedDate() {
		return getCreated();
	}
	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

}
