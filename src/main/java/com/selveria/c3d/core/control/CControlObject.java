package com.selveria.c3d.core.control;

/**
 * Each call identifies its caller by a name string, and revoke and grant record state for that
 * name.
 */
public abstract class CControlObject {

	/**
	 * gets: True if the control has been revoked from a particular object otherwise
	 * false is returned.
	 *
	 * @param whoAmI the object that wants to know
	 * @return true of false
	 */
	public abstract boolean isRevoked(String whoAmI);

	/**
	 * sets: Signal that the control is revoked.
	 *
	 * @param whoAmI the name to indentifiy who revokes the control.
	 */
	public abstract void revoke(String whoAmI);

	/**
	 * sets: Signal that the control is granted with the current parent.
	 *
	 * @param whoAmI
	 */
	public abstract void grant(String whoAmI);

}
