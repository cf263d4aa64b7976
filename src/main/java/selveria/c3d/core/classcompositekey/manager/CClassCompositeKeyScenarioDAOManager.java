/*
 * Saves composite key data per scenario by writing every value in objectsMap through the XML
 * module binder in one call.
 */
package selveria.c3d.core.classcompositekey.manager;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.classcompositekey.CClassCompositeKeyManagerException;

public class CClassCompositeKeyScenarioDAOManager extends CClassCompositeKeyDAOManager
{
    protected void saveData() throws CClassCompositeKeyManagerException
    {
        // With no entries nothing is written, so the binder is never called with an empty array. A
        // binder failure is rethrown as a CClassCompositeKeyManagerException.
        if(objectsMap.size() > 0)
        {
            try
            {
                IXMLModuleBinder module = (IXMLModuleBinder) xmlModuleBinder.getObject();
                module.save(bindableObject, objectsMap.values().toArray());
            }
            catch (Exception e)
            {
                CClassCompositeKeyManagerException classCompositeException = new CClassCompositeKeyManagerException();
                classCompositeException.setMessage(CI18n.getString("Error Saving Composite Keys"));
                classCompositeException.setPreviousException(e);
                throw classCompositeException;
            }
        }
    }
}
