package com.selveria.c3d.core.kernel;

import com.selveria.c3d.core.geometry.CComponent;

/**
 * The IComponentPropertyListener interface is notified when a property of a
 * component changes.
 */
public interface IComponentPropertyListener {
	/**
	 * This callback gets the component, the name and the value directly. It gets no inherited flag
	 * and no bulk-change markers.
	 */
	public void componentPropertyChanged(CComponent component, String propertyName, Object value);
}
