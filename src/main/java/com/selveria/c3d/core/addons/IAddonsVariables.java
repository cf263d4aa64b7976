package com.selveria.c3d.core.addons;

public class IAddonsVariables {

	public static final String ADDONS_RUNNING_LIST = "addons_running_list";
	/**
	 * String stating for which applications a given add-on can run. (point must be used to separate the application names, like: APP1.APP2.APP3
	 */
	public static final String C3D_SPECIFIC_APPS = "c3d_specific_apps";

	public static final String ADDON_ATTRIBUTE = "addon_id";

	public static final String ADDON_DELETED_FILE = ".deleted";

	public static final String ADDON_DISABLED_FILE = ".disabled";

	public static final String ADDON_START_FAILED = "ADDON_START_FAILED";

	public static final String ADDONS_DIRECTORY = "addons";

	public static final String ADDONS_UPDATES_DIRECTORY = "addons/updates";

	public static final String ADDONS_LICENSE_FILE = "license.lic";

	public static final String ADDONS_PROPERTIES_FILE = "addon.properties";

	public static final String ADDONS_MAX_VERSION = "c3d_max_version";
	public static final String ADDONS_MIN_VERSION = "c3d_min_version";

	public static final String ADDON_UTILITY = "ADDON_UTILITY_ID";

}
