/*
 * Manager object for managers whose managed and DAO types are both D. Filling ignores the target
 * and returns CoreUtils.deepCopy of the DAO, and events are plain CManagerEvents.
 */
package selveria.c3d.core.generics.manager;

import selveria.c3d.core.utils.CoreUtils;

public abstract class CManagerSingleObject<D> implements IManagerObject<D, D>
	{
	@Override
	public D fillManagerDataObject(D managerDataObject, D dao)
		{
		return (D)CoreUtils.deepCopy(dao);
		}

	@Override
	public CManagerEvent<D> getEvent(int eventType, D source)
		{
		return new CManagerEvent<D>(eventType, source);
		}
	}
