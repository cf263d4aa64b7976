package com.selveria.c3d.core.appmode;

public interface IStudioModeManager {

	public static final String ID = "STUDIO_MODE_MANAGER";

	/**
	 * Adds mode manager listener
	 * 
	 * @param modeManagerListener mode manager listener
	 */
	public void addModeManagerListener(IStudioModeManagerListener modeManagerListener);

	/**
	 * Removes mode manager listener
	 * 
	 * @param modeManagerListener mode manager listener
	 */
	public void removeModeManagerListener(IStudioModeManagerListener modeManagerListener);

	/**
	 * Adds mode manager handler
	 * 
	 * @param modeManagerHandler mode manager handler
	 */
	public void addModeManagerHandler(IModeHandler modeManagerHandler);

	/**
	 * Adds mode manager handler
	 * 
	 * @param modeManagerHandler mode manager handler
	 */
	public void addModeManagerHandler(IModeHandler modeManagerHandler, int priority);

	/**
	 * Removes mode manager handler
	 * 
	 * @param modeManagerHandler mode manager handler
	 */
	public void removeModeManagerHandler(IModeHandler modeManagerHandler);

	/**
	 * Switches studio to runtime mode
	 * 
	 * @throws CStudioModeManagerException exception
	 */
	public void switchToRuntimeMode() throws CStudioModeManagerException;

	/**
	 * Switches studio to project mode
	 * 
	 * @throws CStudioModeManagerException exception
	 */
	public void switchToProjectMode() throws CStudioModeManagerException;

	/**
	 * Gets current mode
	 * 
	 * @return current mode
	 */
	public int getCurrentMode();

}
