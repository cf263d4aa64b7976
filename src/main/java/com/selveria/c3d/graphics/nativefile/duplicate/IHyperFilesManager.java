package com.selveria.c3d.graphics.nativefile.duplicate;

/**
 * Identifier for the hyper files manager.
 */
public interface IHyperFilesManager {
        /**
     * ID of this framework.
     */
    static final String ID = "HYPER_FILES_MANAGER";
    
    /**
    * Removes all the hyper components that have theirs ids on componentsToRemoveIdArray
    from the file passed as parameter generating a new file without the removed components
    * @param inputAbsoluteFilePath - The absolute path of the ".hyp" file that will have some of it's components removed
    * @param outputAbsoluteFilePath - The absolute path of the ".hyp" file that will result from the operation
    * @param componentsToRemoveIdArray - array with the ids of the components to be removed from the inputAbsoluteFilePath
    * @throws CHyperFilesManagerException - exception thrown when some problem occur
     */
    public void removeDuplicateComponents(String inputAbsoluteFilePath, String outputAbsoluteFilePath, int[] componentsToRemoveIdArray) throws CHyperFilesManagerException;
}
