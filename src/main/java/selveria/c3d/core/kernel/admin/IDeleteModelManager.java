package selveria.c3d.core.kernel.admin;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes Model load data and notifies registered listeners through the fireDeleteEvent overloads.
 */
public interface IDeleteModelManager {

    /**
     * CImportHelper.init uses this key to look up the manager, and also as the name in the
     * missing-object exception.
     */
    public final static String ID = "DELETE_MODEL_MANAGER";

    /**
     * Delete the Model load data with the given componentID
     *
     * @param componentIDs delete data for models with these IDs
     */
    public abstract void deleteModelsRelatedData(ArrayList<String> componentIDs) throws Exception;

    /**
     * Delete the Model load data with the given componentID even if the model
     * container is deleted
     */
    public abstract void deleteModelsRelatedData(ArrayList<String> componentIDs, String parentID) throws Exception;

    /**
     * Delete the Model load data with the given componentID
     *
     * @param componentID delete data for this model
     */
    public abstract void deleteModelRelatedData(String componentID) throws Exception;

    /**
     * Delete the Model load data with the given componentID even if the model
     * container is deleted
     */
    public abstract void deleteModelRelatedData(String componentID, String parentID) throws Exception;

    public void addDeleteModelManagerListener(IDeleteModelManagerListener listener);

    public void removeDeleteModelManagerListener(IDeleteModelManagerListener listener);

    /**
     * Fires a delete event without a specific model
     */
    public void fireDeleteEvent();

    /**
     * Notifies listeners about a single model ID.
     */
    public void fireDeleteEvent(String componentID);

    /**
     * Notifies listeners about several model IDs in one event.
     */
    public void fireDeleteEvent(List<String> componentID);
}
