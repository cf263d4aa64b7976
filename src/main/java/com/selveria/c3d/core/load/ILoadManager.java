package com.selveria.c3d.core.load;

import com.selveria.c3d.core.database.dbengine.IResultSet;

/**
 * The Interface ILoadManager is the API to be implmented and exposed for the
 * Services. This API has the necessary 
 * (operations/services) required to Load/Unload the "LoadableObjects" to Database along
 * with their relations, by the use of a List of Objects. This List is read and configured
 * by the Implementing class.     
 * 
 */

public interface ILoadManager
{
	/** The Constant ID. */
	public static final String ID = "LOAD_MANAGER";
	
	/**
	 * Adds the load manager listener.
	 *
	 * @param listener the listener
	 */
	public void addLoadManagerListener(ILoadManagerListener listener);
	
	/**
	 * Removes the load manager listener.
	 *
	 * @param listener the listener
	 */
	public void removeLoadManagerListener(ILoadManagerListener listener);

	/**
	 * Adds a listener whose event is intended to be delivered to the
	 * Listener before all normal <code>LoadManagerListener's</code>.
	 */
	public void addLoadManagerPriorityListener(ILoadManagerListener listener);
	
	
	/**
	 * Reads the LoadableObject details from the LoadableObjects Extension file.
	 *
	 * @exception CLoadManagerException throws this exception if the Loadable object implementing class
	 *                                  cannot be found
	 */
	public void readLoadableObjects() throws CLoadManagerException;
	
	/**
	 *Main Function which returns a set of CLoadableObject from the given
	 *CLoadableObjects          
	 * @param LoadableObjects the objects to be loaded
	 * @return Set Of CLoadableObject
	 */
	public CLoadableObject[] load(CLoadableObject[] LoadableObjects) throws CLoadManagerException;
	
	/**
	 * This API is responsible to sequentially load the Objects Relations, based on the Relation1 Objects, 
	 * with all its onwer objects <br>
	 * @param obj the owner object<br> 
	 * @exception CLoadManagerException throws if object cannot be loaded
	 */
	public CLoadableObject[] loadEmbedded(CLoadableObject obj) throws CLoadManagerException;
	
	/**
	 * Unloads the CNWObjects from the Database.
	 * @return the CLoadableobject[]
	 */
	public CLoadableObject[] unload(CLoadableObject[] obj) throws CLoadManagerException;
	
	/**
	 * Gets the Loadable objects which are loaded in DB and the NWS <br>
	 * @param extID <br>
	 */
	public CLoadableObject[] getLoadedObjects(String extID); 
	/**
	 * Gets the Loadable objects under the given Extension 
	 * @param extID
	 */
    public CLoadableObject[] getLoadableObjects(String extID);
    
    /**
     * Is heavy weight.
     *
     * @param obj the obj
     * @return true, if is heavy weight
     */
    public boolean isHeavyWeight(CLoadableObject obj);
    
    /**
     * Checks if is loading.
     *
     * @return true, if is loading
     */
    public boolean isLoading();
    
    /**
     * Checks if is loaded.
     *
     * @param obj the obj
     * @return true, if is loaded
     */
    public boolean isLoaded(CLoadableObject obj);
    
    /**
     * Gets the loadable class names.
     *
     * @return the loadable class names
     */
    public String[] getLoadableClassNames();
    
    
    /**
     * Takes a class name and nwCompID, the same pair that identifies a CLoadableObject.
     */
    public void removeLoadableObjectByClass(String className ,String nwCompID);
    
    /**
     * The Load Manager will fire an event {@link CLoadManagerEvent#END_GENERATE_SCENE} 
     * when this method is called.
     */
    public void fireEndGeneratingScene();

    /**
     * Checks if an object is in the list
     * @param obj The CLoadableObject 
     * @return True if the object is in the list else False
     */
    public boolean contains(CLoadableObject obj);

    /**
     * Checks cyclic relations.
     * @return the IResultSet
     */
	public IResultSet checkCyclicRelations() throws Exception;
	
	}
