/*
 * DAO-side operations a manager relies on: converting raw data to T, creating, fetching, updating
 * and deleting stored data objects, and adding or removing handlers.
 */
package selveria.c3d.core.generics.dao;

import selveria.c3d.core.generics.exception.CDAOManagerException;

public interface IGenericDAOManager<T>
	{
	public abstract T toData(Object data) throws CDAOManagerException;

	public abstract T createDataObject(Object data) throws CDAOManagerException;
	
	public abstract T getDAOData(Object data) throws CDAOManagerException;

	public abstract T updateDataObject(Object data) throws CDAOManagerException;

	public abstract boolean deleteDataObject(T data) throws CDAOManagerException;

	public abstract void addDAOHandler(IGenericDAOHandler<T> daoHandler);

	public abstract void removeDAOHandler(IGenericDAOHandler<T> daoHandler);
	}
