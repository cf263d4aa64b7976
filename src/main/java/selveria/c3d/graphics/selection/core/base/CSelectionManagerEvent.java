/*
 * Carries a selection-manager notification: an int code saying what happened, and the CSelection
 * it concerns, passed to ISelectionManagerListener.selectionChanged. The selected objects are not
 * stored in the event but read from that selection each time they are requested.
 */
package selveria.c3d.graphics.selection.core.base;

import com.selveria.c3d.core.geometry.CObject;

/**
 * Selection manager event.
 *
 * 选择集管理者事件.
 */
public class CSelectionManagerEvent
{
    //********************************************
    //CONSTANTS
    //********************************************
    public static final int SELECTION_ADDED       			 = 1;
    /**
     * These codes start at 1 and are a separate numbering from CSelectionEvent, where
     * SELECTION_CHANGED is 10.
     */
    public static final int SELECTION_CHANGED	  			 = 2;
    public static final int SELECTION_REMOVED     			 = 3;
    public static final int SELECTION_CLEARED  	  			 = 4;
    public static final int SELECTION_COMMAND_DEACTIVATED	 = 5;
    
    //********************************************
    //MEMBERS
    //********************************************
    private int 	   	   	  type;
    /**
     * Stored as given and may be null.
     */
    private CSelection 		  selection;
    
    //********************************************
	//CONSTRUCTOR
	//********************************************
    /**
     * Selection Manager event constructor.
     *
     * @param type
     * @param selSet
     */
    public CSelectionManagerEvent(int type, CSelection selSet)
    {
    	this.type 		= type;		
        this.selection  = selSet;
    }
    
    //********************************************
    //PUBLIC METHODS
    //********************************************   		
    public int getType()
    {
    	return this.type;
    }
	
    public CSelection getSelection()
    {
        return selection;
    }
    
    public CObject[] getObjects()
    {
    	// Asks the selection each call, so the result shows its objects at call time, not when the
    	// event was built; a null selection yields null.
    	return this.selection != null ? this.selection.getObjects() : null;
    }
}
