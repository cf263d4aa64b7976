package com.selveria.c3d.core.classrelation;

import com.selveria.c3d.core.cclass.CClass;

/**
 * Interface to be implemented by objects aiming at the management of class relation aggregation definitions.
 */
public interface IClassRelationAggregationManager {

  /**
   * The globally unique
   * identifier for this manager.
   */
  public static final String ID = "CLASS_RELATION_AGGREGATION_MANAGER";

  /**
   * Sets a certain class relation as an aggregation.
   *
   * @param classRelation The class relation to set as an aggregation.
   */
  public void setAggregationRelation(CClassRelation classRelation);

  /**
   * Gets all the relations currently defined as aggregation relations.
   *
   * @return
   */
  public CClassRelation[] getAggregationRelations();

  /**
   * Gets all the relations defined as aggregation relations that have origin
   * in the source class.
   *
   * @param sourceClass
   *
   * @return
   */
  public CClassRelation[] getAggregationRelationsFromClass(CClass sourceClass);

  /**
   * Gets all the relations defined as aggregation relations and go into the destination
   * class.
   *
   * @param destinationClass
   *
   * @return
   */
  public CClassRelation[] getAggregationRelationsToClass(CClass destinationClass);

  /**
   * Adds a class relation aggregation listener.
   *
   * @param listener
   */
  public void addClassRelationAggregationListener(IClassRelationAggregationManagerListener listener);

  /**
   * Removes a class relation aggregation listener.
   *
   * @param listener
   */
  public void removeClassRelationAggergationListener(IClassRelationAggregationManagerListener listener);

  /**
   * Determines if a certain class relation is an aggregation relation or not.
   *
   * @param relation The relation to be tested.
   *
   * @return
   */
  public boolean isAggregationRelation(CClassRelation relation);
}
