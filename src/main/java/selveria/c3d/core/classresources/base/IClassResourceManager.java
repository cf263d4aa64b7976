/*
 * Declares the contract for class resources kept per class name and key-attribute array: lookup,
 * add, update and delete, plus access to the SQL table that holds them. Add and update take their
 * content from an attachment source. Deletion works either for one key or for every resource of a
 * class.
 */
package selveria.c3d.core.classresources.base;

import selveria.c3d.core.projectresources.base.IProjectResource;

import com.selveria.c3d.core.attachment.base.IAttachmentSource;
import com.selveria.c3d.core.sql.tablesource.CSQLTable;

public interface IClassResourceManager
{
    public static String CLASSFIELD = "class";
    
    public static String COMPONENTFIELD = "component";
    
    public static String RESOURCE_DATA = "content";
    
    public static String RESOURCE_TYPE = "resourcetype";
    
    public static String RESOURCE_NAME = "resourcename";
    
    public static String ID = "CLASS_RESOURCE_MANAGER";
    
    /**
     * Like every field of an interface, this is implicitly public static final even though its
     * name is lower case.
     */
    public static String delimiter = "_@_";
    
    public CSQLTable getClassResourcesTable();
    
    public IProjectResource getClassInstanceResource(String className, String [] keyattributes);
    
    public void deleteClassResource(String className, String [] keyattributes) throws Exception;
    
    public void deleteClassResources(String className) throws Exception;
    
    public void updateClassResource(String className, String [] keyattributes, IAttachmentSource attachmentSource) throws Exception;
    
    public void addClassResource(String className, String [] keyattributes, IAttachmentSource attachmentSource) throws Exception;
    
}
