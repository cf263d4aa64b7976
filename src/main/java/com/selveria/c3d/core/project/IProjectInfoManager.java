/*
 * Exportable manager, identified by ID, for project metadata: it hands out the active
 * IProjectInfo, sets property values by name and the cloud server and project ids, can reset the
 * cloud data and check for a valid cloud project, and accepts listeners.
 */
package com.selveria.c3d.core.project;

import selveria.c3d.core.generics.export.IExportableCustomManager;
import selveria.c3d.core.project.base.IProjectInfoManagerListener;

public interface IProjectInfoManager extends IExportableCustomManager<String> {

	public static final String ID = "PROJECT_INFO_MANAGER";

	/**
	 * Property key strings; the offset has one key per axis, X, Y and Z.
	 */
	public static final String PROJECT_NAME = "project_name";
	public static final String PROJECT_DATABASENAME = "project_databasename";
	public static final String PROJECT_OFFSET_X = "project_offset_x";
	public static final String PROJECT_OFFSET_Y = "project_offset_y";
	public static final String PROJECT_OFFSET_Z = "project_offset_z";
	public static final String PROJECT_BASEUNIT = "project_baseunit";
	public static final String CAS_USER_CLASS = "cas.user.class";
	public static final String CAS_GROUP_CLASS = "cas.group.class";
	
	/**
	 * Keys for the cloud server and cloud project identifiers.
	 */
	public static final String CLOUD_SERVER_ID = "cloud.server_id";
	public static final String CLOUD_PROJECT_ID = "cloud.project_id";
	
	/**
	 * Fixed file names, one for the info file and one for a JPEG project image.
	 */
	public static final String PROJECT_INFO_FILE_NAME = "project.info";
	public static final String PROJECT_IMAGE = "project.jpg";
	
	public static final String PROPERTY = "property";
	public static final String VALUE = "value";

	public IProjectInfo getActiveProjectInfo();
	
	public void resetCloudData();

	void setServerId(String serverId);
	
	void setProjectId(String projectId);
	
	public void setPropertyValue(String propertyName, String propertyValue);
	
	public void addProjectInfoManagerListener(IProjectInfoManagerListener listener);
	
	public void removeProjectInfoManagerListener(IProjectInfoManagerListener listener);
	
	public boolean isValidCloudProject();
	
}
