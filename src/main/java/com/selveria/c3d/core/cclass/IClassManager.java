package com.selveria.c3d.core.cclass;

import selveria.c3d.core.cclass.base.CClassData;
import selveria.c3d.core.generics.export.IExportableManager;

/**
 * Objekty implementujici tridu IClassManager slouzi ke spravo a organizaci trid
 *
 */
public interface IClassManager extends IExportableManager<CClass, CClassData> {

    /**
     * Class kind codes with values 0, 1 and 2; no method declared here takes or returns them.
     */
    int COMPLEX_CLASS = 0;

    int VBC_CLASS = 1;

    int DOCUMENT_CLASS = 2;

    /**
     * Fixed identifier under which this manager is registered. The shorter createClass takes no
     * imported flag, while the longer one sets it explicitly, as later reported by
     * CClass.isImported. dropClass checks dependencies, but dropClassWithoutDependencyCheck skips
     * that check, so the caller must deal with any dependents itself. Listeners added here receive
     * CClassManagerEvent objects whose type is CLASS_ADDED, CLASS_CHANGED or CLASS_REMOVED.
     */
    String ID = "CLASS_MANAGER";

    /**
     * Adds a class manager listener.
     * 
     * @param listener
     */
    public void addClassListener(IClassManagerListener listener);

    /**
     * Removes a class manager listener
     * 
     * @param listener
     */
    public void removeClassListener(IClassManagerListener listener);

    /**
     * Creates and install a new class handler for general class.
     * 
     * @param name
     * @param parentClass
     * @param description
     * @return
     * @throws CClassManagerException
     */
    public CClass createClass(String name, CClass parentClass, String description) throws CClassManagerException;

    /**
     * Creates a class handler for specified named class.
     * 
     * @param classname
     * @param parentClass
     * @param description
     * @param isImported
     * @return
     * @throws CClassManagerException
     */
    public CClass createClass(String classname, CClass parentClass, String description, boolean isImported) throws CClassManagerException;

    /**
     * Returns named class handler.
     * 
     * @param name
     * @return
     */
    public CClass getClass(String name);

    /**
     * Returns list of classes.
     * 
     * @return
     */
    public CClass[] getClasses();

    /**
     * Returns list of sorted classes.
     * 
     * @return
     */
    public CClass[] getSortedClasses();

    /**
     * Returns list of child classes.
     * 
     * @param parentClass
     * @return
     * @throws CClassManagerException
     */
    public CClass[] getChildrenClasses(CClass parentClass) throws CClassManagerException;

    /**
     * Returns list of all subclasses.
     * 
     * @param parentClass
     * @return
     * @throws CClassManagerException
     */
    public CClass[] getAllSubClasses(CClass parentClass) throws CClassManagerException;

    /**
     * Returns if parent transitively subclass obj
     * 
     * @param existingClass
     * @param parentClass
     * @return
     * @throws CClassManagerException
     */
    public boolean isSubClassOf(CClass existingClass, CClass parentClass) throws CClassManagerException;

    /**
     * Returns true if class is system class.
     * 
     * @param name
     * @return
     */
    public boolean isSystemClass(String name);

    /**
     * Modify class with new values.
     * 
     * @param name
     * @param description
     * @throws CClassManagerException
     */
    public void modifyClass(String name, String description) throws CClassManagerException;

    /**
     * Drop class with specified name.
     * 
     * @param name
     * @return
     * @throws CClassManagerException
     */
    public CClass dropClass(String name) throws CClassManagerException;

    /**
     * Drop class obj without dependency chck
     * 
     * @param name
     * @return
     * @throws CClassManagerException
     */
    CClass dropClassWithoutDependencyCheck(String name) throws CClassManagerException;

    /**
     * Returns after registration unique system class handler instance.
     * 
     * @param name
     * @param parentClass
     * @param description
     * @return
     * @throws CClassManagerException
     */
    public CClass registerSystemClass(String name, CClass parentClass, String description) throws CClassManagerException;

    /**
     * Unregisters system class handler instance for
     * specified class.
     * 
     * @param name
     * @throws CClassManagerException
     */
    public void unregisterSystemClass(String name) throws CClassManagerException;

}
