package selveria.c3d.core.kernel.admin.base;

import com.selveria.c3d.core.sql.tablesource.CSQLTable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contains methods needed to import Models
 */
public interface IImportHelper {

    /**
     * Context key for the import helper. getRelatedModels returns, for each component, the list of
     * related IDs found in the temp load table for the given parent class and parent ID.
     */
    public final static String ID = "IMPORT_HELPER";

    /**
     * delete the model from the repository
     */
    public void deleteModelFile(String componentID) throws CImportHelperException;

    /**
     * Return the list of model that contains a model with the given
     * componentID
     */
    public String[] getModelsWithModelFile(String componentID) throws CImportHelperException;

    /**
     * Return all relations for Models of a given class with ID list given in
     * the loadTable
     *
     * @param parentID represents the ID of the imported object where the model
     * is contained
     * @param temLoadTable temporary table containing the ID's of the models
     * that was loaded
     * @param importedParentClass the class of the imported parent object
     */
    public HashMap<String, ArrayList<String>> getRelatedModels(String parentID, CSQLTable temLoadTable, String importedParentClass) throws CImportHelperException;
}
