package com.selveria.c3d.core.classview;

import selveria.c3d.core.classview.base.CClassViewData;
import selveria.c3d.core.generics.export.IExportableManager;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.sql.expression.CSQLExpression;

/**
 * Interface to be implemented by objects implementing the logic for the management of
 * {@link CClassView}.
 */
public interface IClassViewManager extends IExportableManager<CClassView, CClassViewData> {

    /**
     * The globally unique identifier for this manager.
     */
    String ID = "CLASS_VIEW_MANAGER";

    /**
     * Gets the table name associated with a given classview.
     *
     * @param view
     * @return ClassViewTableName
     */
    String getClassViewTableName(CClassView view);

    /**
     * Gets all the available class views
     *
     * @return
     */
    CClassView[] getClassViews();

    /**
     * Gets class views for the given class
     *
     * @param clss
     * @return Class views
     */
    CClassView[] getClassViews(CClass clss);

    /**
     * Gets all the class views inherited from the passed class view.
     *
     * @param parent
     * @return List of inherited views
     */
    CClassView[] getInheritedClassViews(CClassView parent);

    /**
     * Gets all the class views that have inheritance relations
     *
     * @return All inherited views
     */
    CClassView[] getInheritedClassViews();

    /**
     * Gets a class view given its name
     *
     * @param name
     * @return ClassView
     */
    CClassView getClassView(String name);

    /**
     * Creates a class view given the class and view
     *
     * @param name
     * @param clss
     * @param view
     * @param condition
     * @param inheritedView
     * @param keyFieldName
     * @return Created ClassView
     * @throws CClassViewManagerException
     */
    CClassView createClassView(String name, CClass clss, IView view, CSQLExpression condition, CClassView inheritedView,
                               String keyFieldName) throws CClassViewManagerException;

    /**
     * Creates class view
     *
     * @param clsView
     * @return Created ClassView
     * @throws CClassViewManagerException
     */
    CClassView createClassView(CClassView clsView) throws CClassViewManagerException;

    /**
     * Drops a given class view
     *
     * @param clsView
     * @return Dropped ClassView
     * @throws CClassViewManagerException
     */
    CClassView dropClassView(CClassView clsView) throws CClassViewManagerException;

    /**
     * Adds class view listener
     *
     * @param clsViewListener
     */
    void addClassViewListener(IClassViewManagerListener clsViewListener);

    /**
     * Removes a class view listener
     *
     * @param clsViewListener
     */
    void removeClassViewListener(IClassViewManagerListener clsViewListener);

    /**
     * Determines if the given class view is a valid parent for the class
     *
     * @param viewClss
     * @param parent
     * @return
     */
    boolean areValidParents(CClass viewClss, CClassView parent);
}
