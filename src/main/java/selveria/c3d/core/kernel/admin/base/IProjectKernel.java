package selveria.c3d.core.kernel.admin.base;

import java.util.ArrayList;

public interface IProjectKernel {

    /**
     * Same key that CImportHelper.init passes to getContextObject for the project kernel.
     */
    public final static String ID = "PROJECT_KERNEL";

    /**
     * Listeners receive CProjectKernelEvent objects through relationsDataChanged.
     */
    public void addProjectKernelListener(IProjectKernelListener listener);

    public void removeProjectKernelListener(IProjectKernelListener listener);

    /**
     * Checks the name of the object with the given parent
     */
    public boolean checkName(String name, String parentID) throws CProjectKernelException;

    /**
     * Edits the container based on the parameters
     */
    public void editContainer(String containerID, String parentID, String name) throws CProjectKernelException;

    /**
     * Notify the listeners that the relations changed
     */
    public void relationsChanged();

    /**
     * Delete the relation between the project and the model
     */
    public void deleteProjectRelation(String componentID, String parentID) throws CProjectKernelException;

    /**
     * Delete the relation between the project and the model
     */
    public void deleteProjectRelation(ArrayList<String[]> componentIDs) throws CProjectKernelException;

    /**
     * Delete the outgoing relation into the project
     */
    public void deleteDrawingProjectRelation(String drawingID, String source) throws CProjectKernelException;

    /**
     * Delete the outgoing relation into the project
     */
    public void deleteDrawingProjectRelation(ArrayList<String[]> drawingIDs) throws CProjectKernelException;
}
