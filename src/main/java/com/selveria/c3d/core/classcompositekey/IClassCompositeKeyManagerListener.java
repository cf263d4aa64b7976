package com.selveria.c3d.core.classcompositekey;

import com.selveria.c3d.core.cclass.CClass;

/**
 * Listener interface for the composite key manager
 */
public interface IClassCompositeKeyManagerListener
{
	/**
	 * Fires an event when a field has been set as a composite key or
	 * when the composite key has been changed/deleted.
	 * 
	 * @param cclass The class associated with the event
	 * @param compositeKey The composite key that has changed
	 */
	public void classCompositeKeyChanged(CClass cclass, CClassCompositeKey compositeKey);
}
