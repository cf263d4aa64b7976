package com.selveria.c3d.core.dataobjects;

/**
 * Interface for type dependent data object controllers
 * A data object controller save the data objects associated to the model objects of the section it handles
 *
 */
public interface IDataObjectController {
	/**
	 * Save first a data object (must be a model object) that it is handled, and return resultant model object (may be the same or another
	 * Must be called once when corresponding section object is created; them it is collected to know the object in section
	 * @param dataObject DataObject (must be a model object) to save
	 * @return resultant model object (may be same model object and not need a save if it is not attached)
	 * {@code null} is the object cannot be handled
	 */
	public Object saveDataObject(Object dataObject) throws CDataObjectException;
	
	/**
	 * Save first several data objects (must be a model object) that it is handled, and return resultant model object (may be the same or another
	 * Must be called once when corresponding section object is created; them it is collected to know the object in section
	 * @param dataObjects DataObjects (must be model objects) to save
	 * @return resultant model object (may be same model object and not need a save if it is not attached)
	 * {@code null} is the object cannot be handled
	 */
	public Object[] saveDataObjects(Object[] dataObjects) throws CDataObjectException;
	
	/**
	 * Check whether the object passed as parameter is already defined in the container of this controller.
	 * A generic model may not handle an object where a specific one does
	 * @param dataObject the element to find
	 * @return true if the objects is already contained in its generic form
	 */
	public boolean isDataObjectDefined(Object dataObject) throws CDataObjectException;

	/**
	 * Returns all dependencies to save before saving some object added or modified to a container
	 * @param addModObj the object that will be to be saved
	 * @return all dependencies to save before saving this objects
	 */
	public Object[] getDependencies(Object addModObj) throws CDataObjectException;

	/**
	 * Checks whther this data object can be handled
	 * @param obj the object to save
	 * @return true if the object can be handled by this controller
	 */
	public boolean handles(Object obj);
}
