/*
 * Scenario-level DAO manager that writes every object in the map to the XML binder in one call
 * when the catalog writes. A failure is wrapped in CDAOManagerException naming the data class.
 */
package selveria.c3d.core.generics.dao;

import selveria.c3d.core.generics.exception.CDAOManagerException;
import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;

public abstract class CAbstractScenarioDAOManager<T> extends CAbstractDAOManager<T>
{
	public CAbstractScenarioDAOManager()
	{
		super();
	}

	protected void saveData() throws CDAOManagerException
	{
		Object[] obj_ = objectsMap.values().toArray();

		// An empty map leads to no save call at all.
		if (obj_.length > 0)
		{
			try
			{
				((IXMLModuleBinder) xmlModuleBinder.getObject()).save(bindableObject, obj_);
			}
			catch (Exception e_)
			{
				CDAOManagerException exception_ = new CDAOManagerException();
				exception_.setMessage(CI18n.getString("Error Saving {0}", daoObject.getDataClass().getSimpleName()));
				exception_.setPreviousException(e_);
				throw exception_;
			}

		}
	}
}
