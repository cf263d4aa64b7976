package selveria.c3d.android.classrelation;

import java.util.ArrayList;

/**
 * Interface for the mobile class relations manager component.
 * 
 *
 */
public interface IMobileClassRelationsManager {
    
    /**
     * The unique ID for this component as a context object 
     */
    String ID = "MOBILE_CLASS_RELATIONS_MANAGER";
    
    /**
     * Return a list of the table names of class pointed by className
     * @param className The name of the class
     * @return NULL, if the project manager is not active. Otherwise, a list of table names
     */
    String[] getClassRelatedTableNames(String className);
    
    /**
     * Return the field ID of a table that is related to a class.
     * @param className The name of the class
     * @param tblName The table name
     * @return The key column name
     */
    String getObjectTableId(String className, String tblName);
    
    /**
     * Return the column name related to className and tblName
     * @param className class name
     * @param tblName table name
     * @return column name
     */
    String getRelatedTableId(String className, String tblName);
    
    /**
     * Return the original class name of table name.
     * @param tableName The table name
     * @return The class name
     */
    String getTableOriginalClass(String tableName);
    
    /**
     * Get relations related to a class as source
     * @param classname The name of the class
     * @return A list of relations (of type CMobileClassRelation)
     */
    ArrayList<CMobileClassRelation> getRelations(String classname);

}
