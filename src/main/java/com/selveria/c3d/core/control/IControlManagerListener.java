package com.selveria.c3d.core.control;

/**
 * Told through controlChanged when a control's state changes.
 */
public interface IControlManagerListener {

	/**
	 * Called when the control state changes ie. A control has been revoked.
	 *
	 * @param event the manager event
	 */
	void controlChanged(CControlManagerEvent event);

}
