package selveria.c3d.core.classcalculatedfield.manager;

import selveria.c3d.core.classcalculatedfield.base.CClassCalculatedFieldData;

import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedField;
import com.selveria.c3d.core.classcalculatedfield.CClassCalculatedFieldManagerException;

import java.util.ArrayList;

/**
 *	Interface for the CClassCalculatedFieldDAOManager class which implements a DAO
 *	(data access object) model for classes.  This class maintains a data
 *	structure which represents the classes contained in the file.
 *	Additionally, the data structure maintains handlers (which fulfill the
 *	IClassCalculatedFieldDAOHandler interface) in order to further process
 *	any data structures being maintained by the handler.
 *
 *	Important:  Data within this class will <b>NOT</b> be synchronized with
 *	classes in the kernel.  Therefore, resources should <b>NOT</b>
 *	persist things like image resources in the classes
*/
public interface IClassCalculatedFieldDAOManager
{

	/**
	 * Identifier string for this manager.
	 */
	public static final String ID = "CLASS_CALCULATEDFIELD_DAO_MANAGER";

	/**
	 * Builds a data record from the given field and returns it.
	 */
	public CClassCalculatedFieldData createClassCalculatedFieldData(CClassCalculatedField classCalculatedField) throws CClassCalculatedFieldManagerException;

	/**
	 * Returns a list of data records rather than a single record.
	 */
	public ArrayList<CClassCalculatedFieldData> updateClassCalculatedFieldData(CClassCalculatedField classCalculatedField) throws CClassCalculatedFieldManagerException;

	/**
	 * Removes the given record from the data held by the manager.
	 */
	public void deleteClassCalculatedFieldData(CClassCalculatedFieldData classCalculatedFieldData)  throws CClassCalculatedFieldManagerException;

	/**
	 *	Adds a handler to the handler list
	*/
	public void addDAOHandler(IClassCalculatedFieldDAOHandler handler);

	/**
	 *	Removes a handler from the handler list
	*/
	public void removeDAOHandler(IClassCalculatedFieldDAOHandler handler);

}	//	end interface IClassCalculatedFieldDAOManager
