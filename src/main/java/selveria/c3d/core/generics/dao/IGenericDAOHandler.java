/*
 * Callbacks for loaded or deleted DAO objects and for a reset; CAbstractManager registers itself
 * as one.
 */
package selveria.c3d.core.generics.dao;

public interface IGenericDAOHandler<T>
	{
	public abstract void load(T object) throws Exception;
	
	public abstract void delete(T object) throws Exception;
	
	public abstract void reset();
	}
