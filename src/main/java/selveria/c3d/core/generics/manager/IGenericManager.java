/*
 * Operations of a manager that holds T objects backed by D data: adding and updating from D,
 * looking up, listing and deleting by string ID, converting back to D, and registering listeners.
 * toData also satisfies IExportableManager.
 */
package selveria.c3d.core.generics.manager;

import selveria.c3d.core.generics.exception.CManagerException;
import selveria.c3d.core.generics.export.IExportableManager;

import java.util.Collection;

public interface IGenericManager<T, D> extends IExportableManager<T, D>
	{
	public abstract T addObject(D object) throws CManagerException;

	public abstract T updateObject(D object) throws CManagerException;
	
	public abstract T getObject(String objectID);
	
	public abstract Collection<T> getObjects();
	
	public abstract T deleteObject(String objectID);
	
	public abstract void deleteAllObjects();
	
	public abstract D getDAOData(T object);
	
	public abstract D toData(T object);
	
	public abstract void addListener(IGenericListener<T> listener);
	
	public abstract boolean removeListener(IGenericListener<T> listener);
	}
