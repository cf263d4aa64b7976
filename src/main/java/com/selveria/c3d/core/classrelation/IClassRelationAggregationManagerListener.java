package com.selveria.c3d.core.classrelation;

/**
 * Interface to be implemented by objects willing to receive class relation aggregation events.
 */
public interface IClassRelationAggregationManagerListener {

  /**
   * Fires a class relation aggregation event.
   *
   * @param event The event to fire.
   */
  public void relationAggregationEventFired(CClassRelationAggregationEvent event);
}
