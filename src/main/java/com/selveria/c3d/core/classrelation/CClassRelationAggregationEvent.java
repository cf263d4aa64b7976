/*
 * Immutable notice of one change to the set of aggregation relations, pairing a type code with the
 * relation concerned; listeners receive it through relationAggregationEventFired.
 */
package com.selveria.c3d.core.classrelation;

/**
 * The event object containing information regarding a class relation aggregation event
 */
public class CClassRelationAggregationEvent {

  public static final int RELATION_AGGREGATION_ADDED = 0;
  public static final int RELATION_AGGREGATION_REMOVED = 1;
  public static final int RELATION_AGGREGATIONS_BULK_CHANGE_START = 2;
  public static final int RELATION_AGGREGATIONS_BULK_CHANGE_END = 3;

  /**
   * Holds whichever int the constructor receives, meant to be one of the four codes above; no
   * check is made.
   */
  private int type;
  private CClassRelation classRelation;

  public CClassRelationAggregationEvent(int type, CClassRelation classRelation) {
    this.type = type;
    this.classRelation = classRelation;
  }

  public int getType() {
    return type;
  }

  public CClassRelation getClassRelation() {
    return classRelation;
  }
}
