/*
 * Holds an activation state code, 1 for activated or 2 for deactivated, together with the name of
 * the selection command it concerns; ISelectionManagerHandler.selectionCommandChanged receives it,
 * and the class has no setters.
 */
package selveria.c3d.graphics.selection.core.base;

/**
 * Event related to selection command
 */
public class CSelectionCommandEvent
{
    //********************************************
    //CONSTANTS
    //********************************************
    public static final int SELECTION_ACTIVATED = 1;
    public static final int SELECTION_DEACTIVATED = 2;
    //********************************************
    //MEMBERS
    //********************************************
    private int             type;
    /**
     * Stored as given, so it may be null; the constructor does not check that type is one of the
     * two codes.
     */
    private String          commandName;
    
    //********************************************
    //CONSTRUCTORS
    //********************************************	
    public CSelectionCommandEvent(int type, String commandName)
    {
        this.type 		 = type;
        this.commandName = commandName;
    }
    
    //********************************************
    //PUBLIC METHODS - GETTERS
    //********************************************
    public int getType()
    {
        return type;
    }
    
    /**
     * Returns the stored name unchanged.
     */
    public String getCommandName()
    {
        return commandName;
    }
}
