package com.selveria.c3d.core.classview;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.sql.CSQLField;

/**
 * A class view
 */
public abstract class CClassView {

  /**
   * Gets the class view's name
   *
   * @return
   */
  public abstract String getName();

  /**
   * Gets the class view's class
   *
   * @return
   */
  public abstract CClass getViewClass();

  /**
   * Gets the views composed View
   *
   * @return
   */
  public abstract IView getView();

  /**
   * Gets the view's parent
   *
   * @return
   */
  public abstract CClassView getParentClassView();

  /**
   * Gets the key field for the view
   *
   * @return
   *
   * @throws Exception
   */
  public abstract CSQLField getKeyField() throws Exception;
}
