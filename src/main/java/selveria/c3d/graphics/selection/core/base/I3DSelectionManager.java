package selveria.c3d.graphics.selection.core.base;

import selveria.c3d.graphics.core.drawing.shell.C3DHyperDrawingsShell;
import selveria.c3d.graphics.core.hyper.shell.C3DHyperModelsShell;

import com.selveria.c3d.core.geometry.CColor3f;
import com.selveria.c3d.core.geometry.CObject;
import com.selveria.c3d.core.geometry.CVolume;

import java.util.ArrayList;

/**
 * 3D image selection manager interface declaration.
 */
public interface I3DSelectionManager
{
    //********************************************
    //CONSTANTS
    //********************************************
    public static final String ID = "GRAPHIC_SELECT_MANAGER";
    
    //********************************************
    //PUBLIC BASIC METHODS
    //********************************************
    /**
     * Stops right now a selection.
     */
    void stopSelection();
    
    public void setRootSpatialDrawingShell(C3DHyperDrawingsShell cshell);
    
    public void setRootSpatialShell(C3DHyperModelsShell shell);
    
    /**
     * Updates a group selection.
     *
     * @param selection
     */
    public void updateGroupSelection(CGroupSelection selection);
    
    public void updateObjectSelection(CObject obj, CSelection sel, boolean del);
    
    public void updateObjectsSelection(ArrayList<CObject> added, ArrayList<CObject> removed, CSelection sel);
    
    public boolean canInvertSelection();
    
    public boolean canSelectAll();
    
    public boolean canBreakOperationSelection();
    
    public boolean canBooleanOperationSelection();
    
    public CColor3f getSelectionColor();
    
    public void setSelectionColor(CColor3f color);
    
    /**
     * Takes a command name as a String, the same kind of value CSelectionCommandEvent carries.
     */
    public void selectionTypeChanged(String command);
    
    /**
     * Adds a selection object to list.
     *
     * @param sel
     */
    public void addSelectionSet(CSelection sel);
    
    /**
     * Overload of addSelectionSet with a first flag, shaped like
     * CSelection.addSelectionListener(listener, first).
     */
    public void addSelectionSet(CSelection sel, boolean first);
    
    /**
     * Gets selection sets;
     *
     * @param incGroup Adds group selections.
     */
    public ArrayList<CSelection> getSelectionSets(boolean incGroup);
    
    /**
     * Removes a selection set.
     *
     * @param sel Selection set that will be removed.
     */
    public void removeSelectionSet(CSelection sel);
    
    /**
     * Gets the last selection set.
     *
     * @return
     */
    public CSelection getLastSelection();
    
    /**
     * Returns a selection by an input type.
     *
     * @param type
     */
    public CSelection getSelectionByType(int type);
    
    public void clearAll();
    
    //***********************************************
    //ADDITIONAL PUBLIC BASIC METHODS
    //***********************************************
    public void addSelectionManagerListener(ISelectionManagerListener processor);
    
    public void removeSelectionManagerListener(ISelectionManagerListener processor);
    
    /**
     * Handlers receive CSelectionCommandEvent through ISelectionManagerHandler, separately from
     * the manager listeners above, which receive CSelectionManagerEvent.
     */
    public void addSelectionHandler(ISelectionManagerHandler handler);
    
    public void removeSelectionHandler(ISelectionManagerHandler handler);
    
    //***********************************************
    //PUBLIC BASIC METHODS - GETTERS && SETTERS
    //***********************************************
    public ArrayList<CSelection> getGroupSelections();
    
    /**
     * Overload without the incGroup flag; whether group selections are included is left to the
     * implementation.
     */
    public ArrayList<CSelection> getSelectionSets();
    
    public ArrayList<CVolume> getSelectedVolumes();
}
