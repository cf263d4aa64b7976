/*
 * Writes the calculated-field data objects held in the inherited objects map through the XML
 * module binder. Any binder failure is wrapped in a localized calculated-field manager exception
 * that keeps the original cause.
 */
package selveria.c3d.core.classcalculatedfield.manager;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.binder.xml.IXMLModuleBinder;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedFieldManagerException;

public class CClassCalculatedFieldScenarioDAOManager extends CClassCalculatedFieldDAOManager
{

	//	-------------------------------------------------------------------------
	//	 Kernel handler interface
	//	-------------------------------------------------------------------------

 	protected void saveData() throws CClassCalculatedFieldManagerException
 	{
		// An empty map skips the binder call, so no save is attempted.
		if (this.objectsMap.size() > 0)
 		{
 			try
 			{
				((IXMLModuleBinder)this.xmlModuleBinder.getObject()).save(this.bindableObject, this.objectsMap.values().toArray());
 			}
 			catch (Exception e)
 			{
 				CClassCalculatedFieldManagerException ex = new CClassCalculatedFieldManagerException();
 				ex.setMessage(CI18n.getString("Error Saving Calculated Fields"));
 				ex.setPreviousException(e);
 				throw ex;
 			}
 		}
 	}	//	end saveData()

}		//	end class CClassCalculatedFieldScenarioDAOManager
