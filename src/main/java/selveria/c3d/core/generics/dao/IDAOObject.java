/*
 * Contract describing one DAO-stored type T: reading and setting an object's ID, checking and
 * naming its class, naming its table and key, and filling a data object from raw data.
 */
package selveria.c3d.core.generics.dao;

public interface IDAOObject<T>
	{
	public abstract String getObjectID(Object object);
	
	public abstract boolean isValidObjectType(Object object);
	
	public abstract String getDataObjectID(T obj);

	public abstract void setDataObjectID(T dataObject, String id);
	
	public abstract Class<T> getDataClass();
	
	public abstract String getTableKey();
	
	public abstract String getTableName();
	
	public abstract T fillDataObject(T dataObject, Object data);
		
	}
