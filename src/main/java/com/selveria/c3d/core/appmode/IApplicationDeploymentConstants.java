/*
 * Holds the shared keys and names for application deployment: the lowercase property keys, the
 * capitalized template field names, a sentinel for an unavailable stored query, and the studio
 * application name.
 */
package com.selveria.c3d.core.appmode;

public interface IApplicationDeploymentConstants {
	public static final String APPLICATION_NAME = "application_name";
	public static final String APPLICATION_VERSION = "application_version";
	public static final String APPLICATION_TABLE = "application_table";

	public static final String TEMPLATE_APPLICATION_NAME = "Application_Name";
	public static final String TEMPLATE_APPLICATION_VERSION = "Application_Version";
	public static final String TEMPLATE_APPLICATION_DESCRIPTION = "Application_Description";

	/**
	 * A value of -1 signals that no stored query is available.
	 */
	public static final int UNAVAILABLE_APPLICATION_STORED_QUERY = -1;

	public static final String STUDIO_APPLICATION = "Studio";

	public static final String C3D_FETCH_VALID_APPLICATIONS = "C3D_FETCH_VALID_APPLICATIONS";

}
