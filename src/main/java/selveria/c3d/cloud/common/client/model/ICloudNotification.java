/*
 * Read-only view of a shared file as a notification. CCloudSharedFile supplies these through its
 * base getters and getCreatedDate.
 */
package selveria.c3d.cloud.common.client.model;

import java.util.Date;

/**
 * Cloud notification interface.
 * 
 */
public interface ICloudNotification {
	String C3D_APPLICATION = "C3D";

	String getAuthorId();

	String getProjectName();

	String getSharedFileId();

	String getAuthorName();

	String getName();

	Date getCreatedDate();

	String getSizeInMB();
	
	String getApplication();

	boolean isUnread();
}
