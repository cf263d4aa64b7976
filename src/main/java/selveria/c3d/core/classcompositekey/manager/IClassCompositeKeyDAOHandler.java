/*
 * Callbacks a component registers through addDAOHandler, to take in loaded data, drop one entry,
 * or clear all.
 */
package selveria.c3d.core.classcompositekey.manager;

import selveria.c3d.core.classcompositekey.base.CClassCompositeKeyData;

public interface IClassCompositeKeyDAOHandler
{
    public void load(CClassCompositeKeyData[] classCompositeKeys) throws Exception;

    public void delete(CClassCompositeKeyData classKey) throws Exception;

    public void reset();
}
