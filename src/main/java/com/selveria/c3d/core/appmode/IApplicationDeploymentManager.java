/*
 * Records and updates the application version numbers of a project and reports the server's
 * version for an application. It also notifies listeners, each registered with a priority, when
 * the application status changes.
 */
package com.selveria.c3d.core.appmode;

import java.util.ArrayList;

public interface IApplicationDeploymentManager {

	public static final String ID = "APPLICATION_DEPLOYMENT_MANAGER";
	public static final int LATEST_VERSION_INSTALLED = 0;
	public static final int VERSIONS_INCOMPATIBLE = 1;

	void addApplicationVersion(String projectName, String versionNbr) throws Exception;

	/**
	 * Reads the version from the database and may throw, unlike getProjectApplicationVersion,
	 * which declares no exception.
	 */
	String getProjectApplicationVersionFromDB(String applicationName) throws Exception;

	String getProjectApplicationVersion(String applicationName);

	void updateApplicationVersion(String applicationName, String versionNbr) throws Exception;

	void addApplicationDeploymentManagerListener(IApplicationDeploymentManagerListener applicationDeploymentManagerListener, int priority);

	void removeApplicationDeploymentManagerListener(IApplicationDeploymentManagerListener applicationDeploymentManagerListener);

	ArrayList<String> getProjectApplicationNames();

	String getServerApplicationVersion(String applicationName);

	void changeApplicationStatus(int type);
}
