/*
 * Receives generic events; CAbstractManager's fireEvent passes CManagerEvents to handleEvent.
 */
package selveria.c3d.core.generics.manager;

import selveria.c3d.core.generics.event.CGenericEvent;

public interface IGenericListener<T>
	{
	public abstract void handleEvent(CGenericEvent<T> mEvent);
	}
