package selveria.c3d.core.classcalculatedfield.manager;

import selveria.c3d.core.classcalculatedfield.base.CClassCalculatedFieldData;

/**
 *	Interface for object handling of DAO model.  This is the interface for
 *	objects being primarily information holders, as opposed to objects with
 *	functionality
*/
public interface IClassCalculatedFieldDAOHandler
{


	/**
	 *	Event signalling deletion of objectData
	*/
	public void delete(CClassCalculatedFieldData objectData) throws Exception;

	/**
	 *	Loads in data and creates new objects from data
	*/
	public void load(CClassCalculatedFieldData[] objectDataArray) throws Exception;

	/**
	 *	Resets data structures on handler
	*/
	public void reset();

}	//	end interface IClassCalculatedFieldDAOHandler
