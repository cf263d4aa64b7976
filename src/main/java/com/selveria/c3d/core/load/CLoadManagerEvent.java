package com.selveria.c3d.core.load;

/**
 * This is an event object, which is passed betwen LoadManager and its listeners whenever
 * a Load Operation is performed. It contains the 
 * <ul><li> Type: {PRE_LOAD, LOAD, POST_LOAD, UNLOAD, PRE_UNLOAD}</li>
 *     <li> CLoadableObject[] </li> 
 * </ul> 
 */

public class CLoadManagerEvent
{
    /**
     * Event Type: Fired before Objects Loading starts.
     */
    public final static int PRE_LOAD    = 0x0000;

	   
    /**
     * Event Type: Fired when Loading Information of Objects in Database.
     */
	
	public final static int LOAD         = 0x0001;
	
	 /**
     * Event Type: Fired after Objects been loaded into DataBase.
     */
    public final static int POST_LOAD   = 0x0002;

    /**
     * Event Type: Fired when Unloading Information of Objects in Database.
     */
    public final static int UNLOAD   = 0x000B;

    /**
     * Event Type: Fired after Objects been unloaded.
     */
    public final static int POST_UNLOAD   = 0x000C;

    /**
     * Event Type: Fired before Objects been unloaded.
     */
    public final static int PRE_UNLOAD   = 0x000A;
    
    /**
     * Event Type: Fired when Loading of Objects Relations Information.
     */
    public final static int AGGREGATING   = 0x000E;    
    
    /** Event Type: Fired when flashing the objects.
     */
    public final static int OBJECTS_CREATE   = 0x0010;
  
    /**
     * Event Type: Fired when Load Property Started.
     */
    public final static int START_LOAD_PROPERTIES = 0x0012;
    /**
     * Event Type: Fired when Load Property Finished.
     */

    public final static int END_LOAD_PROPERTIES = 0x0014;

    /**
     * Event Type: Fired when Scene Generation Started.
     */
    public final static int START_GENERATE_SCENE = 0x0016;
    /**
     * Event Type: Fired when Scene Generation Finished.
     */

    public final static int END_GENERATE_SCENE = 0x0018;
    
    /**
     * type, objects and deleteAll are package-private, so code in this package can read them
     * directly. loadSelectString is private and can only be read through its getter.
     */
    int type;
    CLoadableObject[] objects;
    private String loadSelectString;
    /**
     * Stays false unless the four-argument constructor or setDeleteAll sets it.
     */
    boolean deleteAll;
    	
    /**
     * Wraps the object in a one-element array. A null object gives an array holding null, not a
     * null array.
     */
    public CLoadManagerEvent(int type, CLoadableObject object,String str) {
	this( type,new CLoadableObject[]{object},str);
    }

    public CLoadManagerEvent(int type, CLoadableObject[] objects,String str) {
	this.type = type;
	// The caller's array is kept as is, not copied. Later changes to it show through getObjects.
	this.objects = objects;
	this.loadSelectString = str;	
    }

    public CLoadManagerEvent(int type, CLoadableObject[] objects, boolean deleteAll,
                             String str) {
	this.type = type;
	this.objects = objects;
	this.deleteAll = deleteAll;	
	this.loadSelectString = str;	
    }    
    
    public int getType() {
	return type;
    }
    
    /**
     * Returns the stored array itself, so a listener that changes its elements changes them for
     * every holder of this event.
     */
    public CLoadableObject[] getObjects() {
	return objects;
    }

	public boolean isDeleteAll() {
		return deleteAll;
	}

	/**
	 * deleteAll can still change after construction, unlike type and objects, which have no
	 * setters.
	 */
	public void setDeleteAll(boolean deleteAll) {
		this.deleteAll = deleteAll;
	}

	public String getLoadSelectString() {
		return loadSelectString;
	}
	
}
