/*
 * Contract between the composite key manager and its storage. Create and update turn a live key
 * into a stored data object, and delete removes one. Handlers are registered here to receive the
 * DAO side's callbacks. Failures are reported as CClassCompositeKeyManagerException.
 */
package selveria.c3d.core.classcompositekey.manager;

import selveria.c3d.core.classcompositekey.base.CClassCompositeKeyData;

import com.selveria.c3d.core.classcompositekey.CClassCompositeKey;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKeyManagerException;

public interface IClassCompositeKeyDAOManager
{
    public static final String ID = "CLASS_COMPOSITEKEY_DAO_MANAGER";

    public CClassCompositeKeyData createClassCompositeKeyData(CClassCompositeKey classCompositeKey) throws CClassCompositeKeyManagerException;

    public CClassCompositeKeyData updateClassCompositeKeyData(CClassCompositeKey classCompositeKey) throws CClassCompositeKeyManagerException;

    public void deleteClassCompositeKeyData(CClassCompositeKeyData classCompositeKeyData) throws CClassCompositeKeyManagerException;

    public void addDAOHandler(IClassCompositeKeyDAOHandler handler);

    public void removeDAOHandler(IClassCompositeKeyDAOHandler handler);
}
