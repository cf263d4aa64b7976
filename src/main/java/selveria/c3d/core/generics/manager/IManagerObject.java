/*
 * Per-type strategy a manager uses to create, fill and identify T objects, build events, and name
 * its DAO manager's context ID.
 */
package selveria.c3d.core.generics.manager;

public interface IManagerObject<T, D>
	{
	T fillManagerDataObject(T managerDataObject, D dao);
	
	String getManagerObjectID(T obj);

	CManagerEvent<T> getEvent(int eventType, T source);

	T newManagerDataObject();

	String getDAOManagerID();
	}
