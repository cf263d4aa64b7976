package com.selveria.c3d.core.cclass;

import selveria.c3d.core.cclass.base.CClassDefaultsData;
import selveria.c3d.core.generics.export.IExportableManager;

import com.selveria.c3d.core.classview.CClassView;
import com.selveria.c3d.core.defaults.cclass.CClassDefaultsManagerException;
import com.selveria.c3d.core.defaults.cclass.ISystemClassDefaultsHandler;
import com.selveria.c3d.core.ibox.CIBox;
import com.selveria.c3d.core.table.ITable;
import com.selveria.c3d.core.updatecontainer.CUpdateContainerTemplate;

/**
 * IClassDefaultsManager CClassDefaultTemplate database kolekce
 */
public interface IClassDefaultsManager extends IExportableManager<CClass, CClassDefaultsData> {

    /**
     * Fixed identifier under which this manager is registered. The manager keeps per-class
     * defaults: table, update-container template, icon, IBox and class view. Each setter may throw
     * CClassDefaultsManagerException, and each has a matching IClassDefaultsManagerListener
     * callback for listeners added through addClassDefaultsListener. setDefaultClassIcon takes a
     * URI string while getDefaultClassIcon returns an Object, so callers must not assume the
     * getter hands back the same string. dropClassDefaults removes everything stored for one
     * class. getClassDefaultsData with a class name returns that class's data only, while the
     * no-argument form lists all classes.
     */
    String ID = "CLASS_DEFAULTS_MANAGER";

    /**
     * Adds class defaults listener.
     * 
     * @param listener
     */
    void addClassDefaultsListener(IClassDefaultsManagerListener listener);

    /**
     * Removes class defaults listener.
     * 
     * @param listener
     */
    void removeClassDefaultsListener(IClassDefaultsManagerListener listener);

    /**
     * Returns true if some table in classdefaultsdata has new atributes
     * 
     * @param aClass
     * @return
     */
    boolean hasNewSQLTable(CClass aClass);

    /**
     * Returns default table for class.
     * 
     * @param aClass
     * @return
     */
    ITable getDefaultClassTable(CClass aClass);

    /**
     * Sets default table for class.
     * 
     * @param aClass
     * @param table
     * @param recreatingTable
     * @throws CClassDefaultsManagerException
     */

    void setDefaultClassTable(CClass aClass, ITable table, boolean recreatingTable) throws CClassDefaultsManagerException;

    /**
     * Returns default template for class.
     * 
     * @param aClass
     * @return
     */
    CUpdateContainerTemplate getDefaultClassTemplate(CClass aClass);

    /**
     * Sets default template for class.
     * 
     * @param aClass
     * @param aTemplate
     * @throws CClassDefaultsManagerException
     */
    void setDefaultClassTemplate(CClass aClass, CUpdateContainerTemplate aTemplate) throws CClassDefaultsManagerException;

    /**
     * Returns default icon for class.
     * 
     * @param aClass
     * @return
     */
    Object getDefaultClassIcon(CClass aClass);

    /**
     * Sets default icon for class.
     * 
     * @param aClass
     * @param uri
     * @throws CClassDefaultsManagerException
     */
    void setDefaultClassIcon(CClass aClass, String uri) throws CClassDefaultsManagerException;

    /**
     * Returns default set of IBox templates for class.
     * 
     * @param aClass
     * @return
     */
    public CIBox getDefaultClassIBox(CClass aClass);

    /**
     * Sets default IBox for class.
     * 
     * @param aClass
     * @param aIBox
     * @throws CClassDefaultsManagerException
     */
    public void setDefaultClassIBox(CClass aClass, CIBox aIBox) throws CClassDefaultsManagerException;

    /**
     * Returns default classview for class.
     * 
     * @param aClass
     * @return
     */
    CClassView getDefaultClassView(CClass aClass);

    /**
     * Sets default classview for class
     * 
     * @param aClass
     * @param aClassView
     * @throws CClassDefaultsManagerException
     */
    void setDefaultClassView(CClass aClass, CClassView aClassView) throws CClassDefaultsManagerException;

    /**
     * Drops stored class defaults object for specified class.
     * 
     * @param aClass
     */
    void dropClassDefaults(CClass aClass);

    /**
     * Lists class defaults data.
     * 
     * @return the data
     */
    CClassDefaultsData[] getClassDefaultsData();

    /**
     * Lists class defaults data for specified class.
     * 
     * @param classname
     * @return the data
     */
    CClassDefaultsData getClassDefaultsData(String classname);

    /**
     * Adds new system defaults handler.
     * 
     * @param handler
     */
    void addSystemClassDefaultsHandler(ISystemClassDefaultsHandler handler);

    /**
     * Removes system defaults handler.
     * 
     * @param handler
     */
    void removeSystemClassDefaultsHandler(ISystemClassDefaultsHandler handler);

}
