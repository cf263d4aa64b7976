package com.selveria.c3d.core.dataobjects;

/**
 * Interface for the object that manage data object controllers and use the appropriate controller to store any data object
 *
 */
public interface IDataObjectsCentralManager extends IDataObjectController {
	public static final String ID = "DATA_OBJECTS_CENTRAL_MANAGER";

	/**
	 * Registers a controller to choose from; the manager is itself an IDataObjectController.
	 */
	public void addDataObjectController(IDataObjectController dataObjectController);

	public void removeDataObjectController(IDataObjectController dataObjectController);
}
