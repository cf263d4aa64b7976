package com.selveria.c3d.core.addons;

public interface IAddonsInstaller {
	/**
	 * Installer ID.
	 */
	public static final String ID = "ADDONS_INSTALLER";

	/**
	 * Install an add-on using its file path.
	 * 
	 * @param addonName
	 * @param addonPath
	 * @throws Exception
	 */
	public void installAddon(String addonName, String addonPath) throws Exception;

	/**
	 * Update add-on by deleting it (if exists) then install the new one.
	 * 
	 * @param addonName
	 * @param addonPath
	 * @throws Exception
	 */
	public void updateAddon(String addonName, String addonPath) throws Exception;

	/**
	 * Uninstall add-on by deleting it.
	 * 
	 * @param addonName
	 * @throws Exception
	 */
	public void deleteAddon(String addonName) throws Exception;

	/**
	 * Disable or enable add-on.
	 * 
	 * @param addonName
	 * @param activate
	 * @throws Exception
	 */
	public void enableAddon(String addonName, boolean activate) throws Exception;

	/**
	 * Upload add-on license.
	 */
	public void uploadAddonLicense(String addonName, String licensePath) throws Exception;

}
