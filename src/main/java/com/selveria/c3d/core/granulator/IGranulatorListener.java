package com.selveria.c3d.core.granulator;

import com.selveria.c3d.core.cclass.CClass;

/**
 * 
 * This interface must be implemented by all classes which want to be notified about
 * granularity changes.
 */
public interface IGranulatorListener 
{

	/**
	 * This method is called whenever the granularity changes. 
	 * @param pClass the new granularity class.
	 */
	public void granularityClassChanged(CClass pClass);
}
