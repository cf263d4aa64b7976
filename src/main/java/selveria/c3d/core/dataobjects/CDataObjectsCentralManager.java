package selveria.c3d.core.dataobjects;

import selveria.c3d.core.i18n.CI18n;

import com.selveria.c3d.core.context.CAppObject;
import com.selveria.c3d.core.dataobjects.CDataObjectException;
import com.selveria.c3d.core.dataobjects.IDataObjectController;
import com.selveria.c3d.core.dataobjects.IDataObjectsCentralManager;

import java.util.ArrayList;

public class CDataObjectsCentralManager extends CAppObject implements IDataObjectsCentralManager {

    private ArrayList controllers = new ArrayList(); //IDataObjectControllers

    /**
     * This function returns if a data object is handled by any controllers.
     * @param dataObject The data object of interest.
     */
    public boolean handles(Object dataObject) {
        // True only when at least one registered controller claims the object; no controller is
        // asked to do anything else.
        if (getController(dataObject) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Controllers are asked in registration order, and the first that claims the object wins, so
     * an earlier controller shadows later ones for objects both handle. The loop runs over an
     * array copy of the list. Returns null when no controller is registered or none claims the
     * object.
     */
    private IDataObjectController getController(Object dataObject) {
        int num_controllers = controllers.size();
        if (num_controllers > 0) {
            Object[] c = controllers.toArray();
            for (int i = 0; i < num_controllers; i++) {
                if (((IDataObjectController) c[i]).handles(dataObject)) {
                    return (IDataObjectController) c[i];
                }
            }
        }
        return null;
    }

    /**
     * Turns a missing controller into a CDataObjectException, so the public operations below never
     * call through a null controller.
     */
    private IDataObjectController canControl(Object dataObject) throws CDataObjectException {
        IDataObjectController controller = getController(dataObject);
        if (controller == null) {
            CDataObjectException exception = new CDataObjectException(CDataObjectException.CANNOT_BE_HANDLED);
            exception.setMessage(CI18n.getString("Data Object Cannot be Handled"));
            throw exception;
        }
        return controller;
    }

    /**
     * This function accepts as argument a single data object and saves it through the controller
     * that handles it.
     * @return Returns the data object that was saved back to the environment.
     * @param dataObject The data object to save.
     */
    public Object saveDataObject(Object dataObject) throws CDataObjectException {
        IDataObjectController controller = canControl(dataObject);
        return controller.saveDataObject(dataObject);
    }

    /**
     * Only the first element chooses the controller, and the whole array goes to it, even elements
     * that another controller would claim. An empty array fails with an index exception before any
     * controller is asked.
     */
    public Object[] saveDataObjects(Object[] dataObjects) throws CDataObjectException {
        IDataObjectController controller = canControl(dataObjects[0]);
        return controller.saveDataObjects(dataObjects);
    }

    /**
     * This function checks if a data object is defined in the environment, as reported by the
     * controller that handles it.
     */
    public boolean isDataObjectDefined(Object dataObject) throws CDataObjectException {
        IDataObjectController controller = canControl(dataObject);
        return controller.isDataObjectDefined(dataObject);
    }

    /**
     * This function returns the data objects that depend on this data object.
     * @return Returns the Object[] containing all its dependent dataobjects.
     * @param dataObject The data object used to determine the context in which the operation is carried out.
     */
    public Object[] getDependencies(Object dataObject) throws CDataObjectException {
        IDataObjectController controller = canControl(dataObject);
        return controller.getDependencies(dataObject);
    }

    /**
     * This function adds a data object controller to the set of known data controllers.
     * @param dataObjectController A implementation of the interface of object type IDataObjectController.
     */
    public void addDataObjectController(IDataObjectController dataObjectController) {
        // The same controller can be added more than once; each copy is asked in turn.
        controllers.add(dataObjectController);
    }

    /**
     * This function removes a data object controller from the set of known data controllers.
     * @param dataObjectController A reference to the controller to remove.
     */
    public void removeDataObjectController(IDataObjectController dataObjectController) {
        // Removes only the first matching entry, so a controller added twice stays registered
        // once.
        controllers.remove(dataObjectController);
    }
}
