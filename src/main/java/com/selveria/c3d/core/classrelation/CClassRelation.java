package com.selveria.c3d.core.classrelation;

import com.selveria.c3d.core.cclass.CClass;
import com.selveria.c3d.core.database.viewcomposer.IView;
import com.selveria.c3d.core.sql.CSQLField;

/**
 * A class relation.
 */
public abstract class CClassRelation {

  /**
   * Gets the name given to this class relation
   *
   * @return
   */
  public abstract String getName();

  /**
   * Gets this class relation's source class
   *
   * @return
   */
  public abstract CClass getSourceClass();

  /**
   * Gets this class relation's destination class
   *
   * @return
   */
  public abstract CClass getDestinationClass();

  /**
   * Gets this class relation's masked source primary key
   *
   * @return
   */
  public abstract CSQLField getSourcePK();

  /**
   * Gets the unmasked version of this class relation's source primary key
   *
   * @return
   */
  public abstract CSQLField getUnmaskedSourcePK();

  /**
   * Gets this class relation's masked destination primary key
   *
   * @return
   */
  public abstract CSQLField getDestinationPK();

  /**
   * Gets the unmasked version of this class relation's destination primary key
   *
   * @return
   */
  public abstract CSQLField getUnmaskedDestinationPK();

  /**
   * Gets the relation's transversing view
   *
   * @return
   */
  public abstract IView getTransView();

  /**
   * Gets the relation's unmasked transversing view
   *
   * @return
   */
  public abstract IView getUnmaskedTransView();

  /**
   * Gets the relation's parent relation
   *
   * @return
   */
  public abstract CClassRelation getParentClassRelation();
}
