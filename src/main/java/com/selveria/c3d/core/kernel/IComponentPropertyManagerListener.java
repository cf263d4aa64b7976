package com.selveria.c3d.core.kernel;

/**
 * The IComponentPropertyManagerListener interface is notified of property manager events,
 * such as bulk changes, property changes and cleared properties.
 */
public interface IComponentPropertyManagerListener {
	/**
	 * Bulk-change and clear events carry a null name, component and value. Check getType before
	 * reading them.
	 */
	void componentPropertyChanged(final CComponentPropertyManagerEvent event);
}
