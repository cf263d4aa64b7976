/*
 * CAbstractManager whose managed and DAO types are both D, taking its manager object from
 * getManagerSingleObject.
 */
package selveria.c3d.core.generics.manager;

public abstract class CSingleDataAbstractManager<D> extends CAbstractManager<D, D>
	{
	@Override
	protected IManagerObject<D, D> getManagerObject()
	  {
	  return this.getManagerSingleObject();
	  }
	
	protected abstract CManagerSingleObject<D> getManagerSingleObject();
	}
