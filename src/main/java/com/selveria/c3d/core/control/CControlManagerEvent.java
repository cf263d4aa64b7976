package com.selveria.c3d.core.control;

/**
 * Passed to IControlManagerListener.controlChanged. Each query takes the caller's own name and
 * answers for that caller only.
 */
public abstract class CControlManagerEvent {
	/**
	 * gets: True if the control has been revoked from a particular object otherwise
	 * false is returned.
	 *
	 * @param whoAmI the object that wants to know.
	 * @return true or false.
	 */
	public abstract boolean isControlRevoked(String whoAmI);

	/**
	 * gets: True if the control has been granted to a particular object otherwise
	 * false is returned.
	 *
	 * @param whoAmI the object that needs to know.
	 * @return true or false.
	 */
	public abstract boolean isControlGranted(String whoAmI);
}
