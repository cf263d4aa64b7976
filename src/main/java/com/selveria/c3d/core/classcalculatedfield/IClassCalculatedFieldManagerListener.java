package com.selveria.c3d.core.classcalculatedfield;

import com.selveria.c3d.core.cclass.CClass;

/**
 * Listener that needs to be attached to the class calculated field manager
 */
public interface IClassCalculatedFieldManagerListener
{
	/**
	 * Method called when a calculated field of a class has changed
	 * 
	 * @param cclass The class associated with the change
	 * @param calculatedField The calculated field that has changed
	 */
	public void classCalculatedFieldChanged(CClass cclass, CClassCalculatedField calculatedField);
}
