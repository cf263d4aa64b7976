/*
 * Scenario variant that writes the whole class map in one binder save when the catalog writes.
 */
package selveria.c3d.core.cclass.manager;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.cclass.CClassManagerException;

public class CClassManagerScenarioDAO extends CClassManagerDAO
{
	@Override
	protected void saveData() throws CClassManagerException
	{
		// An empty map skips the save entirely.
		if (m_objectsMap.size() > 0)
		{
			try
			{
				xmlModuleBinder.save(m_bindableObject, m_objectsMap.values().toArray());
			}
			catch (Exception e)
			{
				CClassManagerException ccme = new CClassManagerException();
				ccme.setMessage(CI18n.getString("Error Saving Classes")); //$NON-NLS-1$
				ccme.setPreviousException(e);
				throw ccme;
			}
		}
	}
}
