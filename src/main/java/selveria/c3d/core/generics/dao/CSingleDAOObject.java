/*
 * Abstract DAO object for types whose object is its own data: getObjectID casts its argument to T
 * and delegates to getDataObjectID, fillDataObject ignores the target and returns
 * CoreUtils.deepCopy of the data, and type checks use getDataClass.
 */
package selveria.c3d.core.generics.dao;

import selveria.c3d.core.utils.CoreUtils;

public abstract class CSingleDAOObject<T> implements IDAOObject<T>
	{
	@SuppressWarnings("unchecked")
	@Override
	public String getObjectID(Object object)
		{
		return getDataObjectID((T)object);
		}

	@SuppressWarnings("unchecked")
	@Override
	public T fillDataObject(T dataObject, Object data)
		{
		return (T)CoreUtils.deepCopy(data);
		}

	@Override
	public boolean isValidObjectType(Object object)
		{
		return getDataClass().isInstance(object);
		}
	}
