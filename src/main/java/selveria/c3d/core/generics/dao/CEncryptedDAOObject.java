/*
 * Abstract DAO object base whose package-private isEncrypted check returns true.
 */
package selveria.c3d.core.generics.dao;

public abstract class CEncryptedDAOObject <T> implements IDAOObject<T>
	{
	boolean isEncrypted()
		{
		return true;
		}
	}
