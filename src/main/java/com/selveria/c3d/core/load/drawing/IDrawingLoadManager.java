package com.selveria.c3d.core.load.drawing;

import com.selveria.c3d.core.load.CLoadManagerException;
import com.selveria.c3d.core.load.CLoadableObject;
import com.selveria.c3d.core.load.ILoadManagerListener;

/**
 * Mirrors ILoadManager for drawing objects: the same listener, load, unload and lookup operations,
 * with drawing-specific names for reading and querying objects. It has no isHeavyWeight, isLoading
 * or checkCyclicRelations. Its ID is separate from LOAD_MANAGER.
 */
public interface IDrawingLoadManager {
    
    /**
	 * The Constant ID. This can be used by clients who want to register as a load
	 * listener through the service Impl.
	 */
        public final static String ID = "DRAWING_LOAD_MANAGER";
       
        
        
        /**
	 * The Load Manager will fire an event {@link com.selveria.c3d.core.load.CLoadManagerEvent#END_GENERATE_SCENE}
	 * when this method is called.
	 */   
        public void fireEndGeneratingScene();
        
	/**
	 * Adds the load manager listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void addLoadManagerListener(ILoadManagerListener listener);

	/**
	 * Removes the load manager listener.
	 * 
	 * @param listener
	 *            the listener
	 */
	public void removeLoadManagerListener(ILoadManagerListener listener);

	/**
	 * Adds a listener whose event is intended to be delivered to the Listener
	 * before all normal <code>LoadManagerListener's</code>.
	 */
	public void addLoadManagerPriorityListener(ILoadManagerListener listener);

	/**
	 * Reads the LoadableDrawingObject details from the DrawingObjects Extension file.
	 * 
	 * @exception CLoadManagerException
	 *                throws this exception if the object implementing class
	 *                cannot be found
	 */
	public void readLoadableDrawingObjects() throws CLoadManagerException;

	/** This method is called to load an array of <code>CLoadableObjects</code>
	 * @param LoadableObjects
	 *            the array of objects to be loaded
	 * @return The array of CLoadableObjects
	 * @throws CLoadManagerException
	 */
	public CLoadableObject[] load(CLoadableObject[] LoadableObjects)
			throws CLoadManagerException;

	/**
	 * Would load the objects aggregated to the owner <code>CLoadableobject</code>
	 * identified as obj.
	 * 
	 * @param obj The owner <code>CLoadableObject</code>
	 * @return CLoadableObject[]
	 * @throws CLoadManagerException
	 */
	public CLoadableObject[] loadEmbedded(CLoadableObject obj)
			throws CLoadManagerException;

	/**
	 * Unloads the CNWObjects from the Database for the LoadableObjects specified
	 * in the <code>obj</code> parameter.
	 * 
	 * @return the CLoadableobject[]
	 */
	public CLoadableObject[] unload(CLoadableObject[] obj)
			throws CLoadManagerException;

	/**
	 * Gets the LoadableObjects which are loaded in DB <br>
	 * 
	 * @param extID
	 *            The Extension class id (<code>String</code>) for which the
	 *            loaded objects are to be returned. <br>
	 * @return <code>CLoadableObject[]</code> for the given
	 *               extension id
	 */
	public CLoadableObject[] getLoadedDrawingObjects(String extID);

	/**
	 * Gets the loadable objects under the given extension.
	 * 
	 * @param extID
	 *            the extID
	 * @return <code>CLoadableObject[]</code>
	 */
	public CLoadableObject[] getLoadableDrawingObjects(String extID);


	/**
	 * Checks if is loaded.
	 * 
	 * @param obj
	 *            The <code>CLoadableObject</code> to be checked
	 * @return boolean True if the object is loaded else False.
	 */
	public boolean isLoaded(CLoadableObject obj);

	/**
	 * Returns <code>String[]</code> containing all the loadable class ids.
	 * 
	 * @return <code>String[]</code>
	 */
	public String[] getLoadableClassNames();

	/**
	 * Takes a class name and nwCompID, the same pair that identifies a CLoadableObject.
	 */
	public void removeLoadableDrawingObjectByClass(String className, String nwCompID);

	/**
	 * Checks if an object is in the list
	 * 
	 * @param obj
	 *            The CLoadableObject
	 * @return boolean True if the object is in the list else False
	 */
	public boolean contains(CLoadableObject obj);


}
